/*
 * Click handler for the friends tab: it sets push-left animations on Main's tab flipper, then asks
 * Main to select tab 1.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.view.animation.AnimationUtils;

    final class FriendsTabClickListener implements View.OnClickListener {
        final Main activity;
        
        FriendsTabClickListener(Main act) {
            activity = act;
        }

        @Override
        public final void onClick(View v) {
   		// The animations are set first so they are already in place for any view change that
   		// selectTab makes.
   		activity.tabFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
            activity.tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
            activity.selectTab(1);
        }
    }
