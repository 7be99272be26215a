/*
 * Robolectric tests of sharing. SharePost and ShareDialog are started with the extras their
 * callers pass, and StandInWebView plays the feed dialog's WebView against the FacebookStandIn
 * server. The server's stored posts are then read back to check what was posted and by whom. Each
 * test starts with a reset server and a fresh database holding account 100001. The server's data
 * is read or edited here only while holding the FacebookStandIn class lock.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

import standin.FacebookStandIn;

/** Sharing as the app starts it, against the stand-in server; Alice (100001) is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	static final String LINK = "http://news.example/story";
	Context app = RuntimeEnvironment.getApplication();
	NotificationDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		db.saveAccount("100001", "TokAlice01");
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setClass points any intent at the type under test, including one captured from another
		// activity. setup() then brings the activity to resumed.
		return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
	}

	/** SharePost as Main opens it for another app's ACTION_SEND text/plain. */
	private SharePost sharePost() {
		// status false with a url and a description gives a link share, not a status update.
		return start(SharePost.class, new Intent().putExtra("status", false).putExtra("url", LINK).putExtra("description", "A story"));
	}

	private static JSONObject posts() throws Exception {
		synchronized (FacebookStandIn.class) {
			return FacebookStandIn.data().getJSONObject("posts");
		}
	}

	/** Plays the feed dialog; returns the post ViewPost is opened on, null if none. */
	private BaseNotification feedDialog(ShareDialog dialog) throws Exception {
		// Loads the view's last URL and hands the redirect to the dialog's own WebViewClient. The
		// dialog must finish either way, and only a successful post starts ViewPost with the new
		// post in its "post" extra.
		StandInWebView.play((WebView) dialog.findViewById(R.id.webView1));
		assertTrue(dialog.isFinishing());
		Intent next = shadowOf(dialog).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		assertEquals(ViewPost.class.getName(), next.getComponent().getClassName());
		return (BaseNotification) next.getSerializableExtra("post");
	}

	/** The stand-in's post that the link opened by ViewPost names. */
	private static JSONObject storedPost(BaseNotification shown) throws Exception {
		// Splits the shown link around "/posts/" into its owner and post id, and joins them with
		// "_" to get the server's key.
		String[] path = shown.getLink().replace("http://facebook.com/", "").split("/posts/");
		return posts().getJSONObject(path[0] + "_" + path[1]);
	}

	@Test
	public void sharesALinkFromAnotherAppOnMyWall() throws Exception {
		SharePost post = sharePost();
		assertEquals(LINK, ((TextView) post.findViewById(R.id.ShareDescription)).getText().toString());
		post.findViewById(R.id.ShareGoWall).performClick();
		assertTrue(post.isFinishing());
		ShareDialog dialog = start(ShareDialog.class, shadowOf(post).getNextStartedActivity());
		assertTrue(shadowOf((WebView) dialog.findViewById(R.id.webView1)).getLastLoadedUrl().startsWith("https://www.facebook.com/dialog/feed/"));
		BaseNotification shown = feedDialog(dialog);
		assertTrue(shown.getLink().startsWith("http://facebook.com/100001/posts/"));
		JSONObject stored = storedPost(shown);
		assertEquals(LINK, stored.getString("link"));
		assertEquals("A story", stored.getString("caption"));
		assertEquals("100001", stored.getString("from"));
	}

	@Test
	public void failedStatusPostLeavesTheTextEditable() throws Exception {
		synchronized (FacebookStandIn.class) {
			// With the graph host listed as down, the status post has to fail.
			FacebookStandIn.data().getJSONArray("down").put("graph.facebook.com");
		}
		SharePost post = start(SharePost.class, new Intent().putExtra("status", true));
		EditText text = (EditText) post.findViewById(R.id.ShareText);
		int inputType = text.getInputType();
		text.setText("Hello");
		post.findViewById(R.id.ShareGo).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog());
		// Posting runs off the main thread. The loop waits up to 5 s (50 rounds of 100 ms) for the
		// posting flag to drop, idling the looper so results posted back get run.
		for (int i = 0; i < 50 && post.posting; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.p_notsent), ShadowToast.getTextOfLatestToast());
		// After the failure the box must be enabled again with its original input type, so the
		// text can be edited and sent again.
		assertTrue(text.isEnabled());
		assertEquals(inputType, text.getInputType());
	}

	@Test
	public void updatesStatusAfterReauthorisingToPublish() throws Exception {
		// Main's UpdateStatus finds no publish permission: its dialog starts Authorization in dialog mode.
		synchronized (FacebookStandIn.class) {
			// The token is left with a basic permission only, so checkPermissions records that
			// publishing is missing.
			FacebookStandIn.data().getJSONObject("tokens").getJSONObject("TokAlice01").put("permissions", new JSONArray().put("public_profile"));
		}
		FacebookApi.getInstance().checkPermissions("TokAlice01");
		assertFalse(db.hasPermission("publish_stream"));
		// The dialog extra starts Authorization in dialog mode. Playing it must return
		// RESULT_SUCCESS and record the publish permission.
		Authorization auth = start(Authorization.class, new Intent().putExtra("dialog", true));
		StandInWebView.play((WebView) auth.findViewById(R.id.webView1));
		assertEquals(Authorization.RESULT_SUCCESS, shadowOf(auth).getResultCode());
		assertTrue(db.hasPermission("publish_stream"));
		// Then (shareAfterAuth, or the button with the permission) the share dialog with no extras.
		JSONObject stored = storedPost(feedDialog(start(ShareDialog.class, new Intent())));
		// A ShareDialog with no extras stores a status post from the signed-in user.
		assertEquals("status", stored.getString("type"));
		assertEquals("100001", stored.getString("from"));
	}

	@Test
	public void postsOnAFriendsWallFromTheirPostScreen() throws Exception {
		// ViewPost's share button for a person passes the sender as "friend".
		BaseNotification shown = feedDialog(start(ShareDialog.class, new Intent().putExtra("friend", "100002")));
		// The post lands on the friend's wall, since its link names 100002. It is still from
		// 100001, with the friend first in its "to" list.
		assertTrue(shown.getLink().startsWith("http://facebook.com/100002/posts/"));
		JSONObject stored = storedPost(shown);
		assertEquals("100001", stored.getString("from"));
		assertEquals("100002", stored.getJSONArray("to").getString(0));
	}

	@Test
	public void proOnlyTargetsOfferTheFullVersion() throws Exception {
		// The count before lets the test show that none of the pro-only targets posted anything.
		int before = posts().length();
		for (int button : new int[] {R.id.ShareGoFriend, R.id.ShareGoGroup, R.id.ShareGoPage}) {
			SharePost post = sharePost();
			post.findViewById(button).performClick();
			// Two prompts follow each other: confirming the first brings up the second, and
			// confirming that one opens the market page and finishes SharePost.
			click(ShadowAlertDialog.getLatestAlertDialog());
			click(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("market://details?id=org.example.fbnotifications", shadowOf(post).getNextStartedActivity().getDataString());
			assertTrue(post.isFinishing());
		}
		assertEquals(before, posts().length());
	}

	private static void click(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, such as the next dialog, before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelledFeedDialogPostsNothing() throws Exception {
		int before = posts().length();
		synchronized (FacebookStandIn.class) {
			// A null session makes the feed dialog end without a post: there is no ViewPost, the
			// not-sent toast shows, and the post count is unchanged.
			FacebookStandIn.data().put("session", JSONObject.NULL);
		}
		assertNull(feedDialog(start(ShareDialog.class, new Intent().putExtra("url", LINK))));
		assertEquals(app.getString(R.string.p_notsent), ShadowToast.getTextOfLatestToast());
		assertEquals(before, posts().length());
	}
}
