/*
 * Drives the FaqList help screen under Robolectric against the data that FacebookStandIn serves.
 * Tests edit that data under a lock on FacebookStandIn.class to mark hosts down or to cut a body
 * short. Each test opens the activity through openHelp, which polls until the background FAQ load
 * has delivered the expected number of rows. The tests check that help is read from the first host
 * that answers, stored in the database with an ETag, and served from that stored copy on a 304,
 * without network, or when the hosts fail. They also check that tapping a row shows its answer,
 * that the not-helpful path mails a report with the log, and that a banned notice opens the FAQ
 * with the matching entry in red.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FaqListTest {

	/**
	 * Application context used to build the intents and to reach the database and the connectivity
	 * service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshStandInAndDatabase() throws Exception {
		TestSetup.freshStandInAndDatabase();
	}

	/** Opens help as Main's menu does and waits for the FAQ thread to hand its rows over. */
	private FaqList openHelp(Intent intent, int rows) throws Exception {
		FaqList faq = Robolectric.buildActivity(FaqList.class, intent).setup().get();
		// Polls up to 200 times at 50 ms, about ten seconds, and idles the main looper each round
		// so rows handed over from the loader thread can land. The assert below fails if the count
		// never matches.
		for (int i = 0; i < 200 && faq.faqItems.size() != rows; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(rows, faq.faqItems.size());
		return faq;
	}

	/**
	 * Adds a host to the "down" array, taking the same class lock that every other edit of
	 * FacebookStandIn.data() takes here.
	 */
	private static void down(String host) throws Exception {
		synchronized (FacebookStandIn.class) {
			FacebookStandIn.data().getJSONArray("down").put(host);
		}
	}

	/**
	 * Presses a button on the newest dialog and runs the main looper so any follow-up dialog is
	 * shown. It then returns the newest dialog, which is the same one if nothing new opened.
	 */
	private static AlertDialog click(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void helpComesFromTheFirstHostThatAnswersIsCachedAndOpensAnswers() throws Exception {
		// With primary.example down, the load falls through to mirror.example. So only the
		// mirror's URL gets an ETag, and the proxy holds the Base64 of the fetched XML.
		down("primary.example");
		FaqList faq = openHelp(new Intent(app, FaqList.class), 4);
		NotificationDatabase db = NotificationDatabase.getInstance(app);
		assertNull(db.getEtag("https://primary.example/faqfree.en.xml"));
		assertNotNull(db.getEtag("https://mirror.example/faqfree.en.xml"));
		assertTrue(new String(Base64Codec.decode(db.getProxy("faqfree.en.xml")), "utf-8").contains("<faq>"));

		ListView list = (ListView) faq.findViewById(R.id.FaqItemsList);
		// Tapping row 1 makes its answer text visible and leaves row 0's answer hidden.
		shadowOf(list).performItemClick(1);
		assertEquals(View.VISIBLE, faq.faqAdapter.getView(1, null, list).findViewById(R.id.FaqBottomText).getVisibility());
		assertEquals(View.GONE, faq.faqAdapter.getView(0, null, list).findViewById(R.id.FaqBottomText).getVisibility());

		// a second open sends the ETag: on 304 the cached copy (here one item) is shown
		db.saveProxy("faqfree.en.xml", Base64Codec.encode(
				"<faq><item><question>Cached</question><answer>copy</answer></item></faq>".getBytes("utf-8")));
		assertEquals("Cached", openHelp(new Intent(app, FaqList.class), 1).faqItems.get(0).getQuestion());

		// without network the cached copy is shown at once
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Cached", openHelp(new Intent(app, FaqList.class), 1).faqItems.get(0).getQuestion());
	}

	@Test
	public void whenEveryHostFailsTheCachedCopyIsShown() throws Exception {
		// One item is cached first so that a fallback has something to show. With the three hosts
		// down, the single "Old" row can only come from that copy.
		NotificationDatabase.getInstance(app).saveProxy("faqfree.en.xml", Base64Codec.encode(
				"<faq><item><question>Old</question><answer>copy</answer></item></faq>".getBytes("utf-8")));
		down("primary.example");
		down("mirror.example");
		down("fallback.example");
		assertEquals("Old", openHelp(new Intent(app, FaqList.class), 1).faqItems.get(0).getQuestion());
	}

	@Test
	public void aBodyCutShortStoresNoETagSoTheNextOpenReadsTheHelpAnew() throws Exception {
		NotificationDatabase.getInstance(app).saveProxy("faqfree.en.xml", Base64Codec.encode(
				"<faq><item><question>Old</question><answer>copy</answer></item></faq>".getBytes("utf-8")));
		// primary.example answers with a body cut short and the other two hosts are down, so this
		// open falls back to the cached one-item copy.
		synchronized (FacebookStandIn.class) {
			FacebookStandIn.data().getJSONArray("cut").put("primary.example");
		}
		down("mirror.example");
		down("fallback.example");
		assertEquals("Old", openHelp(new Intent(app, FaqList.class), 1).faqItems.get(0).getQuestion());
		// After the reset every host answers. Four rows prove that no ETag was stored from the cut
		// body, because a 304 would have kept the one cached item.
		FacebookStandIn.reset();
		openHelp(new Intent(app, FaqList.class), 4);
	}

	@Test
	public void notHelpfulLeadsToAReportThatNeedsTextAndMailsTheLog() throws Exception {
		FaqList faq = openHelp(new Intent(app, FaqList.class), 4);
		// Back returns false here and leaves a dialog open; its negative button means not helpful.
		assertFalse(faq.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(AlertDialog.BUTTON_NEGATIVE); // not helpful
		AlertDialog report = click(AlertDialog.BUTTON_NEGATIVE); // send a report

		// Confirming with empty text opens a fresh report dialog, shows the reporthint toast and
		// starts nothing.
		AlertDialog again = click(AlertDialog.BUTTON_POSITIVE); // empty text
		assertNotSame(report, again);
		assertEquals(faq.getString(R.string.reporthint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(faq).getNextStartedActivity());

		((EditText) shadowOf(again).getView()).setText("It keeps asking me to sign in");
		click(AlertDialog.BUTTON_POSITIVE);
		// A filled report starts a chooser that wraps an ACTION_SEND intent carrying the typed
		// text and a non-empty log file as its stream. The activity then finishes.
		Intent chooser = shadowOf(faq).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("It keeps asking me to sign in", mail.getStringExtra(Intent.EXTRA_TEXT));
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(log.length() > 0);
		assertTrue(faq.isFinishing());
	}

	@Test
	public void bannedNoticeOpensTheFaqWithTheBannedEntriesMarked() throws Exception {
		// Appends an item whose question contains BANNED to the served FAQ, so the list has five
		// rows and the last one should be marked.
		synchronized (FacebookStandIn.class) {
			org.json.JSONObject docs = FacebookStandIn.data().getJSONObject("docs");
			docs.put("faqfree.en.xml", docs.getString("faqfree.en.xml").replace("</faq>",
					"<item><question>My account was BANNED?</question><answer>Write to us.</answer></item></faq>"));
		}
		// PopupDialogAlt shows the notice; two positive clicks make it start the FAQ intent and
		// finish.
		PopupDialogAlt notice = Robolectric.buildActivity(PopupDialogAlt.class).setup().get();
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(notice).getNextStartedActivity();
		assertTrue(notice.isFinishing());

		FaqList faq = openHelp(intent, 5);
		ListView list = (ListView) faq.findViewById(R.id.FaqItemsList);
		// Row 4, the added BANNED question, is drawn in red; row 0 is not.
		assertEquals(Color.RED, ((TextView) faq.faqAdapter.getView(4, null, list).findViewById(R.id.FaqTopText)).getCurrentTextColor());
		assertNotEquals(Color.RED, ((TextView) faq.faqAdapter.getView(0, null, list).findViewById(R.id.FaqTopText)).getCurrentTextColor());
	}
}
