package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when a shared link's thumbnail, still waiting for its
 * download, is tapped.
 */
final class PendingLinkThumbOpenLinkListener implements View.OnClickListener
{
    final PostLoader parent;
    
    PendingLinkThumbOpenLinkListener(final PostLoader parent)
    {
        this.parent = parent;
    }
    
    /**
     * Does the same as PhotoThumbOpenLinkListener; the post is read from the loader at click time,
     * not at construction.
     */
    @Override
    public final void onClick(View view) 
    {
        // open link
        
        ViewPost.openLinkExternally(parent.post);
    }
}
