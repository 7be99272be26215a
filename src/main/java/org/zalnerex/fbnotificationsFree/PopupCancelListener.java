package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

/**
 * Listener für Dialog cancel
 * 
 */
final class PopupCancelListener implements DialogInterface.OnCancelListener {
	
	final PopupDialogTest popup;
	
	PopupCancelListener(final PopupDialogTest popup) {
		this.popup = popup;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
        // Cancelling the dialog resets the popup and ends the activity that hosts it.
        PopupDialogTest.resetPopup(popup);
        popup.finish();			
	}
	
}
