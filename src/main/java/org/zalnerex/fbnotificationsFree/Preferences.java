/*
 * Runs the settings screen and keeps it in step with the stored preferences. onCreate applies any
 * custom language from p_lang before inflating R.xml.preferences, registers the activity as a
 * change listener, seeds the one-time icon default and wires the button listeners. onStart writes
 * first-run defaults, then pushes many keys through applyPreferenceChange to refresh their
 * summaries. Later edits arrive in onSharedPreferenceChanged, which also calls
 * applyPreferenceChange; it rejects some choices by restoring the remembered favorite, tappingBar
 * or often value and sets needsServiceRestart. onDestroy unregisters the listener, stores the
 * language in use and starts FbService when that flag is set.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.preference.MultiListPreference;
import org.zalnerex.fbnotificationsFree.service.FbReceiver;
import org.zalnerex.fbnotificationsFree.service.FbService;

/**
 * The preferences screen
 */
public class Preferences extends PreferenceActivity 
	implements OnSharedPreferenceChangeListener {
	
    /**
     * Tag passed to FileLogger so this screen's entries can be told apart in the log.
     */
    static String TAG = "FbnFreePreferences";
    
    // For changing language at runtime
    private Locale locale = null;
    
    /**
     * Assigned at the start of onCreate; every later method reads it, so it is non-null from then
     * on.
     */
    SharedPreferences prefs = null;
    /**
     * Last accepted p_fav value, written back to the preference when a rejected value is chosen.
     */
    private String favorite = null;
    private String tappingBar = null;
    /**
     * Last accepted p_often string; it is compared with the new value to spot a real change, such
     * as going to "0" or back from it.
     */
    private String often = null;
    /**
     * Set by applyPreferenceChange and read only in onDestroy, so a restart happens once, when the
     * screen is closed.
     */
    private boolean needsServiceRestart = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Update locale
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The locale is changed before addPreferencesFromResource below, so the preference titles
		// load in the chosen language.
		Configuration conf = getBaseContext().getResources().getConfiguration();
		if(conf != null && conf.locale != null) {
			String pref = prefs.getString("p_lang", "default");
			
			// If we don't have it, this should be to the device's locale
			if(!prefs.contains("p_syslang")) {
				// Written only while the key is absent, and before any custom locale is applied
				// below, so it holds the configuration's language at that moment.
				Editor editor = this.prefs.edit();
				editor.putString("p_syslang", conf.locale.getLanguage());
				editor.commit();
			}
			
			FileLogger.getInstance().log(TAG, "System locale: " + prefs.getString("p_syslang", "")
				+ ", Current locale: " + conf.locale.toString()
				+ ", custom locale: " + pref, true);
			
			// No need to change to system default - we never changed away from it
			if(pref != null && !pref.equals("default") && !conf.locale.getLanguage().equals(pref)) {
				FileLogger.getInstance().log(TAG, "  -- Setting new locale: " + pref, true);
				// Make this the default, since new activities won't have any custom
				// locale set to them
				locale = new Locale(pref);
				Locale.setDefault(locale);
				conf.locale = locale;
				getBaseContext().getResources().updateConfiguration(conf, 
						getBaseContext().getResources().getDisplayMetrics());
			}
		}
		
		// Must run before the findPreference calls below, which look up keys from this resource.
		addPreferencesFromResource(R.xml.preferences);
		// Paired with the unregister call in onDestroy; every commit made while registered,
		// including this class's own, can reach onSharedPreferenceChanged.
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		
		// The "gingerbread" key only marks that p_icons was seeded, so this block runs once per
		// install.
		if(!this.prefs.contains("gingerbread")) {
			Editor editor = this.prefs.edit();
			// p_icons must exist in the resource, since setChecked is called on it with no null
			// check.
			CheckBoxPreference p_icons = (CheckBoxPreference) this.findPreference("p_icons");
			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
				FileLogger.getInstance().log(TAG, 
						"Disabling Gingerbread-style icons by default");
				p_icons.setChecked(false);
			} else {
				FileLogger.getInstance().log(TAG, 
						"Enabling Gingerbread-style icons by default");
				p_icons.setChecked(true);
			}
			// The editor stores only the marker; the checkbox's setChecked persists its own value.
			editor.putBoolean("gingerbread", true);
			editor.commit();
		}
		
		NotificationDatabase ndb = NotificationDatabase.getInstance(this);
		
		// p_reset button
		Preference button = this.findPreference("p_reset");
		if(button != null) {
			// If there is no account, we shouldn't allow them to reset
			if(ndb != null && ndb.getAccountId() != null) {
				button.setEnabled(true);
				button.setOnPreferenceClickListener(new ResetPreferenceListener(this));
			} else {
				button.setEnabled(false);
			}
		}
		
		// p_testbar button listener
		button = this.findPreference("p_testbar");
		if(button != null) {
			button.setOnPreferenceClickListener(new TestNotificationListener(this));
		}
		
		// p_buypro button listener
		button = this.findPreference("p_buypro");
		if(button != null) {
			button.setEnabled(true);
			button.setOnPreferenceClickListener(new BuyProPreferenceListener(this));
		}
		
		// p_testpopup button listener
		button = this.findPreference("p_testpopup");
		if(button != null) {
			button.setEnabled(true);
			button.setOnPreferenceClickListener(new PopupPreferenceListener(this));
		}
		
		// Don't allow user to change this in the free version
		CheckBoxPreference cb = (CheckBoxPreference) this.findPreference("p_friends");
		if(cb != null) {
			cb.setChecked(false);
			cb.setEnabled(false);
		}
	}
	
    /**
     * Sets the default values on first run and refreshes the preference summaries
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
		// A missing "version" key marks a first run; if the package lookup fails, version is not
		// stored and these defaults are written again on the next start.
		if(!prefs.contains("version")) {
			Editor editor = prefs.edit();
			try {    
				PackageInfo pi = getPackageManager().getPackageInfo(
						getPackageName(), // The package
						PackageManager.GET_META_DATA);
				editor.putInt("version", pi.versionCode);
			} catch(NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Set the default values
			((CheckBoxPreference) this.findPreference("p_autostart")).setChecked(true);
			((CheckBoxPreference) this.findPreference("p_dogetnots")).setChecked(true);
			((ListPreference) this.findPreference("p_allowednet")).setValue("whatev");
			((CheckBoxPreference) this.findPreference("p_allowroam")).setChecked(false);
			((ListPreference) this.findPreference("p_often")).setValue("20");
			((ListPreference) this.findPreference("p_fav")).setValue("ask");
			((CheckBoxPreference) this.findPreference("p_nots")).setChecked(true);
			((CheckBoxPreference) this.findPreference("p_friends")).setChecked(true);
			((CheckBoxPreference) this.findPreference("p_events")).setChecked(true);
			((CheckBoxPreference) this.findPreference("p_inbox")).setChecked(true);
			((CheckBoxPreference) this.findPreference("p_bday")).setChecked(false);
			((CheckBoxPreference) this.findPreference("p_pokes")).setChecked(false);
			((CheckBoxPreference) this.findPreference("p_enablebar")).setChecked(true);
			CheckBoxPreference p_icons = (CheckBoxPreference) this.findPreference("p_icons");
			// Same rule as the one-time seeding in onCreate: checked only from Gingerbread up.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
				p_icons.setChecked(false);
			} else {
				p_icons.setChecked(true);
			}
			((CheckBoxPreference) this.findPreference("p_led")).setChecked(true);
			((ListPreference) this.findPreference("p_ledcolor")).setValue("green");
			((CheckBoxPreference) this.findPreference("p_vibrate")).setChecked(true);
			((ListPreference) this.findPreference("p_pattern")).setValue("default");
			((CheckBoxPreference) this.findPreference("p_sound")).setChecked(true);
			((RingtonePreference) this.findPreference("p_ring")).setDefaultValue(
					android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
			((ListPreference) this.findPreference("p_tappingbar")).setValue("ask");
			((ListPreference) this.findPreference("p_clearbar2")).setValue("ignore");
			((CheckBoxPreference) this.findPreference("p_enablepopup")).setChecked(false);
			((CheckBoxPreference) this.findPreference("p_lock")).setChecked(false);
			((CheckBoxPreference) this.findPreference("p_wake")).setChecked(false);
			((ListPreference) this.findPreference("p_tappingpopup")).setValue("ask");
			((CheckBoxPreference) this.findPreference("p_nightmode")).setChecked(false);
			((CheckBoxPreference) this.findPreference("p_lastnext")).setChecked(true);
			// Commits the version number; the preference setters above have already persisted
			// their own values.
			editor.commit();
		}
		
    	// Make sure network settings are accurately reported
    	this.applyPreferenceChange("p_allowednet");
    	// And keep track of how often they want us to be checking in case they
    	// go to zero and then replenish it again 
    	this.often = this.prefs.getString("p_often", "20");
		// Each call below only refreshes one key's summary or dependent state, as no preference
		// was edited.
		this.applyPreferenceChange("p_versioning");
    	this.applyPreferenceChange("p_clearbar2");
    	this.applyPreferenceChange("p_cache");
    	this.applyPreferenceChange("p_lang");
    	// this.often was set just above from the stored value, so the changed-value test in
    	// applyPreferenceChange fails and opening the screen neither cancels the alarm nor flags a
    	// restart.
    	this.applyPreferenceChange("p_often");
    	this.applyPreferenceChange("p_nightmode");
    	this.applyPreferenceChange("p_nightstart");
    	this.applyPreferenceChange("p_nightend");
    	this.applyPreferenceChange("p_fav");
    	this.applyPreferenceChange("p_ledcolor");
    	this.applyPreferenceChange("p_pattern");
    	this.applyPreferenceChange("p_ring");
    	this.applyPreferenceChange("p_barnots");
		this.applyPreferenceChange("p_tappingbar");
    	this.applyPreferenceChange("p_popupnots");
    	this.applyPreferenceChange("p_tappingpopup");
    	this.applyPreferenceChange("p_theme");
	
		// Google Analytics
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    /**
     * Google analytics
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop();
    }
    
    /**
     * Saves the current language and restarts the service if a preference
     * needs it
     */
    @Override
    protected void onDestroy()
    {
		super.onDestroy();
    	// Unregistered here so later edits made elsewhere no longer call back into a destroyed
    	// activity.
    	this.prefs.unregisterOnSharedPreferenceChangeListener(this);
    	
    	// Remember the language in use
		Editor editor = this.prefs.edit();
		// Reads the current configuration, which holds the custom locale if onCreate applied one.
		editor.putString("p_prevlang", getBaseContext().getResources().
			getConfiguration().locale.getLanguage());
		editor.commit();
    	
    	// And if a preference was changed, restart the service
    	if(this.needsServiceRestart) {
    		// Only started when a change needed it; starting an already running service delivers a
    		// new start request to it.
    		Intent startIntent = new Intent(this, FbService.class);
			this.startService(startIntent);
    	}
    }
    
    /**
     * Called when a preference changes; updates the preferences screen
     * @param sharedPreferences
     * 	The changed SharedPreferences
     * @param key
     * 	The key of the changed preference
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// An absent p_news counts as on, so the confirmation only appears after it is explicitly
    	// turned off; the two listeners handle the yes and no answers.
    	if(key.equals("p_news")) {
        	if(!prefs.getBoolean("p_news", true)) {
        		// Ask the user to confirm turning off news
        		new AlertDialog.Builder(this)
	    		.setTitle(R.string.pref_news)
			    .setMessage(R.string.pref_news_really)
			    .setCancelable(false)
			    .setPositiveButton(android.R.string.yes, new NewsDialogListener(this))
			    .setNegativeButton(android.R.string.no, new EnableNewsListener(this))
			    .setIcon(R.drawable.icon)
			    .show();
        	}
        }
    	// Runs for every key, including p_news; keys with no branch are ignored.
    	this.applyPreferenceChange(key);
    }
    
    /**
     * Apply the user's preference change
     * @param key
     * 	The preference key to update
     */
    private void applyPreferenceChange(String key) {
    	// A null key does nothing.
    	if(key != null) {
    		// Background service preferences
    		if(key.equals("p_dogetnots")) {
    			// Restart the service to apply the change
    			this.needsServiceRestart = true;
    		} else if(key.equals("p_allowednet")) {
    			ListPreference p_allowednet = (ListPreference) this.findPreference("p_allowednet");
        		if(p_allowednet != null) {
        			// Set the subtext to the CharSequence representing the current selection
        			p_allowednet.setSummary(p_allowednet.getEntry());
        		
        			// Disable the roaming setting if WiFi only is selected
        			CheckBoxPreference p_allowroam = (CheckBoxPreference 
        				) this.findPreference("p_allowroam");
        			if(p_allowroam != null) {
        				// Only "wifi" disables the roaming checkbox; any other value enables it.
        				if(p_allowednet.getValue().equals("wifi")) {
        					p_allowroam.setEnabled(false);
        				} else {
        					p_allowroam.setEnabled(true);
        				}
        				// Because onStart applies p_allowednet on every open, this flag is set
        				// whenever both preferences exist, even with no edit.
        				this.needsServiceRestart = true;
        			}
        		}
        	} else if(key.equals("p_often")) {
    			ListPreference p_often = (ListPreference) this.findPreference("p_often");
    			if(p_often != null) {
    				// Set the summary text
    				String sValue = prefs.getString("p_often", "20");
    				// A value that won't parse keeps 20 and therefore takes the accepted branch.
    				int iValue = 20;
    				try {
    					iValue = Integer.parseInt(sValue);
    				} catch(NumberFormatException nfe) {
    				}
    				// For example "10" is rejected: the previous value in this.often is restored
    				// and a getfull toast shown; "0" and values of 20 or more are accepted.
    				if(iValue > 0 && iValue < 20) {
    					// Intervals under 20 aren't allowed here; restore the previous value
    					Editor editor = prefs.edit();
    					p_often.setValue(this.often);
    					editor.commit();
    					Toast.makeText(this, R.string.getfull, Toast.LENGTH_LONG).show();
    				} else {
    					p_often.setSummary(p_often.getEntry());
    					
    					// And apply it in case we're going from 0 to non-zero
    					if(!sValue.equals(this.often)) {
    						// Updated only on a real change, so re-applying the same value does
    						// nothing further.
    						this.often = sValue;
    						// "0" stops scheduled checks: the pending alarm is cancelled now
    						// instead of waiting for the next restart.
    						if(this.often.equals("0")) {
    							// Cancel the pending intent, if there is one,
    							// right away so that it doesn't actually
    							// execute
    							Intent startIntent = new Intent();
    							startIntent.setAction(FbReceiver.START_SERVICE_ACTION);
    							
    							// Built with the same action and request code as the scheduled
    							// broadcast, so it refers to that alarm and am.cancel removes it.
    							PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
    								FbService.broadcastRequestCode, startIntent, 
    								PendingIntent.FLAG_CANCEL_CURRENT);
    							
    							AlarmManager am = (AlarmManager) this.getSystemService(
    		                		Context.ALARM_SERVICE);
    							am.cancel(pendingIntent);
    							
    							// Clear the next attempt time
    							NotificationDatabase db = 
									NotificationDatabase.getInstance(this);
    							// Zero clears the stored time of the next check.
    							db.setNextAttempt(0L);
    						} else {
    							// Check if we have a registered account first
        						NotificationDatabase db = NotificationDatabase.
        							getInstance(this);
	        					// A null token or "updateme" counts as no registered account, so
	        					// no restart is flagged for the new interval.
	        					if(db != null && db.getAccessToken() != null
	        							&& !db.getAccessToken().equals("updateme")) {
	        						// Apply changes immediately
		        					this.needsServiceRestart = true;
		        				} 
    						}
    					}
    				}
    			}
    		
    		// Content preferences
    		} else if(key.equals("p_fav")) {
    			ListPreference p_fav = (ListPreference) this.findPreference("p_fav");
    			if(p_fav != null) {
    				// Favorite preference
    				String sValue = prefs.getString("p_fav", "ask");
    				// These values are refused here: the last accepted value is put back and a
    				// getfull toast shown.
    				if(sValue.equals("friendcaster") || sValue.equals("stream")
    						|| sValue.equals("seesmic") 
	    					|| sValue.equals("custom")) {
	    				Editor editor = prefs.edit();
	                	p_fav.setValue(this.favorite);
	                	editor.commit();
	                	Toast.makeText(this, R.string.getfull, Toast.LENGTH_LONG).show();
    				} else {
    					// Remember what it was set to last
        				this.favorite = sValue;
        				// "wap" is stored as "mobile"; that write can re-enter this method through
        				// the change listener with "mobile" before the summary below is set.
        				if(this.favorite.equals("wap")) {
        					Editor editor = prefs.edit();
        					p_fav.setValue("mobile");
        					editor.commit();
        				}
        				
	    				// Set the summary text
	    				p_fav.setSummary(p_fav.getEntry());
    				}
    			}
    		} else if(key.equals("p_ledcolor")) {
    			ListPreference p_ledcolor = (ListPreference) this.findPreference("p_ledcolor");
    			if(p_ledcolor != null) {
    				// Set the summary text
    				p_ledcolor.setSummary(p_ledcolor.getEntry());
    			}
    		} else if(key.equals("p_pattern")) {
    			ListPreference p_pattern = (ListPreference) this.findPreference("p_pattern");
    			if(p_pattern != null) {
    				// Set the summary text
    				p_pattern.setSummary(p_pattern.getEntry());
    			}
    		} else if(key.equals("p_ring")) {
    			// With no stored ringtone the summary shows pref_ring_sum; if the URI resolves to
    			// no ringtone, the old summary stays.
    			RingtonePreference p_ring = (RingtonePreference) this.findPreference("p_ring");
    			if(p_ring != null) {
    				String sValue = prefs.getString(key, "");
    				// An empty value means the default notification sound
    				if(sValue == null || sValue.equals("")) {
    					p_ring.setSummary(R.string.pref_ring_sum);
    				} else {
	    				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(sValue));
						if(ringtone != null) {
							p_ring.setSummary(ringtone.getTitle(this));
						}
    				}
    			}
    		} else if(key.equals("p_cache")) {
    			ListPreference p_cache = (ListPreference) this.findPreference("p_cache");
    			if(p_cache != null) {
    				p_cache.setSummary(p_cache.getEntry());
    				// The cache location is updated right away, not on the next service run.
    				ImageCache ic = ImageCache.getInstance(this);
    				// Update the cache object to its new location right away
    				ic.setCacheLocation(p_cache.getValue());
    			}
    		} else if(key.equals("p_lang")) {
    			ListPreference p_lang = (ListPreference) this.findPreference("p_lang");
    			if(p_lang != null) {
    				p_lang.setSummary(p_lang.getEntry());
    			}
    		} else if(key.equals("p_versioning")) {
    			ListPreference p_ver = (ListPreference) this.findPreference(
    					"p_versioning");
    			if(p_ver != null) {
    				p_ver.setSummary(p_ver.getEntry());
    			}
    		} else if(key.equals("p_clearbar2")) {
    			ListPreference p_clearbar = (ListPreference) this.findPreference("p_clearbar2");
    			if(p_clearbar != null) {
    				p_clearbar.setSummary(p_clearbar.getEntry());
    			}
    		} else if(key.equals("p_barnots")) {
    			MultiListPreference p_barnots = (MultiListPreference) this.findPreference(
					"p_barnots");
				if(p_barnots != null) {
					// formatSummary gets the texts for the no-notifications and all-notifications
					// cases.
					p_barnots.setSummary(p_barnots.formatSummary(
						this.getString(R.string.pref_nonots),
						this.getString(R.string.pref_allnots)));
				}
    		} else if(key.equals("p_tappingbar")) {
    			ListPreference p_gotofrombar = (ListPreference) this.findPreference("p_tappingbar");
    			if(p_gotofrombar != null) {
    				String sValue = prefs.getString("p_tappingbar", "ask");
    				// Same rule as p_fav except that "stream" is accepted here.
    				if(sValue.equals("friendcaster") || sValue.equals("seesmic") 
	    					|| sValue.equals("custom")) {
	    				Editor editor = prefs.edit();
	                	p_gotofrombar.setValue(this.tappingBar);
	                	editor.commit();
	                	Toast.makeText(this, R.string.getfull, Toast.LENGTH_LONG).show();
    				} else {
    					// Remember what it was set to last
        				this.tappingBar = sValue;
        				if(this.tappingBar.equals("wap")) {
        					Editor editor = prefs.edit();
        					p_gotofrombar.setValue("mobile");
        					editor.commit();
        				}
        				
	    				// Set the summary text
	    				p_gotofrombar.setSummary(p_gotofrombar.getEntry());
    				}
    			}
    		} else if(key.equals("p_popupnots")) {
    			MultiListPreference p_popupnots = (MultiListPreference) this.findPreference(
					"p_popupnots");
				if(p_popupnots != null) {
					p_popupnots.setSummary(p_popupnots.formatSummary(
						this.getString(R.string.pref_nonots),
						this.getString(R.string.pref_allnots)));
				}
    		} else if(key.equals("p_theme")) {
    			ListPreference p_theme = (ListPreference) this.findPreference("p_theme");
    			if(p_theme != null) {
    				p_theme.setSummary(p_theme.getEntry());
    			}
    		}
    	}
    }
    
    /**
     * Reapplies the custom locale, if one is set, when the configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// locale is set only when onCreate applied a custom language; reapplying it keeps a
    	// configuration change such as a rotation from reverting the screen to the system
    	// language.
    	if(locale != null)
    	{
    		newConfig.locale = locale;
    		Locale.setDefault(locale);
    		this.getBaseContext().getResources()
    			.updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
    	}
    }
}
