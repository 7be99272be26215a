/*
 * Robolectric tests of the Authorization activity through both of the extras it accepts: "dialog",
 * a boolean that signs in inside the web view, and "wholeUrl", a string holding a redirect URL or
 * just its fragment. Each test checks the result code the activity sets and what
 * NotificationDatabase then holds. The class registers itself as a NotificationCallback only where
 * it needs to count re-authorisation calls, and tearDown removes it again.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationCallback;
import org.zalnerex.fbnotificationsFree.service.FbService;

import standin.FacebookStandIn;

/** Sign-in as Main starts it (request 12345), against the stand-in server; seeded user Alice (100001). */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest implements NotificationCallback {

	Context app = RuntimeEnvironment.getApplication();
	NotificationDatabase db;
	/**
	 * Incremented by onReauthorizationNeeded; only read after this instance is added as a
	 * listener.
	 */
	int reauth;

	public void onReauthorizationNeeded() { reauth++; }
	public void onNotificationsLoaded(ArrayList results) { }
	public void onSyncStarted() { }
	public void onSyncFinished() { }

	@Before
	public void setUp() throws Exception {
		// A fresh database per test, so the account id starts null, as the failure tests assert.
		db = TestSetup.freshStandInAndDatabase();
	}

	@After
	public void tearDown() {
		// FacebookApi is a singleton; without this the listener would outlive its test.
		FacebookApi.getInstance().removeListener(this);
	}

	/** Authorization started with the extra Main puts in the intent, created and started. */
	private Authorization start(String extra, Object value) {
		Intent intent = new Intent(app, Authorization.class);
		// Only Boolean and String extras are used; any other value type would fail the String
		// cast.
		if (value instanceof Boolean) {
			intent.putExtra(extra, (Boolean) value);
		} else {
			intent.putExtra(extra, (String) value);
		}
		// setup() runs the lifecycle through resume, so the activity has already read its extra.
		return Robolectric.buildActivity(Authorization.class, intent).setup().get();
	}

	/** The WebView's client is handed url as the page it reached; returns the result. */
	private int reach(Authorization auth, String url) {
		WebView view = (WebView) auth.findViewById(R.id.webView1);
		// Calls the client's callback directly, so only the activity's URL handling runs, with no
		// page loaded.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return shadowOf(auth).getResultCode();
	}

	private int signInInWebView(boolean dialog) throws Exception {
		Authorization auth = start("dialog", dialog);
		StandInWebView.play((WebView) auth.findViewById(R.id.webView1));
		// play must leave the activity finishing, so the result code is final.
		assertTrue(auth.isFinishing());
		return shadowOf(auth).getResultCode();
	}

	@Test
	public void signsInInsideTheWebView() throws Exception {
		assertEquals(Authorization.RESULT_SUCCESS, signInInWebView(true));
		assertEquals("100001", db.getAccountId());
		assertEquals("TokAlice01", db.getAccessToken());
		assertTrue(db.hasPermission("publish_actions"));
	}

	@Test
	public void signsInFromAUrl() throws Exception {
		// The browser's sign-in (CancelOpenBrowser) comes back to Main's VIEW filter; Main passes the fragment.
		String back = StandInWebView.redirect(Authorization.authUrl.replace("success.html", "successFree.html"));
		assertTrue(back.startsWith("http://auth.example/successFree.html#access_token="));
		// getFragment returns the part after '#', starting "access_token=", the form Main passes.
		Authorization auth = start("wholeUrl", Uri.parse(back).getFragment());
		assertEquals(Authorization.RESULT_SUCCESS, shadowOf(auth).getResultCode());
		assertEquals("100001", db.getAccountId());
		assertEquals("TokAlice01", db.getAccessToken());
		// The pasted-URL dialog passes the whole URL.
		db.updateAccountToken("updateme");
		// After the token is reset to "updateme", the whole URL signs in again, so both forms are
		// accepted.
		auth = start("wholeUrl", back);
		assertEquals(Authorization.RESULT_SUCCESS, shadowOf(auth).getResultCode());
		assertEquals("TokAlice01", db.getAccessToken());
	}

	@Test
	public void theLogKeepsNoToken() throws Exception {
		// A token whose account has no id gives RESULT_NO_ID; both this failing sign-in and the
		// later success write to the log.
		assertEquals(Authorization.RESULT_NO_ID, reach(start("dialog", true), "http://auth.example/success.html#access_token=TokNobody&expires_in=0"));
		assertEquals(Authorization.RESULT_SUCCESS, signInInWebView(true));
		String log = FileLogger.getInstance().getLog();
		// The token value is logged as "..." while the expires_in parameter stays visible.
		assertTrue(log.contains("success.html#access_token=...&expires_in="));
		assertFalse(log.contains("TokNobody"));
		for (String line : log.split("\n")) {
			// Only lines under Authorization's tag are checked for the token.
			assertFalse(line, line.contains(Authorization.logTag + ":") && line.contains("TokAlice01"));
		}
	}

	@Test
	public void refusedSignInIsUserDenied() throws Exception {
		synchronized (FacebookStandIn.class) {
			// A null session makes the sign-in end refused, which maps to RESULT_USER_DENIED and
			// stores no account.
			FacebookStandIn.data().put("session", JSONObject.NULL);
		}
		assertEquals(Authorization.RESULT_USER_DENIED, signInInWebView(true));
		assertNull(db.getAccountId());
	}

	@Test
	public void revokedTokenLeadsToReauthorisation() throws Exception {
		db.saveAccount("100001", "TokAliceOld");
		FacebookApi.getInstance().addListener(this);
		FacebookApi.getInstance().fetchNotifications(db.getAccessToken(), "en_US");
		assertEquals(1, reauth);
		// "updateme" is the marker FbService treats as missing sign-in.
		assertEquals("updateme", db.getAccessToken());
		// Main's re-authorisation dialog starts Authorization in dialog mode; the reauth notification goes.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A placeholder under the reauth id, so the test can see a successful sign-in cancel it.
		nm.notify(FbService.reauthNotificationId, new android.app.Notification());
		assertEquals(Authorization.RESULT_SUCCESS, signInInWebView(true));
		assertNull(shadowOf(nm).getNotification(FbService.reauthNotificationId));
		assertEquals("TokAlice01", db.getAccessToken());
	}

	@Test
	public void urlOutcomes() {
		// One outcome per fragment: a token without an id, a user refusal, and error code 1.
		assertEquals(Authorization.RESULT_NO_ID, shadowOf(start("wholeUrl", "access_token=TokNobody&expires_in=0")).getResultCode());
		assertEquals(Authorization.RESULT_USER_DENIED, shadowOf(start("wholeUrl", "error_reason=user_denied")).getResultCode());
		assertEquals(Authorization.RESULT_BANNED, shadowOf(start("wholeUrl", "error_code=1&error_description=User+not+visible")).getResultCode());
		// Neither a token nor an error in the fragment gives RESULT_ERROR_UNKNOWN.
		assertEquals(Authorization.RESULT_ERROR_UNKNOWN, shadowOf(start("wholeUrl", "expires_in=0")).getResultCode());
		assertNull(db.getAccountId());
	}

	@Test
	public void webViewOutcomes() {
		// Left without an answer: Main retries a dialog as a page, and a page in the browser.
		assertEquals(Authorization.RESULT_CANCELLED, shadowOf(start("dialog", true)).getResultCode());
		// Page mode left without an answer has its own code, distinct from dialog mode's.
		assertEquals(Authorization.RESULT_NO_DIALOG_CANCEL, shadowOf(start("dialog", false)).getResultCode());
		// after the page display, a dialog shows the touch display again
		assertTrue(shadowOf((WebView) start("dialog", true).findViewById(R.id.webView1)).getLastLoadedUrl().endsWith("&display=touch"));
		// An error in the query string, after '?', is recognised as well as one after '#'.
		assertEquals(Authorization.RESULT_BANNED, reach(start("dialog", true), "http://auth.example/success.html?error_code=1&error_description=User+not+visible"));
		// A page reached that is not the success URL gives RESULT_ERROR_OTHER.
		assertEquals(Authorization.RESULT_ERROR_OTHER, reach(start("dialog", true), "https://www.facebook.com/home.php"));
		// None of the failing outcomes stored an account.
		assertNull(db.getAccountId());
	}
}
