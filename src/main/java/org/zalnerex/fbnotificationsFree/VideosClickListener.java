package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Videos button: opens the get-full-version dialog for videos.
 */
final class VideosClickListener implements View.OnClickListener {

	final Main mainActivity;

	VideosClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.videos);
	}
}
