/*
 * Shows a non-cancellable alert whose single button goes to BannedDialogListener, after applying
 * the language chosen in the p_lang preference. The chosen locale is kept in customLocale so that
 * onConfigurationChanged can put it back whenever the system changes the configuration.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

public class PopupDialogAlt extends Activity {
	private static String logTag = "FbPopupDialogAlt";
	/* Locale */
	private Locale customLocale = null;
	/* Activity state */
	private boolean restarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.getInstance().log(logTag, "Ahr!", true);

		/* Set the correct locale (do so here and in onConfigurationChanged) */
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Configuration config = this.getBaseContext().getResources()
				.getConfiguration();
		// The stored language replaces the locale only when it is set, is not "default", and
		// differs from the current language; e.g. "de" on an English device switches to German,
		// while "en" there changes nothing and leaves customLocale null.
		if (config != null && config.locale != null) {
			String lang = preferences.getString("p_lang", "default");
			FileLogger.getInstance().log(
					logTag,
					"Current locale: " + config.locale.toString()
							+ ", custom locale: " + lang, true);

			if (lang != null && (!lang.equals("default"))) {
				/* Do we need to change the locale? */
				if (!config.locale.getLanguage().equals(lang)) {
					FileLogger.getInstance().log(logTag,
							"  -- Setting new locale: " + lang, true);
					customLocale = new Locale(lang);
					// Both the default Locale and the resources configuration are updated, so
					// later lookups and string resources use the new language.
					Locale.setDefault(customLocale);
					config.locale = customLocale;
					this.getBaseContext()
							.getResources()
							.updateConfiguration(
									config,
									this.getBaseContext().getResources()
											.getDisplayMetrics());
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog and analytics start only on the first start; a restart just clears the flag,
		// so the dialog is not shown again.
		if (restarted) {
			restarted = false;
		} else {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.ahr)
					.setMessage(R.string.ahr2)
					.setCancelable(false)
					.setPositiveButton(R.string.ahr3,
							new BannedDialogListener(this)).show();

			/* Set up analytics */
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		/* GA */
		EasyTracker.getInstance(this).activityStop();
	}

	@Override
	protected void onRestart() {
		// We have restarted
		restarted = true;
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		/* Ensure that locale does not switch */
		if (customLocale != null) {
			newConfig.locale = customLocale;
			Locale.setDefault(customLocale);
			this.getBaseContext()
					.getResources()
					.updateConfiguration(
							newConfig,
							this.getBaseContext().getResources()
									.getDisplayMetrics());
		}
	}
}
