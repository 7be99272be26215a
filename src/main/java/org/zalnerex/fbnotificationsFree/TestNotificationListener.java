/*
 * Posts a sample notification built from the user's current notification settings, so icon, LED,
 * vibration and sound choices can be tried. Each click cancels and then reposts under the same id,
 * 43210, so only one sample is shown at a time.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;

/**
 * Listener für Test Notif
 * 
 */
final class TestNotificationListener implements Preference.OnPreferenceClickListener {
	
	final Preferences prefs;

	TestNotificationListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
    public final boolean onPreferenceClick(final Preference preference) {
						
		// "p_icons" set to true picks barnotification; false or unset picks notification.
		int icon = !prefs.prefs.getBoolean("p_icons", false) ? R.drawable.notification : R.drawable.barnotification;
			
		final boolean led = prefs.prefs.getBoolean("p_led", true);
		final boolean vibr = prefs.prefs.getBoolean("p_vibrate", true);
		final boolean sound = prefs.prefs.getBoolean("p_sound", true);
		final String ringtone = prefs.prefs.getString("p_ring", null);
		
		final NotificationManager mNM = (NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes a sample left from an earlier click.
		mNM.cancel(43210);
	
    	String text =  "Jane Doe commented on your Wall post.";
    	String body =  "hope you're enjoying the app!";	
    	
    	String main =  "Jane Doe commented on your Wall post." + "\n" + "hope you're enjoying the app!";
					
		final Notification notification = new Notification(icon, main, System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the sample when it is tapped. The LED flag is OR-ed in below,
		// so this plain assignment must come first.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		if(led) {
	        // Any "p_ledcolor" other than "red" or "blue" falls back to green; the LED blinks 300
	        // ms on and 1000 ms off.
	        final String color = prefs.prefs.getString("p_ledcolor", "green");
	        if(color.equals("red")) {
	    		notification.ledARGB = Color.RED;
	        } else if(color.equals("blue")) {
	        	notification.ledARGB = Color.BLUE;
	        } else {
	        	notification.ledARGB = Color.GREEN;
	        }
	    	notification.ledOnMS = 300;
	    	notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
    	if(vibr) {
        	// The arrays alternate wait and vibrate times in ms, e.g. "twice" is 0 wait, 300 on,
        	// 150 off, 300 on. An unknown pattern sets no vibration.
        	final String pattern = prefs.prefs.getString("p_pattern", "default");
        	
        	if(pattern.equals("default")) {
        		notification.defaults |= Notification.DEFAULT_VIBRATE;
        	} else if(pattern.equals("once")) {
            	notification.vibrate = new long[]{
            		0, 500
            	};
        	} else if(pattern.equals("twice")) {
            	notification.vibrate = new long[] {
            		0, 300, 150, 300
            	};
        	} else if(pattern.equals("three")) {
            	notification.vibrate = new long[] {
            		0, 200, 100, 200, 100, 200
            	};
        	}
    	}
    	
    	if(sound) {            		
    		// An empty or missing "p_ring" falls back to the system default notification sound.
    		if(ringtone != null && !ringtone.equals("")) {
    			notification.sound = Uri.parse(ringtone);    			
    		} else {
        		notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
    		}
    	}	
		
		if(prefs != null) {
			// The content intent targets a custom action string, and setLatestEventInfo supplies
			// the title and text shown in the notification drawer.
			final PendingIntent contentIntent = PendingIntent.getActivity(prefs, 0,
					new Intent("org.example.fbnotificationsFree.dummy"), 
					1140850688);
			notification.setLatestEventInfo(prefs, text, body, contentIntent);
			
			mNM.notify(43210, notification);
		}

    	return true;
	}
	
}
