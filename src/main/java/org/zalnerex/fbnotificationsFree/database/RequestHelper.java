package org.zalnerex.fbnotificationsFree.database;

import java.net.URI;

import org.apache.http.HttpHost;

/**
 * The host part of a picture or icon URL, for HttpClient.execute(HttpHost, request).
 */
public final class RequestHelper {

	public static HttpHost toHost(String url) {
		// URI.create throws IllegalArgumentException on a malformed URL; with no explicit port, -1
		// is passed as the scheme default.
		URI uri = URI.create(url);
		return new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
	}
}
