package org.zalnerex.fbnotificationsFree.notifications;

/**
 * A profile notification whose link is built from the sender id.
 */
public final class ProfileNotification extends BaseNotification {
	private String label = "";
	/**
	 * The current year: with the label (MM/DD) it keys the birthday greeting, once a year.
	 */
	private int year = new java.util.GregorianCalendar().get(java.util.Calendar.YEAR);

	public ProfileNotification() {
		super();
	}

	/**
	 * The sender value is used as a profile id in the link. A null value clears the name but
	 * leaves the previous link.
	 */
	@Override
	public final void setSenderName(String senderName) {
		if (senderName == null) {
			this.senderName = "";
		} else {
			this.senderName = new String(senderName);
			this.setLink("http://www.facebook.com/profile.php?id=" + senderName);
		}
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	public final int getYear() {
		return this.year;
	}
}
