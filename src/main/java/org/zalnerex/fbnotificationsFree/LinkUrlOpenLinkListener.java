package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when the link text of a shared link is tapped.
 */
final class LinkUrlOpenLinkListener
  implements View.OnClickListener
{
  final PostLoader loader;

  LinkUrlOpenLinkListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * The link comes from the ViewPost, not from the tapped view.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
