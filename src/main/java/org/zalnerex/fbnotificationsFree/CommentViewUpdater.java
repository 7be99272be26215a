/*
 * Runs on the UI thread after a comment post attempt. A null comment id shows a failure toast;
 * otherwise a new row is inflated with the title, a linkified body and a "now" time, and appended
 * to the comment list. The row's picture comes from the image cache for the current account. When
 * no usable cached file exists, the ImageView is parked in the post's waitingViews map under that
 * account id. In both cases the comment controls are re-enabled with the success flag.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;

final class CommentViewUpdater implements Runnable {
    final CommentOnPostThread owner;
    private final String commentId;
    private final LayoutInflater inflater;
    private final String commentTitle;
    private final String commentBody;
    private final LinearLayout commentList;

    CommentViewUpdater(CommentOnPostThread owner, String commentId, LayoutInflater inflater, String commentTitle, String commentBody, LinearLayout commentList) {
        this.owner = owner;
        this.commentId = commentId;
        this.inflater = inflater;
        this.commentTitle = commentTitle;
        this.commentBody = commentBody;
        this.commentList = commentList;
    }
    @Override // java.lang.Runnable
    public final void run() {
        if (this.commentId == null) {
            Toast.makeText(this.owner.post, R.string.p_notcommented, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.owner.post, R.string.p_commented, Toast.LENGTH_SHORT).show();
            View row = this.inflater.inflate(R.layout.postcomment, null);
            ((TextView) row.findViewById(R.id.CommentTitle)).setText(this.commentTitle);
            TextView body = (TextView) row.findViewById(R.id.CommentBody);
            body.setText(this.commentBody);
            // Linkify.ALL turns on web, email, phone and map links together.
            Linkify.addLinks(body, Linkify.ALL);
            // Without LinkMovementMethod the links added by Linkify would be drawn but would not
            // respond to taps.
            body.setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) row.findViewById(R.id.CommentTime)).setText(R.string.atnow);
            String shownFile = null;
            ImageView imageView = (ImageView) row.findViewById(R.id.CommentPic);
            String accountId = NotificationDatabase.getInstance(this.owner.post).getAccountId();
            String cachedFile = ImageCache.getInstance(this.owner.post).findCachedFile(accountId);
            if (cachedFile != null) {
                // Decodes the cached file scaled toward 35 by 35; a null bitmap means the file
                // could not be decoded.
                Bitmap bitmap = ImageUtils.decodeScaled(cachedFile, 35, 35);
                if (bitmap == null) {
                    // An undecodable cache file is deleted so later lookups stop returning it, and
                    // shownFile stays null so the view is queued below.
                    ImageCache.getInstance(this.owner.post).deleteCachedFile(cachedFile);
                } else {
                    imageView.setImageBitmap(bitmap);
                    shownFile = cachedFile;
                }
            }
            // No cached picture yet: queue the view so it is filled in once the picture arrives
            if (shownFile == null) {
                // The lock covers both the containsKey check and the insert, so the check and the
                // insert act as one step against other code locking the same map.
                synchronized (this.owner.post.waitingViews) {
                    if (this.owner.post.waitingViews.containsKey(accountId)) {
                        this.owner.post.waitingViews.get(accountId).add(imageView);
                    } else {
                        // The first waiting view for an account starts a new list; later rows for
                        // the same account join that list instead of replacing it.
                        Vector vector = new Vector();
                        vector.add(imageView);
                        this.owner.post.waitingViews.put(accountId, vector);
                    }
                }
            }
            this.commentList.addView(row);
        }
        ViewPost.enableComments(this.owner.post, this.commentId != null);
    }
}
