/*
 * On a dialog button click, opens a second alert on Preferences with the news title and message.
 * It has no buttons, so it closes only by cancelling.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 
 * News Button Listener
 * 
 */
final class NewsDialogListener implements DialogInterface.OnClickListener {
	
	final Preferences prefs;

	NewsDialogListener(final Preferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		new AlertDialog.Builder(prefs).setTitle(R.string.pref_news).setMessage(R.string.pref_news_smartass).setCancelable(true)
		.setIcon(R.drawable.icon).show();
	}
	
}
