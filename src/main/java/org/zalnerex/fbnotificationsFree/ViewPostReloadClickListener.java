package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Reloads the current post when the reload control is tapped.
 */
final class ViewPostReloadClickListener implements View.OnClickListener
{
    final PostLoader parent;
    
    ViewPostReloadClickListener(final PostLoader parent)
    {
        this.parent = parent;
    }
    
    @Override
    public final void onClick(View view) 
    {
        // reload
        
        ViewPost.access$3800(parent.post);
    }
}
