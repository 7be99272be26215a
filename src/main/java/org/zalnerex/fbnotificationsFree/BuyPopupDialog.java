/*
 * Offers the paid version in an alert whose Play Store button is handled by PlayStoreClickListener
 * and whose cancel button only closes the alert. The alert is built only on a fresh start:
 * onRestart raises restarted, and the following onStart clears it instead of showing the alert
 * again. Analytics starts on every start and stops in onStop, and a p_lang language preference
 * overrides the locale, reapplied after configuration changes.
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

public class BuyPopupDialog extends Activity {
	
	static String logTag = "FbBuyPopupDialog";
	
	private Locale customLocale = null;
	/**
	 * Set by onRestart, which Android calls just before onStart when a stopped activity comes
	 * back.
	 */
	private boolean restarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Custom locale from the p_lang preference
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs after super.onCreate but before onStart, so the alert built there uses the chosen
		// language.
		Configuration myConfig = this.getBaseContext().getResources().getConfiguration();
        if (myConfig != null && myConfig.locale != null)
        {
        	String requestedLang = settings.getString("p_lang", "default");
        	
        	FileLogger.getInstance().log(logTag, "Current locale: " + myConfig.locale.toString() + ", custom locale: " + requestedLang, true);
        	
        	if (requestedLang != null && !requestedLang.equals("default"))
        	{
        		if (!myConfig.locale.getLanguage().equals(requestedLang))
        		{
        			FileLogger.getInstance().log(logTag, "  -- Setting new locale: " + requestedLang, true);
        			
		        	customLocale = new Locale(requestedLang);
		        	Locale.setDefault(customLocale);
		    		myConfig.locale = customLocale;
		    		this.getBaseContext().getResources().updateConfiguration(myConfig, this.getBaseContext().getResources().getDisplayMetrics());
        		}
        	}
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (restarted) {
			restarted = false;
			EasyTracker.getInstance(this).activityStart(this);
		}
		else {
			new AlertDialog.Builder(this).setTitle(R.string.pref_pro).setMessage(R.string.pref_buypro).
				setCancelable(true).setPositiveButton(
	               "Google Play Store", new PlayStoreClickListener(this)).
					setNegativeButton(android.R.string.cancel, null).setIcon(R.drawable.icon).show();
			
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

  	@Override
  	protected void onStop() {
  		super.onStop();
  		EasyTracker.getInstance(this).activityStop();
  	}
  	
  	@Override
  	protected void onRestart() {
  		restarted = true;
  		super.onRestart();
  	}
  	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
		super.onConfigurationChanged(newConfig);
		 
		// Non-null only when onCreate changed the language; the override is put back after each
		// configuration change.
		if (customLocale != null)
		{
			newConfig.locale = customLocale;
			Locale.setDefault(customLocale);
			this.getBaseContext().getResources().updateConfiguration(newConfig, this.getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
