/*
 * Sends one markRead GET request on its own thread and writes both what it sent and what came back
 * to the file log. run builds a fresh HTTP client with fixed timeouts, adds the caller's
 * parameters and the access token to the query and asks for gzip. It unwraps a gzip body before
 * logging the text. Failures are logged rather than thrown, so the caller learns the outcome only
 * through the log.
 */
package org.zalnerex.fbnotificationsFree.notification;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.zalnerex.fbnotificationsFree.database.GzipHttpEntity;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Same request as MarkReadTask, but it also logs the parameters before sending and the raw
 * response body after.
 */
final class MarkReadLoggingTask extends Thread
{
    final FacebookApi api;
    private final String parameters;
    private final String accessToken;

    /**
     * Stores the query fragment and the token, which run uses exactly as given; nothing is checked
     * here.
     */
    MarkReadLoggingTask(FacebookApi facebookApi, String parameters, String token)
    {
        this.api = facebookApi;
        this.parameters = parameters;
        accessToken = token;
    }

    @Override
    public final void run()
    {
        // The parameters are logged before any network work, so they appear even when the request
        // fails.
        FileLogger.getInstance().log(FacebookApi.logTag, "Marking notification as read: " + parameters, true);
        HttpClient httpClient = new DefaultHttpClient();
        // Connect and socket read timeouts are both 15000 ms, so a stalled server ends the thread
        // with a logged exception after about fifteen seconds instead of hanging.
        httpClient.getParams().setParameter("http.connection.timeout", 15000);
        httpClient.getParams().setParameter("http.socket.timeout", 15000);
        httpClient.getParams().setParameter("http.connection.stalecheck", true);
        httpClient.getParams().setParameter("http.tcp.nodelay", true);
        httpClient.getParams().setParameter("http.socket.buffer-size", 8192);

        try
        {
            String url = "https://api.facebook.com/method/notifications.markRead?";
            // The parameters ("notification_ids=1,2") go in unencoded, so callers must pre-format
            // them for the query string.
            url += "&" + this.parameters;
            url += "&access_token=" + this.accessToken;
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = null;
            httpResponse = httpClient.execute(httpGet);
            Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");
            // The header match ignores case, and only gzip is unwrapped; any other encoding is
            // read as is.
            if (contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("gzip"))
            {
                httpResponse.setEntity(new GzipHttpEntity(httpResponse.getEntity()));
            }
            final String response = EntityUtils.toString(httpResponse.getEntity());
            FileLogger.getInstance().log(FacebookApi.logTag, response, true);
        } catch (ClientProtocolException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } catch (IllegalArgumentException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } catch (IOException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } finally {
            // Runs on success and failure alike and releases the connections of this one-off
            // client.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
