/*
 * Sets the downloaded bitmap on the post's thumbnail view; it must run on the UI thread, since it
 * changes a view.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;

final class SetThumbBitmapRunnable
  implements Runnable
{
  final ImageDownloadThread thread;
  private final Bitmap bitmap;

  SetThumbBitmapRunnable(ImageDownloadThread thread, Bitmap bitmap)
  {
    this.thread = thread;
    this.bitmap = bitmap;
  }

  @Override
  public final void run()
  {
    this.thread.loader.post.thumbView.setImageBitmap(this.bitmap);
  }
}
