package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The feed's shortcut icon: it shows the get-full-version dialog, titled with the shortcuts action.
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
