/*
 * Fetches a versioned news text on a background thread, trying three hosts in turn, and posts
 * exactly one result to the handler. Each request is a conditional GET: the ETag and a Base64 copy
 * of the body are kept in NotificationDatabase, so a 304 answer reuses the cached text. The text
 * is parsed into a version, a title and a body, and the version is compared with the "lastInfo"
 * preference. The handler gets what 0 with a title/text bundle, or an empty what 1 when there is
 * nothing to show or every host failed.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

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

final class InfoFetchThread extends Thread {

	/**
	 * Serves as the Context for the database and for the default preferences.
	 */
	final Main activity;
	/**
	 * Receives the run's single result: what 0 with a bundle, or an empty what 1.
	 */
	private final Handler	handler;

	/**
	 * When true, a news item whose version is not above the stored one is reported as what 1
	 * instead of being shown.
	 */
	private final boolean	quietMode;

	InfoFetchThread(final Main activityCopy, final Handler handlerCopy, final boolean quietModeP) {
		handler = handlerCopy;
		activity = activityCopy;
		quietMode = quietModeP;
	}

	/**
	 * Tries up to three hosts in turn; attempts selects the host and only grows on a failure, so
	 * at most three requests are made unless a 304 finds no usable cached copy.
	 */
	@Override
	public final void run() {
		// Any default language other than "it" falls back to the "en" file.
		final String lang;
		if (Locale.getDefault().getLanguage().equals("it")) {
			lang = "it";
		} else
			lang = "en";

		int attempts = 0;
		hosts: while (true) {

			try {
				// A fresh client is built on each pass, with 15 s connect and read timeouts.
				HttpClient client = SslHttpClientFactory.create();
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
				client.getParams().setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
				client.getParams().setParameter(CoreConnectionPNames.TCP_NODELAY, true);

				final String href;
				if (attempts == 0) {
					href = "https://info-primary.example/infofree." + lang + ".txt";
				} else
					if (attempts == 1) {
						href = "https://info-mirror.example/infofree." + lang + ".txt";
					} else {
						href = "https://info-backup.example/infofree." + lang + ".txt";
					}

				if (href == null || !href.startsWith("http")) {
					return;
				}

				// ETags are stored per full URL, so each host keeps its own. The cached body is
				// keyed by file name only, so all hosts share it.
				final String oldEtag = NotificationDatabase.getInstance(activity).getEtag(href);

				HttpResponse response = null;

				HttpGet request = new HttpGet(href);
				if (oldEtag != null) {
					request.addHeader("If-None-Match", oldEtag);
				}
				request.addHeader("Accept-Encoding", "gzip");
				response = client.execute(request);

				String content;
				// Any status other than 200 or 304 goes to the final else branch, which moves on
				// to the next host.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
						// Not modified: use the cached copy, or drop the ETag and fetch again if it is missing
						final String proxy = NotificationDatabase.getInstance(activity).getProxy("infofree." + lang + ".txt");
						// Dropping the ETag and looping without raising attempts retries the same
						// host unconditionally; with no ETag the next answer cannot be 304.
						if (proxy == null) {
							NotificationDatabase.getInstance(activity).deleteEtag(href);
							continue;
						}
						final byte[] proxyBytes = Base64Codec.decode(proxy);
						if (proxyBytes == null) {
							NotificationDatabase.getInstance(activity).deleteEtag(href);
							continue;
						}

						// Decoding errors here and elsewhere in the loop, being IOExceptions, end
						// up in the outer catch and count as a failed host.
						content = new String(proxyBytes, "utf-8");
					} else {
						// The body is unzipped only when the server labels it gzip; otherwise it
						// is read as it is.
						final Header content_encoding = response.getFirstHeader("Content-Encoding");
						if (response.getEntity() != null && content_encoding != null && content_encoding.getValue().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipHttpEntity(response.getEntity()));
						}

						content = EntityUtils.toString(response.getEntity(), "utf-8");
						// The fresh body replaces the cached copy, so a later 304 from any host
						// can reuse it.
						NotificationDatabase.getInstance(activity).saveProxy("infofree." + lang + ".txt", Base64Codec.encode((content).getBytes()));
					}
					// The ETag is saved once the text it stands for is read and cached.
					if (response.containsHeader("ETag")) {
						final String newEtag = response.getFirstHeader("ETag").getValue();

						NotificationDatabase.getInstance(activity).saveEtag(href, newEtag);
					}

					final BufferedReader reader = new BufferedReader(new StringReader(content));

					String line = null;

					int currentVersion = 0;
					String title = null;
					String text = null;

					try {

						// The first non-empty line is the version, the second is the title, and
						// the rest are joined with "\n" into the text. Blank lines are skipped, so
						// "7\n\nNews\nA\n\nB" gives version 7, title "News" and text "A\nB". An
						// empty body leaves the version at 0 and both strings null.
						while ((line = reader.readLine()) != null) {
							if (line.length() > 0) {
								if (currentVersion == 0) {
									try {
										currentVersion = Integer.parseInt(line);
									} catch (NumberFormatException e) {
										if (attempts < 2) {
											attempts++;
											// A text without a version is no news file: try the next host.
											continue hosts;
										}

										// On the last host, an unparseable version ends the run
										// with what 1.
										this.handler.sendEmptyMessage(1);
										return;
									}
								} else if (title == null) {
									title = line;
								} else
									if (text == null) {
										text = line;
									} else
										text += "\n" + line;
							}
						}
					} catch (IOException e) {
						FileLogger.getInstance().logException(Main.logTag, e);
						if (attempts < 2) {
							attempts++;
							continue;
						}
						this.handler.sendEmptyMessage(1);
						return;
					}

					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

					int oldLatest = settings.getInt("lastInfo", 0);
					// On first run no version is stored yet. The fetched version is saved and
					// compared against 16. In quiet mode, version 20 is then shown (16 < 20),
					// while version 16 or lower gives what 1.
					if (oldLatest == 0) {
						oldLatest = 16;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("lastInfo", currentVersion);
						editor.commit();
					}

					if (quietMode && oldLatest >= currentVersion) {
						this.handler.sendEmptyMessage(1);
						return;
					}

					// The stored version is raised to the fetched one before posting, so later
					// quiet runs suppress the same item.
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("lastInfo", currentVersion);
					editor.commit();

					// Title or text may be null if the body had fewer than two or three non-empty
					// lines.
					Message message = new Message();
					message.what = 0;

					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("text", text);

					message.setData(bundle);

					this.handler.sendMessage(message);
					return;
				} else {
					if (attempts < 2) {
						attempts++;
						continue;
					}
					// All three hosts answered with an unusable status.
					this.handler.sendEmptyMessage(1);
					return;
				}
			} catch (ClientProtocolException e) {
				// This catch must come before the IOException catch because
				// ClientProtocolException is a subclass of it. Every catch follows one pattern:
				// log, move to the next host while attempts is below 2, otherwise post what 1.
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (KeyStoreException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (NoSuchAlgorithmException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (CertificateException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (KeyManagementException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (UnrecoverableKeyException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			} catch (IOException e) {
				FileLogger.getInstance().logException(Main.logTag, e);
				if (attempts < 2) {
					attempts++;
					continue;
				}
				this.handler.sendEmptyMessage(1);
			}
			// Reached only after a catch on the last host, which ends the loop.
			return;
		}
	}
}
