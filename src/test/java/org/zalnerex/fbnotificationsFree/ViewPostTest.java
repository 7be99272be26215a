/*
 * Robolectric tests of ViewPost as it opens database rows, friend requests and feed posts against
 * the FacebookStandIn server, with account 100001 signed in. Before each test, FacebookApi fetches
 * notifications and friend requests and hands them to this class through its NotificationCallback
 * methods. They are then saved to a fresh database, so row() and request() can pick them out as
 * Main's list would. ViewPost loads and downloads in the background, so open(), show() and until()
 * poll with the main looper idled until a condition holds. The shown field lets @After finish
 * whatever is still open.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;
import org.zalnerex.fbnotificationsFree.notification.NotificationCallback;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

import standin.FacebookStandIn;

/** ViewPost started as Main and FeedList start it, against the stand-in server (signed in as Alice, 100001). */
@RunWith(RobolectricTestRunner.class)
public class ViewPostTest implements NotificationCallback {

	static final String TOKEN = "TokAlice01";
	/**
	 * Filled only by onNotificationsLoaded, while this test is a listener during setup.
	 */
	final ArrayList<BaseNotification> loaded = new ArrayList<BaseNotification>();
	NotificationDatabase db;
	/**
	 * The last ViewPost built, kept so closed() can finish it even when a test fails midway.
	 */
	ViewPost shown;

	public void onReauthorizationNeeded() { }
	/**
	 * Only loaded results are kept; the other callbacks have nothing to record here.
	 */
	public void onNotificationsLoaded(ArrayList results) { loaded.addAll(results); }
	public void onSyncStarted() { }
	public void onSyncFinished() { }

