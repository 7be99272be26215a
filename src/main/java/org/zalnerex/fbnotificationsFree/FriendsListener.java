package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that opens the friends action for the post this loader serves.
 */
final class FriendsListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendsListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.friends);
  }
}
