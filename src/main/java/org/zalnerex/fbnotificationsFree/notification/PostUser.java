package org.zalnerex.fbnotificationsFree.notification;

import java.io.Serializable;

/**
 * Name and id of a user that a post names: its author, a target, a liker or a comment's author;
 * both stay null until set.
 */
public final class PostUser implements Serializable
{
    /**
     * Kept as passed; a null post is accepted.
     */
    final FacebookPost post;
    private String name;
    private String id;
    
    public PostUser(FacebookPost post)
    {
        this.post = post;
        this.name = null;
        this.id = null;
    }

    public final String getName()
    {
        return name;
    }
    
    /**
     * Unlike BaseNotification's setters there is no null-to-"" step here, so getName and getId can
     * return null.
     */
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
