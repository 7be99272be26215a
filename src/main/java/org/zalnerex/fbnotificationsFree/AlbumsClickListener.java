package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The feed's pictures icon: it shows the get-full-version dialog, titled with the albums action.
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