	@Before
	public void signedIn() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		// ImageCache is a singleton too. Nulling it by reflection drops pictures cached by earlier
		// tests, which the cache checks below rely on.
		Field f = ImageCache.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		db.saveAccount("100001", TOKEN);
		FacebookApi api = FacebookApi.getInstance();
		// The listener is removed right after the two fetches and the results are saved at once.
		// So these calls must have delivered their results by the time they return.
		api.setEnabled(true);
		api.addListener(this);
		api.fetchNotifications(TOKEN, "en_US");
		api.fetchFriendRequests(TOKEN);
		api.removeListener(this);
		for (BaseNotification n : loaded) {
			db.saveItem(n);
		}
	}

	@After
	public void closed() {
		if (shown != null) {
			shown.finish();
		}
	}

	/** The row of Main's list (from the database) that links to this address. */
	BaseNotification row(String link) {
		// Throws an AssertionError naming the link when no row matches, so a missing fixture fails
		// clearly.
		for (Object n : db.loadAllItems()) {
			if (((BaseNotification) n).getLink().equals(link)) {
				return (BaseNotification) n;
			}
		}
		throw new AssertionError(link);
	}

	/** Opens the row as PostItemClickListener does, and waits until the post shows. */
	ViewPost open(BaseNotification n) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPost.class);
		intent.putExtra("post", n);
		return show(intent);
	}

	ViewPost show(Intent intent) {
		shown = Robolectric.buildActivity(ViewPost.class, intent).setup().get();
		// The content scroll turning visible is the sign that the post has loaded and been filled
		// in.
		until(() -> shown.findViewById(R.id.PostContentScroll).getVisibility() == View.VISIBLE);
		return shown;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void until(BooleanSupplier done) {
		// At most 400 rounds of 50 ms, about 20 s, each idling the looper so posted callbacks run.
		// A final idle and check mean a condition met in the last round still passes, and a
		// timeout fails the test.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The picture the view shows, or null while it shows none or its placeholder. */
	static Bitmap picture(View parent, int id) {
		ImageView view = (ImageView) parent.findViewById(id);
		// A drawable that is not a bitmap, or one made from a resource (the placeholder), counts
		// as no picture. getCreatedFromResId returns -1 only when the drawable did not come from a
		// resource id.
		if (!(view.getDrawable() instanceof BitmapDrawable) || shadowOf(view.getDrawable()).getCreatedFromResId() != -1) {
			return null;
		}
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The colour at the middle of the picture (rounded pictures are drawn by a canvas, which paints nothing here). */
	static int colour(View parent, int id) {
		Bitmap b = picture(parent, id);
		// Returns 0 when there is no picture, otherwise the pixel at half width and half height.
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The friend request row from this sender. */
	BaseNotification request(String sender) {
		for (Object n : db.loadAllItems()) {
			if (n instanceof FriendRequestNotification && ((BaseNotification) n).getSenderName().equals(sender)) {
				return (BaseNotification) n;
			}
		}
		throw new AssertionError(sender);
	}

	/** Presses OK on the dialog that is showing. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int icon(View view) {
		// The resource id the image was made from, used to watch the like button's icon flip.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The stand-in's current data at this path of names. */
	static String standIn(String... path) throws Exception {
		synchronized (FacebookStandIn.class) {
			Object o = FacebookStandIn.data();
			for (String name : path) {
				// Each name indexes an array when the current node is a JSONArray (parsed as a
				// number), and reads a field otherwise. For example, posts, 100001_501, _likes
				// gives that post's like list. A missing name throws.
				o = o instanceof JSONArray ? ((JSONArray) o).get(Integer.parseInt(name)) : ((JSONObject) o).get(name);
			}
			return o.toString();
		}
	}

	static BooleanSupplier standInHas(String needle, String... path) {
		// A BooleanSupplier cannot throw checked exceptions, so lookup failures are rethrown as
		// AssertionErrors for until().
		return () -> {
			try {
				return standIn(path).contains(needle);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
	}

	@Test
	public void notificationShowsItsPostWithPicturesLikesAndComments() {
		ViewPost post = open(row("http://www.facebook.com/100001/posts/501"));
		LinearLayout content = (LinearLayout) post.findViewById(R.id.PostContent);
		assertEquals("Alice Martin", text(content, R.id.PostTitle));
		assertEquals("Finally finished the garden!", text(content, R.id.PostBody));
		// The likes line is formatted with the count of other people who liked the post, 2 here.
		assertEquals(String.format(post.getString(R.string.p_otherlikes), 2), text(content, R.id.PostLikesText));
		// title block, likes line, two comments
		assertEquals(5, content.getChildCount());
		// Children 3 and 4 are the two comments, after the title block and the likes rows.
		assertEquals("Bruno Conti", text(content.getChildAt(3), R.id.CommentTitle));
		assertEquals("Looks great!", text(content.getChildAt(3), R.id.CommentBody));
		assertEquals("Carla Neri", text(content.getChildAt(4), R.id.CommentTitle));
		assertEquals(post.postHolder.getCreatedTime(), text(content, R.id.PostTime));
		// Pictures come from background downloads, so they are awaited rather than asserted. The
		// app icon is identified by its middle colour.
		until(() -> picture(content, R.id.PostPic) != null && picture(content.getChildAt(3), R.id.CommentPic) != null
			&& picture(content.getChildAt(4), R.id.CommentPic) != null && colour(content, R.id.PostAppIcon) == Color.parseColor("#f39c12"));
		post.finish();

		// a link: its block and thumbnail
		post = open(row("http://www.facebook.com/permalink.php?story_fbid=502&id=100002"));
		// Child 1 is the link block that follows the title.
		View link = ((LinearLayout) post.findViewById(R.id.PostContent)).getChildAt(1);
		assertEquals("Urban gardens are growing", text(link, R.id.PostLinkTitle));
		assertEquals("How cities make room for plants.", text(link, R.id.PostLinkDescription));
		assertEquals("http://www.example.com/articles/urban-gardens", text(link, R.id.PostLinkUrl));
		until(() -> picture(link, R.id.PostThumbnail) != null);
	}

	@Test
	public void openedAgainTheAppIconAndThumbComeFromTheCache() {
		BaseNotification n = row("http://www.facebook.com/permalink.php?story_fbid=502&id=100002");
		// The first visit downloads the thumbnail and the app icon, filling the cache.
		ViewPost post = open(n);
		until(() -> picture(post.findViewById(R.id.PostContent), R.id.PostThumbnail) != null
			&& picture(post.findViewById(R.id.PostContent), R.id.PostAppIcon) != null);
		post.finish();

		ViewPost again = open(n);
		View content = again.findViewById(R.id.PostContent);
		// nothing is left for the downloader to fetch
		assertNull(again.appId);
		assertNull(again.thumbnailUrl);
		assertEquals(Color.parseColor("#7f8c8d"), colour(content, R.id.PostAppIcon));
		assertNotNull(picture(content, R.id.PostThumbnail));
	}

	@Test
	public void postLoadedBeforeItsScreenStartsShowsTheThumbItHoldsOnBothFills() {
		for (String address : new String[] { "http://www.facebook.com/permalink.php?story_fbid=502&id=100002",
				"http://www.facebook.com/photo.php?fbid=601&set=a.701.1.100003&type=1" }) {
			BaseNotification n = row(address);
			ViewPost post = open(n);
			until(() -> picture(post.findViewById(R.id.PostContent), R.id.PostThumbnail) != null);
			// The child count after one full fill, used below to check the doubled count.
			int rows = ((LinearLayout) post.findViewById(R.id.PostContent)).getChildCount();
			post.finish();

			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPost.class);
			intent.putExtra("post", n);
			// Only create() runs, so the post loads while the screen is not yet started. The loop
			// waits up to about 20 s for loading to end.
			ActivityController<ViewPost> screen = Robolectric.buildActivity(ViewPost.class, intent).create();
			shown = screen.get();
			for (int i = 0; i < 400 && shown.loading; i++) {
				sleep(50);
			}
			// the post is loaded before the screen starts: onStart fills the view from the disk cache,
			// then the loader's own fill finds the thumb in memory
			screen.start().resume().visible();
			LinearLayout content = (LinearLayout) shown.findViewById(R.id.PostContent);
			// each fill adds its rows above the two likes rows
			until(() -> content.getChildCount() == 2 * rows - 2);
			// Child 1 belongs to the first fill, which must also show the thumbnail.
			View fill = content.getChildAt(1);
			assertNotNull(address, picture(fill, R.id.PostThumbnail));
			shown.finish();
		}
	}

	@Test
	public void picturesLoadAfterMissingOnes() throws Exception {
		// With caching set to none, the repeated opens below cannot reuse pictures kept by an
		// earlier open.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("p_cache", "none").commit();
		synchronized (FacebookStandIn.class) {
			// The link's app icon, its thumbnail and Elena's cover are gone; two people with no picture commented
			JSONObject data = FacebookStandIn.data();
			// The app icon, the link's picture and the cover are pointed at the "gone" picture
			// address.
			data.getJSONObject("apps").getJSONObject("2309869772").put("icon_url", "http://graph.facebook.com/gone/picture");
			JSONObject link = data.getJSONObject("posts").getJSONObject("100002_502").put("picture", "http://graph.facebook.com/gone/picture");
			for (String from : new String[] { "100098", "100099" }) {
				// Two commenters, 100098 and 100099, are added, each comment with an empty likes
				// list.
				link.getJSONArray("_comments").put(new JSONObject().put("id", "100002_502_" + from).put("from", from)
						.put("message", "Nice").put("created_time", "2014-05-14T08:00:00+0000").put("_likes", new JSONArray()));
			}
			data.getJSONObject("users").getJSONObject("100005").put("cover", new JSONObject().put("source", "http://graph.facebook.com/gone/picture"));
		}
		BaseNotification link = row("http://www.facebook.com/permalink.php?story_fbid=502&id=100002");
		// Each item is opened twice. The post picture must still arrive even though the other
		// pictures on the same screen failed.
		for (BaseNotification n : new BaseNotification[] { link, link, request("100005"), request("100005") }) {
			View content = open(n).findViewById(R.id.PostContent);
			until(() -> picture(content, R.id.PostPic) != null);
			shown.finish();
		}
	}

	@Test
	public void eventShowsTheRsvpAndAFriendRequestTheProfile() throws Exception {
		synchronized (FacebookStandIn.class) {
			// The signed-in user's RSVP is set to maybe, so the likes line must show the maybe
			// text and the RSVP button must be visible.
			FacebookStandIn.data().getJSONObject("objects").getJSONObject("901").getJSONObject("_rsvp").put("100001", "maybe");
		}
		ViewPost event = open(row("http://www.facebook.com/events/901/"));
		View screen = event.findViewById(R.id.PostContent);
		assertEquals("Bruno's birthday party", text(screen, R.id.PostTitle));
		assertEquals("Drinks and cake, bring friends.", text(screen, R.id.PostBody));
		assertEquals(event.getString(R.string.p_rsvpmaybed), text(screen, R.id.PostLikesText));
		assertEquals(View.VISIBLE, event.findViewById(R.id.PostRsvp).getVisibility());
		event.finish();

		ViewPost profile = open(request("100005"));
		screen = profile.findViewById(R.id.PostContent);
		assertEquals("Elena Sorrentino", text(screen, R.id.PostTitle));
		assertTrue(text(screen, R.id.PostBody).contains("Naples, Italy"));
		// A friend request shows the accept and deny row and hides the like button.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.PostOnOff).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.PostLike).getVisibility());
	}

	@Test
	public void likeUnlikeAndLikeACommentAfterConfirming() throws Exception {
		ViewPost post = open(row("http://www.facebook.com/100001/posts/501"));
		View like = post.findViewById(R.id.PostLike);
		like.performClick();
		// The like is sent only after confirming. The icon flips to the cancel icon, the server
		// holds the like, and the likes text counts the user among 2 others.
		confirm();
		until(() -> icon(like) == R.drawable.ic_menu_close_clear_cancel);
		assertTrue(standIn("posts", "100001_501", "_likes").contains("100001"));
		assertEquals(post.getString(R.string.p_liked), toast());
		assertEquals(String.format(post.getString(R.string.p_youlikes), 2), text(post.findViewById(R.id.PostContent), R.id.PostLikesText));

		// The second press, once confirmed, unlikes: the icon returns to add and the server drops
		// the like.
		like.performClick();
		confirm();
		until(() -> icon(like) == R.drawable.ic_menu_add);
		assertFalse(standIn("posts", "100001_501", "_likes").contains("100001"));

		// Child 4 is the second comment, which is index 1 in the server's comments.
		View comment = ((LinearLayout) post.findViewById(R.id.PostContent)).getChildAt(4);
		comment.findViewById(R.id.CommentLike).performClick();
		confirm();
		until(standInHas("100001", "posts", "100001_501", "_comments", "1", "_likes"));
		// Once the server holds the like, the comment's like icon must return to full opacity.
		until(() -> ((ImageView) comment.findViewById(R.id.CommentLike)).getImageAlpha() == 255);
	}

	@Test
	public void commentIsStoredAndListedButNotSentWithoutNetwork() throws Exception {
		ViewPost post = open(row("http://www.facebook.com/100001/posts/501"));
		LinearLayout content = (LinearLayout) post.findViewById(R.id.PostContent);
		post.findViewById(R.id.PostComment).performClick();
		assertEquals(View.VISIBLE, post.findViewById(R.id.PostCommentBox).getVisibility());
		((EditText) post.findViewById(R.id.PostCommentText)).setText("Lovely roses");
		post.findViewById(R.id.PostCommentGo).performClick();
		confirm();
		// The new comment becomes child 5, after the two existing comments, and the comment box
		// closes.
		until(() -> content.getChildCount() == 6);
		assertEquals("Alice Martin", text(content.getChildAt(5), R.id.CommentTitle));
		assertEquals("Lovely roses", text(content.getChildAt(5), R.id.CommentBody));
		assertTrue(standIn("posts", "100001_501", "_comments").contains("Lovely roses"));
		assertEquals(View.GONE, post.findViewById(R.id.PostCommentBox).getVisibility());

		// With no active network, sending is refused with the nonet toast. Half a second later
		// nothing has reached the server and no row was added.
		shadowOf((ConnectivityManager) post.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) post.findViewById(R.id.PostCommentText)).setText("Offline words");
		post.findViewById(R.id.PostCommentGo).performClick();
		assertEquals(post.getString(R.string.nonet), toast());
		sleep(500);
		assertFalse(standIn("posts", "100001_501", "_comments").contains("Offline words"));
		assertEquals(6, content.getChildCount());
	}

	@Test
	public void markReadAndHideReachTheStandInAndTheDatabase() throws Exception {
		BaseNotification read = row("http://www.facebook.com/100001/posts/501");
		ViewPost post = open(read);
		post.findViewById(R.id.PostMarkRead).performClick();
		confirm();
		// Mark read finishes the screen at once. The database is updated, and the server's first
		// notification has its unread set to 0 in the background.
		assertTrue(post.isFinishing());
		assertTrue(db.isItemRead(read));
		until(standInHas("0", "notifications", "0", "unread"));

		BaseNotification hidden = row("http://www.facebook.com/permalink.php?story_fbid=502&id=100002");
		post = open(hidden);
		post.findViewById(R.id.PostRemove).performClick();
		confirm();
		assertTrue(post.isFinishing());
		// Hiding also finishes the screen and marks the server's notification 2 as read.
		until(standInHas("0", "notifications", "2", "unread"));
		// a friend request is hidden too, once marked read
		post = open(request("100006"));
		post.findViewById(R.id.PostRemove).performClick();
		confirm();
		// After the friend request is hidden too, neither the hidden link nor the request from
		// 100006 may remain among the saved items.
		for (Object n : db.loadAllItems()) {
			assertNotEquals(hidden.getLink(), ((BaseNotification) n).getLink());
			assertFalse(n instanceof FriendRequestNotification && ((BaseNotification) n).getSenderName().equals("100006"));
		}
	}

	@Test
	public void linksOpenInTheBrowserTheShareSheetAPersonTheirWallAndFeed() throws Exception {
		FacebookPost wallPost = null;
		// Reads 100002's wall and picks out post 100002_502, so it can be opened as FeedList opens
		// a post, with havepost set.
		for (Object p : FacebookApi.getInstance().getFeed(TOKEN, "100002", false, false, null)) {
			if ("100002_502".equals(((FacebookPost) p).getPostId())) {
				wallPost = (FacebookPost) p;
			}
		}
		// as FeedList opens a post
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPost.class);
		intent.putExtra("havepost", true);
		intent.putExtra("post", wallPost);
		ViewPost post = show(intent);
		View content = post.findViewById(R.id.PostContent);
		content.findViewById(R.id.PostLinkUrl).performClick();
		Intent next = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://www.example.com/articles/urban-gardens", next.getDataString());

		post.findViewById(R.id.PostShare).performClick();
		next = shadowOf(post).getNextStartedActivity();
		// Share starts a chooser whose wrapped intent carries the link as its text.
		assertEquals("http://www.example.com/articles/urban-gardens", ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the title opens the author's own screen as a post whose sender is 100002.
		content.findViewById(R.id.PostTitle).performClick();
		next = shadowOf(post).getNextStartedActivity();
		assertEquals(ViewPost.class.getName(), next.getComponent().getClassName());
		BaseNotification person = (BaseNotification) next.getSerializableExtra("post");
		assertEquals("100002", person.getSenderName());
		post.finish();

		post = show(next);
		assertEquals("Bruno Conti", text(post.findViewById(R.id.PostContent), R.id.PostTitle));
		// a person's share button: the feed dialog to their wall (ShareTest plays it)
		post.findViewById(R.id.PostComment).performClick();
		// On a person's screen the comment button starts ShareDialog with that person as the
		// friend extra.
		next = shadowOf(post).getNextStartedActivity();
		assertEquals(ShareDialog.class.getName(), next.getComponent().getClassName());
		assertEquals("100002", next.getStringExtra("friend"));
		// Home opens FeedList on that person's wall, passing their id and their name.
		post.findViewById(R.id.PostHome).performClick();
		next = shadowOf(post).getNextStartedActivity();
		assertEquals(FeedList.class.getName(), next.getComponent().getClassName());
		assertEquals("100002", next.getStringExtra("owner"));
		assertEquals("Bruno Conti", next.getStringExtra("ownerName"));
	}

	@Test
	public void proOnlyButtonsShowTheGetFullPrompt() throws Exception {
		ViewPost post = open(request("100005"));
		// Each pro-only button shows a prompt with its own title and the getfull message.
		for (int[] button : new int[][] { { R.id.PostAlbums, R.string.albums }, { R.id.PostVideos, R.string.videos },
				{ R.id.PostOnOffAccept, R.string.p_friendyes }, { R.id.PostOnOffDeny, R.string.p_friendno } }) {
			post.findViewById(button[0]).performClick();
			ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(post.getString(button[1]), prompt.getTitle().toString());
			assertEquals(post.getString(R.string.getfull), prompt.getMessage().toString());
		}
		// Confirming the last prompt leads on to the pro dialog.
		confirm();
		assertEquals(post.getString(R.string.pref_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		post.finish();

		post = open(row("http://www.facebook.com/events/901/"));
		// The RSVP button opens its box, and join shows its own prompt.
		post.findViewById(R.id.PostRsvp).performClick();
		assertEquals(View.VISIBLE, post.findViewById(R.id.PostRsvpBox).getVisibility());
		post.findViewById(R.id.PostRsvpJoin).performClick();
		assertEquals(post.getString(R.string.p_rsvpjoin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void postThatCannotBeLoadedClosesWithResultMinusThree() throws Exception {
		synchronized (FacebookStandIn.class) {
			// With the graph host down the post cannot load, so ViewPost finishes with result -3
			// and the error toast.
			FacebookStandIn.data().getJSONArray("down").put("graph.facebook.com");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPost.class);
		intent.putExtra("post", row("http://www.facebook.com/100001/posts/501"));
		shown = Robolectric.buildActivity(ViewPost.class, intent).setup().get();
		until(() -> shown.isFinishing());
		assertEquals(-3, shadowOf(shown).getResultCode());
		assertEquals(shown.getString(R.string.p_error), toast());
	}
}
