/*
 * Handles the confirm button of a buy-pro dialog. It shows a thanks toast, opens the market
 * details page of a separate package with a VIEW intent, and then finishes Main.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class BuyProClickListener implements DialogInterface.OnClickListener {

	final Main activity;

	BuyProClickListener(final Main activityCopy) {
		activity = activityCopy;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		Toast.makeText(activity, R.string.buypro_tnx, Toast.LENGTH_SHORT).show();
		try {
			final Intent apkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.fbnotifications"));
			activity.startActivity(apkIntent);
			// Main is finished only when startActivity returned without throwing.
			activity.finish();
		} catch (ActivityNotFoundException e) {
			// When nothing can handle the market URI, the failure is only logged and Main stays
			// open.
			FileLogger.getInstance().log(Main.logTag, "  -- No activity for market url, is this an emulator?");
		}
	}
}
