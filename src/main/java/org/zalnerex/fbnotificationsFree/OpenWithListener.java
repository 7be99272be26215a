/*
 * Acts on the user's choice for one notification: it launches an app intent or a browser URL, or
 * shows Main's get-full prompt. After a successful launch, the item is marked read on the server
 * if it is a GeneralNotification, then in the local store and in memory. The adapter then redraws
 * and Main recounts. Each launching branch catches ActivityNotFoundException and shows a toast
 * instead, so a failed launch leaves the item unread.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationIntents;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Handles the "Open with" choice dialog for one notification. The index meanings are fixed by the order
 * of the option list: 0 app, 1 to 3 prompts, 4 browser, 5 touch site, 6 mobile site.
 */
final class OpenWithListener implements DialogInterface.OnClickListener {
	final Main activity;
	/**
	 * Adapter whose list shows item; it is redrawn after the item is marked read.
	 */
	private final NotificationAdapter adapter;
	/**
	 * The single notification this dialog was opened for.
	 */
	private final BaseNotification item;
	
	OpenWithListener(Main activity, BaseNotification item, NotificationAdapter adapter) {
		this.activity = activity;
		this.item = item;
		this.adapter = adapter;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// If dismiss throws IllegalArgumentException, it is only logged, and the chosen action
		// still runs.
		try {
			dialog.dismiss();
		} catch(IllegalArgumentException e) {
			FileLogger.getInstance().logException(Main.logTag, e);
			FileLogger.getInstance().log(Main.logTag, "Error dismissing dialog...", true);
		}
		
		// Open in App:
		if(which == 0) {
			// A null intent and an ActivityNotFoundException both end in the same katana toast.
			Intent intent = NotificationIntents.getInstance().getIntent(this.item);
			
			if(intent == null) {
				Toast.makeText(this.activity, R.string.katana, Toast.LENGTH_LONG).show();
			} else {
				try {
					this.activity.startActivity(intent);
					
					// Mark read, if it's a server-side notification:
					if(this.item instanceof GeneralNotification)
						FacebookApi.getInstance().markNotificationRead((GeneralNotification)this.item, this.activity.notificationStore.getAccessToken());
					
					// Mark read in locally-stored text file:
					this.activity.notificationStore.markItemRead(this.item);
					// The in-memory flag is set as well, so the redraw shows the item read;
					// setNotifyOnChange(false) turns automatic redraws back off after the explicit
					// notify.
					this.item.setRead(true);
					this.adapter.notifyDataSetChanged();
					this.adapter.setNotifyOnChange(false);
					
					// Update tab text & custom counter:
					this.activity.updateCounts();
				} catch(ActivityNotFoundException e) {					
					Toast.makeText(this.activity, R.string.katana, Toast.LENGTH_LONG).show();
				}
			}
		}
		// Caster:
		else if(which == 1) {
			// Options 1 to 3 open nothing; each shows Main's get-full dialog with its own string
			// resource.
			this.activity.showGetFullDialog(R.string.c_caster);
		}
		// Stream:
		else if(which == 2) {
			this.activity.showGetFullDialog(R.string.c_stream);
		}
		// Seesmic:
		else if(which == 3) {
			this.activity.showGetFullDialog(R.string.c_seesmic);
		}
		// Browser:
		else if(which == 4) {
			try {
				String url = this.item.getLink();
				
				// Fix find-friends:
				if(url.contains("find-friends"))
					url = url.replace("find-friends", "friends/edit/?sk=requests");
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Marking read comes after startActivity, so a missing browser skips it through
				// the catch.
				this.activity.startActivity(browserIntent);
				
				// Mark read, if it's a server-side notification:
				if(this.item instanceof GeneralNotification)
					FacebookApi.getInstance().markNotificationRead((GeneralNotification)this.item, this.activity.notificationStore.getAccessToken());
				
				// Mark read in locally-stored text file:
				this.activity.notificationStore.markItemRead(this.item);
				this.item.setRead(true);
				this.adapter.notifyDataSetChanged();
				this.adapter.setNotifyOnChange(false);
				
				// Update tab text & custom counter:
				this.activity.updateCounts();
			} catch (ActivityNotFoundException e) {	
				// The failure toast depends on the link: an empty link or the text null gives the
				// generic message and resets the link to the Facebook home page for the next try;
				// any other link is shown in the message.
				if(this.item.getLink() == null || this.item.getLink().equals("") || this.item.getLink().equals("null")) {
					Toast.makeText(this.activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
					this.item.setLink("http://www.facebook.com");
				} else {
					Toast.makeText(this.activity, String.format(this.activity.getString(R.string.nobrowser), this.item.getLink()), Toast.LENGTH_LONG).show();
				}
			}
		}
		// Touch site:
		else if(which == 5) {
			try {
				// Group links are rebuilt on www before the host is switched; other links keep
				// their path.
				String url = this.item.getLink();
				
				// groups
				if(url.contains("/groups/")) {
					String groupId = null;
					String postId = null;
					// Only the part after the first "/groups/" is used; it is empty if the link
					// ends right at "/groups/".
					groupId = url.split("/groups/", -1)[1];
					// A post part after the group id becomes postId, e.g. .../groups/123/456/
					// gives groupId 123 and postId 456, while .../groups/123/ splits to one part
					// and keeps postId null.
					if(groupId.contains("/")) {
						String[] parts = groupId.split("/");
						
						groupId = parts[0];
						
						if(parts.length > 1) {
							postId = parts[1];
						}
					}
					
					if(postId == null) {
						url = "http://www.facebook.com/groups/" + groupId + "/";
					} else {
						url = "http://www.facebook.com/groups/" + groupId + "?view=permalink&id=" + postId;
					}
				} else if(url.contains("find-friends")) {
					// Here find-friends maps to plain friends, unlike the browser option.
					url = url.replace("find-friends", "friends");
				}
				
				url = url.replace("//www.", "//touch.");
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.activity.startActivity(browserIntent);
				
				// Mark read, if it's a server-side notification:
				if(this.item instanceof GeneralNotification)
					FacebookApi.getInstance().markNotificationRead((GeneralNotification)this.item, this.activity.notificationStore.getAccessToken());
				
				// Mark read in locally-stored text file:
				this.activity.notificationStore.markItemRead(this.item);
				this.item.setRead(true);
				this.adapter.notifyDataSetChanged();
				this.adapter.setNotifyOnChange(false);
				
				// Update tab text & custom counter:
				this.activity.updateCounts();
			} catch (ActivityNotFoundException e) {	
				// Same failure handling as the browser option.
				if(this.item.getLink() == null || this.item.getLink().equals("") || this.item.getLink().equals("null")) {
					Toast.makeText(this.activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
					this.item.setLink("http://www.facebook.com");
				} else {
					Toast.makeText(this.activity, String.format(this.activity.getString(R.string.nobrowser), this.item.getLink()), Toast.LENGTH_LONG).show();
				}
			}
		}
		// Mobile site:
		else if(which == 6) {
			try {
				String url = this.item.getLink();
				
				// groups
				if(url.contains("/groups/")) {
					String groupId = null;
					String postId = null;
					groupId = url.split("/groups/", -1)[1];
					if(groupId.contains("/")) {
						String[] parts = groupId.split("/");
						
						groupId = parts[0];
						
						if(parts.length > 1) {
							postId = parts[1];
						}
					}
					
					if(postId == null) {
						url = "http://www.facebook.com/groups/" + groupId + "/";
					} else {
						url = "http://www.facebook.com/groups/" + groupId + "?view=permalink&id=" + postId;
					}
				} else if(url.contains("find-friends")) {
					url = url.replace("find-friends", "friends");
				}
				
				url = url.replace("//www.", "//m.");
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.activity.startActivity(browserIntent);
				
				// Mark read, if it's a server-side notification:
				if(this.item instanceof GeneralNotification)
					FacebookApi.getInstance().markNotificationRead((GeneralNotification)this.item, this.activity.notificationStore.getAccessToken());
				
				// Mark read in locally-stored text file:
				this.activity.notificationStore.markItemRead(this.item);
				this.item.setRead(true);
				this.adapter.notifyDataSetChanged();
				this.adapter.setNotifyOnChange(false);
				
				// Update tab text & custom counter:
				this.activity.updateCounts();
			} catch (ActivityNotFoundException e) {	
				if(this.item.getLink() == null || this.item.getLink().equals("") || this.item.getLink().equals("null")) {
					Toast.makeText(this.activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
					this.item.setLink("http://www.facebook.com");
				} else {
					Toast.makeText(this.activity, String.format(this.activity.getString(R.string.nobrowser), this.item.getLink()), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
