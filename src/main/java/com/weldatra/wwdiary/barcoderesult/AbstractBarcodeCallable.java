/*
 * Base class for background barcode lookups that run as Callables returning a Bundle. The
 * constructor injects the context and preference service, so subclasses can use them right after
 * super(). Shared helpers pick the HTTP client, find the first account of a fixed account type,
 * drain responses without throwing, and choose the charset for decoding a response body.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.accounts.MissingAccountException;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

public abstract class AbstractBarcodeCallable implements Callable<Bundle> {

    @Inject
    protected Context            context;
    @Inject
    protected IPreferenceService prefs;
    protected final String       barcode;
    protected final String       type;

    public AbstractBarcodeCallable(final String barcode, final String type) {
        this.barcode = barcode;
        this.type = type;
        WWDiary.getInjector().injectMembers(this);
    }

    protected HttpClient getClient() {
        return WWDiary.getHttpClient();
    }

    /**
     * Uses the first account the AccountManager lists for the type. When there is none, it throws
     * MissingAccountException, so callers stop before sending anything.
     */
    protected Account getAccount() throws MissingAccountException {
        Account account = null;
        final AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        final Account[] accounts = manager.getAccountsByType("com.weldatra.wwdiary.forum");
        if ((accounts != null) && (accounts.length > 0)) {

            // use the first account
            account = accounts[0];

        } else {
            throw new MissingAccountException();
        }
        return account;
    }

    /**
     * Every failure while draining is swallowed, so this can sit in a finally block without hiding
     * an earlier exception. A null argument does nothing.
     */
    protected void consume(final HttpResponse response) {
        if (response != null) {
            try {
                consume(response.getEntity());
            } catch (final Throwable t) { // NOPMD
                // ignore
            }
        }
    }

    protected void consume(final HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (final Throwable t) { // NOPMD
                // ignore
            }
        }

    }

    /**
     * Walks each element of the first Content-Type header and returns the first charset parameter
     * the platform supports. For example, "text/html; charset=utf-8" yields UTF-8.
     */
    protected Charset getCharset(final HttpResponse response) {
        final Header contentTypeHeader = response.getFirstHeader("Content-Type");
        if (contentTypeHeader != null) {
            final HeaderElement[] elements = contentTypeHeader.getElements();
            for (final HeaderElement element : elements) {
                final NameValuePair value = element.getParameterByName("charset");
                if (value != null) {
                    // The name is upper-cased, whatever the device's language, before the lookup.
                    // A syntactically illegal name makes isSupported throw instead of falling
                    // through.
                    final String name = value.getValue().toUpperCase(Locale.US);
                    if (Charset.isSupported(name)) {
                        return Charset.forName(name);
                    }
                }
            }
        }
        // With no header, no charset parameter, or an unsupported one, the body is decoded as
        // ISO-8859-1, HTTP's default for text, which keeps every byte.
        return Charsets.ISO_8859_1;
    }
}
