/*
 * Robolectric tests of the Preferences screen: each preference's type and summary, the interval's
 * limits and its effect on the FbService alarm, the sample bar notification and popup, reset, the
 * buy prompt, and refused pro-only choices. setUp gives every test a reset server, a fresh
 * database with account 100001 saved, and the default shared preferences and AlarmManager that the
 * asserts inspect. The static helpers tap and press work the screen's rows and its latest
 * AlertDialog, and PreferencesMainTest also uses them. alarm() rebuilds FbService's own alarm so a
 * test can plant it and then look for it.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.preference.MultiListPreference;
import org.zalnerex.fbnotificationsFree.service.FbReceiver;
import org.zalnerex.fbnotificationsFree.service.FbService;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationDatabase db;
	private AlarmManager am;

	@Before
	public void setUp() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Several rows depend on a saved account; the reset test shows that row being disabled
		// once the account is gone.
		db.saveAccount("100001", "TokAlice01");
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Preferences as Main's menu (m_settings) opens it */
	private ActivityController<Preferences> open() {
		// setup() runs create, start and resume, so the preference screen and its list view exist
		// before any row is tapped.
		return Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup();
	}

	/** Taps the row of the preference with this key */
	static void tap(Preferences p, String key) {
		// The root adapter's positions are the list view's positions, so the index found here is
		// the one performItemClick needs. A key on no row fails the test rather than doing
		// nothing.
		ListAdapter rows = p.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				p.getListView().performItemClick(null, i, i);
				return;
			}
		}
		fail("no row " + key);
	}

	/** Opens a category list and flips the given choices */
	private static void tick(Preferences p, String key, int... items) {
		tap(p, key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// populateItems builds the dialog list's item views so clickOnItem has rows to click; each
		// index given flips that choice.
		shadowOf(d.getListView()).populateItems();
		for (int i : items) {
			shadowOf(d).clickOnItem(i);
		}
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as a follow-up dialog,
		// before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The alarm FbService sets for its next run */
	private PendingIntent alarm() {
		// The request code and action are FbService's, so AlarmManager matches this PendingIntent
		// with FbService's alarm. A test can plant that alarm and later see whether the code
		// cancelled or replaced it.
		return PendingIntent.getBroadcast(app, FbService.broadcastRequestCode,
				new Intent(FbReceiver.START_SERVICE_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Test
	public void everyPreferenceHasItsTypeAndItsSummaryFollowsItsValue() {
		Preferences p = open().get();
		for (String key : new String[] { "p_news", "p_soundp" }) {
			assertTrue(key, p.findPreference(key) instanceof CheckBoxPreference);
		}
		// Each pair is a key and one of its values. Setting the value must store it under the same
		// key and show the matching entry as the summary; for example, p_often at 60 stores "60"
		// and its summary equals its entry.
		String[][] lists = { { "p_often", "60" }, { "p_allowednet", "wifi" }, { "p_fav", "web" },
				{ "p_tappingbar", "stream" }, { "p_ledcolor", "red" }, { "p_pattern", "twice" },
				{ "p_lang", "it" }, { "p_cache", "internal" }, { "p_clearbar2", "open" } };
		for (String[] kv : lists) {
			ListPreference lp = (ListPreference) p.findPreference(kv[0]);
			lp.setValue(kv[1]);
			assertEquals(kv[0], kv[1], prefs.getString(kv[0], null));
			assertNotNull(kv[0], lp.getEntry());
			assertEquals(kv[0], lp.getEntry(), lp.getSummary());
		}
		assertFalse(p.findPreference("p_allowroam").isEnabled());

		RingtonePreference ring = (RingtonePreference) p.findPreference("p_ring");
		// An empty ringtone value must fall back to the generic ringtone summary.
		prefs.edit().putString("p_ring", "").commit();
		assertEquals(app.getString(R.string.pref_ring_sum), ring.getSummary());

		// Categories: every one while nothing is stored (FbService's default), then the ticked ones
		MultiListPreference bar = (MultiListPreference) p.findPreference("p_barnots");
		assertEquals(app.getString(R.string.pref_allnots), bar.getSummary());
		// Clicking items 1 and 2 stores "nots,inbox": the stored value is the chosen values joined
		// by commas, and the summary is their labels joined by ", ".
		tick(p, "p_barnots", 1, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("nots,inbox", prefs.getString("p_barnots", null));
		assertEquals(app.getString(R.string.t_nots) + ", " + app.getString(R.string.t_inbox), bar.getSummary());

		MultiListPreference popup = (MultiListPreference) p.findPreference("p_popupnots");
		// Four clicks on all four items untick every category, because none were stored. The
		// result is an empty stored string and the "no notifications" summary.
		tick(p, "p_popupnots", 0, 1, 2, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", prefs.getString("p_popupnots", null));
		assertEquals(app.getString(R.string.pref_nonots), popup.getSummary());
	}

	@Test
	public void intervalUnderTwentyIsRefusedZeroCancelsTheAlarmOthersRestartTheService() throws Exception {
		ActivityController<Preferences> c = open();
		ListPreference often = (ListPreference) c.get().findPreference("p_often");

		// 10 is below the allowed minimum, so the value is raised to 20 and the getfull toast
		// offers the full version.
		often.setValue("10");
		assertEquals("20", often.getValue());
		assertEquals(app.getString(R.string.getfull), ShadowToast.getTextOfLatestToast());

		// An alarm and a next attempt 20 minutes (1200000 ms) ahead give the value 0 something to
		// cancel. Setting 0 must clear both the alarm and the stored attempt time.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000L, alarm());
		db.setNextAttempt(System.currentTimeMillis() + 1200000L);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		often.setValue("0");
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertEquals(0L, db.getNextAttempt());

		// A normal value is kept and summarised. The service restart only appears once the screen
		// is torn down, so the started service is read after destroy().
		often.setValue("30");
		assertEquals("Every 30 minutes", often.getSummary());
		c.pause().stop().destroy();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FbService.class.getName(), started.getComponent().getClassName());

		// The restarted service does one pass and sets the alarm 30 minutes ahead
		FacebookStandIn.start();
		// The service's pass completes asynchronously, so the test polls every 20 ms, for up to 60
		// s, until the service stops itself.
		long before = System.currentTimeMillis();
		ServiceController<FbService> service = Robolectric.buildService(FbService.class, started).create()
				.startCommand(0, 1);
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < before + 60000L) {
			Thread.sleep(20);
		}
		service.destroy();
		// Measured from just before the start, the alarm must be 30 minutes (1800000 ms) ahead,
		// with up to one more minute allowed for the pass itself.
		long next = shadowOf(am).getNextScheduledAlarm().triggerAtTime - before;
		assertTrue(next >= 1800000L && next < 1860000L);
	}

	@Test
	public void testNotificationUsesTheChosenIconLightVibrationAndSound() {
		Preferences p = open().get();
		// Values are written straight to shared preferences, so the sample reads them when the row
		// is tapped, without the list rows being involved.
		prefs.edit().putString("p_ledcolor", "blue").putString("p_pattern", "three")
				.putString("p_ring", "content://media/internal/audio/media/7").commit();
		tap(p, "p_testbar");

		// The sample bar notification is posted under id 43210, so the test fetches it by that id.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(43210);
		assertEquals(R.drawable.barnotification, n.icon);
		assertEquals(Color.BLUE, n.ledARGB);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		// The pattern "three" gives a 0 ms delay and then three 200 ms buzzes with 100 ms gaps, in
		// the platform's delay, on, off order.
		assertArrayEquals(new long[] { 0, 200, 100, 200, 100, 200 }, n.vibrate);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
		assertEquals("Jane Doe commented on your Wall post.", shadowOf(n).getContentTitle().toString());
		assertEquals("hope you're enjoying the app!", shadowOf(n).getContentText().toString());
	}

	/** The view in the popup that shows this text */
	private static View find(View v, String text) {
		// Depth-first search that returns a matching TextView (Buttons included, as subclasses)
		// before looking at children. The loop ends at once for any view that is not a ViewGroup,
		// and null means no match.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void testPopupShowsTheSampleAndItsButtonsCloseIt() {
		Preferences p = open().get();
		// The popup is opened twice, once closed by each of its two buttons. Each close must
		// dismiss the dialog, finish the activity and clear its dialog field.
		for (int close : new int[] { R.string.popup_close, R.string.popup_open }) {
			tap(p, "p_testpopup");
			Intent intent = shadowOf(p).getNextStartedActivity();
			assertEquals(PopupDialogTest.class.getName(), intent.getComponent().getClassName());
			PopupDialogTest popup = Robolectric.buildActivity(PopupDialogTest.class, intent).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			View root = shadowOf(dialog).getView();
			assertEquals("Alex Sample commented on your Wall post.", shadowOf(dialog).getTitle().toString());
			assertNotNull(find(root, "the popup you could get installing the Pro version"));
			// Next must start disabled, and mark must disable itself once pressed.
			assertFalse(find(root, app.getString(R.string.popup_next)).isEnabled());
			find(root, app.getString(R.string.popup_mark)).performClick();
			assertFalse(find(root, app.getString(R.string.popup_mark)).isEnabled());

			find(root, app.getString(close)).performClick();
			assertFalse(dialog.isShowing());
			assertTrue(popup.isFinishing());
			assertNull(popup.dialog);
		}
		// back cancels the popup: it is reset, its sound player released, and it ends
		prefs.edit().putBoolean("p_soundp", true).commit();
		// Sound is switched on first so the cancelled popup has a player to let go of. Idling runs
		// the cancel listener before the checks.
		tap(p, "p_testpopup");
		PopupDialogTest popup = Robolectric.buildActivity(PopupDialogTest.class, shadowOf(p).getNextStartedActivity()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(popup.isFinishing());
		assertNull(popup.dialog);
	}

	@Test
	public void resetCancelsTheAlarmAndEmptiesTheDatabase() {
		// One saved item, the setupcompleted flag and a planted alarm give reset something to
		// clear in each place it touches.
		GeneralNotification g = new GeneralNotification();
		g.setNotificationId("notif_1_1");
		g.setSenderName("2");
		g.setTitle("t");
		g.setCreatedTime("" + System.currentTimeMillis() / 1000L);
		// A positive row id from saveItem confirms the item was really stored.
		assertTrue(db.saveItem(g) > 0);
		prefs.edit().putBoolean("setupcompleted", true).commit();
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000L, alarm());

		Preferences p = open().get();
		tap(p, "p_reset");
		assertEquals(app.getString(R.string.pref_really_reset),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After confirming, the alarm, account, items and flag must all be gone. The flag is read
		// with default true, so it counts as cleared whether it was removed or set false. A second
		// dialog then reports the reset.
		press(DialogInterface.BUTTON_POSITIVE);

		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertNull(db.getAccountId());
		assertEquals(0, db.getNotificationCount(false));
		assertFalse(prefs.getBoolean("setupcompleted", true));
		assertEquals(app.getString(R.string.pref_resetted),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without an account there is nothing to reset
		assertFalse(open().get().findPreference("p_reset").isEnabled());
	}

	@Test
	public void buyProOpensTheMarketAndUnlocksNothing() {
		Preferences p = open().get();
		// The positive button opens the market's page with ACTION_VIEW and finishes Preferences.
		tap(p, "p_buypro");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=org.example.fbnotifications", market.getDataString());
		assertTrue(p.isFinishing());

		// A new screen shows nothing was unlocked: the friends row is neither checked nor enabled,
		// and an interval of 5 is still raised to the stored "20".
		Preferences again = open().get();
		CheckBoxPreference friends = (CheckBoxPreference) again.findPreference("p_friends");
		assertFalse(friends.isChecked() || friends.isEnabled());
		((ListPreference) again.findPreference("p_often")).setValue("5");
		assertEquals("20", prefs.getString("p_often", null));
	}

	@Test
	public void proClientsAreRefusedAndWapBecomesMobile() {
		Preferences p = open().get();
		ListPreference fav = (ListPreference) p.findPreference("p_fav");
		// Starting from web lets each refused client be seen leaving "web" stored.
		fav.setValue("web");
		for (String pro : new String[] { "friendcaster", "stream", "seesmic", "custom" }) {
			fav.setValue(pro);
			assertEquals(pro, "web", prefs.getString("p_fav", null));
		}
		ListPreference tap = (ListPreference) p.findPreference("p_tappingbar");
		// On the tapping list, a refused value leaves "ask" in place and shows the getfull toast.
		tap.setValue("seesmic");
		assertEquals("ask", tap.getValue());
		assertEquals(app.getString(R.string.getfull), ShadowToast.getTextOfLatestToast());
		// wap is accepted but stored as mobile, and the summary follows the substituted entry.
		fav.setValue("wap");
		assertEquals("mobile", fav.getValue());
		assertEquals(fav.getEntry(), fav.getSummary());
	}

	@Test
	public void turningNewsOffAsksAndNoTurnsItBackOn() {
		Preferences p = open().get();
		CheckBoxPreference news = (CheckBoxPreference) p.findPreference("p_news");
		// Unticking news asks first. No must put the tick back; Yes keeps it off and is answered
		// by a second dialog.
		news.setChecked(false);
		assertEquals(app.getString(R.string.pref_news_really),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("p_news", false));

		news.setChecked(false);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("p_news", true));
		assertEquals(app.getString(R.string.pref_news_smartass),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
