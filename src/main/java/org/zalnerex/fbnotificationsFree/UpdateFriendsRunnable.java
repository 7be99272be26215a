/*
 * On the UI thread, copies the fetched profiles into FriendsList's own friends list, sorts it by
 * name with friendComparator, and refreshes the adapter.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.ArrayList;
import java.util.Collections;

import org.zalnerex.fbnotificationsFree.notification.UserProfile;

final class UpdateFriendsRunnable implements Runnable {

	final FriendsLoadThread loader;
	private final ArrayList<UserProfile> friends;

	UpdateFriendsRunnable(final FriendsLoadThread loader,
			final ArrayList<UserProfile> friends) {
		this.loader = loader;
		this.friends = friends;
	}

	@Override
	public final void run() {
		// The list is emptied and refilled in place rather than replaced, so existing references
		// to it see the new entries.
		loader.friendsList.friends.clear();
		for (final UserProfile f: friends) {
			loader.friendsList.friends.add(f);
		}
		Collections.sort(loader.friendsList.friends, loader.friendsList.friendComparator);
		loader.friendsList.adapter.notifyDataSetChanged();
		loader.friendsList.adapter.setNotifyOnChange(false);
	}
}
