package org.zalnerex.fbnotificationsFree.notification;

import java.util.ArrayList;

/**
 * What FacebookApi tells its listeners: a background sync started (pause) or finished (resume),
 * new items were loaded, or the account must be authorized again.
 */
public interface NotificationCallback
{
    public void onReauthorizationNeeded();
    public void onNotificationsLoaded(ArrayList results);
    public void onSyncStarted();
    public void onSyncFinished();
}
