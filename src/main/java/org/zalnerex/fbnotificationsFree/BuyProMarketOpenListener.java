/*
 * Handles the positive button of the buy-pro dialog: thanks the user with a toast, opens the
 * market details page of the paid app and closes the Preferences screen.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class BuyProMarketOpenListener implements DialogInterface.OnClickListener {

	final BuyProPreferenceListener buyListener;

	BuyProMarketOpenListener(final BuyProPreferenceListener buyListener) {
		this.buyListener = buyListener;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int which) {

		android.widget.Toast.makeText(buyListener.prefs, R.string.buypro_tnx, android.widget.Toast.LENGTH_SHORT).show();

		// When no activity can handle the market: URI, startActivity throws
		// ActivityNotFoundException. The catch only logs it, so finish() is skipped and
		// Preferences stays open.
		try {
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.fbnotifications"));
			buyListener.prefs.startActivity(i);				
			buyListener.prefs.finish();
		} catch (ActivityNotFoundException e) {
			FileLogger.getInstance().log(Preferences.TAG, "  -- No activity for market url, is this an emulator?");
		}
	}

}
