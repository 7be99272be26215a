/*
 * Puts Main into its loading state, the reverse of HideLoadingRunnable: it shows and animates the
 * spinner image and puts all four pull-to-refresh lists into their refreshing state. It changes
 * views, so it needs the UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.markupartist.android.widget.PullToRefreshListView;

final class ShowLoadingRunnable implements Runnable {
	final Main activity;
	
	ShowLoadingRunnable(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		ImageView loadingImg = (ImageView)this.activity.findViewById(R.id.NotificationsListUpdating);
		loadingImg.setImageResource(R.drawable.loading);
		
		// This cast needs R.drawable.loading to be an AnimationDrawable; any other drawable type
		// makes it throw ClassCastException.
		AnimationDrawable frameAnimation = (AnimationDrawable)loadingImg.getDrawable();
		if(frameAnimation != null) frameAnimation.start();
		
		// The view is shown after the animation starts, so it appears already animating.
		loadingImg.setVisibility(View.VISIBLE);
		
		((PullToRefreshListView)this.activity.notsListView).prepareForRefresh();
		((PullToRefreshListView)this.activity.friendsListView).prepareForRefresh();
		((PullToRefreshListView)this.activity.eventsListView).prepareForRefresh();
		((PullToRefreshListView)this.activity.inboxListView).prepareForRefresh();
	}
}
