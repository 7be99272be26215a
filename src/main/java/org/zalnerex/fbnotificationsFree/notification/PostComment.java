/*
 * Holds one comment's fields as the setters fill them in, with a link back to the owning post.
 * Only setTime transforms its input, turning the API timestamp into a display string.
 */
package org.zalnerex.fbnotificationsFree.notification;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A comment on a post: its id, author, message, formatted time and like count; likers is never
 * set here, so getLikers returns null.
 */
public final class PostComment implements Serializable
{
    final FacebookPost post;
    private String id;
    private PostUser sender;
    private String message;
    private String time;
    private Vector likers;
    private int likeCount;

    public PostComment(FacebookPost post)
    {
        this.post = post;
        id = null;
        sender = null;
        message = null;
        time = null;
        likers = null;
        likeCount = 0;
    }

    public final String getId()
    {
        return id;
    }

    public final void setId(String theId)
    {
        id = theId;
    }

    public final PostUser getSender()
    {
        return sender;
    }

    public final void setSender(PostUser theSender)
    {
        sender = theSender;
    }

    public final String getMessage()
    {
        return message;
    }

    public final void setMessage(String theMessage)
    {
        message = theMessage;
    }

    public final String getTime()
    {
        return time;
    }

    /**
     * A null argument leaves the stored time unchanged.
     */
    public final void setTime(String theTime)
    {
        if (theTime != null)
        {
            // Any +0000 suffix is removed, and the rest is read as UTC in the form date, a literal
            // T, then hours, minutes and seconds. The default SimpleDateFormat then renders that
            // instant in the device's zone and locale pattern, so 12:00:00+0000 shows as 14:00 on
            // a device two hours ahead of UTC.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                theTime = theTime.replace("+0000", "");
                Date parsed = sdf.parse(theTime);
                time = new SimpleDateFormat().format(Long
                        .valueOf(parsed.getTime()));
            } catch (ParseException error)
            {
                time = new SimpleDateFormat().format(new Date());
                org.zalnerex.fbnotificationsFree.log.FileLogger.getInstance()
                        .logException(post.logTag, error);
            }
        }
    }

    public final Vector getLikers()
    {
        return likers;
    }

    public final void setLikeCount(int theLikeCount)
    {
        likeCount = theLikeCount;
    }

    public final int getLikeCount()
    {
        return likeCount;
    }
}
