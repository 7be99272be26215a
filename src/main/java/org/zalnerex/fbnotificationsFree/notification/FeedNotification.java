package org.zalnerex.fbnotificationsFree.notification;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A feed item with title, sender, link, formatted time and count; items is never set here, so
 * getItems returns null.
 */
public final class FeedNotification implements Serializable
{
    final FacebookPost feed;
    private String title;
    private NotificationSender sender;
    private String link;
    private String time;
    private Vector items;
    private int count;

    public FeedNotification(FacebookPost post)
    {
        this.feed = post;
        title = null;
        sender = null;
        link = null;
        time = null;
        items = null;
        count = 0;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String theTitle)
    {
        title = theTitle;
    }

    public final NotificationSender getSender()
    {
        return sender;
    }

    public final void setSender(NotificationSender theSender)
    {
        sender = theSender;
    }

    public final String getLink()
    {
        return link;
    }

    public final void setLink(String theLink)
    {
        link = theLink;
    }

    public final String getTime()
    {
        return time;
    }

    public final void setTime(String theTime)
    {
        // A null time is ignored and any earlier value is kept.
        if (theTime != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                // The "+0000" suffix is removed because the pattern has no zone field; the text is
                // then read as UTC, e.g. "2011-03-04T10:00:00+0000" becomes 10:00 UTC.
                theTime = theTime.replace("+0000", "");
                Date parsed = sdf.parse(theTime);
                // The output uses the device's default locale pattern and time zone.
                time = new SimpleDateFormat().format(Long
                        .valueOf(parsed.getTime()));
            } catch (ParseException error)
            {
                // Unparseable input is replaced by the current time instead of being left unset,
                // and the parse error is logged.
                time = new SimpleDateFormat().format(new Date());
                org.zalnerex.fbnotificationsFree.log.FileLogger.getInstance()
                        .logException(feed.logTag, error);
            }
        }
    }

    public final Vector getItems()
    {
        return items;
    }

    public final void setCount(int theCount)
    {
        count = theCount;
    }

    public final int getCount()
    {
        return count;
    }
}
