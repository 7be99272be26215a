/*
 * Handles share to own wall. It labels the recipient view, starts ShareDialog with the post's url
 * and description as extras, and then closes the SharePost activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

final class ShareMyWallClickListener implements View.OnClickListener
{
    final SharePost post;
    
    ShareMyWallClickListener(final SharePost post)
    {
        this.post = post;
    }

    @Override
    public final void onClick(View v) 
    {
        ((TextView) post.findViewById(R.id.ShareRecipient)).setText(R.string.sharemywall);
           
        // share to own wall through the share dialog
        final Intent i = new Intent(post, ShareDialog.class);
        i.putExtra("url", post.url);
        i.putExtra("description", post.description);

        post.startActivity(i);
        // finish follows startActivity, so going back from the share dialog does not return to
        // this picker.
        post.finish();
    }
}
