/*
 * Renders each notification of the Main list as a row: title, unread highlight, sender picture,
 * and a body, time and icon chosen by notification subtype. Sender pictures and app icons are
 * looked up first in Main.cacheMap, an in-memory map shared with the activity that is guarded by
 * synchronizing on it. On a miss they are read from ImageCache files through
 * ImageUtils.decodeScaled with 50 and 50. When no picture can be shown, the item is added to
 * Main.tempPosts or Main.tempStatuses and flagged so it is added once. Each row's context image
 * turns a tap into a long click.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

/**
 * Diese Klasse stellt die Adpter-Funktionalität für ListView dar. In der
 * List-View Activity lassen sich die Notifications als Liste anzeigen. Sowohl
 * Freundesanfragen als auch Statusmeldungen und Events und Nachrichten sind bei
 * dieser Klasse Elemente, welche gerendert werden.
 * 
 */
final class NotificationAdapter extends ArrayAdapter<BaseNotification> {
	
	/**
	 * The hosting activity; getView reads and changes its cacheMap, cacheKeyOrder, tempPosts and
	 * tempStatuses.
	 */
	final Main activity;

	/**
	 * The same list handed to the ArrayAdapter superclass, so positions passed to getView index it
	 * directly.
	 */
	private ArrayList<BaseNotification> items = null;
	/**
	 * Default shared preferences, read for the "p_cache" mode on every sender-picture and app-icon
	 * cache miss.
	 */
	private SharedPreferences prefs = null;

	public NotificationAdapter(final Main activity, final Context context, final ArrayList<BaseNotification> objects) {
		// Resource id 0 is passed because getView inflates R.layout.title itself and never uses
		// the superclass's default view.
		super(context, 0, objects);
		this.activity = activity;
		items = objects;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);	
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
			
		final BaseNotification n = items.get(position);
					
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call, so no state from an earlier item carries over into
		// this one.
		final View v = inflater.inflate(R.layout.title, null);
		
		final LinearLayout layout = (LinearLayout) v.findViewById(R.id.Row);
	
		// Unread items get a light background; read items have the background drawable cleared.
		if (!n.isRead()) {
			// Ungelesen hervorheben
			layout.setBackgroundColor(Color.parseColor("#E4E7F1"));
		} else {
			layout.setBackgroundDrawable(null);
		}
		
		final TextView title = (TextView) v.findViewById(R.id.NotificationTitle);

		// title
		String n_title = n.getTitle();
		// A null title is shown as an empty string.
		if (n_title == null) {
			n_title = "";
		}
		title.setText(n_title);
			
		final ImageView image = (ImageView) v.findViewById(R.id.UserPic);
	
