/*
 * Runnable that shows the retry info dialog, with the tryagain title and the auth_alt message,
 * passing on the given cancel listener and false as the last InfoDialog argument.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class ShowRetryDialogRunnable implements Runnable {
	final Main activity;
	/**
	 * Invoked when the dialog is cancelled; CancelOpenBrowser, which switches sign-in to the
	 * pasted-URL mode, is a listener of this kind.
	 */
	private final DialogInterface.OnCancelListener cancelListener;
	
	ShowRetryDialogRunnable(Main activity, DialogInterface.OnCancelListener cancelListener) {
		this.activity = activity;
		this.cancelListener = cancelListener;
	}
	
	@Override
	public final void run() {
		InfoDialog.show(this.activity, this.activity.getString(R.string.tryagain), 
				this.activity.getString(R.string.auth_alt), 
				this.cancelListener, false);
	}
}
