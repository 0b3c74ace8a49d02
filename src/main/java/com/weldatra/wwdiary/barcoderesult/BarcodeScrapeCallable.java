/*
 * Looks up a barcode on an external site and relays what it finds to a report endpoint, always
 * returning null. The call posts a form search to the site, then gzips the result page and posts
 * it to the endpoint's link path. It reads the endpoint's reply body as a URL or path, fetches
 * that page from the site, and posts it, gzipped, to the endpoint again. Site requests use a
 * client built on a shared connection manager with its own timeouts and redirect handler, while
 * endpoint requests use the client WWDiary.getHttpClient() returns. A non-200 status, an
 * interruption or any thrown error ends the chain early.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.os.Bundle;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.util.Constants;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class BarcodeScrapeCallable extends AbstractBarcodeCallable {
    private static String                        CLAZZ             = "com.weldatra.wwdiary.barcoderesult.BarcodeScrapeCallable";
    /**
     * Used as the search POST target and as the prefix for relative paths, both from redirects and
     * from the endpoint's link reply.
     */
    private static final String                  SCRAPE_HOST       = Constants.server("http://www.foodfacts.com");
    private static Logger                        LOG               = Logger.getLogger(CLAZZ);
    private static final SchemeRegistry          REGISTRY          = new SchemeRegistry();
    private static final BasicHttpParams         PARAMS            = new BasicHttpParams();
    private static final ThreadSafeClientConnManager CONNECTION_MANAGER;

    static {
        // Only plain http on port 80 is registered, so the site client can fetch only http URLs.
        REGISTRY.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(PARAMS, 5000);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
        // the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(PARAMS, 30000);

        // Built once for the class and shared by every client that getClient creates, so
        // connections are pooled across lookups.
        CONNECTION_MANAGER = new ThreadSafeClientConnManager(PARAMS, REGISTRY);
    }

    public BarcodeScrapeCallable(final String barcode, final String type) {
        super(barcode, type);
    }

    private HttpUriRequest getScrapeRequest() throws UnsupportedEncodingException {
        // The form search sends searchType plus the barcode, URL-encoded, with browser-like
        // headers.
        final HttpPost post = new HttpPost(SCRAPE_HOST);
        post.setHeader("Accept-Language", "en-US,en;q=0.8");
        post.setHeader("Referer", "http://www.foodfacts.com/");
        post.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.52 Safari/537.11");

        final List<NameValuePair> nameValuePairs = Lists.newArrayList();
        nameValuePairs.add(new BasicNameValuePair("searchType", "UPC Codes"));
        nameValuePairs.add(new BasicNameValuePair("search", barcode));
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        return post;
    }

    private HttpUriRequest getScrapeLinkRequest(final HttpResponse response) {
        // The endpoint's reply, read as one line-joined string, names the next page to fetch. A
        // reply starting with / is appended to the site host, so "/p/123" becomes host plus
        // "/p/123"; anything else is used as a full URL.
        final String redirect = readData(response.getEntity(), getCharset(response));

        final HttpGet get = new HttpGet(redirect.startsWith("/") ? SCRAPE_HOST + redirect : redirect);
        get.setHeader("Accept-Language", "en-US,en;q=0.8");
        get.setHeader("Referer", "http://www.foodfacts.com/");
        get.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.52 Safari/537.11");
        return get;
    }

    private HttpUriRequest getReportScrapeRequest(final String data, final boolean redirect) throws IOException {
        // The redirect flag picks the path: "/link" for the search page, whose reply names the
        // next page, and the plain path for the final page.
        final HttpPost post = new HttpPost(Constants.server("https://www.service.example/app/scrape") + (redirect ? "/link" : ""));
        post.setHeader("X-Barcode", barcode);
        post.setHeader("X-Barcode-Type", type);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        final GZIPOutputStream gos = new GZIPOutputStream(bos);
        // getBytes() encodes with the platform default charset, not with the charset the page was
        // decoded from.
        gos.write(data.getBytes());
        // finish() writes the gzip trailer; without it the bytes taken below would be an
        // incomplete stream. close() then frees the deflater.
        gos.finish();
        gos.flush();
        gos.close();
        post.setEntity(new ByteArrayEntity(bos.toByteArray()));
        return post;
    }

    @Override
    public Bundle call() throws Exception {
        // Holds only the latest response. Each earlier one is drained by readData, and the last
        // one is drained in the finally block.
        HttpResponse response = null;
        try {
            HttpClient client = null;
            try {
                client = getClient();
                response = client.execute(getScrapeRequest());
                // Thread.interrupted also clears the interrupt flag, so a cancelled lookup stops
                // quietly after any request.
                if (Thread.interrupted()) {
                    return null;
                }
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    LOG.warning(response.getStatusLine().toString());
                    return null;
                }

                // Endpoint requests use the default client, not the site client with its redirect
                // handler.
                final HttpClient reportClient = WWDiary.getHttpClient();
                response = reportClient.execute(getReportScrapeRequest(readData(response.getEntity(), getCharset(response)),
                        true));
                if (Thread.interrupted()) {
                    return null;
                }
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    LOG.warning(response.getStatusLine().toString());
                    return null;
                }
                final HttpUriRequest scrapeLinkRequest = getScrapeLinkRequest(response);
                // The site client is reused here, so the linked page also follows redirects.
                response = client.execute(scrapeLinkRequest);
                if (Thread.interrupted()) {
                    return null;
                }
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    LOG.warning(response.getStatusLine().toString());
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                final String data = readData(entity, getCharset(response));
                final HttpUriRequest reportRequest = getReportScrapeRequest(data, false);
                // The final report's status is not checked. Its response is only drained in
                // finally.
                response = reportClient.execute(reportRequest);
            } catch (final Throwable t) { // NOPMD
                // Any failure, including timeouts and bad URIs, is logged, and the call still
                // returns null.
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
            return null;
        } finally {
            consume(response);
        }
    }

    @Override
    protected HttpClient getClient() {
        // Each call builds a fresh client over the shared connection manager and parameters, then
        // installs the redirect handler.
        final DefaultHttpClient client = WWDiary.getHttpClient(CONNECTION_MANAGER, PARAMS);
        client.setRedirectHandler(new RedirectHandler() {

            @Override
            public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
                // A relative Location is made absolute against the site host, and spaces become +,
                // so "/find a b" turns into host plus "/find+a+b". A value that is still not a
                // valid URI is logged, and null is returned.
                final Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null) {
                    String val = locationHeader.getValue();
                    if (val.startsWith("/")) {
                        val = SCRAPE_HOST + val;
                    }
                    try {
                        return new URI(val.replaceAll(" ", "+"));
                    } catch (final URISyntaxException e) {
                        LOG.log(Level.WARNING, e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {
                // Any response carrying a Location header counts as a redirect, whatever its
                // status code.
                return response.containsHeader("Location") ? true : false;
            }
        });

        return client;
    }

    private String readData(final HttpEntity entity, final Charset charset) {
        // On a read failure, the text read so far is returned, which may be empty. A null entity
        // fails at getContent and so yields an empty string.
        final StringBuilder builder = new StringBuilder();
        try {
            // Read the body line by line, dropping line breaks
            final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), charset), 512);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (final Exception e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
        } finally {
            consume(entity);
        }
        return builder.toString();
    }
}
