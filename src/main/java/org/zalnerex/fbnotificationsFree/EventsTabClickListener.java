/*
 * Click handler for the events tab: it sets the tab flipper's slide-left animations and then asks
 * Main to select tab 2.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.view.animation.AnimationUtils;

final class EventsTabClickListener implements View.OnClickListener {
	final Main activity;
	
	EventsTabClickListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// The animations are set first so they are in place before selectTab runs.
		this.activity.tabFlipper.setInAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.push_left_in));
		this.activity.tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.push_left_out));
		
		this.activity.selectTab(2);
	}
}
