package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the albums dialog from the feed list.
 */
final class AlbumsClickListener implements View.OnClickListener {
	AlbumsClickListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;
	
	@Override
	public final void onClick(View v) {
		feedList.showGetFullDialog(R.string.albums);
	}
}
