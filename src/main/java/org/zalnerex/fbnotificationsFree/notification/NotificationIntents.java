package org.zalnerex.fbnotificationsFree.notification;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

public final class NotificationIntents
{
    private static NotificationIntents instance;

    private NotificationIntents()
    {}

    public static NotificationIntents getInstance()
    {
        if (NotificationIntents.instance == null)
        {
            NotificationIntents.instance = new NotificationIntents();
        }
        return NotificationIntents.instance;
    }

    /**
     * Returns null for a null notification; otherwise the first matching rule below picks the URI,
     * with the notifications screen as the last resort.
     */
    public static Intent getIntent(BaseNotification notification)
    {
        Intent intent = null;

        if (notification == null)
        {
            return null;
        }

        if (notification instanceof GeneralNotification)
        {
            // Route by the id of the application that produced the notification
            long appId = -1;
            try
            {
                appId = Long.parseLong(((GeneralNotification) notification)
                        .getAppId());
            } catch (NumberFormatException e)
            {
            }
            // Each listed app id sends the user to a fixed screen. A general notification whose id
            // is not listed here, for example 5, reaches the notifications fallback at the end.
            if (appId == 2305272732L || appId == 2309869772L)
            {
                Uri data = Uri.parse("fb://notifications");
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            }

            if (appId == 2344061033L || appId == 141157392619610L)
            {
                Uri data = Uri.parse("fb://events");
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            }

            if (appId == 2356318349L)
            {
                // The sender name is appended without encoding, so the URI path is whatever string
                // getSenderName returns.
                Uri data = Uri.parse("fb://profile/"
                        + notification.getSenderName());
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            }
        } else if (notification instanceof FriendRequestNotification)
        {
            Uri data = Uri.parse("fb://requests");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (notification instanceof EventNotification)
        {
            Uri data = Uri.parse("fb://events");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (notification instanceof InboxMessageNotification)
        {
            Uri data = Uri.parse("facebook:/inbox");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (notification instanceof SimpleNotification)
        {
            String link = notification.getLink();
            // A link that is non-null and is not the bare home page opens the sender's profile; a
            // null link, or the home page itself, opens the news feed.
            if (link != null && !link.equals("http://www.facebook.com"))
            {
                Uri data = Uri.parse("fb://profile/"
                        + notification.getSenderName());
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            } else
            {
                Uri data = Uri.parse("facebook:/newsfeed");
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            }
        }

        // Reached by any other notification type and by a general notification with an unlisted
        // app id.
        Uri data = Uri.parse("fb://notifications");
        if (data != null)
        {
            intent = new Intent(Intent.ACTION_VIEW, data);
        }
        return intent;
    }

    /**
     * Null or empty lists give null, and a single element is routed exactly as by getIntent, app
     * id rules included.
     */
    public static Intent getIntentForList(ArrayList notificationList)
    {
        Intent intent = null;

        if (notificationList == null || notificationList.isEmpty())
        {
            return null;
        }

        if (notificationList.size() == 1)
        {
            return getIntent((BaseNotification) notificationList.get(0));
        }

        // With two or more items only the first one's type counts and its app id is ignored, so a
        // batch led by a general notification always opens the notifications screen. For example,
        // a friend request followed by an event opens the requests screen. Each element must be a
        // BaseNotification or the cast throws.
        BaseNotification firstNotification = (BaseNotification) notificationList.get(0);
        if (firstNotification instanceof GeneralNotification)
        {
            Uri data = Uri.parse("fb://notifications");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (firstNotification instanceof FriendRequestNotification)
        {
            Uri data = Uri.parse("fb://requests");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (firstNotification instanceof EventNotification)
        {
            Uri data = Uri.parse("fb://events");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (firstNotification instanceof InboxMessageNotification)
        {
            Uri data = Uri.parse("facebook:/inbox");
            if (data != null)
            {
                return new Intent(Intent.ACTION_VIEW, data);
            }
        } else if (firstNotification instanceof SimpleNotification)
        {
            String link = firstNotification.getLink();
            if (link != null && !link.equals("http://www.facebook.com"))
            {
                Uri data = Uri.parse("fb://profile/"
                        + firstNotification.getSenderName());
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            } else
            {
                Uri data = Uri.parse("facebook:/newsfeed");
                if (data != null)
                {
                    return new Intent(Intent.ACTION_VIEW, data);
                }
            }
        }

        Uri data = Uri.parse("fb://notifications");
        if (data != null)
        {
            intent = new Intent(Intent.ACTION_VIEW, data);
        }
        return intent;
    }
}
