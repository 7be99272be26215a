/*
 * Drives FeedList under Robolectric, signed in as account 100001 with FacebookApi enabled, across
 * the news feed, walls, the inbox, paging, refresh, taps, the context menu, writing on a wall and
 * failed loads. Each open tears down the previous controller, builds a new activity from the
 * intent, and settles it by polling the main looper until the activity's updating flag drops. Rows
 * are built by calling the adapter's getView directly. Positions in feed.items are one less than
 * ListView positions because of the header row, and the last item is the load-more footer.
 * Pictures arrive on another thread into bitmapCache, so withPicture waits for a key before it
 * rebuilds a row.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

import standin.FacebookStandIn;

/** FeedList as Main's ShowHome, ShowFeed and ShowInbox (and a post's OpenFeedListener) start it, against the stand-in (Alice, 100001). */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {

	/**
	 * The activity open now. It is kept so that close can pause, stop and destroy it before the
	 * next open and after each test.
	 */
	ActivityController<FeedList> controller;

	@Before
	public void setUp() throws Exception {
		// Saves account 100001 with its token so that FeedList loads as that user.
		TestSetup.freshStandInAndDatabase().saveAccount("100001", "TokAlice01");
		FacebookApi.getInstance().setEnabled(true);
	}

	@After
	public void tearDown() {
		close();
	}

	void close() {
		if (controller != null) {
			// The null check lets close run twice, once from open and once from tearDown, without
			// driving a destroyed activity again.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** Starts FeedList with the extras Main's listener puts (news / inbox / none) and waits for the first page. */
	FeedList open(String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedList.class);
		if (extra != null) {
			intent.putExtra(extra, true);
		}
		return open(intent);
	}

	FeedList open(Intent intent) {
		// Closing first keeps only one FeedList alive at a time.
		close();
		controller = Robolectric.buildActivity(FeedList.class, intent).setup();
		return settle(controller.get());
	}

	static FeedList settle(FeedList feed) {
		// Idles the main looper and returns as soon as updating is false. Otherwise it sleeps 20
		// ms and retries for up to 15 seconds before failing. The first idle always runs, so work
		// already posted is flushed even when nothing is loading.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (!feed.updating) {
				return feed;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("feed still loading");
	}

	/**
	 * Linear search by post id through items. It returns -1 when the post is absent, which row
	 * turns into a failed assert.
	 */
	static int indexOf(FeedList feed, String postId) {
		for (int i = 0; i < feed.items.size(); i++) {
			if (postId.equals(((FacebookPost) feed.items.get(i)).getPostId())) {
				return i;
			}
		}
		return -1;
	}

	static View row(FeedList feed, String postId) {
		int i = indexOf(feed, postId);
		assertTrue(postId + " not listed", i >= 0);
		// Builds a fresh view from the adapter rather than reading a child of the list, so the row
		// reflects the current data.
		return feed.adapter.getView(i, null, feed.listView);
	}

	static View footer(FeedList feed) {
		return feed.adapter.getView(feed.items.size() - 1, null, feed.listView);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Post ids in list order; fails on a post listed twice. */
	static String ids(FeedList feed) {
		StringBuilder ids = new StringBuilder();
		HashSet<String> seen = new HashSet<String>();
		for (Object item : feed.items) {
			FacebookPost post = (FacebookPost) item;
			// Entries that are not parsed are skipped. A false from seen.add means a duplicate.
			// Ids are joined with single spaces, as in "100001_501 100001_505".
			if (post.isParsed()) {
				assertTrue("listed twice: " + post.getPostId(), seen.add(post.getPostId()));
				ids.append(ids.length() == 0 ? "" : " ").append(post.getPostId());
			}
		}
		return ids.toString();
	}

	/** Waits until the loader thread has fetched the picture under key, then shows it in a fresh row. */
	static View withPicture(FeedList feed, String postId, String key) throws InterruptedException {
		// The first build lets the row ask for its picture; the second build, after the wait,
		// picks up the cached bitmap.
		row(feed, postId);
		// Waits up to 500 rounds of 20 ms, about ten seconds, then idles so results posted to the
		// main thread land.
		for (int i = 0; i < 500 && !feed.bitmapCache.containsKey(key); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("no picture " + key, feed.bitmapCache.get(key));
		return row(feed, postId);
	}

	static void assertShows(View row, int id, Object bitmap) {
		// assertSame checks identity, not equality: the row must show the exact Bitmap held in the
		// cache.
		assertSame(bitmap, ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap());
	}

	static void addPost(String id, String from, String message, String time) throws Exception {
		synchronized (FacebookStandIn.class) {
			// Adds a status post to the posts map under the class lock, with created and updated
			// time set to the same string.
			FacebookStandIn.data().getJSONObject("posts").put(id, new JSONObject().put("id", id).put("from", from)
					.put("message", message).put("type", "status").put("created_time", time).put("updated_time", time));
		}
	}

	/** Taps the row's context icon and picks a choice of the context menu that opens. */
	static void contextChoice(FeedList feed, String postId, int which) {
		ListView list = feed.listView;
		// The child index is the item index, plus one for the header, minus the first visible
		// position, because a ListView only has children for the rows on screen.
		View row = list.getChildAt(indexOf(feed, postId) + 1 - list.getFirstVisiblePosition());
		row.findViewById(R.id.FeedShowContext).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The menu lists one choice fewer than pref_fav_entries has.
		assertEquals(feed.getResources().getStringArray(R.array.pref_fav_entries).length - 1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsFeedWallAndInboxShowTheirRows() throws Exception {
		FeedList news = open("news");
		assertEquals(news.getString(R.string.t_news), news.getTitle().toString());
		// Bruno Conti's link post caches its author picture under user id 100002, its preview
		// thumbnail under the post id, and the app icon under 2309869772.
		View link = withPicture(news, "100002_502", "100002");
		assertEquals("Bruno Conti", text(link, R.id.FeedTitle));
		assertEquals("This is worth a read.", text(link, R.id.FeedBody));
		FacebookPost post = (FacebookPost) news.items.get(indexOf(news, "100002_502"));
		assertFalse(text(link, R.id.FeedTime).isEmpty());
		assertEquals(post.getCreatedTime(), text(link, R.id.FeedTime));
		assertEquals(View.VISIBLE, link.findViewById(R.id.FeedPreview).getVisibility());
		assertEquals("Urban gardens are growing", text(link, R.id.FeedPreviewText));
		assertEquals("http://www.example.com/articles/urban-gardens", text(link, R.id.FeedPreviewUrl));
		assertShows(link, R.id.FeedPic, news.bitmapCache.get("100002"));
		assertShows(withPicture(news, "100002_502", "100002_502"), R.id.FeedPreviewThumb, news.bitmapCache.get("100002_502"));
		assertShows(withPicture(news, "100002_502", "2309869772"), R.id.FeedAppIcon, news.bitmapCache.get("2309869772"));

		// With no extra, FeedList opens the user's own wall, titled t_feed, with posts 501 and
		// 505.
		FeedList wall = open((String) null);
		assertEquals(wall.getString(R.string.t_feed), wall.getTitle().toString());
		assertEquals("100001_501 100001_505", ids(wall));
		View onWall = row(wall, "100001_505");
		// A post by someone else on this wall is titled "author > owner".
		assertEquals("Bruno Conti > Alice Martin", text(onWall, R.id.FeedTitle));
		assertEquals("Great to see you yesterday!", text(onWall, R.id.FeedBody));
		assertEquals(View.GONE, onWall.findViewById(R.id.FeedPreview).getVisibility());

		FeedList inbox = open("inbox");
		assertEquals(inbox.getString(R.string.privatemsgs), inbox.getTitle().toString());
		// The inbox hides the FeedPost button.
		assertEquals(View.GONE, inbox.findViewById(R.id.FeedPost).getVisibility());
		// The last message's author and text
		View thread = withPicture(inbox, "1301", "100002");
		assertTrue(text(thread, R.id.FeedTitle).startsWith("Bruno Conti > "));
		assertEquals("Nine at the bar. See you there!", text(thread, R.id.FeedBody));
		assertShows(thread, R.id.FeedPic, inbox.bitmapCache.get("100002"));
	}

	@Test
	public void picturesLoadAfterMissingOnes() throws Exception {
		// Sets p_cache to none and points the app icon at a missing picture. It then adds two
		// newer link posts by 100098 and 100099 whose thumbnails are missing too. The earlier
		// Bruno Conti post must still get its author picture after those failures.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("p_cache", "none").commit();
		synchronized (FacebookStandIn.class) {
			FacebookStandIn.data().getJSONObject("apps").getJSONObject("2309869772").put("icon_url", "http://graph.facebook.com/gone/picture");
			// the newest two: links through that app, by people with no picture, their thumbnails gone
			for (String from : new String[] { "100098", "100099" }) {
				FacebookStandIn.data().getJSONObject("posts").put("100002_" + from, new JSONObject().put("id", "100002_" + from)
						.put("from", from).put("type", "link").put("application", "2309869772").put("link", "http://www.example.com/gone")
						.put("picture", "http://graph.facebook.com/gone/picture").put("created_time", "2014-05-16T08:00:00+0000"));
			}
		}
		FeedList news = open("news");
		// One of the two added posts must come first in the list.
		assertTrue(ids(news).startsWith("100002_1000"));
		assertShows(withPicture(news, "100002_502", "100002"), R.id.FeedPic, news.bitmapCache.get("100002"));
	}

	@Test
	public void loadMoreAppendsTheNextPagesOnceAndStopsAfterTheLast() throws Exception {
		synchronized (FacebookStandIn.class) {
			// With three posts per page, the seven posts asserted below take three loads.
			FacebookStandIn.data().put("pageSize", 3);
		}
		FeedList news = open("news");
		assertEquals(3, ids(news).split(" ").length);
		ListView list = news.listView;

		// The footer row
		assertEquals(View.VISIBLE, footer(news).getVisibility());
		assertEquals(news.getString(R.string.moreposts), text(footer(news), R.id.FeedMore));
		// The footer's ListView position equals the item count because of the header; clicking it
		// sets updating and fetches the next page.
		list.performItemClick(footer(news), news.items.size(), 0);
		assertTrue(news.updating);
		settle(news);
		assertEquals(6, ids(news).split(" ").length);

		// Scrolling to the end
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The first scroll call is at the top. The second makes first plus visible reach the
		// total: first is size - 2, visible is 3, total is size + 1. Reaching the end fetches the
		// last page, which holds one post, and then the footer is gone.
		scroll.onScroll(list, 0, 3, news.items.size() + 1);
		scroll.onScroll(list, news.items.size() - 2, 3, news.items.size() + 1);
		settle(news);
		String all = ids(news);
		assertEquals(7, all.split(" ").length);
		assertEquals(View.GONE, footer(news).getVisibility());

		// Past the last page neither way fetches again
		list.performItemClick(footer(news), news.items.size(), 0);
		scroll.onScroll(list, 0, 3, news.items.size() + 1);
		scroll.onScroll(list, news.items.size() - 2, 3, news.items.size() + 1);
		assertFalse(news.updating);
		settle(news);
		assertEquals(all, ids(news));
	}

	@Test
	public void pullAndMenuRefreshPutNewPostsOnTopOnce() throws Exception {
		FeedList news = open("news");
		String before = ids(news);
		// A newer post appears on the server after the first load.
		addPost("100003_901", "100003", "Back from the lake", "2014-05-15T08:00:00+0000");

		// Pulling: the list's header row
		View header = news.listView.getAdapter().getView(0, null, news.listView);
		header.performClick();
		assertTrue(news.updating);
		settle(news);
		// The new post is added on top exactly once, and the earlier list stays unchanged after
		// it.
		assertEquals("100003_901 " + before, ids(news));
		assertEquals("Back from the lake", text(row(news, "100003_901"), R.id.FeedBody));

		// The menu's refresh reloads the first page
		addPost("100002_902", "100002", "Match moved to Monday", "2014-05-15T09:00:00+0000");
		// The refresh menu item reloads the first page. With one more added post, that page holds
		// five posts with both new ones on top.
		assertTrue(shadowOf(news).clickMenuItem(R.id.m_updatefriends));
		settle(news);
		String first = ids(news);
		assertTrue(first, first.startsWith("100002_902 100003_901 "));
		assertEquals(5, first.split(" ").length);
		// and paging starts again from it
		news.listView.performItemClick(footer(news), news.items.size(), 0);
		settle(news);
		assertEquals(9, ids(news).split(" ").length);
	}

	@Test
	public void tapOpensThePostAndTheContextMenuOpensItElsewhere() throws Exception {
		FeedList news = open("news");
		int at = indexOf(news, "100002_502");
		// Position at + 1 accounts for the header row. The tap starts ViewPost with havepost and
		// the post as a serializable extra.
		news.listView.performItemClick(row(news, "100002_502"), at + 1, 0);
		Intent view = shadowOf(news).getNextStartedActivity();
		assertEquals(ViewPost.class.getName(), view.getComponent().getClassName());
		assertTrue(view.getBooleanExtra("havepost", false));
		assertEquals("100002_502", ((FacebookPost) view.getSerializableExtra("post")).getPostId());

		// Choice 0 opens the post again and choice 1 opens a newsfeed URI. Choices 5 to 7 open web
		// addresses built from owner id 100002 and story id 502.
		contextChoice(news, "100002_502", 0);
		assertEquals("100002_502", ((FacebookPost) shadowOf(news).getNextStartedActivity().getSerializableExtra("post")).getPostId());
		contextChoice(news, "100002_502", 1);
		assertEquals("facebook:/newsfeed", shadowOf(news).getNextStartedActivity().getDataString());
		contextChoice(news, "100002_502", 5);
		assertEquals("https://www.facebook.com/100002/posts/502", shadowOf(news).getNextStartedActivity().getDataString());
		contextChoice(news, "100002_502", 6);
		assertEquals("http://touch.facebook.com/profile.php?id=100002&story_fbid=502", shadowOf(news).getNextStartedActivity().getDataString());
		contextChoice(news, "100002_502", 7);
		assertEquals("http://m.facebook.com/profile.php?id=100002&story_fbid=502", shadowOf(news).getNextStartedActivity().getDataString());
		((FacebookPost) news.items.get(at)).getKind().setLink("http://www.facebook.com/groups/");
		contextChoice(news, "100002_502", 6);
		assertEquals("http://touch.facebook.com/groups//", shadowOf(news).getNextStartedActivity().getDataString());
		contextChoice(news, "100002_502", 7);
		assertEquals("http://m.facebook.com/groups//", shadowOf(news).getNextStartedActivity().getDataString());

		// Pro-only choices: the get-full prompt, whose yes leads to the store
		for (int which = 2; which <= 4; which++) {
			contextChoice(news, "100002_502", which);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(news.getString(new int[] { R.string.c_caster, R.string.c_stream, R.string.c_seesmic }[which - 2]),
					shadowOf(prompt).getTitle().toString());
			assertEquals(news.getString(R.string.getfull), shadowOf(prompt).getMessage().toString());
			assertNull(shadowOf(news).getNextStartedActivity());
		}
		// Two positive clicks on the latest prompt end in a market URI being started.
		for (int step = 0; step < 2; step++) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(news).getNextStartedActivity().getDataString().startsWith("market://details?id="));
	}

	@Test
	public void writeOnTheWallSharesToTheShownOwner() throws Exception {
		// A friend's wall, as a post's OpenFeedListener opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedList.class);
		// owner and ownerName open a friend's wall: the title gains ": Bruno Conti" and the posts
		// are that friend's.
		intent.putExtra("owner", "100002").putExtra("ownerName", "Bruno Conti");
		FeedList wall = open(intent);
		assertEquals(wall.getString(R.string.t_feed) + ": Bruno Conti", wall.getTitle().toString());
		assertEquals("100002_502 100002_503", ids(wall));
		// FeedOptions reveals the controls holding FeedPost. FeedPost starts ShareDialog with the
		// owner's id and name.
		wall.findViewById(R.id.FeedOptions).performClick();
		assertEquals(View.VISIBLE, wall.findViewById(R.id.FeedControls).getVisibility());
		wall.findViewById(R.id.FeedPost).performClick();
		Intent share = shadowOf(wall).getNextStartedActivity();
		assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
		assertEquals("100002", share.getStringExtra("friend"));
		assertEquals("Bruno Conti", share.getStringExtra("name"));

		// The account's own id is the user's own wall: no target
		intent.putExtra("owner", "100001").putExtra("ownerName", "Alice Martin");
		// The same intent with the account's own id gives the plain title and a share with no
		// friend extra.
		wall = open(intent);
		assertEquals(wall.getString(R.string.t_feed), wall.getTitle().toString());
		wall.findViewById(R.id.FeedPost).performClick();
		assertFalse(shadowOf(wall).getNextStartedActivity().hasExtra("friend"));
	}

	@Test
	public void aFailedLoadEndsUpdatingAndClosesOnlyAnEmptyList() throws Exception {
		FeedList news = open("news");
		synchronized (FacebookStandIn.class) {
			// Marking graph.facebook.com down makes the next page load fail.
			FacebookStandIn.data().getJSONArray("down").put("graph.facebook.com");
		}
		news.listView.performItemClick(footer(news), news.items.size(), 0);
		settle(news);
		// The failure shows errorposts and leaves the footer ready for another try. The list stays
		// open because it already has posts.
		assertEquals(news.getString(R.string.errorposts), ShadowToast.getTextOfLatestToast());
		assertEquals(news.getString(R.string.moreposts), text(footer(news), R.id.FeedMore));
		assertFalse(news.isFinishing());

		// An inbox whose first load fails has nothing to show, so it shows the toast and finishes.
		FeedList failed = open("inbox");
		assertEquals(failed.getString(R.string.errorposts), ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
	}
}
