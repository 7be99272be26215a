/*
 * Dialog button handler that starts the Authorization activity for a result under request code
 * 12345, so the hosting Main activity receives the sign-in outcome.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

final class AuthStartListener implements DialogInterface.OnClickListener {
	final Main activity;
	
	AuthStartListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.startActivityForResult(new Intent(this.activity, Authorization.class), 12345);
	}
}
