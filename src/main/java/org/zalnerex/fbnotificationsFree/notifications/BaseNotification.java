/*
 * Holds the fields shared by every notification kind and turns a notifications API XML response
 * into a list of them. parseNotifications runs the response text through a SAX parser driven by
 * NotificationsXmlHandler, which creates the subclass instances and fills them through the setters
 * here. The string setters replace null with an empty string, so these fields start and stay
 * non-null when set through them. The created-time setter keeps a raw seconds value and a display
 * string in step, and the read, handled and hidden flags are plain state that callers set.
 */
package org.zalnerex.fbnotificationsFree.notifications;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.zalnerex.fbnotificationsFree.notification.ApiErrorException;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.xml.sax.SAXException;

public class BaseNotification implements Serializable {
	/**
	 * Used both for dumping a response that carried an API error and for logging parser
	 * exceptions.
	 */
	private static String notificationLogTag = "FbnFreeNotification";

	protected String senderName = "";
	protected String title = "";
	protected String link = "";
	
	protected boolean read = false;
	protected boolean handled = false;
	/**
	 * Seconds since the epoch as decimal text; createdTime is its display form in the default
	 * locale pattern, and setCreatedTime is the only method that writes either.
	 */
	protected String createdTimestamp = "";
	protected String createdTime = "";
	protected boolean hidden = false;

	public final String getSenderName() {
		return this.senderName;
	}

	/**
	 * Not final, unlike the other setters, so a subclass can derive more state from the sender
	 * value; null becomes an empty string.
	 */
	public void setSenderName(String senderName) {
		if (senderName == null) {
			this.senderName = "";
		} else {
			this.senderName = new String(senderName);
		}
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(String title) {
		if (title == null) {
			this.title = "";
		} else {
			this.title = new String(title);
		}
	}

	public final String getLink() {
		return this.link;
	}

	public final void setLink(String link) {
		if (link == null) {
			this.link = "";
		} else {
			this.link = new String(link);
		}
	}

	public final boolean isRead() {
		return this.read;
	}

	public final void setRead(boolean read) {
		this.read = read;
	}

	public final boolean isHandled() {
		return handled;
	}

	public final void markHandled() {
		this.handled = true;
	}

	public final String getCreatedTimestamp() {
		return this.createdTimestamp;
	}

	public final String getCreatedTime() {
		return this.createdTime;
	}

	/**
	 * A null or empty argument stamps the current moment; any other value must be whole epoch
	 * seconds, and both fields are derived from it.
	 */
	public final void setCreatedTime(String createdTime) {
		if (createdTime == null || createdTime.equals("")) {
			GregorianCalendar nowCalendar = new GregorianCalendar(TimeZone.getTimeZone("US/Pacific"));
			// Dividing milliseconds by 1000 truncates to whole seconds, the same unit a supplied
			// value is read in.
			this.createdTimestamp = ""+(nowCalendar.getTimeInMillis()/1000);
			SimpleDateFormat sdf = new SimpleDateFormat();
			this.createdTime = sdf.format(nowCalendar.getTime());
		} else {
			// The raw text is stored before parsing, so non-numeric input makes Long.parseLong
			// throw NumberFormatException with createdTimestamp already overwritten and
			// createdTime unchanged.
			this.createdTimestamp = new String(createdTime);
			GregorianCalendar createdCalendar = new GregorianCalendar(TimeZone.getTimeZone("US/Pacific"));
			// Seconds to milliseconds, e.g. "3600" becomes 3,600,000 ms.
			createdCalendar.setTimeInMillis(Long.parseLong(createdTime) * 1000L);

			// The zone on the first calendar does not change the instant. Copying the milliseconds
			// into a default-zone calendar and formatting with a default SimpleDateFormat shows
			// the time in the JVM's default zone.
			GregorianCalendar createdLocal = new GregorianCalendar();
			createdLocal.setTimeInMillis(createdCalendar.getTimeInMillis());
			SimpleDateFormat sdf = new SimpleDateFormat();
			this.createdTime = sdf.format(createdLocal.getTime());
		}
	}

	public final boolean isHidden() {
		return this.hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Returns null when the input is null, when parsing fails (the exception is logged), or when
	 * no element completed a notification, because the handler creates its list lazily.
	 */
	public static ArrayList parseNotifications(String responseString) throws ApiErrorException {
		ArrayList result = null;

		if (responseString != null) {
			// Now parse the response XML and make the list of notifications
			NotificationsXmlHandler handler = new NotificationsXmlHandler();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// external entities are never needed for API responses
			try {
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			// String.getBytes() encodes with the platform default charset.
			ByteArrayInputStream respInputStream = new ByteArrayInputStream(responseString.getBytes());

			try {
				SAXParser saxParser = saxParserFactory.newSAXParser();
				saxParser.parse(respInputStream, handler);

				// A positive code means an error_code element held a number. The whole response is
				// written to the log before the exception propagates, and the caller gets no
				// partial list.
				if (handler.getErrorCode() > 0) {
					FileLogger.getInstance().log(notificationLogTag, responseString, true);
					throw new ApiErrorException(handler.getErrorCode());
				} else {
					result = handler.getNotifications();
				}
			} catch (ParserConfigurationException e) {
				// Parser failures are logged and not rethrown, leaving result null, so a malformed
				// response returns the same value as one with no notifications.
				FileLogger.getInstance().logException(notificationLogTag, e);
			} catch (SAXException e) {
				FileLogger.getInstance().logException(notificationLogTag, e);
			} catch (IOException e) {
				FileLogger.getInstance().logException(notificationLogTag, e);
			}
		}

		return result;
	}
}
