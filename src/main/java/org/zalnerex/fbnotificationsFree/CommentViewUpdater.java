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

/**
 * Runs on the UI thread after a comment attempt; a null comment text means the send failed, so
 * only a toast is shown and no row is added.
 */
final class CommentViewUpdater implements Runnable {
    final LoadCommentsThread owner;
    private final String commentText;
    private final LayoutInflater inflater;
    private final String commentTitle;
    private final String commentBody;
    private final LinearLayout commentList;

    CommentViewUpdater(LoadCommentsThread loadCommentsThread, String str, LayoutInflater layoutInflater, String str2, String str3, LinearLayout linearLayout) {
        this.owner = loadCommentsThread;
        this.commentText = str;
        this.inflater = layoutInflater;
        this.commentTitle = str2;
        this.commentBody = str3;
        this.commentList = linearLayout;
    }
    @Override // java.lang.Runnable
    public final void run() {
        if (this.commentText == null) {
            Toast.makeText(this.owner.post, R.string.p_notcommented, 0).show();
        } else {
            Toast.makeText(this.owner.post, R.string.p_commented, 0).show();
            View inflate = this.inflater.inflate(R.layout.postcomment, null);
            ((TextView) inflate.findViewById(R.id.CommentTitle)).setText(this.commentTitle);
            TextView textView = (TextView) inflate.findViewById(R.id.CommentBody);
            textView.setText(this.commentBody);
            // Mask 15 turns on web, email, phone and map links together.
            Linkify.addLinks(textView, 15);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) inflate.findViewById(R.id.CommentTime)).setText(R.string.atnow);
            String str = null;
            ImageView imageView = (ImageView) inflate.findViewById(R.id.CommentPic);
            // The user's own picture is looked up by account id, since the new comment is always
            // theirs.
            String accountId = NotificationDatabase.getInstance(this.owner.post).getAccountId();
            String findCachedFile = ImageCache.getInstance(this.owner.post).findCachedFile(accountId);
            if (findCachedFile != null) {
                Bitmap bitmap = ImageUtils.decodeScaled(findCachedFile, 35, 35);
                // A cached file that no longer decodes is deleted so a later load fetches it again
                // instead of failing the same way.
                if (bitmap == null) {
                    ImageCache.getInstance(this.owner.post).deleteCachedFile(findCachedFile);
                } else {
                    imageView.setImageBitmap(bitmap);
                    str = findCachedFile;
                }
            }
            // No cached picture yet: queue the view so it is filled in once the picture arrives
            if (str == null) {
                // The map is shared with the picture loader, so lookup and insert must stay under
                // one lock or two views for one account could each create a list.
                synchronized (this.owner.post.extras) {
                    if (this.owner.post.extras.containsKey(accountId)) {
                        ((Vector) this.owner.post.extras.get(accountId)).add(imageView);
                    } else {
                        Vector vector = new Vector();
                        vector.add(imageView);
                        this.owner.post.extras.put(accountId, vector);
                    }
                }
            }
            this.commentList.addView(inflate);
        }
        // Called on both paths so the posting state is always cleared, success or not.
        ViewPost.enableComments(this.owner.post, this.commentText != null);
    }
}
