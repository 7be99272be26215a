/*
 * Builds each friends-list row from a UserProfile. It looks for the picture first in the
 * activity's in-memory friendCache, then in the on-disk ImageCache, and otherwise queues the
 * profile on pendingFriends for a download elsewhere. Disk hits are decoded, rounded and added to
 * friendCache. cachedKeys records their insertion order so that no more than 100 bitmaps stay in
 * memory.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;

final class FriendsAdapter extends ArrayAdapter {

	final FriendsList friendsList;
	/**
	 * Same list handed to the ArrayAdapter constructor; rows are read from it by position.
	 */
	private ArrayList friends = null;

	public FriendsAdapter(final FriendsList friendsList,
			final Context context, final ArrayList friends) {
		super(context, 0, friends);
		this.friendsList = friendsList;
		this.friends = friends;
	}

	/**
	 * {@inheritDoc}
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final UserProfile item = (UserProfile) friends.get(position);
		final LayoutInflater inf = (LayoutInflater) friendsList.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View v = inf.inflate(R.layout.album, null);
		Bitmap cached = null;
		final ImageView iv = (ImageView) v.findViewById(R.id.AlbumPic);
		if (friendsList.friendCache != null &&
				friendsList.friendCache.containsKey(item.getId())) {
			synchronized (friendsList.friendCache) {
				cached = friendsList.friendCache.get(item.getId());
			}
		}
		if (cached != null) {
			iv.setImageBitmap(cached);
		} else {
			String cachedFile = ImageCache.getInstance(friendsList).findCachedFile(item.getId());
			if (cachedFile != null) {
				// Decoded within 50 by 50 bounds; a file that fails to decode is deleted and
				// treated as missing, so the download path below can queue it.
				final Bitmap orig = ImageUtils.decodeScaled(cachedFile, 50, 50);
				if (orig == null) {
					ImageCache.getInstance(friendsList).deleteCachedFile(cachedFile);
					cachedFile = null;
				} else {
					Bitmap round = ImageUtils.roundCorners(orig);
					// The original is recycled only when roundCorners returned a separate bitmap;
					// a null or same-object result keeps the original.
					if (round != null && round != orig) {
						orig.recycle();
					} else {
						round = orig;
					}
					synchronized (friendsList.friendCache) {
						friendsList.cachedKeys.add(item.getId());
						friendsList.friendCache.put(item.getId(), round);
						// Evicts the oldest inserted id, so the 101st entry pushes out the first.
						if (friendsList.cachedKeys.size() > 100) {
							final String key = friendsList.cachedKeys.remove(0);
							friendsList.friendCache.remove(key);
						}
					}
					iv.setImageBitmap(round);
				}
			}
			// setRead(true) marks the profile as queued so later getView calls do not queue it
			// again; while the list scrolls nothing is marked, so it can still be queued on a
			// later getView once the list is idle.
			if (cachedFile == null && !item.isRead()) {
				// Only an idle list (lastScrollState 0) queues downloads.
				if (friendsList.lastScrollState == 0) {
					item.setRead(true);
					iv.setImageResource(R.drawable.icon);
					synchronized (friendsList.pendingFriends) {
						if (!friendsList.pendingFriends.contains(item)) {
							friendsList.pendingFriends.add(item);
						}
					}
				}
			}
		}
		((TextView) v.findViewById(R.id.AlbumName)).setText(
				item.getName());
		((ImageView) v.findViewById(R.id.AlbumSelected)).setVisibility(View.GONE);
		return v;
	}
}
