package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when the thumbnail is tapped.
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
        // open link
        
        ViewPost.openLinkExternally(parent.post);
    }
}
