/*
 * Performs the reset once the user confirms: cancels the scheduled broadcast alarm, clears the
 * "setupcompleted" flag, resets the notification database and shows a confirmation alert. Each
 * step uses the Preferences activity held by the ResetPreferenceListener as its context.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.service.FbReceiver;
import org.zalnerex.fbnotificationsFree.service.FbService;

/**
 * Listener für Antwort...
 * 
 */
final class ResetConfirmListener implements DialogInterface.OnClickListener {
	
	final ResetPreferenceListener resetListener;

	ResetConfirmListener(final ResetPreferenceListener resetListener) {
		this.resetListener = resetListener;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		
		final Intent startIntent = new Intent();
        startIntent.setAction(FbReceiver.START_SERVICE_ACTION);
        // AlarmManager.cancel matches PendingIntents by intent and request code, so this must use
        // the same action and request code as the one that scheduled the alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(resetListener.prefs,
                FbService.broadcastRequestCode, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        final AlarmManager am = (AlarmManager) resetListener.prefs.getSystemService(Context.ALARM_SERVICE);
        
        // Geplanten Alarm abbrechen
        am.cancel(pendingIntent);
        
        // Setup resetten
		final SharedPreferences.Editor editor = resetListener.prefs.prefs.edit();
		editor.putBoolean("setupcompleted", false);
		// commit writes synchronously, so the flag is stored before the database reset below runs.
		editor.commit();
        
        NotificationDatabase.getInstance(resetListener.prefs).resetDatabase();
        
        new AlertDialog.Builder(resetListener.prefs).setTitle(R.string.app_name)
        .setMessage(R.string.pref_resetted).setCancelable(true)
        .setIcon(R.drawable.icon).show();
	}
	
}
