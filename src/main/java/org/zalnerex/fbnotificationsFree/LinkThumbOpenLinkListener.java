package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when a shared link's thumbnail, already shown, is tapped.
 */
final class LinkThumbOpenLinkListener
  implements View.OnClickListener
{
  final PostLoader loader;

  LinkThumbOpenLinkListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * The same action as LinkUrlOpenLinkListener, so thumbnail and link text open the same link.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
