package org.zalnerex.fbnotificationsFree;

import java.util.TimerTask;

/**
 * A timer callback runs on the timer's thread, not the UI thread.
 */
final class RefreshPostTimerTask extends TimerTask 
{
    final ViewPost post;
    
    RefreshPostTimerTask(final ViewPost post)
    {
        this.post = post;
    }
    
    @Override
    public final void run() 
    {
        ViewPost.runUiUpdate(post);
    }
}
