package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Another dismiss handler with the same effect as DismissPanelListener.
 */
final class DismissPanelAlt4Listener
  implements View.OnClickListener
{
  final PostLoader loader;

  DismissPanelAlt4Listener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
