package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * A tap on the sender's picture: opens the friend view of that sender, as a new simple notification
 * carrying only the sender id.
 */
final class SenderPicClickListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final String senderName;

  SenderPicClickListener(PostLoader loader, String senderName)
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
    // Each tap builds a new notification, so nothing from an earlier tap carries over; the
    // loader's post is read at tap time.
    ViewPost.openNotification(this.loader.post, notification);
  }
}
