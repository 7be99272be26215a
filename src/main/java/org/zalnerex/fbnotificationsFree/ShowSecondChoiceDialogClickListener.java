package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

/**
 * Same as ShowChoiceDialogClickListener, but it routes the pick through
 * SecondChoiceDialogClickListener.
 */
final class ShowSecondChoiceDialogClickListener implements View.OnClickListener
{
    final PostLoader parent;

    private final Vector labels;
    private final Vector values;
    private final TextView title;
    
    ShowSecondChoiceDialogClickListener(final PostLoader parent, final Vector labels, final Vector values, final TextView title)
    {
        this.parent = parent;
        this.labels = labels;
        this.values = values;
        this.title = title;
    }
    
    @Override
    public final void onClick(final View view) 
    {
        // Arrays are copied at click time; labels and values must line up by index.
        final String[] lbs = new String[labels.size()];
        labels.toArray(lbs);
        
        final String[] vls = new String[values.size()];
        values.toArray(vls);
        
        new AlertDialog.Builder(parent.post)
            .setTitle(title.getText())
            .setItems(lbs, new SecondChoiceDialogClickListener(this, vls)) // pick an entry...
            .setPositiveButton(android.R.string.cancel, null) // or cancel...
            .show();
    }
    
}
