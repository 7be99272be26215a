package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.service.FbService;

import standin.FacebookStandIn;

/** Main as the launcher builds it, against the stand-in server; seeded user Alice (100001). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The Robolectric application that the preferences, the database and started-service checks
	 * all use.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	NotificationDatabase db;
	/**
	 * Set by start and by the tests that only run create(); tearDown only acts when it is set.
	 */
	ActivityController<Main> controller;
	/**
	 * Seconds since the epoch, used as created times; general counts it down.
	 */
	long now = System.currentTimeMillis() / 1000L;

	@Before
	public void setUp() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.get().finish();
			controller.destroy();
		}
	}

	/** What a sign-in leaves (Authorization, Preferences); no news dialog. */
	private void signedIn() {
		// TokAlice01 is the token saved with Alice's id; the revoked-token test replaces it.
		db.saveAccount("100001", "TokAlice01");
		prefs.edit().putBoolean("bday", true).putBoolean("api20", true).putBoolean("closefriendsfix", true)
				.putInt("version", 1).putBoolean("p_news", false).commit();
	}

	private Main start(Intent intent) {
		// A null intent gives Main no extras, the same as a plain launch.
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		// Runs work Main posted during start, so the lists and dialogs are ready before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private GeneralNotification general(String id, String link) {
		GeneralNotification n = new GeneralNotification();
		n.setNotificationId("notif_100001_" + id);
		n.setSenderName("100002");
		n.setTitle("Bruno " + id);
		n.setLink(link);
		// Each call takes now and then lowers it, so with now = 1000 the first item gets "1000"
		// and the next "999", and the first saved item is the newest.
		n.setCreatedTime("" + now--);
		db.saveItem(n);
		return n;
	}

	private static String text(Main main, int id) {
		TextView v = (TextView) main.findViewById(id);
		// A hidden counter reads as "-", which is how the tests expect a zero unread count to
		// show.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "-";
	}

	private static AlertDialog alert() {
		// Draining first lets a dialog that was only posted appear before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// Clicking the button and then draining runs whatever the click posted.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list row of item index (row 0 is the pull-to-refresh header). */
	private static View row(ListView list, int index) {
		shadowOf(Looper.getMainLooper()).idle();
		// The child index is relative to the first visible row, and +1 skips the header; item 0
		// with nothing scrolled is child 1.
		return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	@Test
	public void signedInStartLoadsTheFourListsFromTheDatabase() {
		signedIn();
		general("1", "http://www.facebook.com/1");
		// One of the two items is read, so the notifications counter should show 1.
		db.markItemRead(general("2", "http://www.facebook.com/2"));
		FriendRequestNotification r = new FriendRequestNotification();
		r.setSenderName("100005");
		// Saved with a sender only, these items just need to land in their own lists.
		db.saveItem(r);
		EventNotification e = new EventNotification();
		e.setSenderName("901");
		e.setTitle("Party");
		db.saveItem(e);
		InboxMessageNotification m = new InboxMessageNotification();
		m.setThreadId("1301");
		m.setSnippet("Sure");
		m.setCreatedTime("" + now);
		db.saveItem(m);

		Main main = start(null);
		assertEquals(2, main.notsItems.size());
		assertEquals(1, main.friendsItems.size());
		assertEquals(1, main.eventsItems.size());
		assertEquals(1, main.inboxItems.size());
		assertEquals("1", text(main, R.id.NotificationsFilterNotsAvail));
		assertEquals("1", text(main, R.id.NotificationsFilterInboxAvail));
		assertEquals(main.getString(R.string.t_nots), main.getTitle());
		// both rows show, the header above them
		assertEquals(3, main.notsListView.getAdapter().getCount());
		// Bruno 1 was saved first, gets the later time, and so comes first.
		assertEquals("Bruno 1", ((TextView) row(main.notsListView, 0).findViewById(R.id.NotificationTitle)).getText());
	}

	@Test
	public void picturesLoadAfterMissingOnesAndARedrawQueuesASenderOnce() throws Exception {
		signedIn();
		// p_cache "none" and an enabled API make the pictures come from the network.
		prefs.edit().putString("p_cache", "none").commit();
		FacebookApi.getInstance().setEnabled(true);
		synchronized (FacebookStandIn.class) {
			// Points the app's icon at a picture address that no longer answers.
			FacebookStandIn.data().getJSONObject("apps").getJSONObject("2719290516").put("icon_url", "http://graph.facebook.com/gone/picture");
		}
		// two senders with no picture, through an app with no icon, then Bruno
		for (String sender : new String[] {"100098", "100099", "100002"}) {
			GeneralNotification n = new GeneralNotification();
			n.setNotificationId("notif_100001_" + sender);
			n.setSenderName(sender);
			// The first two senders come through that app; Bruno has no app.
			n.setAppId(sender.equals("100002") ? null : "2719290516");
			n.setLink("http://www.facebook.com/" + sender);
			n.setCreatedTime("" + now--);
			db.saveItem(n);
		}
		Main main = start(null);
		// Waits up to 200 × 50 ms = 10 s for Bruno's picture to reach cacheMap; the two missing
		// pictures come before it.
		for (int i = 0; i < 200 && !main.cacheMap.containsKey("100002"); i++) {
			Thread.sleep(50);
		}
		assertTrue(main.cacheMap.containsKey("100002"));
		// Holding tempPosts' lock keeps other threads off the queue while row 0 is drawn three
		// times, and the queue must stay empty.
		synchronized (main.tempPosts) {
			for (int i = 0; i < 3; i++) {
				main.notsAdapter.getView(0, null, main.notsListView);
			}
			assertEquals(0, main.tempPosts.size());
		}
	}

	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, move to the midpoint, then up, 20 ms apart at a fixed y of 100; a toX below fromX
		// is a right-to-left swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void tabsChangeByTapAndBySwipeSkippingTabsTurnedOff() {
		signedIn();
		prefs.edit().putBoolean("p_inbox", false).commit();
		Main main = start(null);
		// A tab turned off in preferences has its button hidden.
		assertEquals(View.GONE, main.findViewById(R.id.NotificationsFilterInbox).getVisibility());

		// Tapping the events button selects tab 2, flips the view to it and sets the title.
		main.findViewById(R.id.NotificationsFilterEvents).performClick();
		assertEquals(2, main.currentTab);
		assertEquals(2, main.tabFlipper.getDisplayedChild());
		assertEquals(main.getString(R.string.t_events), main.getTitle());
		main.findViewById(R.id.NotificationsFilterNots).performClick();
		assertEquals(0, main.currentTab);

		// left from notifications: inbox is off, so friends
		swipe(main.tabFlipper, 400, 50);
		assertEquals(1, main.currentTab);
		assertEquals(main.getString(R.string.t_friends), main.getTitle());
		// right from friends: inbox again skipped, notifications
		swipe(main.tabFlipper, 50, 400);
		assertEquals(0, main.currentTab);
	}

	@Test
	public void withEveryTabTurnedOffTheLastShowsAndSwipesStayOnIt() {
		signedIn();
		// With all four tabs turned off, Main falls back to tab 3, the last.
		prefs.edit().putBoolean("p_nots", false).putBoolean("p_friends", false).putBoolean("p_events", false).putBoolean("p_inbox", false).commit();
		Main main = start(null);
		assertEquals(3, main.currentTab);
		// Swipes in both directions stay on tab 3, since no other tab is on.
		swipe(main.tabFlipper, 400, 50);
		assertEquals(3, main.currentTab);
		swipe(main.tabFlipper, 50, 400);
		assertEquals(3, main.currentTab);
	}

	@Test
	public void startDuringARefreshShowsItAndLeavesNoTimerThread() throws Exception {
		signedIn();
		// Threads already running are noted, so only timers started by this Main are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Pausing the API makes the start find a refresh under way.
		FacebookApi.getInstance().pause();
		try {
			Main main = start(null);
			boolean timerLeft = true;
			// Waits up to 30 × 100 ms = 3 s until syncing is set and no new Timer- thread is
			// alive.
			for (int i = 0; i < 30 && (timerLeft || !main.syncing); i++) {
				Thread.sleep(100);
				timerLeft = false;
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					timerLeft |= t.getName().startsWith("Timer-") && !before.contains(t);
				}
			}
			assertTrue(main.syncing);
			assertFalse(timerLeft);
		} finally {
			// Resuming in finally keeps a failed assert from leaving the shared API paused for
			// later tests.
			FacebookApi.getInstance().resume();
		}
	}

	@Test
	public void pullToRefreshRunsTheServiceAndTheListsShowTheNewItems() throws Exception {
		signedIn();
		Main main = start(null);
		assertEquals(0, main.notsItems.size());
		ListView list = main.notsListView;
		// Adapter item 0 is the pull-to-refresh header, and clicking it asks for FbService to
		// start.
		list.getAdapter().getView(0, null, list).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(FbService.class.getName(), service.getComponent().getClassName());

		// The service is run with the exact intent Main sent, and the wait is the one Launcher
		// uses.
		ServiceController<FbService> pass = Robolectric.buildService(FbService.class, service).create().startCommand(0, 1);
		for (int i = 0; i < 300 && FacebookApi.getInstance().getPaused(); i++) {
			Thread.sleep(100);
		}
		pass.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.syncing);
		// The lists are reloaded from the database, so their sizes and the unread counter match
		// its counts.
		assertEquals(db.getNotificationCount(false), main.notsItems.size());
		assertTrue(main.notsItems.size() > 0);
		assertEquals("" + db.getNotificationCount(true), text(main, R.id.NotificationsFilterNotsAvail));
		assertEquals(db.getFriendCount(false), main.friendsItems.size());
		assertEquals(View.GONE, main.findViewById(R.id.NotificationsListUpdating).getVisibility());
	}

	/** Waits for the mark-read request (its own thread) to reach the stand-in. */
	private static boolean readOnStandIn(String id) throws Exception {
		for (int wait = 0; wait < 50; wait++) {
			synchronized (FacebookStandIn.class) {
				JSONArray all = FacebookStandIn.data().getJSONArray("notifications");
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getString("id").equals(id) && all.getJSONObject(i).getInt("unread") == 0) {
						return true;
					}
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void tappingAnItemOpensItTheChosenWayAndMarksItRead() throws Exception {
		signedIn();
		general("301", "http://www.facebook.com/groups/801/901");
		Main main = start(null);
		ListView list = main.notsListView;
		// Position 1 is the first item, because position 0 is the header.
		list.performItemClick(row(list, 0), 1, 0);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ViewPost.class.getName(), opened.intent.getComponent().getClassName());
		// A plain tap opens ViewPost for a result with request code 23456, carrying the item as
		// "post".
		assertEquals(23456, opened.requestCode);
		assertEquals("Bruno 301", ((GeneralNotification) opened.intent.getSerializableExtra("post")).getTitle());
		assertTrue(main.needsRefresh);

		// p_fav picks the address: for /groups/801/901, "touch" gives
		// touch.facebook.com/groups/801?view=permalink&id=901, and "mobile" gives the same path on
		// m.facebook.com.
		String[][] choices = {{"web", "http://www.facebook.com/groups/801/901"},
				{"touch", "http://touch.facebook.com/groups/801?view=permalink&id=901"},
				{"mobile", "http://m.facebook.com/groups/801?view=permalink&id=901"}};
		for (String[] choice : choices) {
			prefs.edit().putString("p_fav", choice[0]).commit();
			list.performItemClick(row(list, 0), 1, 0);
			assertEquals(choice[1], shadowOf(main).getNextStartedActivity().getDataString());
		}
		assertEquals(0, db.getNotificationCount(true));
		assertTrue(readOnStandIn("notif_100001_301"));
		assertEquals("-", text(main, R.id.NotificationsFilterNotsAvail));
	}

	@Test
	public void groupLinkEndingAtGroupsOpensOnTheTouchAndMobileSites() {
		signedIn();
		general("307", "http://www.facebook.com/groups/");
		// With nothing after groups/, the touch and mobile forms end in "groups//".
		String[][] sites = {{"touch", "http://touch.facebook.com/groups//"}, {"mobile", "http://m.facebook.com/groups//"}};
		for (String[] site : sites) {
			// from the bar, as p_tappingbar says; Main finishes in onCreate
			prefs.edit().putString("p_tappingbar", site[0]).commit();
			// Only create() runs, because with the bar extras Main starts the link and finishes in
			// onCreate.
			controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)
					.putExtra("what", FbService.barNotificationId).putExtra("source", "bar")).create();
			assertEquals(site[1], shadowOf(controller.get()).getNextStartedActivity().getDataString());
			// Clears this Main before the next pass builds another.
			tearDown();
		}
		// by the context menu's open with
		Main main = start(null);
		for (int i = 0; i < sites.length; i++) {
			// Context item 5 is "open with"; its entries 5 and 6 are the touch and mobile sites,
			// matched here by 5 + i.
			contextItem(main, 5);
			shadowOf(alert()).clickOnItem(5 + i);
			assertEquals(sites[i][1], shadowOf(main).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void itemHiddenInItsPostScreenLeavesTheList() {
		signedIn();
		general("301", "http://www.facebook.com/100001/posts/501");
		general("303", "http://www.facebook.com/permalink.php?story_fbid=502&id=100002");
		Main main = start(null);
		main.notsListView.performItemClick(row(main.notsListView, 0), 1, 0);
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		// Main is paused while ViewPost is in front and resumed after it closes, as on a device.
		controller.pause();
		ViewPost post = Robolectric.buildActivity(ViewPost.class, opened).setup().get();
		// Waits until ViewPost has loaded the post, before its remove button is used.
		ViewPostTest.until(() -> post.findViewById(R.id.PostContentScroll).getVisibility() == View.VISIBLE);
		post.findViewById(R.id.PostRemove).performClick();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(post.isFinishing());
		// On resume Main reloads the list, so the hidden item is gone and Bruno 303 is left.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.notsItems.size());
		assertEquals("Bruno 303", ((GeneralNotification) main.notsItems.get(0)).getTitle());
	}

	/** Long press by the row's context button; picks item of the context menu. */
	private static void contextItem(Main main, int item) {
		// The row's context button opens the context menu as an AlertDialog list.
		row(main.notsListView, 0).findViewById(R.id.ShowContext).performClick();
		AlertDialog menu = alert();
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuViewsTogglesHidesBlocksAndOpensWith() throws Exception {
		signedIn();
		general("302", "http://www.facebook.com/100001/posts/501");
		general("303", "http://www.facebook.com/100001/posts/502");
		Main main = start(null);
		contextItem(main, 0);
		// Context item 0 opens ViewPost, as a tap does.
		assertEquals(ViewPost.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		contextItem(main, 2);
		assertEquals(1, db.getNotificationCount(true));
		assertTrue(readOnStandIn("notif_100001_302"));
		contextItem(main, 2);
		assertEquals(2, db.getNotificationCount(true));

		// Item 3 hides the item, removing it from both the list and the database.
		contextItem(main, 3);
		assertEquals(1, main.notsItems.size());
		assertEquals(1, db.getNotificationCount(false));

		// block is for the full version: the prompt, then the store offer
		contextItem(main, 4);
		AlertDialog prompt = alert();
		assertEquals(main.getString(R.string.c_block), shadowOf(prompt).getTitle());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		AlertDialog offer = alert();
		assertEquals(main.getString(R.string.pref_pro), shadowOf(offer).getTitle());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details"));

		contextItem(main, 5);
		AlertDialog with = alert();
		// "Open with" offers seven choices; entry 6 opens the mobile site and marks the last item
		// read.
		assertEquals(7, with.getListView().getCount());
		shadowOf(with).clickOnItem(6);
		assertEquals("http://m.facebook.com/100001/posts/502", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(0, db.getNotificationCount(true));
	}

	@Test
	public void optionsMenuActions() throws Exception {
		signedIn();
		general("304", "http://www.facebook.com/1");
		general("305", "http://www.facebook.com/2");
		Main main = start(null);
		ShadowActivity shadow = shadowOf(main);
		// m_read marks all read, and the counter hides.
		shadow.clickMenuItem(R.id.m_read);
		assertEquals(0, db.getNotificationCount(true));
		assertEquals("-", text(main, R.id.NotificationsFilterNotsAvail));
		// m_clear empties both the list and the database, once its posted work has run.
		shadow.clickMenuItem(R.id.m_clear);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.notsItems.size());
		assertEquals(0, db.getNotificationCount(false));

		shadow.clickMenuItem(R.id.m_wizard);
		// The wizard opens with a step titled with the app name; its positive button moves on to
		// the wtitle2 step.
		AlertDialog step = alert();
		assertEquals(main.getString(R.string.app_name), shadowOf(step).getTitle());
		click(step, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.wtitle2), shadowOf(alert()).getTitle());

		shadow.clickMenuItem(R.id.m_settings);
		assertEquals(Preferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.m_help);
		assertEquals(FaqList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.m_share);
		Intent share = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadow.clickMenuItem(R.id.m_info);
		// The info item opens a dialog titled with the version, v1.0.
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("v1.0", ((TextView) info.findViewById(R.id.InfoTitle)).getText().toString());
		shadow.clickMenuItem(R.id.m_friendschat);
		assertEquals(main.getString(R.string.m_friendschat), shadowOf(alert()).getTitle());
		// the news, from the info host (InfoFetchThread)
		shadow.clickMenuItem(R.id.m_news);
		String news = null;
		// Polls up to 50 × 100 ms = 5 s, draining the looper each time, until the latest dialog is
		// titled "What's new".
		for (int i = 0; i < 50 && !"What's new".equals(news); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.InfoTitle);
			news = title == null ? null : title.getText().toString();
		}
		assertEquals("What's new", news);
	}

	@Test
	public void barNotificationOpensItsTabOrTheChosenTarget() {
		signedIn();
		// An events bar notification opens Main on tab 2.
		Main main = start(new Intent(app, Main.class).putExtra("what", FbService.eventNotificationId));
		assertEquals(2, main.currentTab);
		assertEquals(main.getString(R.string.t_events), main.getTitle());
		tearDown();

		GeneralNotification n = general("306", "http://www.facebook.com/100001/posts/501");
		prefs.edit().putString("p_tappingbar", "touch").commit();
		// Main finishes in onCreate, so it goes no further
		controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)
				.putExtra("what", FbService.barNotificationId).putExtra("source", "bar")).create();
		main = controller.get();
		assertEquals("http://touch.facebook.com/100001/posts/501", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(main.isFinishing());
		assertTrue(db.isItemRead(n));
	}

	@Test
	public void firstRunLeadsThroughSignInPrivacyWidgetTutorialAndWizard() throws Exception {
		// With no account saved, the start shows the thanks dialog.
		Main main = start(null);
		assertEquals(main.getString(R.string.thanks), shadowOf(alert()).getTitle());
		assertEquals(Authorization.RESULT_SUCCESS, signInFromFirstRun(main));
		assertEquals("100001", db.getAccountId());
		AlertDialog privacy = alert();
		assertEquals(main.getString(R.string.conf), shadowOf(privacy).getTitle());
		click(privacy, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		// Accepting the privacy dialog opens the settings for result with code 12346, and
		// returning from them sets setupcompleted.
		assertEquals(12346, settings.requestCode);
		shadowOf(main).receiveResult(settings.intent, 0, null);
		assertTrue(prefs.getBoolean("setupcompleted", false));
		String[] titles = {"done", "widget", "tutorial"};
		for (String title : titles) {
			AlertDialog d = alert();
			// The expected titles are looked up as string resources by these names.
			assertEquals(main.getString(main.getResources().getIdentifier(title, "string", main.getPackageName())), shadowOf(d).getTitle());
			click(d, DialogInterface.BUTTON_POSITIVE);
		}
		// the tour: eight steps, then the service starts and Main closes
		for (int step = 1; step <= 8; step++) {
			click(alert(), DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(FbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** Main's first-run sign-in in Authorization's WebView; returns Authorization's result, handed back to Main. */
	private int signInFromFirstRun(Main main) throws Exception {
		// Accepting the thanks dialog starts Authorization for result 12345, with "dialog" set to
		// true.
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Authorization.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(12345, auth.requestCode);
		assertTrue(auth.intent.getBooleanExtra("dialog", false));
		// the sign-in itself, in Authorization's WebView against the stand-in
		Authorization signIn = Robolectric.buildActivity(Authorization.class, auth.intent).setup().get();
		StandInWebView.play((WebView) signIn.findViewById(R.id.webView1));
		// Main receives Authorization's result code, as if it had come back from that activity.
		shadowOf(main).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), null);
		return shadowOf(signIn).getResultCode();
	}

	@Test
	public void refusedSignInOffersGiveUpTryAgainOrReport() throws Exception {
		synchronized (FacebookStandIn.class) {
			FacebookStandIn.data().put("session", JSONObject.NULL);
		}
		Main main = start(null);
		int denied = signInFromFirstRun(main);
		assertEquals(Authorization.RESULT_USER_DENIED, denied);
		AlertDialog ops = alert();
		assertEquals(main.getString(R.string.ops), shadowOf(ops).getTitle());
		assertEquals(main.getString(R.string.autherror_denied), shadowOf(ops).getMessage());
		// try again: the sign-in page
		click(ops, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Authorization.class.getName(), again.intent.getComponent().getClassName());
		// Trying again opens the sign-in with "dialog" false.
		assertFalse(again.intent.getBooleanExtra("dialog", true));
		// report: the hint, then the FAQ
		shadowOf(main).receiveResult(again.intent, denied, null);
		click(alert(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog hint = alert();
		assertEquals(main.getString(R.string.reporthint), shadowOf(hint).getMessage());
		click(hint, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FaqList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// give up: Main closes
		shadowOf(main).receiveResult(again.intent, denied, null);
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void revokedTokenLeadsToTheReauthorisationDialogAndSignInAgain() throws Exception {
		signedIn();
		// The stored token is swapped for one other than TokAlice01, so the fetch below leads to
		// the reauthorisation dialog.
		db.updateAccountToken("TokAliceOld");
		Main main = start(null);
		// The fetch runs on the test thread, and the dialog is checked straight after it.
		FacebookApi.getInstance().fetchNotifications(db.getAccessToken(), "en_US");
		Dialog reauth = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.reauth1), ((TextView) reauth.findViewById(R.id.InfoTitle)).getText().toString());
		// A revoked token also clears setupcompleted.
		assertFalse(prefs.getBoolean("setupcompleted", true));
		// Cancelling the dialog starts the sign-in in dialog form.
		reauth.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(12345, auth.requestCode);
		assertTrue(auth.intent.getBooleanExtra("dialog", false));
		Authorization signIn = Robolectric.buildActivity(Authorization.class, auth.intent).setup().get();
		StandInWebView.play((WebView) signIn.findViewById(R.id.webView1));
		shadowOf(main).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), null);
		// Signing in again stores Alice's token and marks the setup completed once more.
		assertEquals("TokAlice01", db.getAccessToken());
		assertTrue(prefs.getBoolean("setupcompleted", false));
	}

	@Test
	public void linkSharedToMainGoesToSharePost() {
		signedIn();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://share.example/a");
		Main main = start(null);
		// A shared link sent to a running Main goes to SharePost, and Main finishes.
		controller.newIntent(send);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(SharePost.class.getName(), share.getComponent().getClassName());
		assertEquals("http://share.example/a", share.getStringExtra("url"));
		assertTrue(main.isFinishing());
		tearDown();
		// Main not yet open: it finishes in onCreate
		controller = Robolectric.buildActivity(Main.class, send).create();
		assertEquals("http://share.example/a", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("url"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void browserSignInComesBackByThePastedAddressOrTheViewIntent() throws Exception {
		Main main = start(null);
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		// Handing back RESULT_NO_DIALOG_CANCEL brings up a dialog whose cancel opens the browser.
		shadowOf(main).receiveResult(auth.intent, Authorization.RESULT_NO_DIALOG_CANCEL, null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		String browser = shadowOf(main).getNextStartedActivity().getDataString();
		// The browser opens authUrl with success.html replaced by successFree.html, and Main
		// closes.
		assertEquals(Authorization.authUrl.replace("success.html", "successFree.html"), browser);
		assertTrue(main.isFinishing());
		tearDown();

		// The next start asks for the address the browser ended on.
		main = start(null);
		AlertDialog paste = alert();
		assertEquals(main.getString(R.string.auth_paste), shadowOf(paste).getTitle());
		((EditText) shadowOf(paste).getView()).setText(" http://auth.example/successFree.html#access_token=TokAlice01 ");
		click(paste, DialogInterface.BUTTON_POSITIVE);
		auth = shadowOf(main).getNextStartedActivityForResult();
		// The pasted address reaches Authorization trimmed of its spaces, as "wholeUrl".
		assertEquals("http://auth.example/successFree.html#access_token=TokAlice01", auth.intent.getStringExtra("wholeUrl"));
		tearDown();

		// the browser's own return, to Main's VIEW filter
		main = start(new Intent(Intent.ACTION_VIEW, Uri.parse(StandInWebView.redirect(browser))));
		// redirect gives the address the browser returns to, and Main passes it on to
		// Authorization with code 12345.
		auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(12345, auth.requestCode);
		Authorization signIn = Robolectric.buildActivity(Authorization.class, auth.intent).setup().get();
		shadowOf(main).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), null);
		assertEquals("100001", db.getAccountId());
		assertEquals("TokAlice01", db.getAccessToken());
	}

	@Test
	public void browserReturnLeavesNoTokenInTheLog() {
		// A VIEW intent carrying a token starts the sign-in, both at start and when it arrives
		// through newIntent.
		Main main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://auth.example/successFree.html#access_token=TokFromBrowser1&expires_in=0")));
		assertEquals(12345, shadowOf(main).getNextStartedActivityForResult().requestCode);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://auth.example/successFree.html#access_token=TokFromBrowser2&expires_in=0")));
		assertEquals(12345, shadowOf(main).getNextStartedActivityForResult().requestCode);
		String log = FileLogger.getInstance().getLog();
		// The log keeps the fragment with the token replaced by "..." and never the token itself.
		assertTrue(log.contains("Fragment: access_token=...&expires_in=0"));
		assertFalse(log.contains("TokFromBrowser"));
	}

	@Test
	public void updateStatusOpensTheShareDialogAfterSigningInAgainOrAtOnce() {
		signedIn();
		Main main = start(null);
		// Without the publish permission, the button asks to sign in again, and success opens
		// ShareDialog.
		main.findViewById(R.id.UpdateStatus).performClick();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertTrue(auth.intent.getBooleanExtra("dialog", false));
		shadowOf(main).receiveResult(auth.intent, Authorization.RESULT_SUCCESS, null);
		assertEquals(ShareDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// with the publish permission the button opens it at once
		FacebookApi.getInstance().checkPermissions("TokAlice01");
		main.findViewById(R.id.UpdateStatus).performClick();
		assertEquals(ShareDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
