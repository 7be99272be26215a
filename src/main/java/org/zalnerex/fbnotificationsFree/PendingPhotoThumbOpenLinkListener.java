package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when a photo's thumbnail, still waiting for its download, is
 * tapped.
 */
final class PendingPhotoThumbOpenLinkListener
  implements View.OnClickListener
{
  final PostLoader loader;

  PendingPhotoThumbOpenLinkListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * The loader's post is read at click time, so a post set after construction is the one opened.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
