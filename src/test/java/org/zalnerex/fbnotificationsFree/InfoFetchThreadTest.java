/*
 * Tests the news check that Main starts at launch and from the m_news menu item, against
 * FacebookStandIn. Each test starts Main, waits in afterNews until no InfoFetchThread is alive,
 * drains the main looper and reads the latest dialog. The setup signs Alice in and turns news on,
 * so the only dialog a start can show is the news. The tests cover three cases: news shown once at
 * start and again on request, a page with no version showing nothing, and a page cut short being
 * read anew on the next try.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class InfoFetchThreadTest {

	private SharedPreferences prefs;

	@Before
	public void signedInWithTheNoticesSeen() throws Exception {
		// freshStandInAndDatabase hands back the emptied database, and the saved account makes
		// Main start signed in.
		TestSetup.freshStandInAndDatabase().saveAccount("100001", "TokAlice01");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// p_news true lets the start look for news; the other three flags match the sign-in setup
		// the other tests use.
		prefs.edit().putBoolean("bday", true).putBoolean("api20", true).putBoolean("closefriendsfix", true)
				.putBoolean("p_news", true).commit();
	}

	/** Lets the news thread finish and hands its message to the dialog; returns the dialog then showing. */
	private static Dialog afterNews() throws Exception {
		// The flag starts true, so the loop sleeps at least once before it first looks.
		boolean running = true;
		// The wait is at most 200 × 50 ms = 10 s; after that the method goes on even if the thread
		// is still alive.
		for (int i = 0; i < 200 && running; i++) {
			Thread.sleep(50);
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// All live threads are scanned, so the wait ends only when none of them is an
				// InfoFetchThread.
				running |= t instanceof InfoFetchThread;
			}
		}
		// The thread posts its answer to the main looper, and running the queued work is what
		// shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no dialog has been shown in this test, which the second test relies on.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerNewsIsShownAtStartOnceAndFromTheMenuAgain() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Dialog news = afterNews();
		assertEquals("What's new", ((TextView) news.findViewById(R.id.InfoTitle)).getText().toString());
		CheckBox nextTime = (CheckBox) news.findViewById(R.id.InfoNextTime);
		assertEquals(View.VISIBLE, nextTime.getVisibility());
		// The "next time" box is shown and ticked when the news opens by itself.
		assertTrue(nextTime.isChecked());
		// Showing the news at start stores 17 as lastInfo.
		assertEquals(17, prefs.getInt("lastInfo", 0));

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A second start opens no dialog, so the latest dialog is still the first one.
		assertSame(news, afterNews());

		shadowOf(main).clickMenuItem(R.id.m_news);
		Dialog again = afterNews();
		// From the menu the news is fetched and shown again even though it was already seen.
		assertNotSame(news, again);
		assertEquals("What's new", ((TextView) again.findViewById(R.id.InfoTitle)).getText().toString());
	}

	@Test
	public void aPageWithoutAVersionFromEveryHostShowsNothing() throws Exception {
		// Takes the same class lock the other tests take before touching FacebookStandIn.data().
		synchronized (FacebookStandIn.class) {
			FacebookStandIn.data().getJSONObject("docs").put("infofree.en.txt", "<html><body>Sign in to the Wi-Fi first.</body></html>");
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(afterNews());

		shadowOf(main).clickMenuItem(R.id.m_news);
		assertNull(afterNews());
		// A page without a version neither shows a dialog nor closes Main.
		assertFalse(main.isFinishing());
	}

	@Test
	public void aPageCutShortStoresNoETagSoTheNextNewsIsReadAnew() throws Exception {
		// Caches an older copy of the news page, Base64 encoded, under the page's name.
		NotificationDatabase.getInstance(RuntimeEnvironment.getApplication()).saveProxy("infofree.en.txt",
				Base64Codec.encode("16\nOld news\nseen".getBytes("utf-8")));
		synchronized (FacebookStandIn.class) {
			// One host cuts the page short and the two others are listed as down.
			FacebookStandIn.data().getJSONArray("cut").put("info-primary.example");
			FacebookStandIn.data().getJSONArray("down").put("info-mirror.example").put("info-backup.example");
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(afterNews());

		// With the hosts back to normal, the menu read fetches the page afresh and shows the news.
		FacebookStandIn.reset();
		shadowOf(main).clickMenuItem(R.id.m_news);
		assertEquals("What's new", ((TextView) afterNews().findViewById(R.id.InfoTitle)).getText().toString());
	}
}
