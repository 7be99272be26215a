package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Check-in button: opens the get-full-version dialog for check-ins.
 */
final class CheckinClickListener implements View.OnClickListener {

	final Main mainActivity;

	CheckinClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.checkin);
	}
}
