/*
 * Handles a choice in the list built by MutualFriendsClickListener, reaching the activity through
 * parent.parent.post.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Same as LikerPickListener: it dismisses, then opens a view for the chosen value.
 */
final class MutualFriendPickListener implements DialogInterface.OnClickListener
{
    final MutualFriendsClickListener parent;
    
    private final String[] values;
    
    MutualFriendPickListener(final MutualFriendsClickListener parent, final String[] vls)
    {
        this.parent = parent;
        this.values = vls;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // remove
        
        try
        {
            // A dismiss failure is logged and caught, so the chosen friend's view still opens
            // below.
            dialog.dismiss(); // kill on exit
        }
        catch (final IllegalArgumentException iae)
        {
            FileLogger.getInstance().logException(parent.parent.post.logTag, iae);
            FileLogger.getInstance().log(parent.parent.post.logTag, "Error dismissing dialog...", true);
        }
                
        // complete the command
        
        final SimpleNotification sender = new SimpleNotification();
        // which is the index of the row tapped, so values must line up with the labels given to
        // setItems. The picked value travels as the sender name of a fresh SimpleNotification.
        sender.setSenderName(values[which]);
        ViewPost.openNotification(parent.parent.post, sender);
    }
}
