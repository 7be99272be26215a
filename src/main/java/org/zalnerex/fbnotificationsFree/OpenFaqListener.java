/*
 * OK handler of the report hint dialog: it starts the FaqList activity and then finishes Main,
 * reaching the activity through the ShowReportDialogListener that created it.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class OpenFaqListener implements DialogInterface.OnClickListener {
	final ShowReportDialogListener reportDialog;
	
	OpenFaqListener(ShowReportDialogListener reportDialog) {
		this.reportDialog = reportDialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FileLogger.getInstance().log(Main.logTag, "  -- Sending the report, then", true);
		
		// The FAQ screen is started before finish(), so it opens as Main closes.
		this.reportDialog.activity.startActivity(new Intent(this.reportDialog.activity, FaqList.class));
		
		// Close it:
		this.reportDialog.activity.finish();
	}
}
