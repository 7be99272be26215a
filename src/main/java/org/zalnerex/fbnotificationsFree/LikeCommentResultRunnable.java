/*
 * Runs on the UI thread after LikeCommentThread finishes: it toasts whether the comment like
 * worked and restores the like icon either way.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.ImageView;
import android.widget.Toast;

final class LikeCommentResultRunnable
  implements Runnable
{
  final LikeCommentThread thread;
  private final boolean success;
  private final ImageView likeIcon;

  LikeCommentResultRunnable(LikeCommentThread thread, boolean success, ImageView likeIcon)
  {
    this.thread = thread;
    this.success = success;
    this.likeIcon = likeIcon;
  }

  @Override
  public final void run()
  {
    // The thread's activity serves as the toast context.
    Toast.makeText(this.thread.post, this.success ? R.string.p_liked : R.string.p_notliked, Toast.LENGTH_SHORT).show();
    ViewPost.restoreIcon(this.likeIcon);
  }
}
