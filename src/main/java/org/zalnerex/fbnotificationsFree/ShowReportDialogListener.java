/*
 * Report button handler: it logs the choice and shows a hint dialog that cannot be cancelled,
 * whose OK button opens the FAQ through OpenFaqListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ShowReportDialogListener implements DialogInterface.OnClickListener {
	/**
	 * Read by OpenFaqListener, which reaches the activity through this listener.
	 */
	final Main activity;
	
	ShowReportDialogListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FileLogger.getInstance().log(Main.logTag, "  -- Sending the report, then", true);
		
		// Tell them where to find the FAQ:
		new AlertDialog.Builder(this.activity)
			.setTitle(R.string.report)
			.setMessage(R.string.reporthint)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new OpenFaqListener(this))
			.setIcon(R.drawable.icon)
			.show();
	}
}
