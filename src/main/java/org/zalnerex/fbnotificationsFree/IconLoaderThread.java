/*
 * Background loop that downloads the images FeedAdapter could not find in memory or on disk. Until
 * the feed activity is finishing, each pass waits while the API is disabled (1 s) or while all
 * three queues are empty (0.5 s). Otherwise it takes at most one post from each non-empty queue,
 * in the order appIconQueue, senderPicQueue, thumbQueue. Each image is fetched through one
 * HttpClient, saved to ImageCache under the key FeedAdapter looks up, and decoded into
 * feed.bitmapCache. A task is then posted to the UI thread to redraw the list. An interrupt during
 * either wait ends the thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;
import android.view.Display;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.zalnerex.fbnotificationsFree.database.GzipHttpEntity;
import org.zalnerex.fbnotificationsFree.database.HttpClientFactory;
import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.database.RequestHelper;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;

final class IconLoaderThread extends Thread
{
	final FeedList feed;
	
	IconLoaderThread(FeedList feed) {
		super();
		this.feed = feed;
	}
	
	public final void run()
	{
		// One client serves the whole loop and is created before it starts.
		HttpClient httpClient = HttpClientFactory.getClient();
    	
		// Checked once per pass, so a pass already running finishes its downloads after the
		// activity starts finishing.
		while (!feed.isFinishing()) {
			FacebookApi api = FacebookApi.getInstance();
			if (!api.getEnabled()) {
				try {
					Thread.sleep(1000);
					continue;
				}
				catch (InterruptedException ie) {
					break;
				}
			}
			// Emptiness is checked without the queues' locks; only the removals below are
			// synchronized.
			if (feed.senderPicQueue.isEmpty() && feed.appIconQueue.isEmpty() && feed.thumbQueue.isEmpty()) {
				try {
					Thread.sleep(500);
					continue;
				}
				catch (InterruptedException ie) {
					break;
				}
			}
			
			// Fetch app/page/group icons
			if (!feed.appIconQueue.isEmpty()) {
				FacebookPost post = null;
				synchronized (feed.appIconQueue) {
					// Oldest first. Taking one post per pass keeps the three kinds of download
					// interleaved.
					post = feed.appIconQueue.remove(0);
				}
				
				// The cast holds because FeedAdapter queues app icons only for GeneralNotification
				// rows.
				GeneralNotification gen = (GeneralNotification)post.getKind();
				String app = post.getApplicationId();
				if (app == null) {
					app = gen.getAppId();
				}
				boolean isNew = true;
				// bitmapCache doubles as the set of already-fetched keys; a key present with any
				// value is never downloaded again.
				if (feed.bitmapCache != null) {
					isNew = !feed.bitmapCache.containsKey(app);
				}
				FileLogger.getInstance().log(FeedList.logTag, "Downloading icon for app "+app+" ("+isNew+")", true);
				
				// A null icon URL or an app already in bitmapCache skips the download, though the
				// log line above still records the attempt.
				String picture = FacebookApi.getInstance().getApplicationIconUrl(app, false);
				if (picture != null && isNew) {
					try {
						HttpGet request = new HttpGet(picture);
						request.addHeader("Accept-Encoding", "gzip");
						HttpResponse response = httpClient.execute(RequestHelper.toHost(picture), request);
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							// When the server answers with gzip, the entity is wrapped so
							// toByteArray returns decompressed bytes.
							response.setEntity(new GzipHttpEntity(response.getEntity()));
						}
			            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							byte[] data = EntityUtils.toByteArray(response.getEntity());
							ImageCache cache = ImageCache.getInstance(feed);
							// Stored under the app id, which is what FeedAdapter passes to
							// findCachedFile, so later rows load the icon from disk.
							cache.saveImage(app, picture, data);
							// App icons are decoded at 50x50 and, unlike person pictures, are not
							// rounded or counted in cachedKeys, so they are never evicted.
							Bitmap icon = ImageUtils.decodeBytes(data, 50, 50);
							synchronized (feed.bitmapCache) {
								feed.bitmapCache.put(app, icon);
							}
							// The redraw is posted only while the activity is alive; the bitmap
							// stays cached either way.
							if (!feed.isFinishing()) {
								feed.runOnUiThread(new AppIconReadyTask(this));
							}
			            }
			            else {
							// Any other reply is aborted, which hands its connection back to the
							// shared client.
							request.abort();
			            }
					}
					catch (ClientProtocolException e) {
						FileLogger.getInstance().logException(FeedList.logTag, e);
					}
					catch (IOException ie) {
						FileLogger.getInstance().logException(FeedList.logTag, ie);
					}
				}
			}
			
			// Fetch person pics
			if (!feed.senderPicQueue.isEmpty()) {
				FacebookPost post = null;
				synchronized (feed.senderPicQueue) {
					post = feed.senderPicQueue.remove(0);
				}
				
				// The key is the From id, falling back to the notification's sender name. This
				// matches FeedAdapter's rule for non-inbox posts.
				String providerId = post.getKind().getSenderName();
				if (post.getFrom() == null) {
					FileLogger.getInstance().log(FeedList.logTag, "No From in post, using sender for pic...", true);
				}
				else {
					providerId = post.getFrom().getId();
				}
				

				boolean isNew = true;
				if (feed.bitmapCache != null) {
					isNew = !feed.bitmapCache.containsKey(providerId);
				}
				if (isNew) {
					// The picture is fetched by the sender's id, which also keys the cache and
					// bitmapCache.
					String picture = "http://graph.facebook.com/"+providerId+"/picture?type=square";
					if (picture != null) {
						try {
							HttpGet request = new HttpGet(picture);
							request.addHeader("Accept-Encoding", "gzip");
							HttpResponse response = httpClient.execute(RequestHelper.toHost(picture), request);
							Header contentEncoding = response.getFirstHeader("Content-Encoding");
							if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
								response.setEntity(new GzipHttpEntity(response.getEntity()));
							}
				            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								byte[] data = EntityUtils.toByteArray(response.getEntity());
								ImageCache cache = ImageCache.getInstance(feed);
								cache.saveImage(providerId, picture, data);
								Bitmap icon = ImageUtils.decodeBytes(data, 50, 50);
								Bitmap corners = ImageUtils.roundCorners(icon);
								if (corners != null && corners != icon) {
									icon.recycle();
									icon = corners;
								}
								// cachedKeys records insertion order; past 100 entries the
								// oldest key is dropped from bitmapCache, so at most 100 rounded
								// images stay in memory.
								synchronized (feed.bitmapCache) {
									feed.cachedKeys.add(providerId);
									feed.bitmapCache.put(providerId, icon);
									if (feed.cachedKeys.size() > 100) {
										String lastRemoved = feed.cachedKeys.remove(0);
										feed.bitmapCache.remove(lastRemoved);
									}
								}
								if (!feed.isFinishing()) {
									feed.runOnUiThread(new PostPicReadyTask(this));
								}
				            }
				            else {
								request.abort();
				            }
						}
						catch (ClientProtocolException e) {
							FileLogger.getInstance().logException(FeedList.logTag, e);
						}
						catch (IOException ie) {
							FileLogger.getInstance().logException(FeedList.logTag, ie);
						}
					}
				}
			}
			if (!feed.thumbQueue.isEmpty()) {
				FacebookPost post = null;
				synchronized (feed.thumbQueue) {
					post = feed.thumbQueue.remove(0);
				}

				String postId = post.getPostId();
				// A post without an id has no key and is dropped. continue restarts the loop, and
				// since thumbnails are the last step, no other work is skipped.
				if (postId == null) {
					continue;
				}
				
				boolean isNew = true;
				if (feed.bitmapCache != null) {
					isNew = !feed.bitmapCache.containsKey(postId);
				}
				if (!isNew) {
					continue;
				}
				
				// thumbUrls maps post id to thumbnail URL and is filled by FeedAdapter when it
				// queues the post.
				String picture = (String)feed.thumbUrls.get(postId);
				FileLogger.getInstance().log(FeedList.logTag, "Thumb for post "+postId+" is "+picture, true);
				// Only URLs starting with "http" are fetched. Anything else is dropped, and the
				// post is already off the queue.
				if (picture != null && picture.startsWith("http")) {
					try {
						HttpGet request = new HttpGet(picture);
						request.addHeader("Accept-Encoding", "gzip");
						HttpResponse response = httpClient.execute(RequestHelper.toHost(picture), request);
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipHttpEntity(response.getEntity()));
						}
			            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							byte[] data = EntityUtils.toByteArray(response.getEntity());
							ImageCache cache = ImageCache.getInstance(feed);
							cache.saveImage(postId, picture, data);
							Display display = feed.getWindowManager().getDefaultDisplay();
							// Thumbnails are sized to a fifth of the display width: a
							// 480-pixel-wide display gives a 96x96 target.
							Bitmap icon = ImageUtils.decodeBytes(data, display.getWidth()/5, display.getWidth()/5);
							Bitmap corners = ImageUtils.roundCorners(icon);
							if (corners != null && corners != icon) {
								icon.recycle();
								icon = corners;
							}
							synchronized (feed.bitmapCache) {
								feed.cachedKeys.add(postId);
								feed.bitmapCache.put(postId, icon);
								if (feed.cachedKeys.size() > 100) {
									String lastRemoved = feed.cachedKeys.remove(0);
									feed.bitmapCache.remove(lastRemoved);
								}
							}
							if (!feed.isFinishing()) {
								// ThumbReadyTask redraws the list so rows pick up the new
								// thumbnail from bitmapCache.
								feed.runOnUiThread(new ThumbReadyTask(this));
							}
			            }
			            else {
							request.abort();
			            }
					}
					catch (ClientProtocolException e) {
						FileLogger.getInstance().logException(FeedList.logTag, e);
					}
					catch (IOException ie) {
						FileLogger.getInstance().logException(FeedList.logTag, ie);
					}
				}
			}
		}		
	}
}
