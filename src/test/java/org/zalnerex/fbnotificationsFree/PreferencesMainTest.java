/*
 * Robolectric tests of settings actions whose effect shows up in Main. A confirmed reset makes
 * Main show its first-run message again. The buy link sent to Main reaches the market through
 * BuyPopupDialog. A new language chosen in Preferences makes Main finish and start again in that
 * language. Each test begins with a freshly reset server and a new NotificationDatabase, drives
 * activities through ActivityController lifecycles, and reads the intents they start from their
 * shadows instead of letting them run.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;

/** The settings jobs that end in Main (PreferencesTest has the others) */
@RunWith(RobolectricTestRunner.class)
public class PreferencesMainTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Must run before anything reads the database, so each test gets a reset server and a
		// newly created NotificationDatabase singleton, not one left from an earlier test.
		TestSetup.freshStandInAndDatabase();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void afterAResetMainStartsAsOnItsFirstRun() {
		// An account must exist first, because the reset row is disabled when there is none
		// (PreferencesTest checks this).
		NotificationDatabase.getInstance(app).saveAccount("100001", "TokAlice01");
		Preferences p = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
		PreferencesTest.tap(p, "p_reset");
		PreferencesTest.press(DialogInterface.BUTTON_POSITIVE);
		// Main is built only after the reset, so its first setup sees the cleared state and shows
		// the first-run thanks dialog.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(app.getString(R.string.thanks2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void mainsBuyLinkOpensTheBuyPopupAndItTheMarket() {
		// Only create() runs, and that is enough: the asserts below show Main already finishing,
		// with BuyPopupDialog queued as its next activity.
		Main main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://auth.example/successFree.html#buy"))).create().get();
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BuyPopupDialog.class.getName(), intent.getComponent().getClassName());
		BuyPopupDialog buy = Robolectric.buildActivity(BuyPopupDialog.class, intent).setup().get();
		assertEquals(app.getString(R.string.pref_buypro),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button on the buy prompt must start the market page and finish the popup.
		PreferencesTest.press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(buy).getNextStartedActivity();
		assertEquals("market://details?id=org.example.fbnotifications", market.getDataString());
		assertTrue(buy.isFinishing());
	}

	@Test
	public void choosingAnotherLanguageRestartsMainInIt() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.m_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Main is paused and stopped before Preferences is built, in the same order as when one
		// activity covers another.
		main.pause().stop();
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, intent).setup();
		((ListPreference) c.get().findPreference("p_lang")).setValue("it");
		// Preferences is paused before Main comes back, and destroyed only after Main has resumed.
		// So the changed language is already stored when Main resumes, which is where it finishes
		// and restarts itself.
		c.pause();
		main.restart().start().resume();
		c.stop().destroy();

		// The new Main is built from the captured intent. It must carry the chosen locale and not
		// finish again, which shows the restart happens once and does not loop.
		assertTrue(main.get().isFinishing());
		Intent again = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Main.class.getName(), again.getComponent().getClassName());
		Main restarted = Robolectric.buildActivity(Main.class, again).setup().get();
		assertEquals("it", restarted.getResources().getConfiguration().locale.getLanguage());
		assertFalse(restarted.isFinishing());
	}
}
