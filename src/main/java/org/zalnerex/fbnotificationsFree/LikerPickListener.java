/*
 * Reacts to a pick in the likers list. It closes the list dialog, then opens a view for the chosen
 * entry by sending the picked value as the sender name of an empty SimpleNotification.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

final class LikerPickListener implements DialogInterface.OnClickListener
{
    final LikersClickListener parent;
    
    /**
     * Parallel to the labels shown in the list; entry i is the value behind row i.
     */
    private final String[] values;
    
    LikerPickListener(final LikersClickListener parent, final String[] values)
    {
        this.parent = parent;
        this.values = values;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // remove
        
        try
        {
            // A failed dismiss is only logged, so the chosen view still opens below.
            dialog.dismiss(); // kill on exit
        }
        catch (final IllegalArgumentException iae)
        {
            FileLogger.getInstance().logException(parent.parent.post.logTag, iae);
            FileLogger.getInstance().log(parent.parent.post.logTag, "Error dismissing dialog...", true);
        }
                
        // complete the command
        
        final SimpleNotification sender = new SimpleNotification();
        // which is the row index tapped, so index 2 picks values[2]; an array shorter than the
        // label list would throw ArrayIndexOutOfBoundsException here.
        sender.setSenderName(values[which]);
        ViewPost.openNotification(parent.parent.post, sender);
    }
}
