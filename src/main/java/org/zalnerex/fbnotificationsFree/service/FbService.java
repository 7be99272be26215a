package org.zalnerex.fbnotificationsFree.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.Main;
import org.zalnerex.fbnotificationsFree.R;
import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationCallback;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

/**
 *  <pre>FbService - One background refresh per start: runs FbRefreshThread,
 *               saves what it fetches, posts the status-bar notifications
 *               and sets the alarm for the next run.</pre>
 */
public class FbService extends Service implements NotificationCallback, Runnable {
	public static String logTag = "FbFreeService";
	public static String clientFlavor = "free";
	
	/**
	 * Request code of the alarm's broadcast; Preferences and ResetConfirmListener cancel it with
	 * the same code and action.
	 */
	public static int broadcastRequestCode = 1;
	
	// Main cancels tab i with id 1000 + i, so the four lists keep these ids
	public static int barNotificationId = 1000;
	public static int friendNotificationId = 1001;
	public static int eventNotificationId = 1002;
	public static int inboxNotificationId = 1003;
	public static int reauthNotificationId = 1004;
	public static int fullNotificationId = 1005;
	public static int aboutUpdateNotificationId = 1006;
	public static int crashNotificationId = 1007;
	private static int bdayNotificationId = 1008;
	
	// How long one pass may take before its thread is interrupted
	private static long refreshTimeout = 180000L;
	// The full version is offered again a week after install or the last offer
	private static long fullPromptInterval = 604800000L;
	
	// New items of this pass: general, friends, events, inbox (the order of Main's tabs)
	private final int[] newItems = new int[4];
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CrashReporter.install(getApplicationContext());
		NotificationDatabase.getInstance(this);
		// Removed again in onDestroy, so the FacebookApi singleton stops calling back a destroyed
		// service.
		FacebookApi.getInstance().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		FacebookApi.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		NotificationDatabase db = NotificationDatabase.getInstance(this);
		
		// A report written since the last pass is offered once; Main sends it
		File report = new File(Environment.getExternalStorageDirectory(), "fbnotsfree-crashreport.zip");
		// lastAttempt moves only when a pass actually starts, so the early returns below offer the
		// same report again on the next start.
		if(report.exists() && report.lastModified() > db.getLastAttempt()) {
			postNotification(this, crashNotificationId, getString(R.string.report), "report", report.getAbsolutePath());
		}
		
		// No alarm is set on this path, so periodic checks stop until something starts the service
		// again.
		if(!preferences.getBoolean("p_dogetnots", true)) {
			FileLogger.getInstance().log(logTag, "Checking is turned off");
			stopSelf();
			return START_NOT_STICKY;
		}
		String token = db.getAccessToken();
		// "updateme" is the token value left when re-authorisation is required; no alarm is set
		// until sign-in succeeds.
		if(token == null || token.equals("updateme")) {
			onReauthorizationNeeded();
			stopSelf();
			return START_NOT_STICKY;
		}
		// Paused means a pass of this service is running; that pass stops the service and sets the
		// alarm, so this start does neither.
		if(FacebookApi.getInstance().getPaused()) {
			FileLogger.getInstance().log(logTag, "A refresh is already running");
			return START_NOT_STICKY;
		}
		// The alarm is still set, so checking resumes once the network is allowed.
		if(!NetworkHelper.isNetworkAllowed(this)) {
			FileLogger.getInstance().log(logTag, "No network allowed, trying again later");
			scheduleNextRun(preferences, db);
			stopSelf();
			return START_NOT_STICKY;
		}
		
