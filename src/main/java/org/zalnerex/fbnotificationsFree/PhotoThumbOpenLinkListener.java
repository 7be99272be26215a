package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when a photo's thumbnail, already shown, is tapped.
 */
final class PhotoThumbOpenLinkListener
  implements View.OnClickListener
{
  final PostLoader loader;

  PhotoThumbOpenLinkListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * Same action as the pending-thumbnail listener, on the loader's post as of the click.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
