package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.widget.LinearLayout;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Click handler that shows or hides the on/off box, or opens friends for simple notifications.
 */
final class ToggleBoxesListener
  implements View.OnClickListener
{
  final PostLoader loader;

  ToggleBoxesListener(PostLoader paramPostLoader)
  {
    this.loader = paramPostLoader;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Simple notifications have no boxes to toggle, so the click goes to the friends action.
    if ((this.loader.post.post instanceof SimpleNotification))
    {
      ViewPost.showGetFullDialog(this.loader.post, R.string.pref_friends);
      return;
    }
    ((LinearLayout)this.loader.post.findViewById(R.id.PostCommentBox)).setVisibility(8);
    ((LinearLayout)this.loader.post.findViewById(R.id.PostShareBox)).setVisibility(8);
    ((LinearLayout)this.loader.post.findViewById(R.id.PostRsvpBox)).setVisibility(8);
    // The other three boxes are hidden first, so at most the on/off box is showing.
    LinearLayout localLinearLayout = (LinearLayout)this.loader.post.findViewById(R.id.PostOnOffBox);
    // The value 8 is View.GONE and 0 is View.VISIBLE, so each click flips the box.
    if (localLinearLayout.getVisibility() == 8)
    {
      localLinearLayout.setVisibility(0);
      return;
    }
    localLinearLayout.setVisibility(8);
  }
}
