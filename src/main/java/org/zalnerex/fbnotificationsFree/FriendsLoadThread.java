/*
 * Background thread that fetches the friends list with the stored access token and dismisses the
 * progress dialog. It then hands the result to the UI thread: LoadErrorRunnable for a null or
 * empty list, UpdateFriendsRunnable otherwise.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.ProgressDialog;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;

final class FriendsLoadThread extends Thread {

	final FriendsList friendsList;
	private final ProgressDialog progressDialog;

	FriendsLoadThread(final FriendsList friendsList,
			final ProgressDialog progressDialog) {
		this.friendsList = friendsList;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		final String token = NotificationDatabase.getInstance(friendsList).getAccessToken();
		final ArrayList<UserProfile> friends = FacebookApi.getInstance().getFriends(token);
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(FriendsList.logTag, e);
			FileLogger.getInstance().log(FriendsList.logTag, "Error dismissing dialog...", true);
		}
		if (friends == null || friends.isEmpty()) {
			friendsList.runOnUiThread(new LoadErrorRunnable(this));
		} else {
			friendsList.runOnUiThread(new UpdateFriendsRunnable(this, friends));
		}
	}
}