		// user pic
		if (n.getSenderName() != null && !n.getSenderName().equals("")) {
				
			// Bild laden
			Bitmap bitmap = null;
			
			// A hit in the shared map skips the file lookup and decode. A null cacheMap counts as
			// a miss.
			if (activity.cacheMap != null && activity.cacheMap.containsKey(n.getSenderName())) {
				synchronized (activity.cacheMap) {
					bitmap = activity.cacheMap.get(n.getSenderName());
				}
			}
			
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				// With "p_cache" set to "none" (default "sd"), no file is read; the default icon
				// is shown and the item is added to tempPosts.
				if (prefs.getString("p_cache", "sd").equals("none")) {
					// Default
					image.setImageResource(R.drawable.icon);
					
					// Zu speichernde Posts
					synchronized (activity.tempPosts) {
						// As in the branch below, the isHidden check stops the same post from being
						// queued again on later redraws.
						if (!n.isHidden()) {
							n.setHidden(true);
							activity.tempPosts.add(n);
						}
					}					
				} else {
					// Bilder speichern
					String image_uri = ImageCache.getInstance(activity).findCachedFile(n.getSenderName());
						
					// findCachedFile gives null when no file exists for the sender. A decode
					// failure below also sets image_uri to null, so both cases reach the fallback
					// after this block.
					if (image_uri != null) {
						final Bitmap mainBmp = ImageUtils.decodeScaled(image_uri, 50, 50);
										
						if (mainBmp == null) {
									
							// Nicht lesbar, Icon verwenden
							image_uri = null;	
						} else {
										
							// Abrunden
							final Bitmap bmp = ImageUtils.roundCorners(mainBmp);
									
							// Recycle
							if (bmp != null && bmp != mainBmp) {
								// When roundCorners returns a new bitmap, the unrounded source is
								// recycled and the rounded copy is cached. If it returns null or
								// the same object, the source itself is kept.
								mainBmp.recycle();
								bitmap = bmp;
							} else {
								bitmap = mainBmp;
							}
									
							// Cache Speichern
							synchronized (activity.cacheMap) {
										
								// Reihenfolge merken
								activity.cacheKeyOrder.add(n.getSenderName());
										
								// cacheKeyOrder records insertion order so the oldest sender key
								// can be evicted first.
								activity.cacheMap.put(n.getSenderName(), bitmap);
										
								// Speicher clearen z/v
								if (activity.cacheKeyOrder.size() > 100) {
									// This caps cacheKeyOrder at 100 entries by dropping the oldest
									// key along with its cached bitmap. The same key can be queued
									// more than once, so one removal may evict a bitmap that is
									// still listed later.
									final String key = activity.cacheKeyOrder.remove(0);
									activity.cacheMap.remove(key);
								}
							}
										
							// ferdich
							image.setImageBitmap(bitmap);
						}
					}	
							
					// Reached when no file exists or it could not be decoded. setHidden(true)
					// marks the item as queued, so later redraws skip both the icon and the add.
					if (image_uri == null && !n.isHidden()) {
						image.setImageResource(R.drawable.icon);
								
						// Ab auf den stapel
						synchronized (activity.tempPosts) {	
							n.setHidden(true);
							activity.tempPosts.add(n);
						}
					}
				}
			}
		}
				
		// Only GeneralNotification rows look up an app icon by app id; the other three subtypes
		// use a fixed drawable.
		if (n instanceof GeneralNotification) {
			final GeneralNotification g = (GeneralNotification) n;
				
			final TextView body = (TextView) v.findViewById(R.id.NotificationBody);
			// The body view is set to GONE for a null or empty body, so the row closes the gap.
			if (g.getBody() != null && !g.getBody().equals("")) {
				body.setText(g.getBody());
				body.setVisibility(View.VISIBLE);
			} else {
				body.setText("");
				body.setVisibility(View.GONE);
			}
				
			final TextView time = (TextView) v.findViewById(R.id.NotificationTime);
	
			if (g.getCreatedTime() == null) {
				time.setText("");
			} else {
				time.setText(g.getCreatedTime());
			}
			
			final ImageView app_icon = (ImageView) v.findViewById(R.id.AppIcon);
	
			// icon
			if (g.getAppId() != null && !g.getAppId().equals("") && !g.getAppId().equals("null")) {
	
				// Bild laden
				Bitmap bitmap = null;
	
				// App ids share cacheMap with sender names as keys. The check above excludes a
				// null, an empty and the literal "null" app id.
				if (activity.cacheMap != null && activity.cacheMap.containsKey(g.getAppId())) {
					synchronized (activity.cacheMap) {
						bitmap = activity.cacheMap.get(g.getAppId());
					}
				}
	
				if (bitmap != null) {
					app_icon.setImageBitmap(bitmap);
				} else {
					if (prefs.getString("p_cache", "sd").equals("none")) {
						// Default
						app_icon.setImageResource(R.drawable.icon);	
						
						// Zu speichernde Posts
						synchronized (activity.tempStatuses) {
							// tempStatuses is deduplicated with contains, and markProcessed
							// records that the item was queued.
							if (!activity.tempStatuses.contains(n)) {
								activity.tempStatuses.add(n);	
								g.markProcessed();
							}
						}
					} else {
						// The same ImageCache that holds sender pictures is searched, here keyed
						// by app id.
						String image_uri = ImageCache.getInstance(activity).findCachedFile(g.getAppId());
						
						if (image_uri != null) {
							final Bitmap mainBmp = ImageUtils.decodeScaled(image_uri, 50, 50);
		
							if (mainBmp == null) {
								// Nicht lesbar, Icon verwenden
								image_uri = null;	
							} else {
								// App icons are cached unrounded and are not tracked in
								// cacheKeyOrder, so the 100-entry eviction never removes them.
								bitmap = mainBmp;
								
								// Cache Speichern
								if(activity.cacheMap == null) {
									// cacheMap is created here if absent, so the put below has an
									// object to lock on.
									activity.cacheMap = new HashMap<String, Bitmap>();
								}
								
								synchronized (activity.cacheMap) {										
									activity.cacheMap.put(g.getAppId(), bitmap);
								}
											
								// ferdich
								app_icon.setImageBitmap(bitmap);
							}
						}
						
						// The fallback runs only while isProcessed is false, so an item already
						// queued is neither re-added nor given the icon here.
						if (image_uri == null && !g.isProcessed()) {
							app_icon.setImageResource(R.drawable.icon);
									
							// Ab auf den stapel
							synchronized (activity.tempStatuses) {	
								if (!activity.tempStatuses.contains(n)) {
									activity.tempStatuses.add(n);	
									g.markProcessed();
								}
							}
						}					
					}
				}			
			} else {
				// A missing, empty or "null" app id shows the closefriends drawable.
				app_icon.setImageResource(R.drawable.closefriends);
			}			
			
		} else if (n instanceof FriendRequestNotification) {
			final FriendRequestNotification r = (FriendRequestNotification) n;
			
			final TextView body = (TextView) v.findViewById(R.id.NotificationBody);
			body.setText("");
			body.setVisibility(View.GONE);
				
			final TextView time = (TextView) v.findViewById(R.id.NotificationTime);
			
			if (r.getCreatedTime() == null) {
				time.setText("");
			} else {
				time.setText(r.getCreatedTime());
			}
			
			final ImageView app_icon = (ImageView) v.findViewById(R.id.AppIcon);
			app_icon.setImageResource(R.drawable.newfriend);
			
		} else if (n instanceof EventNotification) {
			final EventNotification r = (EventNotification) n;
			
			final TextView body = (TextView) v.findViewById(R.id.NotificationBody);
			// The body joins location and formatted start time with a comma, e.g. "Hall" and "8
			// pm" give "Hall, 8 pm".
			body.setText(r.getLocation() + ", " + r.getFormattedStartTime());
			body.setVisibility(View.VISIBLE);
				
			final TextView time = (TextView) v.findViewById(R.id.NotificationTime);
			
			if (r.getCreatedTime() == null) {
				time.setText("");
			} else {
				time.setText(r.getCreatedTime());
			}
			
			final ImageView app_icon = (ImageView) v.findViewById(R.id.AppIcon);
			app_icon.setImageResource(R.drawable.event);
		} else if (n instanceof InboxMessageNotification) {
			final InboxMessageNotification r = (InboxMessageNotification) n;
			
			final TextView body = (TextView) v.findViewById(R.id.NotificationBody);
			if (r.getSnippet() != null && !r.getSnippet().equals("")) {
				body.setText(r.getSnippet());
				body.setVisibility(View.VISIBLE);
			} else {
				body.setText("");
				body.setVisibility(View.GONE);
			}
				
			final TextView time = (TextView) v.findViewById(R.id.NotificationTime);
			
			if (r.getCreatedTime() == null) {
				time.setText("");
			} else {
				time.setText(r.getCreatedTime());
			}
			
			final ImageView app_icon = (ImageView) v.findViewById(R.id.AppIcon);
			app_icon.setImageResource(R.drawable.messages);
		}

		// Each row gets its own NotificationContextClickListener for the ShowContext image.
		final ImageView context = (ImageView) v.findViewById(R.id.ShowContext);
		
		// Kontextmenü
		context.setOnClickListener(new NotificationContextClickListener(this));
	
		return v;
	}
	
}
