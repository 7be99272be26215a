/*
 * Puts one downloaded bitmap into every image view of a list, so several views showing the same
 * picture use a single download; it has to run on the UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Vector;

final class SetPicsRunnable
  implements Runnable
{
  final ImageDownloadThread thread;
  private final Vector<ImageView> views;
  private final Bitmap bitmap;

  SetPicsRunnable(ImageDownloadThread thread, Vector<ImageView> views, Bitmap bitmap)
  {
    this.thread = thread;
    this.views = views;
    this.bitmap = bitmap;
  }

  @Override
  public final void run()
  {
    // An empty vector changes nothing.
    Iterator<ImageView> iterator = this.views.iterator();
    while (iterator.hasNext())
      iterator.next().setImageBitmap(this.bitmap);
  }
}
