/*
 * Forwards every touch to Main's gestureDetector; the event counts as consumed only when the
 * detector returns true.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.MotionEvent;
import android.view.View;

final class MainTouchListener implements View.OnTouchListener {

	final Main mainActivity;

	MainTouchListener(final Main main) {
		mainActivity = main;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		return mainActivity.gestureDetector.onTouchEvent(event);
	}
}
