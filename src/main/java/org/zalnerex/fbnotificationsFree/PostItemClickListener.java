/*
 * Opens a tapped notification the way the p_fav preference chooses. The list and adapter are
 * picked from Main.currentTab, row 0 is skipped, and position p maps to index p-1. "ask" shows
 * ViewPost for a result and does not mark the post read here. "katana" hands off to an intent from
 * NotificationIntents, while "web", "touch", "mobile" and "wap" open browser URLs rewritten from
 * the post link. After a hand-off succeeds, the post is marked read on the server for
 * GeneralNotification and in the local store, its adapter is redrawn, and Main's counts are
 * updated; any other preference value does nothing.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationIntents;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

    final class PostItemClickListener implements AdapterView.OnItemClickListener {
        final Main activity;
        
        PostItemClickListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onItemClick(final AdapterView parent, View view, int position, long id) {
        	// A click with no parent or view is ignored.
        	if(parent == null || view == null) return;
        	
        	ArrayList arrayList;
        	NotificationAdapter adapter;
        	
        	// Tabs are 0 notifications, 1 friends, 2 events, 3 inbox; any other value falls back
        	// to notifications.
        	switch(activity.currentTab) {
        	case 0:
        		adapter = activity.notsAdapter;
        		arrayList = activity.notsItems;
        		break;
        	case 1:
        		adapter = activity.friendsAdapter;
        		arrayList = activity.friendsItems;
        		break;
        	case 2:
        		adapter = activity.eventsAdapter;
        		arrayList = activity.eventsItems;
        		break;
        	case 3:
        		adapter = activity.inboxAdapter;
        		arrayList = activity.inboxItems;
        		break;
        	default:
        		adapter = activity.notsAdapter;
        		arrayList = activity.notsItems;
        		break;
        	}
        	
        	// For example, position 1 opens item 0, and position 0 or any position past the list
        	// does nothing.
        	if(position == 0 || (position - 1) >= arrayList.size() || arrayList.isEmpty()) return;
        	
        	BaseNotification post = (BaseNotification)arrayList.get((position-1));
  
        	// open the post the way the user picked in the settings
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        			
        	// An unset preference means "ask".
        	String setting = settings.getString("p_fav", "ask");
        	if(setting.equals("ask")) {    		
        		// Runs only while the row view is still attached to a parent; contextView is set
        		// before prepareViewPost runs.
        		if(view.getParent() != null) {
            		activity.contextView = view;
            		activity.prepareViewPost();
            		
            		final Intent intent = new Intent(activity,ViewPost.class);
                		intent.putExtra("post", post);
                		// The result comes back to Main under request code 23456.
                		activity.startActivityForResult(intent,23456);
        		}		
        	}
        	else if(setting.equals("katana")) {  
        		    		Intent katanaIntent = NotificationIntents.getInstance().getIntent(post);
        		
        		// Both a missing mapping (null intent) and a missing handling app show the same
        		// katana toast.
        		if(katanaIntent == null) {
        			Toast.makeText(activity, R.string.katana, Toast.LENGTH_LONG).show();
        		}else {
        			try {
            			activity.startActivity(katanaIntent);
            			
            			if(post instanceof GeneralNotification) {
    	    				// Mark-read steps run only after startActivity returns without
    	    				// throwing, so a failed hand-off leaves the post unread.
    	    				FacebookApi.getInstance().markNotificationRead((GeneralNotification) post, activity.notificationStore.getAccessToken());
    	    			}
            			
            			activity.notificationStore.markItemRead(post);
            			post.setRead(true);
            			
    	    			adapter.notifyDataSetChanged();
    	    			adapter.setNotifyOnChange(false);
    	    			
    	    			activity.updateCounts();
    	    			
            		}catch(ActivityNotFoundException e) {
            			Toast.makeText(activity, R.string.katana, Toast.LENGTH_LONG).show();
            		}
        		}
        		
        		
        	}
        	else if(setting.equals("web")) {
        		try {
        		String link = post.getLink();
        		// For example, ".../find-friends" becomes ".../friends/edit/?sk=requests"; any
        		// other link is opened unchanged.
        		if(link.contains("find-friends")) {
        			link = link.replace("find-friends", "friends/edit/?sk=requests");
        		}

        		
        		Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
        		activity.startActivity(webIntent);
        		
        		if(post instanceof GeneralNotification) {
    				FacebookApi.getInstance().markNotificationRead((GeneralNotification) post, activity.notificationStore.getAccessToken());
    			}
        		
        		activity.notificationStore.markItemRead(post);
    			post.setRead(true);
    			
    			adapter.notifyDataSetChanged();
    			adapter.setNotifyOnChange(false);
    			activity.updateCounts();
    			}catch(ActivityNotFoundException e) {
            		// A usable link (not empty and not "null") is shown in the nobrowser message.
            		// Otherwise nobrowser3 is shown and the link is reset to the facebook.com home
            		// page for later taps.
            		if(post.getLink()!= null && !post.getLink().equals("") && !post.getLink().equals("null")) {
            			Toast.makeText(activity, String.format(activity.getString(R.string.nobrowser),post.getLink()), Toast.LENGTH_LONG).show();
            		}else {
            			Toast.makeText(activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
            			post.setLink("http://www.facebook.com");
            		}    			
            		FileLogger.getInstance().logException(Main.logTag, e);
            	}	
        		
        	}          	
        	else if(setting.equals("touch")) {
        		try {
        		String link = post.getLink();
        		String url;
        		
        		if(link.contains("/groups/")) {
        			String[] parts = link.split("/groups/", -1);
        			parts = parts[1].split("/");
        			String groupID = parts[0];
        			
        			if(parts.length > 1) {
        				url = "http://www.facebook.com/groups/" + groupID + "?view=permalink&id=" + parts[1];
        			}else {
        				url = "http://www.facebook.com/groups/" + groupID + "/";
        			}
        		}else if(link.contains("find-friends")) {
        			// Here find-friends becomes plain "friends", unlike the web branch.
        			url = link.replace("find-friends", "friends");
        		}else {
        			url = link;
        		}
        		
        		url = url.replace("//www.", "//touch.");    		
        		Intent touchIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        		activity.startActivity(touchIntent);
        		
        		if(post instanceof GeneralNotification) {
    				FacebookApi.getInstance().markNotificationRead((GeneralNotification) post, activity.notificationStore.getAccessToken());
    			}
        		
        		activity.notificationStore.markItemRead(post);
    			post.setRead(true);
    			
    			adapter.notifyDataSetChanged();
    			adapter.setNotifyOnChange(false);
    			activity.updateCounts();
    			}catch(ActivityNotFoundException e) {
            		if(post.getLink()!= null && !post.getLink().equals("") && !post.getLink().equals("null")) {
            			Toast.makeText(activity, String.format(activity.getString(R.string.nobrowser),post.getLink()), Toast.LENGTH_LONG).show();
            		}else {
            			Toast.makeText(activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
            			post.setLink("http://www.facebook.com");
            		}    			
            		FileLogger.getInstance().logException(Main.logTag, e);
            	}	
        		
        	}
        	else if(setting.equals("mobile") || setting.equals("wap")) {
        		// open the link on m.facebook.com
        		try {
        		String link = post.getLink();
        		String url; 
        		// The same group and find-friends rewriting as the touch branch; only the host
        		// replacement below differs.
        		if(link.contains("/groups/")) {
        			String[] parts = link.split("/groups/", -1);
        			parts = parts[1].split("/");
        			String groupID = parts[0];
        			
        			if(parts.length > 1) {
        				url = "http://www.facebook.com/groups/" + groupID + "?view=permalink&id=" + parts[1];
        			}else {
        				url = "http://www.facebook.com/groups/" + groupID + "/";
        			}
        		}else if(link.contains("find-friends")) {
        			url = link.replace("find-friends", "friends");
        		}else {
        			url = link;
        		}
        		

        		url = url.replace("//www.", "//m.");
            		Intent mobIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            		activity.startActivity(mobIntent);
            		
            		if(post instanceof GeneralNotification) {
        				FacebookApi.getInstance().markNotificationRead((GeneralNotification) post, activity.notificationStore.getAccessToken());
        			}
            		
            		activity.notificationStore.markItemRead(post);
        			post.setRead(true);
        			
        			adapter.notifyDataSetChanged();
        			adapter.setNotifyOnChange(false);
        			activity.updateCounts();
        		}catch(ActivityNotFoundException e) {
            		if(post.getLink()!= null && !post.getLink().equals("") && !post.getLink().equals("null")) {
            			Toast.makeText(activity, String.format(activity.getString(R.string.nobrowser),post.getLink()), Toast.LENGTH_LONG).show();
            		}else {
            			Toast.makeText(activity, R.string.nobrowser3, Toast.LENGTH_LONG).show();
            			post.setLink("http://www.facebook.com");
            		}    			
            		FileLogger.getInstance().logException(Main.logTag, e);
            	}	
        	}

            
        }
    }
