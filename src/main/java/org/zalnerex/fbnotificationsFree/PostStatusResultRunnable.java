/*
 * Runs on whichever thread it is posted to, passing the stored result and the thread's post
 * activity to SharePost.onPostFinished.
 */
package org.zalnerex.fbnotificationsFree;

final class PostStatusResultRunnable implements Runnable
{
    final PostStatusThread thread;
    
    private final String result;
    
    PostStatusResultRunnable(final PostStatusThread thread, final String result)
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
