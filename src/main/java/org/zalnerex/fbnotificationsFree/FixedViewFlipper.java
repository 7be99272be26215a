package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that holds the four tab lists (R.id.NotificationsList in layout main).
 * Detaching it can throw IllegalArgumentException (a receiver that is no longer registered);
 * that is swallowed here, the flipper is gone anyway.
 */
public class FixedViewFlipper extends ViewFlipper {

	/**
	 * Both constructors are kept, so the flipper can be built in code or inflated from XML.
	 */
	public FixedViewFlipper(final Context context) {
		super(context);
	}

	public FixedViewFlipper(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is swallowed. Automatic flipping is stopped so the
			// detached view flips no more.
			stopFlipping();
		}
	}
}
