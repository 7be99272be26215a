package org.zalnerex.fbnotificationsFree;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;

import standin.FacebookStandIn;

/** The start of the tests against the stand-in: its server up with the seeded data, and a new NotificationDatabase. */
public final class TestSetup {

	public static NotificationDatabase freshStandInAndDatabase() throws Exception {
		FacebookStandIn.start();
		// start leaves the server up across tests; reset puts back the seeded data.
		FacebookStandIn.reset();
		Field f = NotificationDatabase.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Clearing the singleton makes getInstance build a new database on this test's application
		// instead of keeping the previous test's.
		f.set(null, null);
		return NotificationDatabase.getInstance(RuntimeEnvironment.getApplication());
	}
}
