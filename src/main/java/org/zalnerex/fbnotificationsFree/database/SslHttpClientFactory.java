/*
 * Supplies the HTTPS sockets and the HTTP client for the FAQ and info hosts. The parent
 * SSLSocketFactory's own socket creation is bypassed: both createSocket overrides take sockets
 * from a private TLS context whose only trust manager is a PlatformTrustManager. create()
 * assembles the client around an instance of this factory.
 */
package org.zalnerex.fbnotificationsFree.database;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * SSL socket factory whose sockets come from a TLS context checked by PlatformTrustManager, and the
 * HTTP client for the FAQ and info hosts built on it.
 */
public final class SslHttpClientFactory extends SSLSocketFactory {

	/**
	 * Field initialisers run before the constructor body, so a missing TLS provider surfaces as
	 * the NoSuchAlgorithmException the constructor declares.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public SslHttpClientFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The parent needs a trust store; certificate checks for the sockets below go through
		// sslContext, not this store.
		super(truststore);
		// No key managers, so no client certificate is sent; the null random source leaves the
		// default in place.
		sslContext.init(null, new TrustManager[] { new PlatformTrustManager(this) }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket, such as a proxy tunnel.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket; the connection manager connects it later.
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * A new client on each call: http on port 80, https on 443 through this factory.
	 */
	public static HttpClient create() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException, IOException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before use; null input creates it empty.
		trustStore.load(null, null);

		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new SslHttpClientFactory(trustStore), 443));
		// Each call builds its own pool; the thread-safe manager lets one client serve several
		// threads.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
