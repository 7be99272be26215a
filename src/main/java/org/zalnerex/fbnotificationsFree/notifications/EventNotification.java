/*
 * Event notification that carries a location and a start time, kept both as given and as a display
 * string. NotificationsXmlHandler fills it from an event element: eid goes into the sender name
 * and name into the title, and the event link is built from that sender name when the element
 * closes. setStartTime accepts epoch seconds or ISO-like date text, and every branch leaves
 * formattedStartTime non-null.
 */
package org.zalnerex.fbnotificationsFree.notifications;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

public final class EventNotification extends BaseNotification {
	private String location = "";
	private String startTime = "";
	private String formattedStartTime = "";

	public final String getLocation() {
		return location;
	}

	/**
	 * Stored as given; unlike the base string setters, null is not replaced with an empty string.
	 */
	public final void setLocation(String location) {
		this.location = location;
	}

	public final String getStartTime() {
		return startTime;
	}
	
	public final String getFormattedStartTime() {
		return formattedStartTime;
	}

	/**
	 * Tries numeric epoch seconds first, then three text patterns, and finally falls back to the
	 * raw text.
	 */
	public final void setStartTime(String startTime) {
		if (startTime == null || startTime.equals("")) {
			this.startTime = "";
			// A missing start time displays the current moment rather than a blank.
			this.formattedStartTime = (new SimpleDateFormat()).format((new Date()));
		} else {
			this.startTime = new String(startTime);
			try {
				// Numeric text is read as epoch seconds, e.g. 3600 becomes 3,600,000 ms.
				long eventStartTime = Long.parseLong(startTime);
				GregorianCalendar startCal = new GregorianCalendar();
				startCal.setTimeInMillis(eventStartTime * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat();
				// Only this branch formats in US/Pacific; the text-pattern branches below format
				// in the JVM's default zone.
				TimeZone pacificTz = TimeZone.getTimeZone("US/Pacific");
				sdf.setTimeZone(pacificTz);
				formattedStartTime = sdf.format(startCal.getTime());
			} catch (NumberFormatException e) {
				FileLogger.getInstance().log("EventInviteNotification", "Not a long date, trying xmlDateTime", true);
				
				// The patterns are tried from most to least specific: with an RFC 822 offset (Z
				// accepts forms like -0700), a local date-time, then date only.
				// SimpleDateFormat.parse(String) only needs a matching prefix, so the order
				// matters, because the date-only pattern would also accept a full date-time and
				// drop its time.
				SimpleDateFormat zonedDateTimeSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
				Date startDate = null;
				try {
					startDate = zonedDateTimeSdf.parse(startTime);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(startDate);
					SimpleDateFormat sdf = new SimpleDateFormat();
					formattedStartTime = sdf.format(calendar.getTime());
				} catch (ParseException pe) {
					try {
						startDate = dateTimeSdf.parse(startTime);
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(startDate);
						SimpleDateFormat sdf = new SimpleDateFormat();
						formattedStartTime = sdf.format(calendar.getTime());
					} catch (ParseException pe2) {
						try {
							startDate = dateSdf.parse(startTime);
							GregorianCalendar calendar = new GregorianCalendar();
							calendar.setTime(startDate);
							SimpleDateFormat sdf = new SimpleDateFormat();
							formattedStartTime = sdf.format(calendar.getTime());
						} catch (ParseException e1) {
							// When none of the patterns match, the start time is shown exactly as
							// received.
							formattedStartTime = startTime;
						}
					}
				}
			}
		}
	}
}
