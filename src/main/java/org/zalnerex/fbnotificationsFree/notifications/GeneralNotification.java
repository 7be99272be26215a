/*
 * Generic API notification that adds a notification id, an application id, a body text and a
 * processed flag to the shared fields. NotificationsXmlHandler creates one for each notification
 * element and sets each field as the matching child element closes.
 */
package org.zalnerex.fbnotificationsFree.notifications;

public final class GeneralNotification extends BaseNotification {
	private String notificationId = "";
	private String appId = "";
	private String body = "";

	/**
	 * Separate from the inherited handled flag; markProcessed is its only writer and only ever
	 * sets it to true.
	 */
	private boolean processed = false;

	public final String getNotificationId() {
		return this.notificationId;
	}

	/**
	 * A value starting with notif_ is cut to its last underscore-separated part. For example,
	 * notif_12_345 becomes 345, and notif_ alone becomes notif because split drops trailing empty
	 * strings. Null becomes empty, and any other text is kept whole.
	 */
	public final void setNotificationId(String notificationId) {
		if (notificationId == null) {
			this.notificationId = "";
		} else if (notificationId.startsWith("notif_")) {
			String idParts[] = notificationId.split("_");
			this.notificationId = new String(idParts[(idParts.length - 1)]);
		} else {
			this.notificationId = new String(notificationId);
		}

		if (notificationId == null) {
			this.notificationId = "";
		} else if (notificationId.startsWith("notif_")) {
			String idParts[] = notificationId.split("_");
			this.notificationId = new String(idParts[(idParts.length - 1)]);
		} else {
			this.notificationId = new String(notificationId);
		}
	}

	public final String getBody() {
		return this.body;
	}

	public final void setBody(String body) {
		if (body == null) {
			this.body = "";
		} else {
			this.body = new String(body);
		}
	}
	
	public final String getAppId() {
		return this.appId;
	}

	public final void setAppId(String appId) {
		if (appId == null) {
			this.appId = "";
		} else {
			this.appId = appId;
		}
	}

	public final boolean isProcessed() {
		return this.processed;
	}

	public final void markProcessed() {
		this.processed = true;
	}
}
