package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that dismisses the post this loader serves.
 */
final class DismissPanelListener
  implements View.OnClickListener
{
  final PostLoader loader;

  DismissPanelListener(PostLoader paramPostLoader)
  {
    this.loader = paramPostLoader;
  }

  @Override
  public final void onClick(View paramView)
  {
    ViewPost.dismissPost(this.loader.post);
  }
}
