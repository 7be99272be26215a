/*
 * Builds one process-wide HTTP client on the first call and returns that same instance afterwards;
 * synchronization keeps concurrent first calls from building two.
 */
package org.zalnerex.fbnotificationsFree.database;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public final class HttpClientFactory {

	private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getClient() {

    	if (client != null) {
    		return client;
    	}
    	
        client = new DefaultHttpClient();
        // Connect and socket read timeouts are both 15000 ms.
        client.getParams().setParameter("http.connection.timeout", 15000);
        client.getParams().setParameter("http.socket.timeout", 15000);
        client.getParams().setParameter("http.connection.stalecheck", true);
        client.getParams().setParameter("http.tcp.nodelay", true);
        client.getParams().setParameter("http.socket.buffer-size", 8192);

        ClientConnectionManager mgr = client.getConnectionManager();
        // The first client only supplies its parameters and scheme registry; the returned client
        // uses a thread-safe connection manager so threads can share it.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(), mgr.getSchemeRegistry()), client.getParams());
        return client;
    }
}
