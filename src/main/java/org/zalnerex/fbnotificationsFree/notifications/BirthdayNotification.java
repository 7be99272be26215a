package org.zalnerex.fbnotificationsFree.notifications;

/**
 * The user's own birthday greeting; its link is the profile of the sender id.
 */
public final class BirthdayNotification extends BaseNotification {
	/**
	 * setBirthday stores null as given, so unlike the inherited fields this can be null.
	 */
	private String birthday = "";
	/**
	 * The current year: with the birthday (MM/DD) it keys the birthday greeting, once a year.
	 */
	private int year = new java.util.GregorianCalendar().get(java.util.Calendar.YEAR);

	public BirthdayNotification() {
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
			// Goes through the base setter; the link is the profile address followed by the raw
			// sender value.
			this.setLink("http://www.facebook.com/profile.php?id=" + senderName);
		}
	}

	public final void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public final String getBirthday() {
		return this.birthday;
	}

	public final int getYear() {
		return this.year;
	}
}
