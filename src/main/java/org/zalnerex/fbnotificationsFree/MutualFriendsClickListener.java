/*
 * Builds the mutual friends pick list from two parallel vectors each time its view is tapped.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

/**
 * Same as LikersClickListener, for the mutual friends of a friend's view; it routes the pick
 * through MutualFriendPickListener.
 */
final class MutualFriendsClickListener implements View.OnClickListener
{
    /**
     * Holds the ViewPost through parent.post; the pick listener reaches it as parent.parent.post.
     */
    final PostLoader parent;

    /**
     * labels and values must have the same length and order, because the picked row index is used
     * to read the values array.
     */
    private final Vector labels;
    private final Vector values;
    private final TextView title;
    
    MutualFriendsClickListener(final PostLoader parent, final Vector labels, final Vector values, final TextView title)
    {
        this.parent = parent;
        this.labels = labels;
        this.values = values;
        this.title = title;
    }
    
    @Override
    public final void onClick(final View view) 
    {
        // Both vectors are copied to arrays on every tap, so the list shows their contents at that
        // moment.
        final String[] lbs = new String[labels.size()];
        labels.toArray(lbs);
        
        final String[] vls = new String[values.size()];
        values.toArray(vls);
        
        new AlertDialog.Builder(parent.post)
            .setTitle(title.getText())
            .setItems(lbs, new MutualFriendPickListener(this, vls)) // pick an entry...
            .setPositiveButton(android.R.string.cancel, null) // or cancel...
            .show();
    }
    
}
