/*
 * Handles the report dialog being cancelled, such as by the back key, rather than by a button. It
 * logs this and finishes the FAQ activity, like ReportCancelListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ReportDismissListener implements DialogInterface.OnCancelListener {
    final FaqList faqList;

    ReportDismissListener(FaqList faqList) {
        this.faqList = faqList;
    }
    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- Cancelled the report", true);
        this.faqList.finish();
    }
}
