package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that sends the "accept" friend answer for the post this loader serves.
 */
final class FriendYesListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendYesListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_friendyes);
  }
}
