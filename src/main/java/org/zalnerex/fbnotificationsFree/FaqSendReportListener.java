/*
 * Handles the "send a report" choice. It logs it and opens the report dialog through
 * FaqList.showReportDialog, reaching the FAQ activity through the listener that built this dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FaqSendReportListener implements DialogInterface.OnClickListener {
    final FaqNotHelpfulListener notHelpfulListener;

    FaqSendReportListener(FaqNotHelpfulListener faqNotHelpfulListener) {
        this.notHelpfulListener = faqNotHelpfulListener;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- -- Sending the report, then", true);
        FaqList.showReportDialog(this.notHelpfulListener.faqList);
    }
}
