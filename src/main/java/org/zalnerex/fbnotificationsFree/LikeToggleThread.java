package org.zalnerex.fbnotificationsFree;

import android.widget.ImageView;
import android.widget.TextView;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Background thread that likes or unlikes the post, depending on the loaded flag.
 */
final class LikeToggleThread extends Thread
{
  final ViewPost post;
  private final ImageView likeIcon;
  private final ImageView countIcon;
  private final TextView countText;

  LikeToggleThread(ViewPost paramViewPost, ImageView paramImageView1, ImageView paramImageView2, TextView paramTextView)
  {
    this.post = paramViewPost;
    this.likeIcon = paramImageView1;
    this.countIcon = paramImageView2;
    this.countText = paramTextView;
  }

  @Override
  public final void run()
  {
    boolean bool;
    // The loaded flag means the user likes the post now, so a click does the reverse.
    if (this.post.loaded)
      bool = FacebookApi.getInstance().unlikePost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder);
    else
      bool = FacebookApi.getInstance().likePost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder);
    // State and counter change only on success; a failed call leaves both as they were.
    if (bool)
    {
      this.post.loaded = (!this.post.loaded);
      if (this.post.loaded)
        this.post.counter = (1 + this.post.counter);
      else
        this.post.counter = (-1 + this.post.counter);
    }
    // The UI gets the result on every path, success or failure, so the toast always shows.
    this.post.runOnUiThread(new LikeUpdateRunnable(this, this.likeIcon, this.countIcon, this.countText, bool));
  }
}
