package org.zalnerex.fbnotificationsFree.notification;

import java.io.Serializable;

/**
 * Name and id of whoever sent a feed notification; both stay null until set.
 */
public final class NotificationSender implements Serializable
{
    final FacebookPost feed;
    private String name;
    private String id;
    
    public NotificationSender(FacebookPost post)
    {
        this.feed = post;
        this.name = null;
        this.id = null;
    }

    public final String getName()
    {
        return name;
    }
    
    public final void setName(String theName)
    {
        this.name = theName;
    }

    public final String getId()
    {
        return id;
    }
    
    public final void setId(String theId)
    {
        this.id = theId;
    }
}
