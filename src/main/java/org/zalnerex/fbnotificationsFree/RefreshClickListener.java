package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that toggles the activity's controls.
 */
final class RefreshClickListener implements View.OnClickListener {

	final Main activity;

	RefreshClickListener(final Main activityCopy) {
		activity = activityCopy;
	}

	public void onClick(final View view) {
		activity.toggleControls();
	}
}
