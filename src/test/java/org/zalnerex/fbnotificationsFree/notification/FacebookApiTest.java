/*
 * Drives the FacebookApi singleton for one seeded account, registering the test as its
 * NotificationCallback so each fetch delivers its items into the loaded list, which the assertions
 * count by class or search by link. Setup gets a fresh NotificationDatabase from TestSetup, stores
 * the account and token, enables the API and adds the listener; teardown removes the listener so
 * the shared instance stops calling into a finished test. The tests cover fetching every
 * notification kind, ETag-cached refetches, reading and writing posts and comments, feed paging,
 * friend lists and the re-authorisation path when a token is rejected.
 */
package org.zalnerex.fbnotificationsFree.notification;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnerex.fbnotificationsFree.TestSetup;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

/** FacebookApi against the stand-in server, seeded user Alice (100001). */
@RunWith(RobolectricTestRunner.class)
public class FacebookApiTest implements NotificationCallback {

	/**
	 * Token stored for account 100001; the other token used below is refused with error 190.
	 */
	static final String TOKEN = "TokAlice01";
	final List<BaseNotification> loaded = new ArrayList<BaseNotification>();
	/**
	 * Counts onReauthorizationNeeded calls, so the revoked-token test can see each failed fetch
	 * ask once.
	 */
	int reauth;
	NotificationDatabase db;
	FacebookApi api = FacebookApi.getInstance();

	public void onReauthorizationNeeded() { reauth++; }
	public void onNotificationsLoaded(ArrayList results) { loaded.addAll(results); }
	public void onSyncStarted() { }
	public void onSyncFinished() { }

