package org.zalnerex.fbnotificationsFree;

import java.util.Iterator;

import org.zalnerex.fbnotificationsFree.database.FeedEntry;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Replaces the FAQ rows on the UI thread; the handler's items must be non-null here or the size
 * log throws.
 */
final class FaqUpdateRunnable implements Runnable {
    final FaqList list;
    private final FaqXmlHandler items;

    FaqUpdateRunnable(FaqList faqList, FaqXmlHandler faqXmlHandler) {
        this.list = faqList;
        this.items = faqXmlHandler;
    }
    @Override // java.lang.Runnable
    public final void run() {
        FileLogger.getInstance().log(FaqList.logTag, "Updating FAQ: " + this.items.items.size() + " items", true);
        this.list.faqItems.clear();
        Iterator<FeedEntry> it = this.items.items.iterator();
        while (it.hasNext()) {
            this.list.faqItems.add(it.next());
        }
        // Auto-notify is turned off after the refresh so later edits do not redraw until notified
        // explicitly.
        this.list.faqAdapter.notifyDataSetChanged();
        this.list.faqAdapter.setNotifyOnChange(false);
    }
}
