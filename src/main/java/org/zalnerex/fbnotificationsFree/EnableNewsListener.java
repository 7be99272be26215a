/*
 * Handles a dialog's YES button by ticking the "p_news" checkbox on the Preferences screen.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

/**
 * 
 * YES Button Listener
 * 
 */
final class EnableNewsListener implements DialogInterface.OnClickListener {
	
	final Preferences prefs;

	EnableNewsListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		
		// The cast assumes the "p_news" key belongs to a CheckBoxPreference.
		final CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("p_news");
		box.setChecked(true);
	}
	
}
