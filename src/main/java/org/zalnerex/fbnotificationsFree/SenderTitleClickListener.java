package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * A tap on a title with no recipients: opens the friend view of the sender id it holds, sent as the
 * sender name of a blank notification.
 */
final class SenderTitleClickListener implements View.OnClickListener
{
    final PostLoader parent;
    
    private final String senderId;
    
    SenderTitleClickListener(final PostLoader parent, final String senderId)
    {
        this.parent = parent;
        this.senderId = senderId;
    }
    
    @Override
    public final void onClick(final View view) 
    {
        // go to the sender's view
        
        final SimpleNotification user = new SimpleNotification();
        // The id goes in through setSenderName, so whatever reads this notification finds it in
        // the sender-name field, as with SenderPicClickListener's value.
        user.setSenderName(senderId);
        ViewPost.openNotification(parent.post, user);
    }
}
