/*
 * Fetches the post for a ViewPost off the UI thread into the shared postHolder field, then either
 * ends the activity with result -3 or fills in extra fields and calls updateView. A fresh fetch
 * tries a normal request and then a backup one; a post already held is refetched by its id and
 * kept if the refetch fails. Event posts get an RSVP status check. Friend request and simple
 * notifications get sorted mutual friends and a cover photo URL, all written into ViewPost fields
 * before updateView is called.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;

import java.util.Collections;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

final class LoadPostThread extends Thread 
{
    final ViewPost post;
    
    LoadPostThread(final ViewPost post)
    {
        this.post = post;
    }
    
    @Override
    public final void run() 
    {
        // get the url (check for serialised post first)
        
        if (post.postHolder == null)
        {
            FileLogger.getInstance().log(post.logTag, "Getting url: " + post.link, true);
            // The last argument picks the request kind: false for this normal request, true for
            // the backup below, which runs only when this one returns null.
            post.postHolder = FacebookApi.getInstance().getPost(NotificationDatabase.getInstance(post).getAccessToken(), post.post, null, false);

            if (post.postHolder == null) // got nothing, move onto backup method
            {
                FileLogger.getInstance().log(post.logTag, "Ops no post, trying backup...", true);
                post.postHolder = FacebookApi.getInstance().getPost(NotificationDatabase.getInstance(post).getAccessToken(), post.post, null, true);
            }
        }
        else
        {
            FileLogger.getInstance().log(post.logTag, "Opening serialized post: " + post.postHolder.getPostId(), true);
            final FacebookPost savePost = post.postHolder;
            
            // sometimes serliazed posts are not complete (ie, no comments)
            // see if we can fetch something better
            
            final FacebookPost newPost = FacebookApi.getInstance().getPost(NotificationDatabase.getInstance(post).getAccessToken(), post.post, "https://graph.facebook.com/" + savePost.getPostId(), false);
            
            if (newPost == null)
            {
                FileLogger.getInstance().log(post.logTag, "Coudln't get full post " + savePost.getPostId() + ", showing serialized one", true);
               
                // keep the serialized post
                
                try
                {
                    // The serialized post stays in postHolder unchanged; an interrupt during the
                    // short pause is logged and the load carries on.
                    Thread.sleep(200);
                }
                catch (final InterruptedException ie)
                {
                    FileLogger.getInstance().logException(post.logTag, ie);
                }
            }
            else
            {
                FileLogger.getInstance().log(post.logTag, "Got full post " + savePost.getPostId() + ", replacing serialized one", true);
                post.postHolder = newPost;
            }
        }

        // Taken once here for the toast runnables, which run later on the UI thread.
        final Context c = post.getBaseContext();
        
        // Reached when every fetch above returned null: the error toast is posted to the UI thread
        // and the activity ends with result -3.
        if (post.postHolder == null)
        {
            // did a big oops...
            
            post.runOnUiThread(new PostFetchErrorToastRunnable(this, c));
            
            // stop
            
            ViewPost.endLoading(post);
            post.setResult(-3);
            post.finish();
        }
        else
        {
            ViewPost.endLoading(post);
            FileLogger.getInstance().log(post.logTag, "Got our post: " + post.postHolder.getRequestId(), true);
            
            // check for a null or badly parsed result
            
            if (!post.postHolder.isParsed())
            {
                // A post that came back but failed to parse ends the same way, with the same toast
                // and result -3.
                post.runOnUiThread(new PostParseErrorToastRunnable(this, c));
                
                // stop

                ViewPost.endLoading(post);
                post.setResult(-3);
                post.finish();
            }
            else
            {
                // got something   
                
                FileLogger.getInstance().log(post.logTag, "Got post!", true);
                
                // events seem to throw a spanner in the works...
                
                if (post.post instanceof EventNotification)
                {
                    // The RSVP check runs when the post has no recipients or the original
                    // notification was itself an event; otherwise post is reset to originalPost.
                    if ((post.postHolder.getTo() == null) || post.postHolder.getTo().isEmpty() || (post.originalPost instanceof EventNotification))
                    {
                        FileLogger.getInstance().log(post.logTag, "This is an event, did we RSVP?", true);
                        
                        // check status
                        
                        for (final String status : new String[] {"attending", "maybe", "declined"})
                        {
                            // Statuses are tried in the order attending, maybe, declined, and the
                            // first one hasEventRsvp confirms wins. If none matches, rsvpStatus
                            // keeps its earlier value.
                            if (FacebookApi.getInstance().hasEventRsvp(NotificationDatabase.getInstance(post).getAccessToken(), NotificationDatabase.getInstance(post).getAccountId(), ((EventNotification) post.post).getSenderName(), status))
                            {
                                post.rsvpStatus = status;
                                break;
                            }
                        }
                        
                        FileLogger.getInstance().log(post.logTag, "  -- Status: " + post.rsvpStatus, true);
                    }
                    else
                    {
                        post.post = post.originalPost;
                    }
                }
                else if ((post.post instanceof FriendRequestNotification) || (post.post instanceof SimpleNotification))
                {
                    // get mutual friends for profile info
                    
                    final String accountId = NotificationDatabase.getInstance(post).getAccountId();
                    // Skipped when there is no account id or no sender, or when the sender is the
                    // account itself, so nothing is fetched for the user's own profile.
                    if ((accountId != null) && (post.post.getSenderName() != null) && !accountId.equals(post.post.getSenderName()))
                    {
                        post.mutualFriends = FacebookApi.getInstance().getMutualFriends(NotificationDatabase.getInstance(post).getAccessToken(), post.post.getSenderName());
                        if ((post.mutualFriends != null) && (post.mutualFriends.size() > 0))
                        {
                            // Sorting runs only on a non-empty list; a null result is left as
                            // null.
                            Collections.sort(post.mutualFriends, new MutualFriendComparator(post));
                        }
                        
                        // cover photo
                        
                        post.coverUrl = FacebookApi.getInstance().getCoverPhotoUrl(NotificationDatabase.getInstance(post).getAccessToken(), post.post.getSenderName());
                            
                        // A null cover URL is logged as no picture.
                        FileLogger.getInstance().log(post.logTag, "Cover photo: " + ((post.coverUrl == null) ? "no picture" : post.coverUrl), true);
                    }
                }
                
                // Called only on success, after rsvpStatus, mutualFriends and coverUrl have been
                // set above.
                post.updateView();
            }
        }
    }
}
