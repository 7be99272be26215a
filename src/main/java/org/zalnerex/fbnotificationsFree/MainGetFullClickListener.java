package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

/**
 * "Get the full version" button of Main's pro-only prompt: offers the Play Store.
 */
final class MainGetFullClickListener implements DialogInterface.OnClickListener {

	final Main activity;

	MainGetFullClickListener(final Main activity) {
		this.activity = activity;
	}

	/**
	 * which is ignored. Only the buy-pro dialog follows, and the store opens from there.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showBuyProDialog();
	}
}
