/*
 * Runnable that shows the re-authorization info dialog, using the reauth1 title and reauth3
 * message, the given cancel listener and false as the last InfoDialog argument.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class ShowReauthDialogRunnable implements Runnable {
	final Main activity;
	/**
	 * Invoked when the dialog is cancelled; ReauthCancelListener is a listener of this kind.
	 */
	private final DialogInterface.OnCancelListener cancelListener;
	
	ShowReauthDialogRunnable(Main activity, DialogInterface.OnCancelListener cancelListener) {
		this.activity = activity;
		this.cancelListener = cancelListener;
	}
	
	@Override
	public final void run() {
		InfoDialog.show(this.activity, this.activity.getString(R.string.reauth1), 
				this.activity.getString(R.string.reauth3), 
				this.cancelListener, false);
	}
}
