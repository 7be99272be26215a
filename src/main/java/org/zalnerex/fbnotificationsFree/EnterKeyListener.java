/*
 * Key listener that consumes Enter key-down events by returning true, so the view's own handling
 * does not run; every other event, including Enter key-up, is left unhandled.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.KeyEvent;
import android.view.View;

final class EnterKeyListener implements View.OnKeyListener {
	final Main activity;
	
	EnterKeyListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
	        return true;
		else
			return false;
	}
}
