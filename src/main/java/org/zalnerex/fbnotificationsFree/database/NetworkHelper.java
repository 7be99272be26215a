/*
 * Decides whether network use is allowed right now from the active connection and two preferences.
 * Each decision is mirrored into FacebookApi through setEnabled: false on every refusing path and
 * true when allowed. The instance from getInstance holds no state, and the check itself is static.
 */
package org.zalnerex.fbnotificationsFree.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

public final class NetworkHelper {

	private static String TAG = "FbnFreeNetworkHelper";
	
	private static NetworkHelper instance = null;

	public static NetworkHelper getInstance() {
		if (instance == null) {
			instance = new NetworkHelper();
		}
		
		return instance;
	}

	public static boolean isNetworkAllowed(Context context) {
		
		if (context == null) {
			FacebookApi.getInstance().setEnabled(false);
			return false;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Any value other than "wifi" or "mobile", including the default, allows both connection
		// types.
		String allowedNetwork = sharedPrefs.getString("p_allowednet", "whatev");
		boolean roamingAllowed = sharedPrefs.getBoolean("p_allowroam", false);
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo inf = cm.getActiveNetworkInfo();

		// No active network, one that is not available, or one that is not connected leads to
		// refusal.
		if (inf == null) {
			FacebookApi.getInstance().setEnabled(false);
			return false;
		}

		if (!inf.isAvailable()) {
			FacebookApi.getInstance().setEnabled(false);
			return false;
		}
		
		if (!inf.isConnected()) {
			FacebookApi.getInstance().setEnabled(false);
			return false;
		}

		if (inf.getType() == ConnectivityManager.TYPE_MOBILE) {
			if (allowedNetwork.equals("wifi")) {
				FileLogger.getInstance().log(TAG, "Mobile connectivity is available, but user wants WiFi only");
				FacebookApi.getInstance().setEnabled(false);
				return false;				
			}
			
			// Roaming is checked only on mobile and is refused unless p_allowroam is true.
			if (inf.isRoaming() && !roamingAllowed) {
				FileLogger.getInstance().log(TAG, "Roaming mobile connectivity is available, but user doesn't want roaming");
				FacebookApi.getInstance().setEnabled(false);
				return false;
			}
		}
		else if (inf.getType() == ConnectivityManager.TYPE_WIFI) {
			if (allowedNetwork.equals("mobile")) {
				FileLogger.getInstance().log(TAG, "WiFi connectivity is available, but user wants mobile only");
				FacebookApi.getInstance().setEnabled(false);
				return false;
			}
		}

		// Connection types other than mobile and WiFi reach this line unchecked and are allowed.
		FacebookApi.getInstance().setEnabled(true);
		return true;
	}
}
