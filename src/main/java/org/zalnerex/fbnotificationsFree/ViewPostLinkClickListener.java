package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Opens a new view for the clicked link text, sent as the sender name of a blank notification.
 */
final class ViewPostLinkClickListener implements View.OnClickListener
{
    final PostLoader parent;
    
    private final String text;
    
    ViewPostLinkClickListener(final PostLoader parent, final String text)
    {
        this.parent = parent;
        this.text = text;
    }
    
    @Override
    public final void onClick(final View view) 
    {
        // go to post
        
        final SimpleNotification user = new SimpleNotification();
        user.setSenderName(text);
        ViewPost.openNotification(parent.post, user);
    }
}
