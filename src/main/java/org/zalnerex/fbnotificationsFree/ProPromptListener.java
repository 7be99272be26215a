/*
 * Dialog click handler that opens the buy-pro prompt over FriendsList; its store button goes to
 * MarketOpenListener and its cancel button only closes the prompt.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ProPromptListener implements DialogInterface.OnClickListener {

	final FriendsList friendsList;

	ProPromptListener(final FriendsList friendsList) {
		this.friendsList = friendsList;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		new AlertDialog.Builder(friendsList)
				.setTitle(R.string.pref_pro)
				.setMessage(R.string.pref_buypro)
				.setCancelable(true)
				.setPositiveButton("Google Play Store", new MarketOpenListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.setIcon(R.drawable.icon)
				.show();
	}
}
