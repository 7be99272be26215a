/*
 * Reacts to a broadcast whose data URI contains this app's package name. It creates the database,
 * image cache and API singletons and switches off the friend-request preference. It then restarts
 * the service, opens the Main activity in a new task and posts the update-notes notification.
 */
package org.zalnerex.fbnotificationsFree.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.zalnerex.fbnotificationsFree.Main;
import org.zalnerex.fbnotificationsFree.R;
import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

public class FbUpgradeReceiver extends BroadcastReceiver {
	private static String TAG = "FbFreeUpgradeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri dataUri = intent.getData();
		
		// This is a substring test, so a URI for any package whose name contains this string, such
		// as one with it as a prefix, also matches.
		if(dataUri.toString().contains("org.zalnerex.fbnotificationsFree")) {
			FileLogger.getInstance().log(TAG, "Notifications for Facebook (Free) has been upgraded");
			
			/*-- 1) Initialize DB, Cache & API --*/
			NotificationDatabase.getInstance(context);
			ImageCache.getInstance(context);
			FacebookApi.getInstance();
			
			/*-- 2) Disable Friend Requests --*/
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// Overrides the user's choice on every matching broadcast, so the refresh thread,
			// which reads p_friends with a default of true, skips the friend-request step.
			editor.putBoolean("p_friends", false);
			// commit stores the value synchronously, so it is in place before the service is
			// started below.
			editor.commit();

			/*-- 3) Start Notifications for Facebook (Free) Service --*/
			FileLogger.getInstance().log(TAG, "Restarting service");
			Intent postupgradeIntent = new Intent();
			postupgradeIntent.setAction("org.zalnerex.fbnotificationsFree.service.FbService");
			// Startable only with a package named (the action alone is refused as implicit)
			postupgradeIntent.setPackage(context.getPackageName());
			context.startService(postupgradeIntent);

			/*-- 4) Start Main Activity --*/
			Intent mainActivity = new Intent(context, Main.class);
			// Needed because the receiver's context is not an Activity, and such a start is
			// refused without a new task.
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainActivity);

			/*-- 5) Offer the update notes, which Main shows when the notification is tapped --*/
			FbService.postNotification(context, FbService.aboutUpdateNotificationId,
					context.getString(R.string.about_update), null, null);
		}
	}
}
