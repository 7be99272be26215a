package org.zalnerex.fbnotificationsFree.service;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.GregorianCalendar;

import org.zalnerex.fbnotificationsFree.R;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notifications.BirthdayNotification;

/**
 * One refresh pass: it checks the birthday, then notifications, inbox, events and friend requests
 * in that order, and stops at the first source that returns new items.
 */
final class FbRefreshThread extends Thread {

	final FbService service;
	private final NotificationFlags flags;
	private final SharedPreferences preferences;

	FbRefreshThread(FbService service, SharedPreferences preferences, NotificationFlags notificationFlags) {
		this.service = service;
		this.preferences = preferences;
		this.flags = notificationFlags;
	}
	
	@Override
	public final void run() {
		NotificationDatabase database = NotificationDatabase.peekInstance();
		if(database == null) {
			FileLogger.getInstance().log(FbService.logTag, "No DB?? Something's horribly wrong!");
			// Without a database no fetch can run, so the service asks for a new authorization and
			// this pass ends.
			service.onReauthorizationNeeded();
		} else {
				
			/*-- 1) Check for Birthday (Happy Birthday Notification) --*/
			if(FacebookApi.getInstance().isBirthdayToday(database.getAccessToken())) {
				String name = FacebookApi.getInstance().getFirstName(database.getAccountId(), false);
				BirthdayNotification happyBdayNotification = new BirthdayNotification();
				happyBdayNotification.setSenderName(database.getAccountId());
				GregorianCalendar cal = new GregorianCalendar();
				// The birthday is the date as MM/DD, for example 03/07 for March 7, because MONTH
				// counts from zero. It serves as a per-day key, so the greeting is sent at most
				// once a day.
				String birthday = String.format("%02d", (cal.get(GregorianCalendar.MONTH) + 1)) + "/" + String.format("%02d", cal.get(GregorianCalendar.DAY_OF_MONTH));
				happyBdayNotification.setBirthday(birthday);
				
				// The check uses only sender and birthday, which is why the title and other fields
				// are set after it.
				if(!database.itemExists(happyBdayNotification)) { // check if we already did it today
					happyBdayNotification.setTitle(String.format(service.getString(R.string.happy_bday), name));
					happyBdayNotification.setCreatedTime(null);
					happyBdayNotification.setRead(true);
					happyBdayNotification.markHandled();
					database.saveItem(happyBdayNotification);
					service.sendHappyBirthdayNotification(name);
				}
			}
			
			/*-- 2) Get Notifications --*/
			if(preferences.getBoolean("p_nots", true)) {
				Configuration cfg = service.getBaseContext().getResources().getConfiguration();
				FileLogger.getInstance().log(FbService.logTag, "Getting Notifications... (" + cfg.locale.toString() + ")", true);
				int count = FacebookApi.getInstance().fetchNotifications(database.getAccessToken(), cfg.locale.toString());
				FileLogger.getInstance().log(FbService.logTag, "  -- Result: " + count, true);
				// Any new item marks the pass interrupted and returns, so the sources after this
				// one are skipped until the next pass.
				if(count > 0) {
					flags.interrupted = true;
					FileLogger.getInstance().log(FbService.logTag, " !!! Interrupted on getting generic notifications...", true);
					return;
				}
			}
			
			/*-- 3) Get Inbox Notifications --*/
			if(this.isInterrupted()) { return; }
			if(preferences.getBoolean("p_inbox", true)) {
				FileLogger.getInstance().log(FbService.logTag, "Getting Inbox Messages...");
				int count = FacebookApi.getInstance().fetchInboxMessages(database.getAccessToken());
				FileLogger.getInstance().log(FbService.logTag, "  -- Result: " + count, true);
				if(count > 0) {
					flags.interrupted = true;
					FileLogger.getInstance().log(FbService.logTag, " !!! Interrupted on getting private messages...", true);
					return;
				}
			}
			
			/*-- 4) Get Event Invites --*/
			if(this.isInterrupted()) { return; }
			if(preferences.getBoolean("p_events", true)) {
				FileLogger.getInstance().log(FbService.logTag, "Getting Event Invites...");
				int count = FacebookApi.getInstance().fetchEventInvites(database.getAccessToken());
				FileLogger.getInstance().log(FbService.logTag, "  -- Result: " + count, true);
				if(count > 0) {
					flags.interrupted = true;
					FileLogger.getInstance().log(FbService.logTag, " !!! Interrupted on getting events...", true);
					return;
				}
			}

			/*-- 5) Get Friend Requests --*/
			if(this.isInterrupted()) { return; }
			if(preferences.getBoolean("p_friends", true)) {
				FileLogger.getInstance().log(FbService.logTag, "Getting Friends Requests...", true);
				int count = FacebookApi.getInstance().fetchFriendRequests(database.getAccessToken());
				FileLogger.getInstance().log(FbService.logTag, "  -- Result: " + count, true);
				if(count > 0) {
					flags.interrupted = true;
					FileLogger.getInstance().log(FbService.logTag, " !!! Interrupted on getting friend requests...", true);
					return;
				}
			}
			
			if(this.isInterrupted()) { return; }
			
			/*-- SUCCESS: We made it through the gauntlet --*/
			flags.finished = true;
			flags.interrupted = true;
			return;
		}

	}	
}
