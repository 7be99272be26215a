/*
 * Handles the cancel button of the report dialog. It logs the cancellation and finishes the FAQ
 * activity, the same outcome as ReportDismissListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ReportCancelListener implements DialogInterface.OnClickListener {
    final FaqList faqList;

    ReportCancelListener(FaqList faqList) {
        this.faqList = faqList;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- Cancelled the report", true);
        this.faqList.finish();
    }
}
