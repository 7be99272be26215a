package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * On the first run only, offers the tutorial; afterwards starts the service and finishes straight
 * away.
 */
final class WizardClickListener implements DialogInterface.OnClickListener {
	final ShowWidgetDialogListener widgetDialog;
	
	WizardClickListener(ShowWidgetDialogListener widgetDialog) {
		this.widgetDialog = widgetDialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Get global prefs:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.widgetDialog.activity);
		
		// If wizard hasn't been run yet:
		if(!prefs.contains("wizard")) {
			// The flag is written before the prompt is shown, so the tutorial is offered at most
			// once even if the user answers no.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("wizard", true);
			prefsEditor.commit();
			
			// Show dialog asking if they want the wizard tutorial or not:
			new AlertDialog.Builder(this.widgetDialog.activity)
				.setTitle(R.string.tutorial)
				.setMessage(R.string.showtutorial)
				.setCancelable(false)
				.setPositiveButton(R.string.tutorialyes, new TutorialYesListener(this))
				.setNegativeButton(R.string.tutorialno, new TutorialNoListener(this))
				.setIcon(R.drawable.icon)
				.show();
		}
		// If it has been run, just return to homescreen:
		else {
			this.widgetDialog.activity.startFbService();
			this.widgetDialog.activity.finish();
		}
	}
}
