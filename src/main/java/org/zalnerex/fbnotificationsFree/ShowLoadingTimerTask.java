package org.zalnerex.fbnotificationsFree;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the post's loading panel when the timer fires. A timer callback runs on the timer's thread,
 * not the UI thread.
 */
final class ShowLoadingTimerTask extends TimerTask 
{
    final ViewPost post;
    private final Timer timer;
    
    ShowLoadingTimerTask(final ViewPost post, final Timer timer)
    {
        this.post = post;
        this.timer = timer;
    }
    
    @Override
    public final void run() 
    {
        ViewPost.showLoading(post);
        // Cancelling after the first run makes the timer one-shot and lets its thread end, even if
        // the task was scheduled to repeat.
        timer.cancel();
    }
}
