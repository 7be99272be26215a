package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that sends the "decline" RSVP for the post this loader serves.
 */
final class RsvpDeclineListener
  implements View.OnClickListener
{
  final PostLoader loader;

  RsvpDeclineListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_rsvpdecline);
  }
}
