/*
 * SAX handler that turns a notifications API response into BaseNotification objects. On a
 * container element (notification, friend_info or friend_requests, thread, event), startElement
 * opens a new notification of that kind; on a child element it sets currentField to a numeric
 * code. characters appends the following text to that field's buffer, and endElement either
 * completes the container, filling derived fields and adding it to the list, or hands the buffer
 * to the current notification and clears it. currentField returns to 0 after each end tag. Once an
 * error_code element is seen, it goes negative and start and end tags are ignored for the rest of
 * the document.
 */
package org.zalnerex.fbnotificationsFree.notifications;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class NotificationsXmlHandler extends DefaultHandler {
	private static String handlerLogTag = "FbnFreeNotificationsHandler";
	/**
	 * Code of the child element whose text is being collected. It is set in startElement and reset
	 * to 0 by end tags; -1 means inside error_code, and -2 means an error number was read.
	 */
	private int currentField = 0; // 0 = none

	/**
	 * Read only by the log message written for error_code text.
	 */
	private String currentElement = null;

	/**
	 * Stays null until the first notification completes, so a response with none makes
	 * getNotifications return null.
	 */
	private ArrayList<BaseNotification> notifications = null;

	/**
	 * Child-field setters write into whichever notification was opened last. A field element that
	 * appears before any container is dropped, because the instanceof checks fail on null.
	 */
	private BaseNotification currentNotification = null;

	/**
	 * One text buffer per field, null between elements; each one collects several chunks and is
	 * cleared in endElement once applied.
	 */
	private String notificationIdText = null;
	private String bodyText = null;
	private String titleText = null;
	private String hrefText = null;
	private String appIdText = null;
	private String createdTimeText = null;
	private String senderIdText = null;
	private String uidFromText = null;
	/**
	 * Not applied or cleared when unread_count closes; it is kept until the enclosing
	 * mailbox_folder ends and is read there.
	 */
	private String unreadCountText = null;
	private String threadIdText = null;
	private String snippetText = null;
	private String snippetAuthorText = null;
	private String updatedTimeText = null;

	private String nameText = null;
	private String eidText = null;
	private String startTimeText = null;
	private String locationText = null;
	private String extraText = null;

	/**
	 * Stays 0 unless an error_code element holds an integer; parseNotifications treats any
	 * positive value as an API error.
	 */
	private int errorCode = 0;

	public final ArrayList<BaseNotification> getNotifications() {
		return this.notifications;
	}

	/**
	 * @return the errorCode
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	@Override
	public final void startElement(String nsUri, String localName, String qName, Attributes attrs) {
		// After an error_code element (currentField -1 or -2), every later start tag is ignored,
		// so no new notification or field can begin.
		if (currentField < 0) {
			// hosed
		} else {
			// qName wins when non-null. Each test below also checks localName, so either name form
			// produces a match.
			if (qName != null) {
				this.currentElement = qName;
			} else if (localName != null) {
				this.currentElement = localName;
			}

			// Container elements are tested first. Each one replaces currentNotification with a
			// fresh instance of the matching kind and leaves currentField unchanged.
			if ((
				    qName != null 
				    && qName.equals("notification")
				  ) 
				  || 
				  (
				    localName != null 
				    && localName.equals("notification")
				  )
			) {
				this.currentNotification = new GeneralNotification();
			} else if (
				  (
				    qName != null 
				    && qName.equals("friend_info")
				  ) 
				  || 
				  (
				    localName != null 
				    && localName.equals("friend_info")
				  )
				  ||
				  (
    				    qName != null 
    				    && qName.equals("friend_requests")
    				  ) 
    				  || 
    				  (
    				    localName != null 
    				    && localName.equals("friend_requests")
     				  )
				) {
				// Both element names open a friend-request notification.
				this.currentNotification = new FriendRequestNotification();
			} else if (
					  (
					    qName != null 
					    && qName.equals("mailbox_folder")
					  ) 
					  || 
					  (
					    localName != null 
					    && localName.equals("mailbox_folder")
					  )
			) {
				// nothing to do here, the folder is handled in endElement
			} else if (
					  (
					    qName != null 
					    && qName.equals("thread")
					  ) 
					  || 
					  (
					    localName != null 
					    && localName.equals("thread")
					  )
			) {
				// Each thread element becomes its own inbox-message notification.
				this.currentNotification = new InboxMessageNotification();
			} else if (
					  (
					    qName != null 
					    && qName.equals("event")
					  ) 
					  || 
					  (
					    localName != null 
					    && localName.equals("event")
					  )
			) {
				this.currentNotification = new EventNotification();
			} else if (
				  (
				    qName != null
				    && qName.equals("notification_id")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("notification_id")
				  )
			) {
				// Field elements only set currentField; their text arrives through characters and
				// is applied in endElement, so each code here must match the same case in both of
				// those methods.
				currentField = 1;
			} else if (
				  (
				    qName != null
				    && qName.equals("error_code")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("error_code")
				  )
			) {
				// special case, if this is set by the API we have a problem
				this.currentField = -1;
			} else if (
				  (
				    qName != null
				    && qName.equals("body_text")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("body_text")
				  )
			) {
				currentField = 2;
			} else if (
				  (
				    qName != null
				    && qName.equals("title_text")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("title_text")
				  )
			) {
				currentField = 3;
			} else if (
				  (
				    qName != null
				    && qName.equals("href")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("href")
				  )
			) {
				currentField = 4;
			} else if (
				  (
				    qName != null
				    && qName.equals("app_id")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("app_id")
				  )
			) {
				currentField = 5;
			} else if (
				  (
				    qName != null
				    && qName.equals("created_time")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("created_time")
				  )
			) {
				this.currentField = 6;
			} else if (
				  (
				    qName != null
				    && qName.equals("sender_id")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("sender_id")
				  )
			) {
				this.currentField = 7;
			} else if (
				  (
				    qName != null
				    && qName.equals("uid_from")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("uid_from")
				  )
			) {
				this.currentField = 8;
			} else if (
				  (
				    qName != null
				    && qName.equals("unread_count")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("unread_count")
				  )
			) {
				currentField = 9;
			} else if (
				  (
				    qName != null
				    && qName.equals("thread_id")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("thread_id")
				  )
			) {
				currentField = 10;
			} else if (
				  (
				    qName != null
				    && qName.equals("snippet")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("snippet")
				  )
			) {
				currentField = 11;
			} else if (
				  (
				    qName != null
				    && qName.equals("snippet_author")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("snippet_author")
				  )
			) {
				currentField = 12;
			} else if (
				  (
				    qName != null
				    && qName.equals("updated_time")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("updated_time")
				  )
			) {
				currentField = 13;
			} else if (
				  (
				    qName != null
				    && qName.equals("eid")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("eid")
				  )
			) {
				currentField = 14;
			} else if (
				  (
				    qName != null
				    && qName.equals("location")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("location")
				  )
			) {
				// location, start_time and name map to 17, 16 and 15, and endElement applies them
				// only to an EventNotification.
				currentField = 17;
			} else if (
				  (
				    qName != null
				    && qName.equals("start_time")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("start_time")
				  )
			) {
				currentField = 16;
			} else if (
				  (
				    qName != null
				    && qName.equals("name")
				  )
				  ||
				  (
				     localName != null
				     && localName.equals("name")
				  )
			) {
				// The title is set from name only when the current notification is an event; for
				// other kinds the buffer is just cleared.
				currentField = 15;
			}
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		// Only -2, which is set after an error number is parsed, is skipped here; at -1 text is
		// still read so the error code can be captured.
		if (currentField < -1) {
			// hosed
		} else {
			// Built for every chunk, including whitespace between elements, which matches no case
			// while currentField is 0.
			String fieldText = new String(ch, start, length);

			switch(currentField) {
			// Each case appends rather than assigns because a parser may split one element's text
			// across several calls; for example, a body split at an entity reference arrives as
			// two chunks.
			case 1:
				// notification id
				if (notificationIdText == null) {
					notificationIdText = fieldText;
				} else {
					notificationIdText += fieldText;
				}
				break;
			case 2:
				// body_text
				if (bodyText == null) {
					bodyText = fieldText;
				} else {
					bodyText += fieldText;
				}
				break;
			case 3:
				// title_text
				if (titleText == null) {
					titleText = fieldText;
				} else {
					titleText += fieldText;
				}
				break;
			case 4:
				// href
				if (hrefText == null) {
					hrefText = fieldText;
				} else {
					hrefText += fieldText;
				}
				break;
			case 5:
				// app_id
				if (appIdText == null) {
					appIdText = fieldText;
				} else {
					appIdText += fieldText;
				}
				break;
			case 6:
				// created_time
				if (createdTimeText == null) {
					createdTimeText = fieldText;
				} else {
					createdTimeText += fieldText;
				}
				break;
			case 7:
				// sender_id
				if (senderIdText == null) {
					senderIdText = fieldText;
				} else {
					senderIdText += fieldText;
				}
				// sender_id text also goes into the uid_from buffer, until sender_id ends
				if (uidFromText == null) {
					uidFromText = fieldText;
				} else {
					uidFromText += fieldText;
				}
				break;
			case 13:
				// updated_time
				if (updatedTimeText == null) {
					updatedTimeText = fieldText;
				} else {
					updatedTimeText += fieldText;
				}
				break;
			case 8:
				// uid_from
				if (uidFromText == null) {
					uidFromText = fieldText;
				} else {
					uidFromText += fieldText;
				}
				break;
			case 10:
				// thread_id
				if (threadIdText == null) {
					threadIdText = fieldText;
				} else {
					threadIdText += fieldText;
				}
				break;
			case 11:
				// snippet
				if (snippetText == null) {
					snippetText = fieldText;
				} else {
					snippetText += fieldText;
				}
				break;
			case 9:
				// unread_count
				if (unreadCountText == null) {
					unreadCountText = fieldText;
				} else {
					unreadCountText += fieldText;
				}
				break;
			case 12:
				// snippet_author
				if (snippetAuthorText == null) {
					snippetAuthorText = fieldText;
				} else {
					snippetAuthorText += fieldText;
				}
				break;
			// Every chunk inside error_code is logged. If it is not a number, currentField stays
			// at -1, and because start and end tags are now ignored, each later text chunk in the
			// document is also logged and tried as the code.
			case (-1):
				FileLogger.getInstance().log(handlerLogTag, "Oops! Element " + currentElement + " = " + fieldText, true);
				try {
					this.errorCode = Integer.parseInt(fieldText);
					// Moving to -2 stops all further text handling, so errorCode keeps this first
					// number.
					currentField = -2; // hosed, close

					return;
				} catch(NumberFormatException nfe) {
					// not a number, ignore it
				}
				break;
			case 15:
				// name
				if (nameText == null) {
					nameText = fieldText;
				} else {
					nameText += fieldText;
				}
				break;
			case 14:
				// eid
				if (eidText == null) {
					eidText = fieldText;
				} else {
					eidText += fieldText;
				}
				break;
			case 16:
				// start_time
				if (startTimeText == null) {
					startTimeText = fieldText;
				} else {
					startTimeText += fieldText;
				}
				break;
			case 17:
				// location
				if (locationText == null) {
					locationText = fieldText;
				} else {
					locationText += fieldText;
				}
				break;
			case 18:
				// sender id
				if (senderIdText == null) {
					senderIdText = fieldText;
				} else {
					senderIdText += fieldText;
				}
				break;
			case 19:
				if (extraText == null) {
					extraText = fieldText;
				} else {
					extraText += fieldText;
				}
			}
		}
	}

	@Override
	public final void endElement(String nsUrl, String localName, String qName) {
		// While currentField is negative, end tags are ignored, which also keeps it negative for
		// the rest of the parse.
		if (currentField < 0) {
			// hosed
		} else {
			// finished notification elements are added to the list
			if (
				    (qName != null && qName.equals("notification"))
				    ||
				    (localName != null && localName.equals("notification"))
			) {
				// The list is created when the first notification completes.
				if (this.notifications == null) {
					this.notifications = new ArrayList<BaseNotification>();
				}

				// The fields of this notification were already applied as its child elements
				// closed.
				this.notifications.add(this.currentNotification);
			} else if (
				    (qName != null && qName.equals("friend_info"))
				    ||
				    (localName != null && localName.equals("friend_info"))
				    ||
				    (qName != null && qName.equals("friend_requests"))
				    ||
				    (localName != null && localName.equals("friend_requests"))
			) {
				if (this.notifications == null) {
					this.notifications = new ArrayList<BaseNotification>();
				}

				// The cast relies on friend_info or friend_requests having opened this
				// notification; if another kind was opened later, it throws ClassCastException.
				FriendRequestNotification frn = (FriendRequestNotification) currentNotification;
				// now the senderName is the friend's id - we need to fetch the
				// name.. and add some other stuff.
				frn.setTitle(FacebookApi.getInstance().getUserName(frn.getSenderName(), false));
				frn.setLink("http://www.facebook.com/find-friends");
				frn.setRead(false);
				// created_time is never applied to friend requests, so setCreatedTime(null) stamps
				// the moment of parsing.
				frn.setCreatedTime(null);

				this.notifications.add(currentNotification);
			} else if (
				(qName != null && qName.equals("mailbox_folder"))
				||
				(localName != null && localName.equals("mailbox_folder"))
			) {
				// fetch the messages if there are unread ones
				try {
					// Null or non-numeric text makes parseInt throw, and the handler returns
					// before resetting currentField. This is harmless at that point because
					// currentField is already 0. The count is cleared once read, so each folder
					// reads only its own.
					int unreadCount = Integer.parseInt(unreadCountText);
					unreadCountText = null;
					
					if (unreadCount > 0) {
						// Runs synchronously inside the parse, before any later elements are
						// handled, using the access token held by the database instance.
						FacebookApi.getInstance().fetchInboxMessages(NotificationDatabase.peekInstance().getAccessToken());
					}
				} catch (NumberFormatException nfe) {
					return;
				}
			} else if (
				    (qName != null && qName.equals("thread"))
				    ||
				    (localName != null && localName.equals("thread"))
			) {
				if (this.notifications == null) {
					this.notifications = new ArrayList<BaseNotification>();
				}
				
				// No created time is set here; only an updated_time child sets it, otherwise
				// createdTime stays empty.
				InboxMessageNotification imn = (InboxMessageNotification) currentNotification;
				// now the senderName is the friend's id - we need to find the name.. add some other stuff
				imn.setTitle(FacebookApi.getInstance().getUserName(imn.getSenderName(), false));
				imn.setLink("http://www.facebook.com/messages");
				imn.setRead(false);
				
				this.notifications.add(currentNotification);
			} else if (
				    (qName != null && qName.equals("event"))
				    ||
				    (localName != null && localName.equals("event"))
			) {
				if (this.notifications == null) {
					this.notifications = new ArrayList<BaseNotification>();
				}
				
				// eid was stored as the sender name, so the link below carries the event id.
				// setCreatedTime(null) stamps the moment of parsing, since created_time applies
				// only to general notifications.
				EventNotification imn = (EventNotification) currentNotification;
				// link out to the event, do other stuff..
				imn.setCreatedTime(null);
				imn.setLink("http://www.facebook.com/event.php?eid=" + imn.getSenderName());
				imn.setRead(false);
				
				this.notifications.add(currentNotification);
			} else {
				// Any other end tag applies the buffer for currentField, which still holds the
				// code set by this element's start tag when the element has no children. Each case
				// clears its buffer so the next element of that kind starts empty. An element with
				// no text passes null, and the setter's own null rule applies; for example, an
				// empty created_time stamps the current time.
				switch (this.currentField) {
				case 1:
					// notification id
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setNotificationId(notificationIdText);
					}

					notificationIdText = null;
					break;
				case 2:
					// body_text
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setBody(bodyText);
					}

					bodyText = null;
					break;
				case 3:
					// title_text
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setTitle(titleText);
					}

					titleText = null;
					break;
				case 4:
					// href
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setLink(hrefText);
					}

					hrefText = null;
					break;
				case 5:
					// app_id
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setAppId(appIdText);
					}

					appIdText = null;
					break;
				// The text must be epoch seconds, or setCreatedTime throws NumberFormatException.
				// That exception propagates out of the parse past the catch clauses in
				// parseNotifications.
				case 6:
					// created_time
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setCreatedTime(this.createdTimeText);
					}

					createdTimeText = null;
					break;
				// uidFromText is cleared here too because characters filled it with the same text,
				// so a later uid_from starts empty.
				case 7:
					// sender_id
					if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setSenderName(this.senderIdText);
					}

					senderIdText = null;
					uidFromText = null;
					break;
				// Friend requests take their sender id from uid_from; the name lookup happens when
				// the friend element closes.
				case 8:
					// uid_from
					if (currentNotification instanceof FriendRequestNotification) {
						FriendRequestNotification frn = (FriendRequestNotification) currentNotification;
						frn.setSenderName(this.uidFromText);
					}

					uidFromText = null;
					break;
				case 10:
					// thread_id
					if (currentNotification instanceof InboxMessageNotification) {
						InboxMessageNotification imn = (InboxMessageNotification) currentNotification;
						imn.setThreadId(threadIdText);
					}

					threadIdText = null;
					break;
				case 11:
					// snippet
					if (currentNotification instanceof InboxMessageNotification) {
						InboxMessageNotification imn = (InboxMessageNotification) currentNotification;
						imn.setSnippet(snippetText);
					}

					snippetText = null;
					break;
				case 12:
					// snippet_author
					if (currentNotification instanceof InboxMessageNotification) {
						InboxMessageNotification imn = (InboxMessageNotification) currentNotification;
						imn.setSenderName(snippetAuthorText);
					}

					snippetAuthorText = null;
					break;
				// updated_time sets the created time of inbox messages and general notifications
				// alike; both branches call the same inherited setter.
				case 13:
					// updated_time
					if (currentNotification instanceof InboxMessageNotification) {
						InboxMessageNotification imn = (InboxMessageNotification) currentNotification;
						imn.setCreatedTime(updatedTimeText);
					} else if (currentNotification instanceof GeneralNotification) {
						GeneralNotification gn = (GeneralNotification) currentNotification;
						gn.setCreatedTime(updatedTimeText);
					}

					updatedTimeText = null;
					break;
				// An event's id is kept in the sender-name field, and the event's end tag builds
				// the event link from it.
				case 14:
					// eid
					if (currentNotification instanceof EventNotification) {
						EventNotification en = (EventNotification) currentNotification;
						en.setSenderName(eidText);
					}

					eidText = null;
					break;
				case 15:
					// name
					if (currentNotification instanceof EventNotification) {
						EventNotification en = (EventNotification) currentNotification;
						en.setTitle(nameText);
					}

					nameText = null;
					break;
				case 16:
					// start_time
					if (currentNotification instanceof EventNotification) {
						EventNotification en = (EventNotification) currentNotification;
						en.setStartTime(startTimeText);
					}

					startTimeText = null;
					break;
				case 17:
					// location
					if (currentNotification instanceof EventNotification) {
						EventNotification en = (EventNotification) currentNotification;
						en.setLocation(locationText);
					}

					locationText = null;
					break;
				}
			}

			// Reset after every end tag, containers included, so text between elements is ignored
			// until the next field element starts.
			this.currentField = 0; // assume none
		}
	}
}
