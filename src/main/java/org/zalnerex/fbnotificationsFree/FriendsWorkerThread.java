/*
 * Downloads friends' profile pictures in the background for FriendsList until the activity is
 * finishing or a wait is interrupted. FriendsList fills pendingFriends; this loop takes entries
 * from its front under that list's lock, fetches each picture with the shared HTTP client, and
 * stores the bytes in ImageCache. A 50x50 rounded bitmap goes into friendCache, with cachedKeys
 * keeping insertion order for eviction. After each stored picture, the adapter is refreshed on the
 * UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.zalnerex.fbnotificationsFree.database.HttpClientFactory;
import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;

final class FriendsWorkerThread extends Thread {

	final FriendsList friendsList;

	FriendsWorkerThread(final FriendsList friendsList) {
		this.friendsList = friendsList;
	}

	@Override
	public final void run() {
		UserProfile f;
		// One client for the whole loop; each request either reads its entity or aborts, so its
		// connection is released for the next one.
		HttpClient client = HttpClientFactory.getClient();
		while (!friendsList.isFinishing()) {
			// While the API is disabled, polls once a second instead of fetching.
			if (!FacebookApi.getInstance().getEnabled()) {
				try {
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException ex) {}
			} else if (friendsList.pendingFriends.isEmpty()) {
				try {
					Thread.sleep(50);
					continue;
				} catch (InterruptedException ex) {}
			} else {
				synchronized (friendsList.pendingFriends) {
					// Entries are taken in queue order, under the same lock the adder holds.
					f = friendsList.pendingFriends.remove(0);
				}
				// Already cached ids are skipped without a request.
				if (friendsList.friendCache != null &&
						friendsList.friendCache.containsKey(f.getId())) {
					continue;
				}
				// With a nonzero lastScrollState the item is not fetched; clearing its read flag lets the
				// adapter queue it again later.
				if (friendsList.lastScrollState != 0) {
					f.setRead(false);
					continue;
				}
				FileLogger.getInstance().log(FriendsList.logTag,
						"Downloading pic for " + f.getName(), true);
				if (f.getPictureUrl() == null) {
					continue;
				}
				String url = f.getPictureUrl();
				if (!url.startsWith("http")) {
					url = "http://graph.facebook.com" + f.getPictureUrl();
				}
				try {
					final HttpGet get = new HttpGet(url);
					final HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == 200) {
						final byte[] image =
								EntityUtils.toByteArray(response.getEntity());
						ImageCache.getInstance(friendsList).saveImage(f.getId(),
								f.getPictureUrl(), image);
						// roundCorners draws into a new bitmap, so the decoded original is
						// recycled once a distinct copy exists; otherwise the original itself is
						// cached.
						Bitmap orig = ImageUtils.decodeBytes(image, 50, 50);
						Bitmap round = ImageUtils.roundCorners(orig);
						if (round != null && round != orig) {
							orig.recycle();
						} else {
							round = orig;
						}
						// The in-memory cache holds at most 100 bitmaps; the oldest id in
						// cachedKeys is evicted first, so the 101st insert drops entry 0.
						synchronized (friendsList.friendCache) {
							friendsList.cachedKeys.add(f.getId());
							friendsList.friendCache.put(f.getId(), round);
							if (friendsList.cachedKeys.size() > 100) {
								String key = friendsList.cachedKeys.remove(0);
								friendsList.friendCache.remove(key);
							}
						}
						// Views can only be touched on the UI thread.
						friendsList.runOnUiThread(new AdapterRefreshRunnable(this));
						continue;
					}
					// Any other status: the connection goes back to the shared client, and the next
					// picture is fetched.
					get.abort();
					continue;
				} catch (ClientProtocolException e) {
					FileLogger.getInstance().logException(FriendsList.logTag, e);
					continue;
				} catch (IOException e) {
					FileLogger.getInstance().logException(FriendsList.logTag, e);
					continue;
				}
			}
			// interrupted while waiting
			return;
		}
	}
}