	@Before
	public void setUp() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		db.saveAccount("100001", TOKEN);
		api.setEnabled(true);
		api.addListener(this);
	}

	@After
	public void tearDown() {
		api.removeListener(this);
	}

	/**
	 * Counts delivered items of the given class; isInstance also counts subclasses.
	 */
	private int count(Class<?> kind) {
		int n = 0;
		for (BaseNotification item : loaded) {
			n += kind.isInstance(item) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the first delivered item whose link contains the fragment, or null when none
	 * matches.
	 */
	private BaseNotification byLink(String part) {
		for (BaseNotification item : loaded) {
			if (item.getLink().contains(part)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void fetchesEachKindAndTheDatabaseKeepsIt() {
		// Each fetch returns 0 on success and hands its items to onNotificationsLoaded instead of
		// returning them.
		assertEquals(0, api.fetchNotifications(TOKEN, "en_US"));
		assertEquals(0, api.fetchFriendRequests(TOKEN));
		assertEquals(0, api.fetchEventInvites(TOKEN));
		assertEquals(0, api.fetchInboxMessages(TOKEN));
		// 12 unread over three pages, 2 requests, 2 invites not replied, 2 unread threads
		assertEquals(12, count(GeneralNotification.class));
		assertEquals(2, count(FriendRequestNotification.class));
		assertEquals(2, count(EventNotification.class));
		assertEquals(2, count(InboxMessageNotification.class));
		InboxMessageNotification thread = (InboxMessageNotification) byLink("messages");
		assertEquals(thread.getSenderName().equals("100002") ? "Bruno Conti" : "Elena Sorrentino", thread.getTitle());

		for (BaseNotification item : loaded) {
			assertTrue(db.saveItem(item) > 0);
		}
		// 12 + 2 + 2 + 2 = 18 rows, each accepted by saveItem.
		assertEquals(18, db.loadAllItems().size());
		assertEquals(2, db.getInboxCount(true));
		// the next inbox query asks only for threads newer than the stored ones
		loaded.clear();
		// The fetch still reports success even though it delivers nothing.
		assertEquals(0, api.fetchInboxMessages(TOKEN));
		assertTrue(loaded.isEmpty());
	}

	@Test
	public void markReadOnFacebookChangesTheEtaggedList() throws Exception {
		assertEquals(0, api.fetchNotifications(TOKEN, "en_US"));
		ArrayList<BaseNotification> first = new ArrayList<BaseNotification>(loaded);
		// The ETag is keyed by the request URL ending at access_token=, without the token value
		// itself.
		assertNotNull(db.getEtag("https://graph.facebook.com/v2.0/me/notifications?fields=id,unread,from,application,updated_time,created_time,title,link&locale=en_US&access_token="));
		// unchanged: 304, nothing delivered
		loaded.clear();
		assertEquals(0, api.fetchNotifications(TOKEN, "en_US"));
		assertTrue(loaded.isEmpty());

		// One item marked singly and two more in a batch (indexes 1 and 2) leave 12 - 3 = 9
		// unread.
		api.markNotificationRead(first.get(0), TOKEN);
		api.markNotificationsRead(new ArrayList<BaseNotification>(first.subList(1, 3)), TOKEN);
		// Polls every 100 ms for up to 50 tries, about five seconds, until the refetched list
		// shows the nine remaining items.
		for (int i = 0; i < 50 && loaded.size() != 9; i++) {
			Thread.sleep(100);
			loaded.clear();
			api.fetchNotifications(TOKEN, "en_US");
		}
		assertEquals(9, loaded.size());
	}

	@Test
	public void postCommentsAndLikes() {
		GeneralNotification n = new GeneralNotification();
		n.setSenderName("100002");
		n.setLink("http://www.facebook.com/100001/posts/501");
		FacebookPost post = api.getPost(TOKEN, n, null, false);
		assertTrue(post.isParsed());
		assertEquals(2, post.getLikeCount());
		assertEquals(2, post.getComments().size());

		assertTrue(api.likePost(TOKEN, post));
		String id = api.commentOnPost(TOKEN, post, "Thanks!");
		// A new comment's id is the post id followed by an underscore and a suffix.
		assertTrue(id.startsWith("100001_501_"));
		// Index 1 is the second of the post's two original comments; after reloading, the new
		// comment is at index 2.
		PostComment comment = (PostComment) post.getComments().get(1);
		assertTrue(api.likeComment(TOKEN, comment));
		post = api.getPost(TOKEN, n, null, false);
		// likePost raised the count from 2 to 3; unlikePost below brings it back to 2.
		assertEquals(3, post.getLikeCount());
		assertEquals("Thanks!", ((PostComment) post.getComments().get(2)).getMessage());
		assertEquals(1, ((PostComment) post.getComments().get(1)).getLikeCount());
		assertTrue(api.unlikePost(TOKEN, post));
		assertEquals(2, api.getPost(TOKEN, n, null, false).getLikeCount());

		// more comments than one page: the rest come from getComments
		FacebookPost longPost = api.getPost(TOKEN, n, "https://graph.facebook.com/100002_503", false);
		assertEquals(6, longPost.getComments().size());
	}

	@Test
	public void anAlbumReadBeforeTheDatabaseOpensIsParsed() throws Exception {
		GeneralNotification item = new GeneralNotification();
		item.setLink("https://www.facebook.com/album.php?fbid=701&id=100003&aid=5");
		// Clearing the database singleton makes getPost run while no NotificationDatabase instance
		// exists.
		Field instance = NotificationDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		FacebookPost album = api.getPost(TOKEN, item, "https://graph.facebook.com/701", false);
		assertTrue(album.isParsed());
		assertEquals("album", album.getType());
	}

	@Test
	public void wallPostsAndFeedPages() {
		String id = api.postMessage(TOKEN, "Hello Bruno", "100002");
		assertTrue(id.startsWith("100002_"));
		assertTrue(api.postToFeed(TOKEN, "Read this", null, "http://www.example.com/a").startsWith("100001_"));

		List wall = api.getFeed(TOKEN, "100002", false, false, null);
		assertEquals("Hello Bruno", ((FacebookPost) wall.get(0)).getMessage());

		// On the home feed the last element is an unparsed placeholder whose link leads to the
		// next page, after five real posts.
		List home = api.getFeed(TOKEN, null, true, false, null);
		FacebookPost more = (FacebookPost) home.get(home.size() - 1);
		assertFalse(more.isParsed());
		assertEquals(5, home.size() - 1);
		// Passing the placeholder's link loads the following page, whose first post differs from
		// the first page's.
		List next = api.getFeed(TOKEN, null, true, false, more.getLink());
		assertTrue(((FacebookPost) next.get(0)).isParsed());
		assertNotEquals(((FacebookPost) home.get(0)).getPostId(), ((FacebookPost) next.get(0)).getPostId());
	}

	@Test
	public void friendsAndMutualFriends() {
		// getFriends also stores the friends in the database, which the count and name lookups
		// read back.
		assertEquals(3, api.getFriends(TOKEN).size());
		assertEquals(3, db.getFriendListCount());
		assertEquals("Bruno Conti", db.getFriend("100002").getName());
		// Only 100003 is a friend of both the account and 100002.
		ArrayList mutual = api.getMutualFriends(TOKEN, "100002");
		assertEquals(1, mutual.size());
		assertEquals("100003", ((UserProfile) mutual.get(0)).getId());
	}

	@Test
	public void permissionsAndARevokedToken() {
		// With a valid token the check records the required permissions and asks for no
		// re-authorisation.
		api.checkPermissions(TOKEN);
		assertTrue(db.hasRequiredPermissions());
		assertEquals(0, reauth);

		// error 190 on a fetch: the permission check resets the token and asks for re-authorisation
		assertEquals(190, api.fetchNotifications("TokAliceOld", "en_US"));
		// The stored token is replaced by the marker "updateme".
		assertEquals("updateme", db.getAccessToken());
		assertEquals(1, reauth);
		// Each rejected fetch asks for re-authorisation again, even after the token has been
		// reset.
		assertEquals(190, api.fetchEventInvites("TokAliceOld"));
		assertEquals(2, reauth);
	}

	@Test
	public void notificationShapes() {
		// The it_IT locale makes titles come back in Italian.
		api.fetchNotifications(TOKEN, "it_IT");
		GeneralNotification comment = (GeneralNotification) byLink("/posts/501");
		assertEquals("301", comment.getNotificationId());
		assertEquals("100002", comment.getSenderName());
		assertEquals("19675640871", comment.getAppId());
		assertEquals("Bruno Conti ha commentato il tuo stato.", comment.getTitle());
		// Timestamps are epoch seconds kept as strings.
		assertEquals("1400055000", comment.getCreatedTimestamp());
		// no updated_time: created_time is used
		assertEquals("1399993200", byLink("album.php").getCreatedTimestamp());
		// a page's notification has no sender
		assertEquals("", byLink("/pages/").getSenderName());
		assertEquals("183217215062060", ((GeneralNotification) byLink("pokes")).getAppId());
	}
}
