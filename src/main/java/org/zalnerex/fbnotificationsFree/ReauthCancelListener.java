/*
 * Cancelling the re-authorization dialog restarts sign-in: Authorization is launched for a result
 * under request code 12345, the same code the other sign-in launchers use.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

final class ReauthCancelListener implements DialogInterface.OnCancelListener {
	final Main activity;
	
	ReauthCancelListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Start authorization with the dialog flag set:
		Intent i = new Intent(this.activity, Authorization.class);
		i.putExtra("dialog", true);
		this.activity.startActivityForResult(i, 12345);
	}
}
