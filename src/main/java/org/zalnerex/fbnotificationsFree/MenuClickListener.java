/*
 * An on-screen button that opens Main's options menu, the same menu the menu key shows.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {

	final Main mainActivity;

	MenuClickListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final void onClick(final View v) {
		mainActivity.openOptionsMenu();
	}
}
