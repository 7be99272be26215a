/*
 * Redraws the friends list adapter, then turns auto-notify off again because
 * ArrayAdapter.notifyDataSetChanged resets that flag to true.
 */
package org.zalnerex.fbnotificationsFree;

final class AdapterRefreshRunnable implements Runnable {

	final FriendsWorkerThread downloader;

	AdapterRefreshRunnable(final FriendsWorkerThread downloader) {
		this.downloader = downloader;
	}

	@Override
	public final void run() {
		downloader.friendsList.adapter.notifyDataSetChanged();
		downloader.friendsList.adapter.setNotifyOnChange(false);
	}
}
