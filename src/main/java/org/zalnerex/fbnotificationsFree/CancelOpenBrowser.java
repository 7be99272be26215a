/*
 * When a dialog is cancelled, this switches sign-in to the pasted-URL mode, opens the
 * authorization page in an external browser and closes the activity. The preference is written
 * first, so it is set even when no browser exists.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class CancelOpenBrowser implements DialogInterface.OnCancelListener {
	final Main activity;
	
	CancelOpenBrowser(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		Editor edit = sp.edit();
		// From now on the sign-in is finished by pasting the URL the browser ends on.
		edit.putBoolean("auth_alt", true);
		// commit() writes synchronously, so the flag is stored before finish() ends the activity.
		edit.commit();
						
		// Same authorization URL with its success page swapped, e.g. a URL ending in success.html
		// ends in successFree.html.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Authorization.authUrl.replace("success.html", "successFree.html")));
		try {
			this.activity.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			// The nobrowser text takes one format argument; here it is left blank because there is
			// no item link to show.
			Toast.makeText(this.activity, String.format(this.activity.getString(R.string.nobrowser), ""), Toast.LENGTH_LONG).show();
			
			FileLogger.getInstance().logException(Main.logTag, e);
		}
		// Runs whether or not the browser opened.
		this.activity.finish();
	}
}
