/*
 * Fetches a language-specific FAQ XML file off the UI thread, trying up to three hosts in order,
 * and hands the parsed result to FaqList on its UI thread. Each request is made conditional with a
 * stored ETag. A 304 reply is served from a Base64-encoded copy kept in NotificationDatabase,
 * while a 200 reply replaces that copy and its ETag. FaqXmlHandler parses the text and
 * FaqUpdateRunnable applies the result. If no host yields parsed data, ReloadTask is posted
 * instead, and the progress dialog is dismissed either way.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.zalnerex.fbnotificationsFree.database.GzipHttpEntity;
import org.zalnerex.fbnotificationsFree.database.SslHttpClientFactory;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.xml.sax.SAXException;

/**
 * Thread to load data from the web And populate the <code>FaqList</code>
 * 
 */
final class FaqLoadThread extends Thread {

	/**
	 * Progress dialog to display
	 */
	private final ProgressDialog dialog;

	/**
	 * The <code>FaqList</code> var
	 */
	final FaqList list;

	/**
	 * Constructor
	 * 
	 * @param list
	 * @param dialog
	 */
	FaqLoadThread(FaqList list, ProgressDialog dialog) {
		super();
		this.list = list;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// Only Italian gets its own file; every other default language falls back to English, so
		// the name is faqfree.it.xml or faqfree.en.xml.
		String lang = "en";
		if (Locale.getDefault().getLanguage().equals("it")) {
			lang = "it";
		}
		// hostIndex picks the host (0, 1, then 2), done ends the loop, and loaded records whether
		// parsed data reached the list. A failure on host 2 sets done instead of wrapping around.
		int hostIndex = 0;
		boolean done = false;
		boolean loaded = false;
		while (!done) {
			try {
				// A new client is built on every pass, with 15 second connect and read timeouts.
				HttpClient httpClient = SslHttpClientFactory.create();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 15000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.TCP_NODELAY, true);
				String url;
				if (hostIndex == 0) {
					url = "https://primary.example/faqfree."
							+ lang + ".xml";
				} else if (hostIndex == 1) {
					url = "https://mirror.example/faqfree."
							+ lang + ".xml";
				} else {
					url = "https://fallback.example/faqfree." + lang
							+ ".xml";
				}
				// The ETag is keyed by the full URL, but the cached body is keyed by file name
				// only, so all three hosts share one cached copy.
				final String etag = NotificationDatabase.getInstance(list)
						.getEtag(url);
				final HttpGet method = new HttpGet(url);
				if (etag != null) {
					method.addHeader("If-None-Match", etag);
				}
				// Prepare for compressed results
				method.addHeader("Accept-Encoding", "gzip");
				final HttpResponse res = httpClient.execute(method);
				// Only 200 and 304 are used. Any other status moves on to the next host and leaves
				// the stored ETag as it is.
				if ((res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						|| (res.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)) {
					// Parse result
					String content = "";
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
						final String stored = NotificationDatabase
								.getInstance(list).getProxy(
										"faqfree." + lang + ".xml");
						// If the cached copy is missing or cannot be decoded, the ETag is dropped
						// and the same host is retried without If-None-Match. hostIndex is not
						// advanced here, so the next request should come back as a full 200.
						if (stored != null) {
							final byte[] bytes = Base64Codec.decode(stored);
							if (bytes != null) {
								content = new String(bytes, "utf-8");
							} else {
								NotificationDatabase.getInstance(list)
										.deleteEtag(url);
								continue;
							}
						} else {
							NotificationDatabase.getInstance(list).deleteEtag(
									url);
							continue;
						}
					} else {
						// The body is unzipped only when the server declares gzip; otherwise it is
						// read as it arrived.
						Header contentEncoding = res
								.getFirstHeader("Content-Encoding");
						if (res.getEntity() != null && contentEncoding != null
								&& contentEncoding.getValue().equalsIgnoreCase(
										"gzip")) {
							res.setEntity(new GzipHttpEntity(res.getEntity()));
						}
						content = EntityUtils.toString(res.getEntity(), "utf-8");
						// The fresh body is cached Base64-encoded under the file name, so a later
						// 304 can be served from it.
						NotificationDatabase.getInstance(list).saveProxy(
								"faqfree." + lang + ".xml",
								Base64Codec.encode(content.getBytes()));
					}
					// Update etag, once the content it stands for is read and cached
					if (res.containsHeader("ETag")) {
						final String retrievedTag = res.getFirstHeader("ETag")
								.getValue();
						NotificationDatabase.getInstance(list).saveEtag(url,
								retrievedTag);
					}

					// Parsing happens after the ETag is saved. On a parse failure the ETag is
					// deleted again, so the next request is not answered with a 304 for the same
					// bad copy; the loop then moves to the next host.
					final FaqXmlHandler handler = new FaqXmlHandler(list);
					final SAXParserFactory factory = SAXParserFactory
							.newInstance();
					final ByteArrayInputStream stream = new ByteArrayInputStream(
							content.getBytes());
					try {
						SAXParser parser = factory.newSAXParser();
						parser.parse(stream, handler);
					} catch (ParserConfigurationException e) {
						NotificationDatabase.getInstance(list)
								.deleteEtag(url);
						FileLogger.getInstance().logException(
								FaqList.logTag, e);
						if (hostIndex < 2) {
							++hostIndex;
						} else {
							done = true;
						}
						continue;
					} catch (SAXException e) {
						NotificationDatabase.getInstance(list)
								.deleteEtag(url);
						FileLogger.getInstance().logException(
								FaqList.logTag, e);
						if (hostIndex < 2) {
							++hostIndex;
						} else {
							done = true;
						}
						continue;
					} catch (IOException e) {
						NotificationDatabase.getInstance(list)
								.deleteEtag(url);
						FileLogger.getInstance().logException(
								FaqList.logTag, e);
						if (hostIndex < 2) {
							++hostIndex;
						} else {
							done = true;
						}
						continue;
					}

					// Update display
					list.runOnUiThread(new FaqUpdateRunnable(this, handler));
					// loaded marks success, so ReloadTask is not posted after the loop.
					loaded = true;
					done = true;
				} else {
					if (hostIndex < 2) {
						++hostIndex;
					} else {
						done = true;
					}
				}
			} catch (ClientProtocolException e) {
				// Protocol, key store, algorithm, certificate, key and I/O failures are all
				// handled alike: the error is logged, then the loop advances to the next host, or
				// stops after the last one.
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (KeyStoreException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (NoSuchAlgorithmException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (CertificateException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (KeyManagementException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (UnrecoverableKeyException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			} catch (IOException e) {
				FileLogger.getInstance().logException(FaqList.logTag, e);
				if (hostIndex < 2) {
					++hostIndex;
				} else {
					done = true;
				}
			}
		}
		// When every host failed, the list gets ReloadTask instead of FaqUpdateRunnable.
		if (!loaded) { // no data
			list.runOnUiThread(new ReloadTask(this));
		} // otherwise don't care
		// The dialog is dismissed on every path. An IllegalArgumentException, which Android may
		// throw when the dialog's window is no longer attached, is logged rather than allowed to
		// end the thread.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException ex) {
			FileLogger.getInstance().logException(FaqList.logTag, ex);
			FileLogger.getInstance().log(FaqList.logTag,
					"Error dismissing dialog...", true);
		}
	}
}
