/*
 * Handles two broadcasts. A connectivity change only logs whether NetworkHelper considers the
 * network allowed under the current settings. START_SERVICE_ACTION creates the database instance
 * and starts the service, limited to this app's package, just as the boot receiver does. Any other
 * action does nothing.
 */
package org.zalnerex.fbnotificationsFree.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

public class FbReceiver extends BroadcastReceiver {
	private static String TAG = "FbFreeReceiver";
	
	/**
	 * Action other components send to ask this receiver to start the service.
	 */
	public static String START_SERVICE_ACTION = "org.zalnerex.fbnotificationsFree.service.FbReceiver.START_SERVICE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		/*-- 1) Network Connectivity --*/
		if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// The result is only logged and does not start or stop any work here.
			boolean available = NetworkHelper.getInstance().isNetworkAllowed(context);
			FileLogger.getInstance().log(TAG, "Connectivity change: according to the settings, network is now " + (available ? "available" : "NOT available..."));
		}
		/*-- 2) Start Notifications Service Request --*/
		else if(intent.getAction().equals(START_SERVICE_ACTION)) {
			FileLogger.getInstance().log(TAG, "Starting Notifications for Facebook (Free) service (requested)");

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
