/*
 * Sends one markRead GET request on its own thread and neither returns nor logs the response. run
 * builds a fresh HTTP client with fixed timeouts, adds the caller's parameters and the access
 * token to the query, and requests gzip. It reads the whole body, unwrapping it when it is gzip.
 * Failures are only written to the file log, and the client is shut down in every case.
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

final class MarkReadTask extends Thread
{
    final FacebookApi api;
    private final String parameters;
    private final String accessToken;

    MarkReadTask(FacebookApi facebookApi, String parameters, String token)
    {
        this.api = facebookApi;
        this.parameters = parameters;
        accessToken = token;
    }

    @Override
    public final void run()
    {
        HttpClient httpClient = new DefaultHttpClient();
        // The connect and read timeouts are both 15000 ms.
        httpClient.getParams().setParameter("http.connection.timeout", 15000);
        httpClient.getParams().setParameter("http.socket.timeout", 15000);
        httpClient.getParams().setParameter("http.connection.stalecheck", true);
        httpClient.getParams().setParameter("http.tcp.nodelay", true);
        httpClient.getParams().setParameter("http.socket.buffer-size", 8192);

        try
        {
            String url = "https://api.facebook.com/method/notifications.markRead?";
            // The parameters are appended as a raw query fragment with no encoding, so the caller
            // must pass them already in the form the endpoint expects.
            url += "&" + this.parameters;
            url += "&access_token=" + this.accessToken;
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept-Encoding", "gzip");
            HttpResponse httpResponse = null;
            httpResponse = httpClient.execute(httpGet);
            Header contentEncodingHeader = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("gzip"))
            {
                httpResponse.setEntity(new GzipHttpEntity(httpResponse.getEntity()));
            }
            // Reads the whole body, decompressed when it was wrapped above, and keeps none of the
            // text.
            EntityUtils.toString(httpResponse.getEntity());
        } catch (ClientProtocolException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } catch (IllegalArgumentException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } catch (IOException exception) {
            FileLogger.getInstance().logException(FacebookApi.logTag, exception);
        } finally {
            // Releases this one-off client's connections whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
