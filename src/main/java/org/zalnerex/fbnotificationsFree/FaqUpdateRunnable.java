package org.zalnerex.fbnotificationsFree;

import java.util.Iterator;

import org.zalnerex.fbnotificationsFree.database.FeedEntry;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Copies parsed FAQ entries into the list and refreshes the adapter; it must run on the UI thread.
 */
final class FaqUpdateRunnable
  implements Runnable
{
  final FaqLoadThread loadThread;
  private final FaqXmlHandler handler;

  FaqUpdateRunnable(FaqLoadThread paramFaqLoadThread, FaqXmlHandler paramFaqXmlHandler)
  {
    this.loadThread = paramFaqLoadThread;
    this.handler = paramFaqXmlHandler;
  }

  @Override
  public final void run()
  {
    FileLogger.getInstance().log(FaqList.logTag, "Updating FAQ: " + this.handler.items.size() + " items", true);
    // The list is cleared before the copy, so a load replaces the entries and never appends.
    this.loadThread.list.faqItems.clear();
    Iterator localIterator = this.handler.items.iterator();
    while (localIterator.hasNext())
    {
      FeedEntry localFeedEntry = (FeedEntry)localIterator.next();
      this.loadThread.list.faqItems.add(localFeedEntry);
    }
    // The adapter is told once after the whole copy instead of once per added entry.
    this.loadThread.list.faqAdapter.notifyDataSetChanged();
    this.loadThread.list.faqAdapter.setNotifyOnChange(false);
  }
}
