/*
 * Robolectric test that the package-replaced broadcast reaches FbUpgradeReceiver through the
 * manifest, and that the receiver restarts FbService, stores p_friends as false and posts the
 * about-update notification.
 */
package org.zalnerex.fbnotificationsFree.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbUpgradeReceiverTest {

	@Test
	public void anUpgradeRestartsTheServiceAndOffersTheUpdateNotes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent upgrade = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.zalnerex.fbnotificationsFree"));
		// the receiver the manifest registers for it
		String receiver = app.getPackageManager().queryBroadcastReceivers(upgrade, 0).get(0).activityInfo.name;
		assertEquals(FbUpgradeReceiver.class.getName(), receiver);
		// The receiver is called directly, after the check above shows that the manifest routes
		// the broadcast to it.
		new FbUpgradeReceiver().onReceive(app, upgrade);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FbService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// The default passed here is true, so reading false proves that the receiver wrote the
		// preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("p_friends", true));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getNotification(FbService.aboutUpdateNotificationId).contentIntent).getSavedIntent();
		// Tapping the notification carries its own id as "what".
		assertEquals(FbService.aboutUpdateNotificationId, tap.getIntExtra("what", 0));
	}
}
