/*
 * Handles the positive answer to the "did the FAQ help" dialog: it logs the answer and finishes
 * the FAQ activity, closing the screen.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FaqHelpfulListener implements DialogInterface.OnClickListener {
    final FaqList faqList;

    FaqHelpfulListener(FaqList faqList) {
        this.faqList = faqList;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- FAQ helped, yeah!", true);
        this.faqList.finish();
    }
}
