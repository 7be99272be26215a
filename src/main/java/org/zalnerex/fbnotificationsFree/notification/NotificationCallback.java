package org.zalnerex.fbnotificationsFree.notification;

import java.util.ArrayList;

/**
 * Lifecycle callbacks for a notification load, started then loaded or failed, then finished.
 */
public interface NotificationCallback
{
    public void onLoadStarted();
    public void onNotificationsLoaded(ArrayList results);
    public void onLoadFailed();
    public void onLoadFinished();
}
