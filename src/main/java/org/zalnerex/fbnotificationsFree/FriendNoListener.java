package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that sends the "reject" friend answer for the post this loader serves.
 */
final class FriendNoListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendNoListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_friendno);
  }
}
