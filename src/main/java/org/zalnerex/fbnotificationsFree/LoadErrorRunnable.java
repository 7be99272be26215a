/*
 * On the UI thread, shows the friend-loading error toast and closes the FriendsList activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.Toast;

final class LoadErrorRunnable implements Runnable {

	final FriendsLoadThread loader;

	LoadErrorRunnable(final FriendsLoadThread loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		Toast.makeText(loader.friendsList, 
				R.string.errorfriend, Toast.LENGTH_SHORT).show();
		loader.friendsList.finish();
	}
}
