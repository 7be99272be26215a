package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Pages button: opens the get-full-version dialog for pages.
 */
final class PagesClickListener implements View.OnClickListener {

	final Main mainActivity;

	PagesClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.pages);
	}
}
