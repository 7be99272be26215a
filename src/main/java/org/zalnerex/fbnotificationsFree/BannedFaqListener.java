/*
 * Opens FaqList with the boolean extra "banned" set to true, using the PopupDialogAlt activity
 * held by the creating BannedDialogListener, then finishes that activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Listener für Meldung RE: Banned dialog
 * 
 */
final class BannedFaqListener implements DialogInterface.OnClickListener {
	
	final BannedDialogListener bannedListener;
	
	BannedFaqListener(final BannedDialogListener bannedListener) {
		this.bannedListener = bannedListener;
	}

	@Override
public final void onClick(DialogInterface dialog, int which) {
		
		final Intent intent = new Intent(bannedListener.activity, FaqList.class);
		intent.putExtra("banned", true);
		bannedListener.activity.startActivity(intent);
		// Finishing after startActivity removes the popup, so back navigation from the FAQ does
		// not return to it.
		bannedListener.activity.finish();		
	}
	
}
