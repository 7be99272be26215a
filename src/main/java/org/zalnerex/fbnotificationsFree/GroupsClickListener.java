package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Groups button: opens the get-full-version dialog for groups.
 */
final class GroupsClickListener implements View.OnClickListener {

	final Main mainActivity;

	GroupsClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.showGetFullDialog(R.string.groups);
	}
}
