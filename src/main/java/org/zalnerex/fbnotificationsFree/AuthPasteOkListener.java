/*
 * Forwards the dialog's OK click to Main.promptAuthPaste, whichever dialog or button fired it.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class AuthPasteOkListener implements DialogInterface.OnClickListener {

	final Main activity;

	AuthPasteOkListener(final Main activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.promptAuthPaste();
	}
}
