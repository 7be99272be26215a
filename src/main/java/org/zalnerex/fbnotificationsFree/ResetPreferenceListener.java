/*
 * Asks for confirmation before a reset. The preference click shows a cancellable yes/no dialog
 * whose yes button runs ResetConfirmListener, while no only closes it.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * 
 * Reset Listener für Preferences
 * 
 * - Anzeigen wirklich zurücksetzen?
 * 
 */
final class ResetPreferenceListener implements Preference.OnPreferenceClickListener {
	
	final Preferences prefs;

	ResetPreferenceListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference) {
		
		final ResetConfirmListener yes = new ResetConfirmListener(this);
    	
    	new AlertDialog.Builder(prefs).setTitle(R.string.app_name)
    	.setMessage(R.string.pref_really_reset).setCancelable(true)
    	    	.setPositiveButton(android.R.string.yes, yes)
    	    	.setNegativeButton(android.R.string.no, null)
    	    	.setIcon(R.drawable.icon)
    	    	.show();
		// Returning false reports the click as not handled.
		return false;
	}
	
}
