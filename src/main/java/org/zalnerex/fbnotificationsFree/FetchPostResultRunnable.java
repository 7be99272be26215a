package org.zalnerex.fbnotificationsFree;

/**
 * Delivers the post result to the activity on the UI thread.
 */
final class FetchPostResultRunnable implements Runnable
{
    final FetchPostThread thread;
    
    private final String result;
    
    FetchPostResultRunnable(final FetchPostThread thread, final String result)
    {
        this.thread = thread;
        this.result = result;
    }
    
    @Override
    public final void run() 
    {
        SharePost.onPostFinished(thread.post, result);
    }
}
