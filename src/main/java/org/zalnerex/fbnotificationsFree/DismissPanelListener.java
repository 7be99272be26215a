package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that opens the link of the post this loader serves in the browser.
 */
final class DismissPanelListener
  implements View.OnClickListener
{
  final PostLoader loader;

  DismissPanelListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
