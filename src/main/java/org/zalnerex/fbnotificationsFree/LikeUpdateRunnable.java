/*
 * Redraws the like controls on the UI thread after LikeToggleThread. The icon and count come from
 * the post's liked flag and likeCount, which that thread has already updated; a toast then reports
 * the outcome and the like icon is restored.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

final class LikeUpdateRunnable
  implements Runnable
{
  final LikeToggleThread thread;
  private final ImageView likeIcon;
  private final ImageView countIcon;
  private final TextView countText;
  private final boolean success;

  LikeUpdateRunnable(LikeToggleThread thread, ImageView likeIcon, ImageView countIcon, TextView countText, boolean success)
  {
    this.thread = thread;
    this.likeIcon = likeIcon;
    this.countIcon = countIcon;
    this.countText = countText;
    this.success = success;
  }

  @Override
  public final void run()
  {
    // The icon offers the reverse action: ic_menu_close_clear_cancel while liked, ic_menu_add
    // while not.
    this.likeIcon.setImageResource(this.thread.post.liked ? R.drawable.ic_menu_close_clear_cancel : R.drawable.ic_menu_add);
    // With no likes the count row is hidden entirely.
    if (this.thread.post.likeCount == 0)
    {
      this.countIcon.setVisibility(View.GONE);
      this.countText.setVisibility(View.GONE);
    }
    else
    {
      // When the user likes the post, the text counts only the others: likeCount 3 shows the
      // p_youlikes text with 2, and exactly 1 means only the user.
      if (!this.thread.post.liked)
        this.countText.setText(String.format(this.thread.post.getString(R.string.p_otherlikes), this.thread.post.likeCount));
      else if (this.thread.post.likeCount == 1)
        this.countText.setText(R.string.p_youlike);
      else
        this.countText.setText(String.format(this.thread.post.getString(R.string.p_youlikes), -1 + this.thread.post.likeCount));
      this.countText.setVisibility(View.VISIBLE);
      this.countIcon.setVisibility(View.VISIBLE);
    }
    int messageId;
    // On failure the flag did not flip, so liked=true means the unlike failed.
    if (this.success)
      messageId = this.thread.post.liked ? R.string.p_liked : R.string.p_unliked;
    else
      messageId = this.thread.post.liked ? R.string.p_notunliked : R.string.p_notliked;
    Toast.makeText(this.thread.post, messageId, Toast.LENGTH_SHORT).show();
    ViewPost.restoreLikeIcon(this.thread.post);
  }
}
