package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Albums button: opens the get-full-version dialog for albums.
 */
final class MainAlbumsClickListener implements View.OnClickListener {

	final Main mainActivity;

	MainAlbumsClickListener(final Main main) {
		mainActivity = main;
	}

	/**
	 * The same dialog as CoverAlbumsListener, shown from Main rather than ViewPost.
	 */
	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.albums);
	}
}
