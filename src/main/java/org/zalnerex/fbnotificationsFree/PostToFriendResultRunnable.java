package org.zalnerex.fbnotificationsFree;

/**
 * UI-thread delivery of the result; it uses the same handler as PostStatusResultRunnable.
 */
final class PostToFriendResultRunnable implements Runnable
{
    final PostToFriendThread thread;
    
    private final String result;
    
    PostToFriendResultRunnable(final PostToFriendThread thread, final String result)
    {
        this.thread = thread;
        this.result = result;
    }
    
    @Override
    public final void run() 
    {
        // thread.post is read when this runs, on the UI thread; the result may be null and is
        // passed through as is.
        SharePost.onPostFinished(thread.post, result);
    }
}
