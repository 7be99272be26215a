package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The "decline" RSVP button: like Join and Maybe, it shows the get-full-version dialog.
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
