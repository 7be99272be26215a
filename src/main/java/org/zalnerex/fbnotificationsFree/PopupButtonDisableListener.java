/*
 * Disables PopupDialogTest.markButton when the view it is attached to is clicked.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Popup Dialog Listener
 * 
 * -> Markieren
 * 
 */
final class PopupButtonDisableListener implements View.OnClickListener {
	
	final PopupDialogTest popup;
	
	PopupButtonDisableListener(final PopupDialogTest popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(final View view) {
		popup.markButton.setEnabled(false);
	}

}
