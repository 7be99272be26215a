/*
 * Sets the flipper's push-left animations and then selects tab 3. Tab 3 is also where a left swipe
 * from tab 0 lands when p_inbox is on.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.view.animation.AnimationUtils;

final class InboxTabClickListener implements View.OnClickListener {

	final Main activity;

	InboxTabClickListener(final Main activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		activity.tabFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
		activity.tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
		activity.selectTab(3);
	}
}
