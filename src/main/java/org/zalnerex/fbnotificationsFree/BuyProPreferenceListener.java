/*
 * Shows a cancellable buy-pro dialog when the preference is clicked. Its positive button is wired
 * to BuyProMarketOpenListener, and its negative button only closes the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * Listener für BuyPro Button
 * 
 *
 */
final class BuyProPreferenceListener implements Preference.OnPreferenceClickListener {

	final Preferences prefs;

	BuyProPreferenceListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference) {			

		final BuyProMarketOpenListener ok = new BuyProMarketOpenListener(this);
		new AlertDialog.Builder(prefs).setTitle(R.string.pref_pro).setMessage(R.string.pref_buypro).setCancelable(true)
		.setPositiveButton("Google Play Store", ok).setNegativeButton(android.R.string.cancel, null)
		.setIcon(R.drawable.icon).show();			

		// Returning true reports the click as handled.
		return true;
	}

}
