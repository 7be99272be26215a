package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Calendar button: opens the get-full-version dialog for the calendar.
 */
final class CalendarClickListener implements View.OnClickListener {

	final Main mainActivity;

	CalendarClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.calendar);
	}
}
