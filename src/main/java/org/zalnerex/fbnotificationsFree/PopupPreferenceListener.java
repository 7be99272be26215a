/*
 * Opens the PopupDialogTest activity when its preference is clicked, with the Preferences activity
 * as the launching context.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.preference.Preference;

/**
 * Listener für Popup Button
 * 
 */
final class PopupPreferenceListener implements Preference.OnPreferenceClickListener {
	
	final Preferences prefs;

	PopupPreferenceListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference) {
		
		if(prefs != null) {
			final Intent myIntent = new Intent(prefs, PopupDialogTest.class);
			prefs.startActivity(myIntent);
		}
		// True is returned even when prefs is null and nothing was started.
		return true;
	}
	
}
