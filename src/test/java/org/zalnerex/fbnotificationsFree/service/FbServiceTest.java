/*
 * Robolectric tests that run FbService and its receivers against the data of the FacebookStandIn
 * server and check what the app does with it. Each test starts from the database that TestSetup
 * returns, with account 100001 saved, and sets some preferences. It then runs one service pass
 * through runService, which waits until the service stops itself. After that it reads the
 * database, the notifications posted through the shadow NotificationManager and the alarm left in
 * the shadow AlarmManager. The broadcast helper hands intents to the receivers that the manifest
 * lists, and the FacebookApi singleton's enabled flag, which is shared between tests, is switched
 * back on after each one.
 */
package org.zalnerex.fbnotificationsFree.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.zalnerex.fbnotificationsFree.R;
import org.zalnerex.fbnotificationsFree.TestSetup;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FbServiceTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Read back after each pass to see what the service stored.
	 */
	private NotificationDatabase db;
	private NotificationManager nm;
	private AlarmManager am;

	@Before
	public void setUp() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// User 100001 is also the id that unreadNotificationsOnFacebook counts for, so the
		// expected counts and this account agree.
		db.saveAccount("100001", "TokAlice01");
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@After
	public void networkAllowedAgain() {
		// The connectivity broadcast in alarmAndBootBroadcastsStartTheServiceAgain turns this
		// singleton off, so it is switched back on here; otherwise the off state would carry into
		// the next test and it would fetch nothing.
		FacebookApi.getInstance().setEnabled(true);
	}

	/** Starts the service once and waits until its pass has stopped it. */
	private void runService() throws InterruptedException {
		ServiceController<FbService> controller = Robolectric.buildService(FbService.class).create().startCommand(0, 1);
		// The loop checks every 20 ms whether the service has stopped itself, and gives up after
		// 60000 ms (one minute).
		long end = System.currentTimeMillis() + 60000;
		while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Fails the test when the pass did not end with stopSelf within the minute, instead of
		// going on to check a half-done pass.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}

	private String text(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// Gives null when nothing is posted under that id, which is what the assertNull checks
		// rely on.
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private int unreadNotificationsOnFacebook() throws Exception {
		JSONArray items = FacebookStandIn.data().getJSONArray("notifications");
		int unread = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.optString("to").equals("100001") && item.optInt("unread") != 0) {
				unread++;
			}
		}
		return unread;
	}

	@Test
	public void refreshSavesNewItemsPostsOneNotificationPerListAndSetsTheNextAlarm() throws Exception {
		// The value is in minutes: "30" must give an alarm 30 * 60000 = 1,800,000 ms after the
		// pass, as checked below.
		prefs.edit().putString("p_often", "30").commit();
		long before = System.currentTimeMillis();
		runService();

		int unread = unreadNotificationsOnFacebook();
		assertTrue(unread > 0);
		// Every unread item on the server must have been saved as new, with none missing and none
		// counted twice.
		assertEquals(unread, db.getNotificationCount(true));
		// The text is the count, a space and the t_nots string; for example, 3 unread items give
		// "3 " followed by that string.
		assertEquals(unread + " " + app.getString(R.string.t_nots), text(FbService.barNotificationId));
		Intent tap = shadowOf(shadowOf(nm).getNotification(FbService.barNotificationId).contentIntent).getSavedIntent();
		assertEquals("org.zalnerex.fbnotificationsFree.Main", tap.getComponent().getClassName());
		// The tap carries the notification's own id as "what" and "bar" as "source", so Main can
		// tell where it was opened from.
		assertEquals(FbService.barNotificationId, tap.getIntExtra("what", 0));
		assertEquals("bar", tap.getStringExtra("source"));
		assertEquals(db.getFriendCount(true) + " " + app.getString(R.string.t_friends), text(FbService.friendNotificationId));
		assertEquals(db.getEventCount(true) + " " + app.getString(R.string.t_events), text(FbService.eventNotificationId));
		assertEquals(db.getInboxCount(true) + " " + app.getString(R.string.t_inbox), text(FbService.inboxNotificationId));
		assertFalse(FacebookApi.getInstance().getPaused());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger must lie between the start of the pass plus 30 minutes and its end plus 30
		// minutes, because the exact moment the service read the clock is unknown.
		assertTrue(alarm.getTriggerAtMs() >= before + 30 * 60000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30 * 60000L);
		// The time the service stores as its next attempt must be the very time it gave the alarm.
		assertEquals(alarm.getTriggerAtMs(), db.getNextAttempt());
		// the broadcast Preferences cancels is the one scheduled
		am.cancel(PendingIntent.getBroadcast(app, FbService.broadcastRequestCode,
				new Intent().setAction(FbReceiver.START_SERVICE_ACTION), PendingIntent.FLAG_CANCEL_CURRENT));
		// A PendingIntent matches an earlier one by request code and intent action, so the alarm
		// is gone only if the service scheduled exactly this broadcast.
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	/** Hands the broadcast to each receiver the manifest registers for it, as the system does. */
	private void broadcast(Intent intent) throws Exception {
		// The receivers come from the manifest and are made by reflection, so a receiver that is
		// missing from the manifest gets nothing.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void alarmAndBootBroadcastsStartTheServiceAgain() throws Exception {
		broadcast(new Intent(FbReceiver.START_SERVICE_ACTION));
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The two broadcasts above must each have started one service, read here in the order they
		// were sent.
		for (int i = 0; i < 2; i++) {
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(FbService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		}

		// With autostart off, a boot broadcast must start nothing, while the check above shows
		// that boot does start it by default.
		prefs.edit().putBoolean("p_autostart", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		// a change of network reaches FbReceiver, which applies the network setting
		prefs.edit().putString("p_allowednet", "wifi").commit();
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Robolectric's default network is mobile only, so once Wi-Fi is required FbReceiver must
		// switch the API off.
		assertFalse(FacebookApi.getInstance().getEnabled());
	}

	@Test
	public void aRevokedTokenAsksForReauthorisation() throws Exception {
		db.saveAccount("100001", "TokAliceOld");
		runService();
		assertEquals(app.getString(R.string.reauth), text(FbService.reauthNotificationId));
		// After the refusal the service keeps "updateme" in place of the token and posts the
		// reauth notification, not the bar one.
		assertEquals("updateme", db.getAccessToken());
		assertNull(text(FbService.barNotificationId));
	}

	@Test
	public void birthdayGreetingCrashReportAndFullVersionAreOffered() throws Exception {
		// a crash anywhere in the app, once the service has installed the reporter, writes the report
		Robolectric.buildService(FbService.class).create().destroy();
		// The report is written into this folder, so it has to exist first.
		Environment.getExternalStorageDirectory().mkdirs();
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash");
			}
		});
		crashing.start();
		// An uncaught exception's handler runs on the dying thread, so once join returns the
		// report has been written.
		crashing.join();
		File report = new File(Environment.getExternalStorageDirectory(), "fbnotsfree-crashreport.zip");
		assertTrue(report.exists());
		ZipInputStream zip = new ZipInputStream(new FileInputStream(report));
		zip.getNextEntry();
		// The first zip entry holds Base64 text; decoding it gives the trace that is searched
		// below.
		String text = new String(Base64Codec.decode(new String(zip.readAllBytes())));
		zip.close();
		// the trace is written once
		assertEquals(text.indexOf("IllegalStateException: crash"), text.lastIndexOf("IllegalStateException: crash"));

		String today = new SimpleDateFormat("MM/dd").format(new Date());
		synchronized (FacebookStandIn.class) {
			// Today's month and day with any year makes today the birthday, so the pass should
			// post a greeting.
			FacebookStandIn.data().getJSONObject("users").getJSONObject("100001").put("birthday", today + "/1990");
		}
		// and a week after the last offer the full version is offered again
		db.setInstalledTime(System.currentTimeMillis() - 8 * 86400000L);
		runService();
		assertEquals(app.getString(R.string.getfull1), text(FbService.fullNotificationId));
		Intent tap = shadowOf(shadowOf(nm).getNotification(FbService.crashNotificationId).contentIntent).getSavedIntent();
		// Tapping the crash notification must hand over the path of the zip checked above.
		assertEquals(report.getAbsolutePath(), tap.getStringExtra("report"));
		String greeting = String.format(app.getString(R.string.happy_bday), "Alice");
		boolean greeted = false;
		// The greeting is looked for by its text among all notifications, not under a fixed id.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			greeted |= greeting.equals(shadowOf(n).getContentText().toString());
		}
		assertTrue(greeted);
	}

	@Test
	public void checkingOffOrNoAllowedNetworkFetchesNothing() throws Exception {
		// With checking off, the pass saves nothing and leaves no alarm behind.
		prefs.edit().putBoolean("p_dogetnots", false).commit();
		runService();
		assertEquals(0, db.getNotificationCount(false));
		assertNull(shadowOf(am).peekNextScheduledAlarm());

		// mobile data only is up (Robolectric's default) and Wi-Fi is required: the alarm stays
		prefs.edit().putBoolean("p_dogetnots", true).putString("p_allowednet", "wifi").commit();
		runService();
		// The pass fetched nothing and posted nothing, yet the alarm below is still set, so the
		// service tries again later.
		assertEquals(0, db.getNotificationCount(false));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void aListTurnedOffOrNothingNewPostsNoNotification() throws Exception {
		// The bar list is left out of this setting, so the bar notification must not appear while
		// the inbox one still does.
		prefs.edit().putString("p_barnots", "friends,events,inbox").commit();
		runService();
		assertTrue(db.getNotificationCount(true) > 0);
		assertNull(text(FbService.barNotificationId));
		assertNotNull(text(FbService.inboxNotificationId));

		// The first pass's notifications are cleared, so an empty list after the second pass shows
		// that this pass posted none.
		nm.cancelAll();
		prefs.edit().remove("p_barnots").commit();
		// Everything was already saved by the first pass, so this pass finds nothing new and must
		// post nothing, even with the setting back to its default.
		runService();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
