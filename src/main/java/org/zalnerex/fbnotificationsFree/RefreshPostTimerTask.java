package org.zalnerex.fbnotificationsFree;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer callback runs on the timer's thread, not the UI thread.
 */
final class RefreshPostTimerTask extends TimerTask 
{
    final ViewPost post;
    private final Timer timer;
    
    RefreshPostTimerTask(final ViewPost post, final Timer timer)
    {
        this.post = post;
        this.timer = timer;
    }
    
    @Override
    public final void run() 
    {
        ViewPost.runUiUpdate(post);
        timer.cancel();
    }
}
