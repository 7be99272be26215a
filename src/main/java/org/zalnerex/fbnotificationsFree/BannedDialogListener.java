/*
 * Shows a non-cancellable follow-up alert on PopupDialogAlt when a banned-account dialog button is
 * pressed; its one button hands off to BannedFaqListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Listener für Meldung RE: Banned dialog
 * 
 */
final class BannedDialogListener implements DialogInterface.OnClickListener {
	
	final PopupDialogAlt activity;
	
	BannedDialogListener(final PopupDialogAlt activity) {
		this.activity = activity;
	}

	@Override
public final void onClick(final DialogInterface dialog, final int which) {
		
		// With setCancelable(false) the back key cannot close this alert, so the user leaves only
		// through the positive button.
		new AlertDialog.Builder(this.activity).setIcon(R.drawable.icon)
			.setTitle(R.string.ahrr).setMessage(R.string.ahrr2)
			.setCancelable(false).setPositiveButton(R.string.ahrr3, new BannedFaqListener(this)).show();	
	}
	
}
