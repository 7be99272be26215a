/*
 * Friend-request notification kind that adds no fields to the shared base.
 */
package org.zalnerex.fbnotificationsFree.notifications;

public final class FriendRequestNotification extends BaseNotification {

	public FriendRequestNotification() {
		super();
	}
}
