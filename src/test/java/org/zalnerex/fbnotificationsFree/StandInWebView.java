package org.zalnerex.fbnotificationsFree;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a WebView's (or a browser's) part under Robolectric, where it loads nothing: asks the
 * stand-in server for the page and hands the redirect it answers to the view's own WebViewClient.
 */
final class StandInWebView {

	/** The Location the stand-in answers for url. */
	static String redirect(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The redirect is not followed so the Location of the first answer can be read.
		connection.setInstanceFollowRedirects(false);
		// Null when the answer has no Location.
		String back = connection.getHeaderField("Location");
		connection.disconnect();
		return back;
	}

	/** Loads the view's last URL: page started, then the redirect started and finished. */
	static String play(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The order is that of a redirected load: started for the URL, then started and finished
		// for the redirect, so the client sees the redirect URL in both callbacks.
		client.onPageStarted(view, url, null);
		String back = redirect(url);
		client.onPageStarted(view, back, null);
		client.onPageFinished(view, back);
		return back;
	}
}
