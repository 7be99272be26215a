package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Click handler that opens a new simple notification carrying only the sender name.
 */
final class OpenPostListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final String senderName;

  OpenPostListener(PostLoader loader, String senderName)
  {
    this.loader = loader;
    this.senderName = senderName;
  }

  @Override
  public final void onClick(View view)
  {
    // The notification is built fresh, so its only field set is the sender name.
    SimpleNotification notification = new SimpleNotification();
    notification.setSenderName(this.senderName);
    ViewPost.openNotification(this.loader.post, notification);
  }
}
