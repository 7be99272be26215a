package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

/**
 * A tap on the likes line: shows the likers in a pick list built from parallel label and value
 * vectors; the index picked selects the value.
 */
final class LikersClickListener implements View.OnClickListener
{   
    final PostLoader parent;
    
    private final Vector labels;
    private final Vector values;
    private final TextView title;
    
    /**
     * labels and values are parallel: entry i of labels is shown, entry i of values is opened.
     */
    LikersClickListener(final PostLoader parent, final Vector labels, final Vector values, final TextView title)
    {
        this.parent = parent;
        this.labels = labels;
        this.values = values;
        this.title = title;
    }
    
    @Override
    public final void onClick(final View view) 
    {
        // Both arrays are snapshots taken at click time, so later changes to the vectors do not
        // reach an open dialog.
        final String[] lbs = new String[labels.size()];
        // toArray into a String array throws ArrayStoreException if a vector holds a non-String
        // element.
        labels.toArray(lbs);
        
        final String[] vls = new String[values.size()];
        values.toArray(vls);
        
        new AlertDialog.Builder(parent.post)
            .setTitle(title.getText())
            .setItems(lbs, new LikerPickListener(this, vls)) // pick an entry...
            .setPositiveButton(android.R.string.cancel, null) // or cancel...
            .show();
    }
}
