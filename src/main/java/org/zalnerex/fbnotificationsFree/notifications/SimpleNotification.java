package org.zalnerex.fbnotificationsFree.notifications;

/**
 * A notification with only the base fields.
 */
public final class SimpleNotification extends Notification2 {

	public SimpleNotification() {
		super();
	}
}