		db.setLastAttempt(System.currentTimeMillis());
		// Listeners (Main) now show the sync as running
		FacebookApi.getInstance().pause();
		new Thread(this).start();
		return START_NOT_STICKY;
	}
	
	/**
	 * The pass itself, on its own thread: waits for FbRefreshThread, posts what is new, ends the
	 * sync and sets the next alarm.
	 */
	@Override
	public void run() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		NotificationDatabase db = NotificationDatabase.getInstance(this);
		
		NotificationFlags flags = new NotificationFlags(this, (byte)0);
		FbRefreshThread refreshThread = new FbRefreshThread(this, preferences, flags);
		refreshThread.start();
		try {
			// Waits at most refreshTimeout; a thread that outlives it is interrupted below.
			refreshThread.join(refreshTimeout);
		} catch (InterruptedException e) {
			FileLogger.getInstance().logException(logTag, e);
		}
		// If the refresh thread has not set interrupted by now, the pass is treated as timed out;
		// interrupted without finished is logged as an error.
		if(!flags.interrupted) {
			FileLogger.getInstance().log(logTag, "Refresh timed out", true);
			refreshThread.interrupt();
		} else if(!flags.finished) {
			FileLogger.getInstance().log(logTag, "Refresh stopped on an error", true);
		}
		
		// Only lists with new items in this pass get a bar entry, but the text shows the database
		// count, not newItems.
		if(preferences.getBoolean("p_enablebar", true)) {
			// The default matches MultiListPreference's meaning of an unset key: every list
			// chosen. A stored "" means none.
			String barNots = preferences.getString("p_barnots", "nots,friends,events,inbox");
			if(newItems[0] > 0 && barNots.contains("nots")) {
				postNotification(this, barNotificationId, db.getNotificationCount(true) + " " + getString(R.string.t_nots), "source", "bar");
			}
			if(newItems[1] > 0 && barNots.contains("friends")) {
				postNotification(this, friendNotificationId, db.getFriendCount(true) + " " + getString(R.string.t_friends), "source", "bar");
			}
			if(newItems[2] > 0 && barNots.contains("events")) {
				postNotification(this, eventNotificationId, db.getEventCount(true) + " " + getString(R.string.t_events), "source", "bar");
			}
			if(newItems[3] > 0 && barNots.contains("inbox")) {
				postNotification(this, inboxNotificationId, db.getInboxCount(true) + " " + getString(R.string.t_inbox), "source", "bar");
			}
		}
		
		// Main resets the install time when it shows the offer
		if(System.currentTimeMillis() - db.getInstalledTime() > fullPromptInterval) {
			db.setInstalledTime(System.currentTimeMillis());
			postNotification(this, fullNotificationId, getString(R.string.getfull1), null, null);
		}
		
		FacebookApi.getInstance().resume();
		db.purgeOldNotifications();
		// Set even after a timeout or error, so checking continues.
		scheduleNextRun(preferences, db);
		stopSelf();
	}
	
	/**
	 * Sets the alarm "p_often" minutes ahead ("0" = only by hand) with the broadcast FbReceiver
	 * turns into a new start.
	 */
	private void scheduleNextRun(SharedPreferences preferences, NotificationDatabase db) {
		String often = preferences.getString("p_often", "20");
		// "0" means manual only; any other non-numeric value makes parseLong throw.
		if(often.equals("0")) {
			return;
		}
		// For example "20" gives now + 20 × 60000 = now + 1200000 ms.
		long next = System.currentTimeMillis() + Long.parseLong(often) * DateUtils.MINUTE_IN_MILLIS;
		Intent startIntent = new Intent();
		startIntent.setAction(FbReceiver.START_SERVICE_ACTION);
		// FLAG_CANCEL_CURRENT replaces an earlier pending broadcast with the same request code and
		// action, so at most one alarm stays set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				broadcastRequestCode, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at this wall-clock time even if the device is asleep.
		am.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
		db.setNextAttempt(next);
	}
	
	/**
	 * Posts a status-bar notification with the icon, light, vibration and sound chosen in the
	 * preferences; tapping it opens Main with "what" = id and the given extra, if any.
	 */
	static void postNotification(Context context, int id, String text, String extraName, String extraValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int icon = !preferences.getBoolean("p_icons", false) ? R.drawable.notification : R.drawable.barnotification;
		
		Notification notification = new Notification(icon, text, System.currentTimeMillis());
		// Tapping the entry removes it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		if(preferences.getBoolean("p_led", true)) {
			String color = preferences.getString("p_ledcolor", "green");
			if(color.equals("red")) {
				notification.ledARGB = Color.RED;
			} else if(color.equals("blue")) {
				notification.ledARGB = Color.BLUE;
			} else {
				notification.ledARGB = Color.GREEN;
			}
			// Blink 300 ms on, 1000 ms off.
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
		if(preferences.getBoolean("p_vibrate", true)) {
			String pattern = preferences.getString("p_pattern", "default");
			if(pattern.equals("default")) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else if(pattern.equals("once")) {
				// Pattern values are a start delay, then alternating on and off times in ms; an
				// unknown pattern name leaves vibration unset.
				notification.vibrate = new long[] { 0, 500 };
			} else if(pattern.equals("twice")) {
				notification.vibrate = new long[] { 0, 300, 150, 300 };
			} else if(pattern.equals("three")) {
				notification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
			}
		}
		
		if(preferences.getBoolean("p_sound", true)) {
			String ringtone = preferences.getString("p_ring", null);
			if(ringtone != null && !ringtone.equals("")) {
				notification.sound = Uri.parse(ringtone);
			} else {
				// An unset or empty ringtone falls back to the system default notification sound.
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			}
		}
		
		Intent intent = new Intent(context, Main.class);
		intent.putExtra("what", id);
		if(extraName != null) {
			intent.putExtra(extraName, extraValue);
		}
		// One request code per id, so each notification keeps its own extras
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, contentIntent);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the earlier entry, so each list has at most one.
		nm.notify(id, notification);
	}
	
	public final void sendHappyBirthdayNotification(String firstName) {
		postNotification(this, bdayNotificationId, String.format(getString(R.string.happy_bday), firstName), null, null);
	}
	
	/**
	 * Re-authorisation needed (FacebookApi after a failed permission check, or no token).
	 */
	@Override
	public void onReauthorizationNeeded() {
		postNotification(this, reauthNotificationId, getString(R.string.reauth), null, null);
	}
	
	/**
	 * Saves each item not stored yet and counts it under its list; runs on the fetching thread.
	 */
	@Override
	public void onNotificationsLoaded(ArrayList results) {
		NotificationDatabase db = NotificationDatabase.getInstance(this);
		// A null list throws here, and so does any item that is not a BaseNotification.
		for(Object result : results) {
			BaseNotification item = (BaseNotification) result;
			// Stored items are skipped, so a repeated fetch adds nothing to the counts.
			if(db.itemExists(item)) {
				continue;
			}
			db.saveItem(item);
			// Other notification types are saved but not counted, so they never cause a bar entry.
			if(item instanceof GeneralNotification) {
				newItems[0]++;
			} else if(item instanceof FriendRequestNotification) {
				newItems[1]++;
			} else if(item instanceof EventNotification) {
				newItems[2]++;
			} else if(item instanceof InboxMessageNotification) {
				newItems[3]++;
			}
		}
	}
	
	// Echoes of FacebookApi.pause() and resume(), which this service calls itself
	@Override
	public void onSyncStarted() {
	}
	
	@Override
	public void onSyncFinished() {
	}
}
