package org.zalnerex.fbnotificationsFree.notifications;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnerex.fbnotificationsFree.TestSetup;
import org.zalnerex.fbnotificationsFree.notification.ApiErrorException;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationCallback;

/** The REST (FQL) reply shapes BaseNotification.parseNotifications tells apart; names come from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsXmlHandlerTest {

	/**
	 * Wraps the rows in the fql_query_response root that a REST reply has.
	 */
	private static String reply(String rows) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fql_query_response xmlns=\"http://api.facebook.com/1.0/\" list=\"true\">" + rows + "</fql_query_response>";
	}

	@Test
	public void eachElementBecomesItsKind() throws Exception {
		// Parsing needs a saved account and an enabled FacebookApi: a friend request's title is
		// looked up by sender id, and an unread mailbox count triggers a fetch.
		TestSetup.freshStandInAndDatabase().saveAccount("100001", "TokAlice01");
		FacebookApi.getInstance().setEnabled(true);

		ArrayList items = BaseNotification.parseNotifications(reply(
				"<notification><notification_id>77</notification_id><sender_id>100002</sender_id><title_text>Hi</title_text>"
				+ "<href>http://www.facebook.com/pokes</href><app_id>183217215062060</app_id><created_time>1400000000</created_time></notification>"
				+ "<friend_requests><uid_from>100005</uid_from></friend_requests>"
				+ "<event><eid>903</eid><updated_time>1401000000</updated_time><name>Book club</name><location/><start_time>1401993000</start_time></event>"));
		GeneralNotification n = (GeneralNotification) items.get(0);
		assertEquals("77", n.getNotificationId());
		assertEquals("100002", n.getSenderName());
		assertEquals("183217215062060", n.getAppId());
		assertEquals("1400000000", n.getCreatedTimestamp());
		FriendRequestNotification request = (FriendRequestNotification) items.get(1);
		assertEquals("100005", request.getSenderName());
		// The title is not in the reply; it is the looked-up name of uid_from.
		assertEquals("Elena Sorrentino", request.getTitle());
		EventNotification event = (EventNotification) items.get(2);
		// An event keeps its eid as sender, and its link is built from that eid.
		assertEquals("903", event.getSenderName());
		assertEquals("http://www.facebook.com/event.php?eid=903", event.getLink());
		assertEquals("1401993000", event.getStartTime());

		// an unread mailbox count fetches the unread threads for the listeners, and adds no item itself;
		// each folder reads its own count
		final ArrayList threads = new ArrayList();
		NotificationCallback listener = new NotificationCallback() {
			public void onReauthorizationNeeded() { }
			public void onNotificationsLoaded(ArrayList results) { threads.addAll(results); }
			public void onSyncStarted() { }
			public void onSyncFinished() { }
		};
		FacebookApi.getInstance().addListener(listener);
		// A reply with only mailbox folders yields null instead of a list.
		assertNull(BaseNotification.parseNotifications(reply("<mailbox_folder><unread_count>3</unread_count></mailbox_folder>"
				+ "<mailbox_folder><unread_count>0</unread_count></mailbox_folder>")));
		FacebookApi.getInstance().removeListener(listener);
		// Two threads arrive although the count says 3: the items come from the fetch, not from
		// the count.
		assertEquals(2, threads.size());
		assertTrue(threads.get(0) instanceof InboxMessageNotification);

		try {
			// An error_response is thrown as ApiErrorException carrying error_code.
			BaseNotification.parseNotifications("<error_response><error_code>190</error_code><error_msg>bad</error_msg></error_response>");
			fail();
		} catch (ApiErrorException e) {
			assertEquals(190, e.getCode());
		}
	}
}
