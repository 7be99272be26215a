package org.zalnerex.fbnotificationsFree.notifications;

/**
 * A notification with only the base fields.
 */
public final class SimpleNotification extends BaseNotification {

	public SimpleNotification() {
		super();
	}
}
