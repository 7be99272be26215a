/*
 * Drives FriendsList under Robolectric, signed in as account 100001 with FacebookApi enabled and
 * resumed. Tests open the activity and use idleUntil to poll the main looper until the three
 * friends have loaded. They check case-insensitive sorting, pictures filling friendCache, a
 * refresh answered with 304, opening a friend, the refresh item while the API is paused, the
 * search prompt, cancel, and a revoked token closing the list.
 */
package org.zalnerex.fbnotificationsFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

import standin.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

	/**
	 * Database returned by TestSetup; the tests save accounts and friends into it.
	 */
	private NotificationDatabase db;

	@Before
	public void signedInAsAlice() throws Exception {
		db = TestSetup.freshStandInAndDatabase();
		db.saveAccount("100001", "TokAlice01");
		FacebookApi.getInstance().setEnabled(true);
		FacebookApi.getInstance().resume();
	}

	/**
	 * Polls up to 200 times at 50 ms, idling the main looper between checks, and fails if the
	 * condition still does not hold.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Appends each name followed by a semicolon, so two friends give "anna Okafor;Bruno Conti;".
	 */
	private static String names(ArrayList<UserProfile> friends) {
		StringBuilder s = new StringBuilder();
		for (UserProfile friend : friends) {
			s.append(friend.getName()).append(';');
		}
		return s.toString();
	}

	private static FriendsList openFriends() throws Exception {
		FriendsList list = Robolectric.buildActivity(FriendsList.class).setup().get();
		// list.friends is filled by the background load, so the condition is re-read on every
		// poll.
		idleUntil(() -> list.friends.size() == 3);
		return list;
	}

	@Test
	public void friendsLoadPagedSortedWithPicturesAndStayOn304() throws Exception {
		synchronized (FacebookStandIn.class) {
			// A page size of 2 splits the three friends over two pages. The lowercase "anna"
			// sorting before "Bruno" shows the sort ignores case, since a plain String compare
			// would put uppercase B first.
			FacebookStandIn.data().put("pageSize", 2);
			FacebookStandIn.data().getJSONObject("users").getJSONObject("100004").put("name", "anna Okafor");
		}
		FriendsList list = openFriends();
		assertEquals("anna Okafor;Bruno Conti;Carla Neri;", names(list.friends));
		// One picture per friend lands in friendCache.
		idleUntil(() -> list.friendCache.size() == 3);

		// refresh: the ETag comes back as 304 and the stored friends stay
		db.saveFriend("100002", "Bruno Stored");
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onMenuItemSelected(0, menu.findItem(R.id.m_updatefriends));
		// the list view is told at once that its rows are gone
		assertEquals(0, ((ListView) list.findViewById(R.id.AlbumsList)).getCount());
		idleUntil(() -> names(list.friends).equals("anna Okafor;Bruno Stored;Carla Neri;"));
	}

	@Test
	public void aMissingPictureStopsNoLaterOne() throws Exception {
		synchronized (FacebookStandIn.class) {
			// the first row's picture is not found
			FacebookStandIn.data().getJSONObject("users").getJSONObject("100002").put("_picture", false);
		}
		FriendsList list = openFriends();
		idleUntil(() -> list.friendCache.containsKey("100003") && list.friendCache.containsKey("100004"));
	}

	@Test
	public void tappingAFriendOpensViewPostOnThatPerson() throws Exception {
		FriendsList list = openFriends();
		// performItemClick(1) picks the second friend; its SimpleNotification extra has sender
		// name 100003.
		shadowOf((ListView) list.findViewById(R.id.AlbumsList)).performItemClick(1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewPost.class.getName(), intent.getComponent().getClassName());
		assertEquals("100003", ((SimpleNotification) intent.getSerializableExtra("post")).getSenderName());
	}

	@Test
	public void menuRefreshIsOffWhileSyncingSearchAsksForTheFullVersionCancelCloses() throws Exception {
		FriendsList list = openFriends();
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu disables refresh while FacebookApi is paused and enables it again
		// after resume.
		FacebookApi.getInstance().pause();
		list.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.m_updatefriends).isEnabled());
		FacebookApi.getInstance().resume();
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.m_updatefriends).isEnabled());

		// Search shows a dialog whose positive button leads to a second one; that dialog's
		// positive button opens the market page.
		list.onMenuItemSelected(0, menu.findItem(R.id.m_search));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=org.example.fbnotifications", shadowOf(list).getNextStartedActivity().getDataString());

		// Cancel finishes even a list that was only created and never started.
		FriendsList other = Robolectric.buildActivity(FriendsList.class).create().get();
		other.onMenuItemSelected(0, menu.findItem(R.id.m_cancel));
		assertTrue(other.isFinishing());
	}

	@Test
	public void aRevokedTokenSaysSoAndCloses() throws Exception {
		// Replacing the token with an old one makes the load fail: the list shows errorfriend and
		// finishes.
		db.saveAccount("100001", "TokAliceOld");
		FriendsList list = Robolectric.buildActivity(FriendsList.class).setup().get();
		idleUntil(list::isFinishing);
		assertEquals(list.getString(R.string.errorfriend), ShadowToast.getTextOfLatestToast());
	}
}
