/*
 * On the boot-completed broadcast, checks the autostart preference and, if it is on, creates the
 * database instance and starts the service by its action name. The intent is limited to this app's
 * package. Any other action is only logged.
 */
package org.zalnerex.fbnotificationsFree.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

public class FbBootReceiver extends BroadcastReceiver {
	private static String TAG = "FbFreeBootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.getInstance().log(TAG, "Should we autostart?");
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference counts as on, so autostart is the default.
			if(preferences.getBoolean("p_autostart", true)) {

				FileLogger.getInstance().log(TAG, "Autostarting Notifications for Facebook (Free) service");

				// Initiate database
				NotificationDatabase.getInstance(context);
				
				// Start service
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("org.zalnerex.fbnotificationsFree.service.FbService");
				// Startable only with a package named (the action alone is refused as implicit)
				serviceIntent.setPackage(context.getPackageName());
				context.startService(serviceIntent);
			}
		}
		
	}

}
