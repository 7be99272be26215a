package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Another dismiss handler with the same effect as DismissPanelListener.
 */
final class DismissPanelAlt3Listener
  implements View.OnClickListener
{
  final PostLoader loader;

  DismissPanelAlt3Listener(PostLoader paramPostLoader)
  {
    this.loader = paramPostLoader;
  }

  @Override
  public final void onClick(View paramView)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
