package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the shortcuts dialog from the feed list.
 */
final class ShortcutsClickListener implements View.OnClickListener {
	ShortcutsClickListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;
	
	@Override
	public final void onClick(View v) {
		feedList.showGetFullDialog(R.string.shortcuts);
	}
}
