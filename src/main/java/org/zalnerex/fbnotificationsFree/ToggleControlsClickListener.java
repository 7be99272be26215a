/*
 * Forwards clicks to Main.toggleControls, ignoring which view was clicked.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class ToggleControlsClickListener implements View.OnClickListener {

	final Main activity;

	ToggleControlsClickListener(final Main activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		activity.toggleControls();
	}
}
