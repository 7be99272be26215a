/*
 * Turns horizontal flings on Main into tab changes, reading Main.currentTab and driving tabFlipper
 * and selectTab. Left swipes walk one tab cycle and right swipes walk its reverse. A tab is
 * skipped when its preference is off: p_nots for tab 0, p_friends for 1, p_events for 2 and
 * p_inbox for 3, each defaulting to on. Each direction loads its matching push animations before
 * selecting the tab.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

final class TabSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	final Main activity;

	TabSwipeGestureListener(final Main activity) {
		this.activity = activity;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		// Without both events no distance can be measured, so the fling is declined.
		if (e1 == null || e2 == null) {
			return false;
		}

		// A drift of more than 250 px vertically, say 300 px, is not taken as a tab swipe, and the
		// tab stays unchanged.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// A left swipe must travel over 120 px and move faster than 200 px/s. The left order is 0
		// to 3 to 1 to 2 to 0, and a tab whose preference is off is skipped for the next in that
		// cycle. If all four preferences are off the loop ends back at the current tab.
		if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
			int newTabIndex = -1;
			int attempted = activity.currentTab;
			boolean prefCheck = false;
			// Example: on tab 0 with p_inbox off and p_friends on, attempted moves from 0 to 3,
			// and the next pass picks tab 1.
			while (newTabIndex < 0) {
				switch (attempted) {
				case 0:
					prefCheck = prefs.getBoolean("p_inbox", true);
					if (!prefCheck) {
						newTabIndex = -1;
						attempted = 3;
					} else {
						newTabIndex = 3;
					}
					break;
				case 1:
					prefCheck = prefs.getBoolean("p_events", true);
					if (!prefCheck) {
						newTabIndex = -1;
						attempted = 2;
					} else {
						newTabIndex = 2;
					}
					break;
				case 2:
					prefCheck = prefs.getBoolean("p_nots", true);
					if (!prefCheck) {
						newTabIndex = -1;
						attempted = 0;
					} else {
						newTabIndex = 0;
					}
					break;
				case 3:
					prefCheck = prefs.getBoolean("p_friends", true);
					if (!prefCheck) {
						newTabIndex = -1;
						attempted = 1;
					} else {
						newTabIndex = 1;
					}
					break;
				}
				if (newTabIndex < 0 && attempted == activity.currentTab) {
					newTabIndex = attempted;
				}
			}

			activity.tabFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
			activity.tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
			// If every preference is off, newTabIndex equals currentTab and the same tab is
			// selected again.
			activity.selectTab(newTabIndex);

		} else
			if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
				int newTabIndex = -1;
				int attempted = activity.currentTab;
				boolean prefCheck = false;
				while (newTabIndex < 0) {
					switch (attempted) {
					case 0:
						prefCheck = prefs.getBoolean("p_events", true);
						if (!prefCheck) {
							newTabIndex = -1;
							attempted = 2;
						} else {
							newTabIndex = 2;
						}
						break;
					case 1:
						prefCheck = prefs.getBoolean("p_inbox", true);
						if (!prefCheck) {
							newTabIndex = -1;
							attempted = 3;
						} else {
							newTabIndex = 3;
						}
						break;
					case 2:
						prefCheck = prefs.getBoolean("p_friends", true);
						if (!prefCheck) {
							newTabIndex = -1;
							attempted = 1;
						} else {
							newTabIndex = 1;
						}
						break;
					case 3:
						prefCheck = prefs.getBoolean("p_nots", true);
						if (!prefCheck) {
							newTabIndex = -1;
							attempted = 0;
						} else {
							newTabIndex = 0;
						}
						break;
					}
					// This guard stops the walk once it has come round to the starting tab with no
					// enabled target.
					if (newTabIndex < 0 && attempted == activity.currentTab) {
						newTabIndex = attempted;
					}
				}

				activity.tabFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_right_in));
				activity.tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_right_out));
				activity.selectTab(newTabIndex);
			}

		// The superclass result is returned even after a tab change; for SimpleOnGestureListener
		// that is false.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
