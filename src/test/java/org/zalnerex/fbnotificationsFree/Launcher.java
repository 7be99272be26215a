package org.zalnerex.fbnotificationsFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.service.FbService;

import standin.FacebookStandIn;

/**
 * The start of the app under Robolectric: starts the stand-in server on its data file, builds Main
 * as the launcher would and prints what the screen shows (title, tab counters, the rows of the
 * shown list, any open dialog). A fresh install shows the first-run dialog;
 * -Dlauncher.signedIn=true first puts the stand-in's signed-in user in the database and runs one
 * pass of FbService, so the lists show.
 *
 *   mvn -q test -Dtest=Launcher [-Dlauncher.signedIn=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		FacebookStandIn.start();
		// parseBoolean gives false for a missing property, so by default Main starts as a fresh
		// install.
		if (Boolean.parseBoolean(System.getProperty("launcher.signedIn"))) {
			signIn();
		}
		// setup() takes Main through create, start and resume.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// the news check runs on its own thread and answers through the main looper
		Thread.sleep(1500);
		// Runs whatever the news thread posted during the sleep, such as its dialog.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + main.getTitle());
		// counts, names and the adapters below are all indexed by tab number: 0 notifications, 1
		// friends, 2 events, 3 inbox.
		int[] counts = {R.id.NotificationsFilterNotsAvail, R.id.NotificationsFilterFriendsAvail,
				R.id.NotificationsFilterEventsAvail, R.id.NotificationsFilterInboxAvail};
		String[] names = {"notifications", "friends", "events", "inbox"};
		StringBuilder tabs = new StringBuilder("tabs:");
		for (int i = 0; i < 4; i++) {
			TextView count = (TextView) main.findViewById(counts[i]);
			// A hidden counter prints "-" and the current tab is bracketed; with tab 1 current and
			// friends showing 3, the line is "tabs:  notifications -  [friends 3]  events -  inbox
			// -".
			tabs.append(i == main.currentTab ? "  [" : "  ").append(names[i]).append(' ')
					.append(count.getVisibility() == View.VISIBLE ? count.getText() : "-").append(i == main.currentTab ? "]" : "");
		}
		System.out.println(tabs);
		NotificationAdapter[] adapters = {main.notsAdapter, main.friendsAdapter, main.eventsAdapter, main.inboxAdapter};
		// Only the list of the current tab is printed.
		NotificationAdapter shown = adapters[main.currentTab];
		for (int i = 0; i < shown.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time.
			View row = shown.getView(i, null, null);
			// Unread rows are marked with "  * " and read ones are indented by four spaces, so the
			// columns line up.
			System.out.println((shown.getItem(i).isRead() ? "    " : "  * ")
					+ ((TextView) row.findViewById(R.id.NotificationTitle)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.NotificationBody)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.NotificationTime)).getText());
		}
		if (shown.getCount() == 0) {
			System.out.println("  (no rows)");
		}
		// Dialogs that were shown and then dismissed stay in this list, so only those still
		// showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				printDialog(dialog);
			}
		}
		// Null when no toast was shown.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		main.finish();
		// Finishing and then destroying the activity ends its lifecycle before the test returns.
		controller.destroy();
	}

	/** What Authorization leaves after a sign-in, for the stand-in's signed-in user; then one pass of the service. */
	private static void signIn() throws Exception {
		// Stays null if no token in the data belongs to the session user.
		String token = null;
		synchronized (FacebookStandIn.class) {
			JSONObject data = FacebookStandIn.data();
			JSONObject tokens = data.getJSONObject("tokens");
			for (Iterator<String> it = tokens.keys(); it.hasNext() && token == null;) {
				String key = it.next();
				if (tokens.getJSONObject(key).getString("user").equals(data.getString("session"))) {
					token = key;
				}
			}
		}
		// The account id is asked of the API with the token found, then saved together with the
		// token.
		NotificationDatabase.getInstance(RuntimeEnvironment.getApplication()).saveAccount(FacebookApi.getInstance().getMyId(token), token);
		// Asks the API for the token's permissions, as a sign-in does.
		FacebookApi.getInstance().checkPermissions(token);
		// Besides the sign-in flags, this marks the setup completed and sets version 1.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("bday", true).putBoolean("api20", true).putBoolean("closefriendsfix", true)
				.putBoolean("setupcompleted", true).putInt("version", 1).commit();
		// Starts the service with flags 0 and start id 1; its work runs off the test thread.
		ServiceController<FbService> pass = Robolectric.buildService(FbService.class).create().startCommand(0, 1);
		// Waits while the API reports itself paused, for at most 300 × 100 ms = 30 s.
		for (int i = 0; i < 300 && FacebookApi.getInstance().getPaused(); i++) {
			Thread.sleep(100);
		}
		// The service is destroyed whether or not the wait ran out.
		pass.destroy();
	}

	/**
	 * AlertDialogs are read through their shadow; any other dialog is read from the InfoTitle and
	 * InfoDesc views.
	 */
	private static void printDialog(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("dialog: " + shadowOf(alert).getTitle());
			if (shadowOf(alert).getMessage() != null) {
				System.out.println("  " + shadowOf(alert).getMessage());
			}
			// getListView() is checked on each pass because alerts without a list give null.
			for (int i = 0; alert.getListView() != null && i < alert.getListView().getCount(); i++) {
				System.out.println("  - " + alert.getListView().getItemAtPosition(i));
			}
			StringBuilder buttons = new StringBuilder("  buttons:");
			// Buttons are listed in positive, neutral, negative order.
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = alert.getButton(which);
				// Missing or hidden buttons are left out of the line.
				if (button != null && button.getVisibility() == View.VISIBLE) {
					buttons.append(" [").append(button.getText()).append(']');
				}
			}
			System.out.println(buttons);
		} else {
			// InfoDialog
			TextView title = (TextView) dialog.findViewById(R.id.InfoTitle);
			TextView text = (TextView) dialog.findViewById(R.id.InfoDesc);
			// A dialog without an InfoTitle view prints an empty title.
			System.out.println("dialog: " + (title == null ? "" : title.getText()));
			if (text != null) {
				System.out.println("  " + text.getText());
			}
		}
	}
}
