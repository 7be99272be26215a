/*
 * Runs NotificationDatabase on a fresh instance for each test, saving the four notification kinds
 * and checking how mark-read, hide, delete and purge calls change the unread counts and what
 * loadAllItems returns. The tests also check that created times stay in epoch seconds through
 * save, reload, purge and the inbox queries.
 */
package org.zalnerex.fbnotificationsFree.database;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

	private NotificationDatabase db;
	/**
	 * Epoch seconds, the unit the database stores times in, so now - 60 is one minute earlier.
	 */
	private final long now = System.currentTimeMillis() / 1000L;

	@Before
	public void freshDatabase() throws Exception {
		// Clearing the static singleton through reflection makes getInstance build a new database
		// for each test instead of handing back the one the previous test filled.
		Field f = NotificationDatabase.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		db = NotificationDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	private GeneralNotification general(String id, long time) {
		GeneralNotification n = new GeneralNotification();
		// Only the part after this prefix comes back on reload, so "notif_1_2" is read back as
		// "2".
		n.setNotificationId("notif_1_" + id);
		n.setSenderName("2");
		n.setTitle("t" + id);
		n.setCreatedTime("" + time);
		return n;
	}

	private InboxMessageNotification inbox(String thread, long time) {
		InboxMessageNotification n = new InboxMessageNotification();
		n.setThreadId(thread);
		n.setSnippet("hi");
		n.setCreatedTime("" + time);
		return n;
	}

	@Test
	public void markReadHideAndDeleteMoveTheUnreadCounts() {
		GeneralNotification g1 = general("1", now), g2 = general("2", now - 60);
		FriendRequestNotification f = new FriendRequestNotification();
		f.setSenderName("7");
		EventNotification e = new EventNotification();
		e.setSenderName("99");
		InboxMessageNotification i = inbox("t1", now);
		for (BaseNotification n : new BaseNotification[] { g1, g2, f, e, i }) {
			assertTrue(db.saveItem(n) > 0);
		}
		// Saving an id that is already stored is refused with -1 and adds no second row.
		assertEquals(-1, db.saveItem(general("1", now)));
		// Only the two general items count here; friend, event and inbox items have their own
		// counters.
		assertEquals(2, db.getNotificationCount(true));

		db.markItemRead(g1);
		db.markItemRead(i);
		assertEquals(1, db.getNotificationCount(true));
		assertEquals(0, db.getInboxCount(true));
		assertEquals(1, db.getInboxCount(false));

		// Each mark-all call returns the number of rows it changed: one friend request and one
		// event.
		assertEquals(1, db.markAllFriendsRead());
		assertEquals(1, db.markAllEventsRead());
		assertEquals(0, db.getFriendCount(true) + db.getEventCount(true));
		assertEquals(1, db.hideReadFriends());
		assertEquals(1, db.hideReadInbox());
		assertEquals(1, db.deleteItem(e));
		// After this g1 (read) is gone, f and i are hidden and e is deleted, leaving only g2
		// visible.
		assertEquals(1, db.deleteReadNotifications());
		// only the unread general notification is left to show
		ArrayList left = db.loadAllItems();
		assertEquals(1, left.size());
		assertEquals("2", ((GeneralNotification) left.get(0)).getNotificationId());

		assertEquals(1, db.markAllNotificationsRead());
		assertEquals(0, db.getNotificationCount(true));
	}

	@Test
	public void storedTimesAreEpochSecondsForReloadPurgeAndInboxQuery() {
		// old is eight days back (8 × 86400 s), old enough for the purge to remove, while fresh is
		// current.
		GeneralNotification fresh = general("1", now), old = general("2", now - 8 * 86400L);
		db.saveItem(fresh);
		db.saveItem(old);
		db.saveItem(inbox("t1", now - 100));
		db.saveItem(inbox("t2", now - 50));
		db.markAllNotificationsRead();
		// a later message of a stored thread is newer, the stored one itself is not
		assertTrue(db.isNewerThanStored(inbox("t1", now)));
		assertFalse(db.isNewerThanStored(inbox("t2", now - 50)));

		db.purgeOldNotifications();
		assertTrue(db.itemExists(fresh));
		assertFalse(db.itemExists(old));
		// The newest stored thread is t2 at now - 50, returned as a decimal string of seconds.
		assertEquals("" + (now - 50), db.getLatestInboxTime());

		ArrayList items = db.loadAllItems();
		// Three rows remain: fresh and both inbox threads.
		assertEquals(3, items.size());
		BaseNotification reloaded = (BaseNotification) items.get(0);
		// The reloaded time equals the saved seconds exactly, so no unit conversion happens on the
		// round trip.
		assertEquals("" + now, reloaded.getCreatedTimestamp());
		// a reloaded inbox item finds its row again by thread and time
		assertTrue(db.itemExists((BaseNotification) items.get(1)));
		assertEquals(1, db.markItemRead((BaseNotification) items.get(1)));
	}
}
