/*
 * Ends the loading state that ShowLoadingRunnable starts: it stops and hides the spinner image and
 * tells all four pull-to-refresh lists that their refresh is done. It changes views, so it needs
 * the UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.markupartist.android.widget.PullToRefreshListView;

final class HideLoadingRunnable implements Runnable {
	final Main activity;
	
	HideLoadingRunnable(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		ImageView loadingImg = (ImageView)this.activity.findViewById(R.id.NotificationsListUpdating);
		// The instanceof check guards the cast, since the image may hold a drawable that is not a
		// frame animation, such as the static frame set below.
		if(loadingImg.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable)loadingImg.getDrawable();
			if(frameAnimation != null) frameAnimation.stop();
		}
		loadingImg.setVisibility(View.GONE);
		// Resets the hidden image to the static first frame, so the next show starts from a known
		// drawable.
		loadingImg.setImageResource(R.drawable.loading0);
		
		((PullToRefreshListView)this.activity.notsListView).onRefreshComplete();
		((PullToRefreshListView)this.activity.friendsListView).onRefreshComplete();
		((PullToRefreshListView)this.activity.eventsListView).onRefreshComplete();
		((PullToRefreshListView)this.activity.inboxListView).onRefreshComplete();
	}
}
