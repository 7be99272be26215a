/*
 * Store button of the buy-pro dialog: thanks the user with a toast, then opens the app's store
 * listing through a market URI and closes FriendsList.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class MarketOpenListener implements DialogInterface.OnClickListener {

	final ProPromptListener proListener;

	MarketOpenListener(final ProPromptListener proListener) {
		this.proListener = proListener;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		Toast.makeText(proListener.friendsList, R.string.buypro_tnx,
				Toast.LENGTH_SHORT).show();
		// The toast shows before the attempt; if no activity handles the URI, the exception is
		// logged and FriendsList stays open.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=org.example.fbnotifications"));
			proListener.friendsList.startActivity(intent);
			proListener.friendsList.finish();
		} catch (ActivityNotFoundException e) {
			FileLogger.getInstance().log(FriendsList.logTag,
					"  -- No activity for market url, is this an emulator?");
		}
	}
}
