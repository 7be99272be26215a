/*
 * Implements the X509 trust callbacks that SSL connections call to verify certificate chains, and
 * passes each check to the platform's default trust manager.
 */
package org.zalnerex.fbnotificationsFree.database;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {

	final SslHttpClientFactory owner;
	PlatformTrustManager(SslHttpClientFactory owner) {
		this.owner = owner;
	}

	// Certificate checks are delegated to the platform's default trust manager
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		// A new factory is set up on every check. Calling init with a null KeyStore loads the
		// system's default trusted certificates, and the first X509 manager it offers is used.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Lookup failures surface as CertificateException, so the chain is rejected rather
			// than accepted.
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
