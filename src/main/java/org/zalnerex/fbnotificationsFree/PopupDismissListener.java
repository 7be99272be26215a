/*
 * On a click, dismisses the popup dialog, calls PopupDialogTest.resetPopup and finishes the
 * activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Listener für Weiterklick --> Entfernen
 * 
 */
final class PopupDismissListener implements View.OnClickListener {
	
	final PopupDialogTest popup;
	
	PopupDismissListener(final PopupDialogTest popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(final View v) {

		// If dismiss throws IllegalArgumentException, it is logged only, so the reset and finish
		// below still take place.
		try {
			popup.dialog.dismiss();
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(PopupDialogTest.TAG, e);					
			FileLogger.getInstance().log(PopupDialogTest.TAG, "Error dismissing dialog...", true);
		}
		PopupDialogTest.resetPopup(popup);
        popup.finish();			
	}
	
}
