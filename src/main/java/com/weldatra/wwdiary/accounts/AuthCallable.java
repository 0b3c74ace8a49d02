/*
 * Signs in to the forum by posting the username, password and current hour as a form, with
 * redirects turned off so the 302 status and headers of the sign-in reply can be inspected. call
 * returns a Bundle that holds a "cookie" string only when the reply is a 302 and some header value
 * matches COOKIE; otherwise the bundle is empty. The date helper is injected in the constructor
 * and must be present before call builds the form.
 */
package com.weldatra.wwdiary.accounts;

import android.os.Bundle;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.message.BasicNameValuePair;

public class AuthCallable implements Callable<Bundle> {
	private static String CLAZZ = AuthCallable.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	/**
	 * Matches a whole header value starting with Vanilla= in any case and captures up to the first
	 * semicolon; the first captured character may not be d or D, and at least two characters are
	 * needed. For "Vanilla=abc123; path=/" the capture is abc123, while "Vanilla=deleted; path=/"
	 * does not match.
	 */
	private static Pattern COOKIE = Pattern.compile("^Vanilla=([^d][^;]+).*", Pattern.CASE_INSENSITIVE);

	private final String username;
	private final String password;

	@Inject
	private IDateUtil dateUtil;

	public AuthCallable(String username, String password) {
		this.username = username;
		this.password = password;
		WWDiary.getInjector().injectMembers(this);
	}

	private HttpEntity getEntity() throws UnsupportedEncodingException {
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("Form/Email", this.username));
		parms.add(new BasicNameValuePair("Form/Password", this.password));
		// At 14:30 the field sent is "14".
		int hour = this.dateUtil.now().get(Calendar.HOUR_OF_DAY);
		parms.add(new BasicNameValuePair("Form/ClientHour", Integer.toString(hour, 10)));
		return new UrlEncodedFormEntity(parms);
	}

	private HttpPost getPost() throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(Constants.server("https://www.forum-host.example/entry/signin"));
		HttpEntity entity = this.getEntity();
		post.setHeader(entity.getContentType());
		post.setEntity(entity);
		return post;
	}

	private HttpClient getClient() {
		HttpClient client = WWDiary.getHttpClient();
		// Redirect following is turned off so the 302 reaches call instead of being followed.
		HttpClientParams.setRedirecting(client.getParams(), false);
		return client;
	}

	@Override
	public Bundle call() throws Exception {
		LOG.info("authenticate()");

		Bundle bundle = new Bundle();

		HttpPost post = getPost();
		HttpClient client = this.getClient();

		LOG.info("authenticate()execute");
		HttpResponse response = client.execute(post, Util.HTTP_CONTEXT);
		LOG.info("authenticate()done");

		HttpEntity entity = response.getEntity();

		try {
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				String cookie = getAuthCookie(response);
				if (cookie != null) {
					bundle.putString("cookie", cookie);
					LOG.info("got auth cookie.");
				} else {
					LOG.info("no auth cookie.");
				}
			}
		} finally {
			try {
				// Consuming the body releases the connection for reuse; any error here, including
				// a null entity, is ignored so it cannot hide the result.
				entity.consumeContent();
			} catch (Throwable t) {
			}
		}

		return bundle;
	}

	private String getAuthCookie(HttpResponse response) throws InterruptedException {
		for (Header header : response.getAllHeaders()) {
			// Lets Future.cancel(true) from the caller stop the scan with InterruptedException.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			String value = header.getValue();
			Matcher m = COOKIE.matcher(value);
			if (m.matches()) {
				return m.group(1);
			}
		}
		return null;
	}

}
