package org.zalnerex.fbnotificationsFree;

import java.util.Iterator;

import org.zalnerex.fbnotificationsFree.database.FaqEntry;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Copies parsed FAQ entries into the list and refreshes the adapter; it must run on the UI thread.
 * Replaces the FAQ rows on the UI thread; the handler's items must be non-null here or the size
 * log throws.
 */
final class FaqUpdateRunnable implements Runnable {
    final FaqList list;
    private final FaqXmlHandler handler;

    FaqUpdateRunnable(FaqLoadThread loadThread, FaqXmlHandler faqXmlHandler) {
        this(loadThread.list, faqXmlHandler);
    }

    FaqUpdateRunnable(FaqList faqList, FaqXmlHandler faqXmlHandler) {
        this.list = faqList;
        this.handler = faqXmlHandler;
    }
    @Override // java.lang.Runnable
    public final void run() {
        FileLogger.getInstance().log(FaqList.logTag, "Updating FAQ: " + this.handler.items.size() + " items", true);
        // The list is cleared before the copy, so a load replaces the entries and never appends.
        this.list.faqItems.clear();
        Iterator<FaqEntry> it = this.handler.items.iterator();
        while (it.hasNext()) {
            this.list.faqItems.add(it.next());
        }
        // The adapter is told once after the whole copy instead of once per added entry.
        // Auto-notify is turned off after the refresh so later edits do not redraw until notified
        // explicitly.
        this.list.faqAdapter.notifyDataSetChanged();
        this.list.faqAdapter.setNotifyOnChange(false);
    }
}
