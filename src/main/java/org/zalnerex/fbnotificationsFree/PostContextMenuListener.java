/*
 * Builds the long-press menu for one row of a notification list whose first row is not a post, so
 * list position p maps to posts index p-1. It adds six items, disables some by post type and sync
 * state, and stores the pressed view in Main.contextView.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

    final class PostContextMenuListener implements View.OnCreateContextMenuListener {
        final Main activity;
        private final ArrayList posts;
        
        PostContextMenuListener(Main activity, ArrayList posts) {
            this.activity = activity;
            this.posts = posts;
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        	  
        	  // No menu for the first row, or for positions past the list. For example, with three
        	  // posts, position 3 reads index 2 and position 4 is ignored.
        	  if(info.position == 0 || (info.position - 1) >= posts.size() || posts.size() == 0) return;
        	  
      		  BaseNotification post = (BaseNotification)posts.get((info.position-1));
        	  
        	  menu.setHeaderTitle(post.getTitle());
              
        	  // Item ids match array indexes: 0 c_post, 1 friend_view, 2 c_unread or c_read
        	  // depending on isRead, 3 c_hide, 4 c_block, 5 c_with.
        	  String[] menuItems = {activity.getString(R.string.c_post), activity.getString(R.string.friend_view),  ((post.isRead())?activity.getString(R.string.c_unread):activity.getString(R.string.c_read)), activity.getString(R.string.c_hide), activity.getString(R.string.c_block), activity.getString(R.string.c_with)  };
        	  for (int i = 0; i<menuItems.length; i++) {
        	    menu.add(Menu.NONE, i, i, menuItems[i]);
        	  }
        	  
        	  if(post instanceof EventNotification) {
        		  // getItem works by position, which matches the ids because the items were added
        		  // in id order.
        		  menu.getItem(1).setEnabled(false);
        	  }
        	  
        	  // DISABLE PRESS STUFF WHILE SYNCING
        	  if(activity.syncing) {
        		  // Items 2 and 3 are disabled while a sync runs.
        		  menu.getItem(2).setEnabled(false);
        		  menu.getItem(3).setEnabled(false);        		  
        	  }
        	  
        	  // Set only when a menu is built; early returns leave the previous contextView in
        	  // place.
        	  activity.contextView = v;

            
        }
    }
