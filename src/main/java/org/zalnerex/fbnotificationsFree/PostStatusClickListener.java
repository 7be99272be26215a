/*
 * Handles the post button of SharePost. It checks in order that text was typed and that the
 * network is allowed, showing a short toast and stopping at the first failure. It then either asks
 * for confirmation or posts at once. Whether it posts a status or posts to a friend depends on
 * whether post.friendId is null.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

final class PostStatusClickListener implements View.OnClickListener
{
    final SharePost post;
    
    /**
     * When true, the post goes through an OK/cancel dialog and PostConfirmListener instead of
     * being sent at once.
     */
    private final boolean requiresConfirm;
    private final EditText text;
    
    PostStatusClickListener(final SharePost post, final EditText text, final boolean requiresConfirm)
    {
        this.post = post;
        this.text = text;
        this.requiresConfirm = requiresConfirm;
    }
    
    @Override
    public final void onClick(final View v) 
    {
        final String typedText = text.getText().toString();

        if ((typedText == null) || (typedText.length() == 0))
        {
            // The hint matches the target: p_addstatus for the user's own status, p_addpost when a
            // friend id is set.
            Toast.makeText(post, (post.friendId == null ? R.string.p_addstatus : R.string.p_addpost), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // check we are online
            
            if (!NetworkHelper.getInstance().isNetworkAllowed(post.getApplicationContext()))
            {
                // The network check runs only once text is present, so an empty field never
                // reaches it.
                Toast.makeText(post, R.string.nonet, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // if so, go for it
                
                if (requiresConfirm)
                {
                    // Cancel has a null listener, so declining sends nothing and leaves the typed
                    // text in place.
                    new AlertDialog.Builder(post).setMessage(R.string.p_post).setPositiveButton(android.R.string.ok, new PostConfirmListener(this)).setNegativeButton(android.R.string.cancel, null).show();
                }
                else
                {
                    if (post.friendId == null)
                    {
                        SharePost.postStatus(post);
                    }
                    else
                    {
                        SharePost.postToFriend(post, post.friendId);
                    }
                }
            }
        }
    }
}
