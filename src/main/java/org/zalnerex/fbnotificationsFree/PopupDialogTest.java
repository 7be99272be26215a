package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.Locale;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Shows a sample popup notification so the user can see how
 * popups look.
 */
public class PopupDialogTest extends Activity {

	/**
	 * Log tag passed to every FileLogger call in this class.
	 */
	static String TAG = "FbPopupDialogTest";
	
	// For changing language at runtime
	private Locale locale = null;
	// Set in onRestart() so the following onStart() is ignored
	private boolean restarted = false;
	
	/**
	 * Fixed sample content. The dialog always shows this title and text, never real notification
	 * data.
	 */
	private String title = "Alex Sample commented on your Wall post.";
	private String popupText = "this is the popup you could get installing the Pro version of the app!";
	
	// Main layout
	private LinearLayout rootLayout = null;
	private ScrollView scrollView = null;
	private LinearLayout messageLayout = null;
	// Regular dialog button layouts
	private LinearLayout topButtons = null;
	private LinearLayout bottomButtons = null;
	private Button openButton = null;
	Button markButton = null;
	private Button closeButton = null;
	private Button nextButton = null;
	
	/**
	 * Non-null once onStart() has built and shown the dialog. onCreate() and onStart() both read
	 * this to tell a first show from a repeat call.
	 */
	AlertDialog dialog = null;
	// Notification sound
	private MediaPlayer mediaPlayer = null;

	/**
	 * Builds the popup layout with the sample text and the buttons
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Update locale
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The custom language is applied here, before any view is built, so button labels loaded
		// from resources use it.
		Configuration conf = getBaseContext().getResources().getConfiguration();
		if(conf != null && conf.locale != null) {
			String pref = prefs.getString("p_lang", "default");
			
			FileLogger.getInstance().log(TAG, "Current locale: " + conf.locale.toString()
				+ ", custom locale: " + pref, true);
			
			// No need to change to system default - we never changed away from it
			if(pref != null && !pref.equals("default") && !conf.locale.getLanguage().equals(pref)) {
				FileLogger.getInstance().log(TAG, "  -- Setting new locale: " + pref, true);
				// Make this the default, since new activities won't have any custom
				// locale set to them
				locale = new Locale(pref);
				Locale.setDefault(locale);
				conf.locale = locale;
				// Changes the resources of the base context only. The stored locale field is
				// reapplied in onConfigurationChanged() so a rotation does not fall back to the
				// system language.
				getBaseContext().getResources().updateConfiguration(conf, 
						getBaseContext().getResources().getDisplayMetrics());
			}
		}
		
		// Prepare the layout
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		scrollView = new ScrollView(this);
		// A weight of 1.0 lets the scroll view take the spare height, so long text scrolls and the
		// button rows below stay on screen.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		topButtons = new LinearLayout(this);
		// The same side padding on both rows keeps the top and bottom buttons lined up.
		topButtons.setPadding(5, 0, 5, 0);
		bottomButtons = new LinearLayout(this);
		bottomButtons.setPadding(5, 0, 5, 0);
		
		// Prepare the buttons
		openButton = new Button(this);
		openButton.setText(R.string.popup_open);
		// FILL_PARENT with a weight of 1.0 on every button splits each row evenly between its two
		// buttons.
		openButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f));
		topButtons.addView(openButton);
		
		markButton = new Button(this);
		markButton.setText(R.string.popup_mark);
		markButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f));
		topButtons.addView(markButton); 
		
		nextButton = new Button(this);
		nextButton.setText(R.string.popup_next);
		nextButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f));
		bottomButtons.addView(nextButton); 
		
		closeButton = new Button(this);
		closeButton.setText(R.string.popup_close);
		closeButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f));
		bottomButtons.addView(closeButton);
		
		// Add a stylish divider
		ImageView divider = new ImageView(this);
		// The divider sits between the scrolling text and the button rows.
		divider.setImageResource(android.R.drawable.divider_horizontal_dark);
		divider.setPadding(0, 5, 0, 5);
	
		// Create the message layout, or clear the existing one
		if(messageLayout == null) {
			messageLayout = new LinearLayout(this);
			messageLayout.setOrientation(LinearLayout.VERTICAL);
		} else {
			// Clears the old text so reusing the layout never shows the sample line twice.
			messageLayout.removeAllViews();
		}
		
		// Add the text
		TextView popupTextView = new TextView(this);
		popupTextView.setPadding(10, 5, 10, 5);
		// The bullet prefix is added here, not in popupText.
		popupTextView.setText(" \u2022 " + popupText);
		messageLayout.addView(popupTextView);
		// On a fresh activity the dialog is still null, so Next is only disabled here when a
		// dialog already exists. onStart() disables it in either case.
		if(this.dialog != null) {
			// A dialog is already showing, so there is no next notification
			nextButton.setEnabled(false);
		}
		
		// Add the message layout to the scroll view
		scrollView.addView(messageLayout);
		
		// Add bottom buttons and scroll view to frame
		rootLayout.addView(scrollView);
		rootLayout.addView(divider);
		rootLayout.addView(topButtons);
		rootLayout.addView(bottomButtons);
	}

	/**
	 * Shows the popup dialog and plays the notification sound if enabled
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// onRestart() sets this flag, so returning from the background does not build a second
		// dialog or replay the sound.
		if(restarted) {
			// Ignore the onStart() that follows onRestart()
			restarted = false;
		} else {
			// If there is already a popup notification showing, ignore this call
			if(dialog != null) {
				FileLogger.getInstance().log(TAG, "We already have a popup notification, ignoring");
			} else {
				// Set the dialog to have callbacks
				dialog = new AlertDialog.Builder(this).create();
				dialog.setIcon(R.drawable.icon);
				dialog.setTitle(title);
				// rootLayout is built once in onCreate(), and this is its only parent. Giving it
				// to a second dialog would fail because a view can have only one parent.
				dialog.setView(rootLayout);
				dialog.setCancelable(true);
				// Back or an outside tap cancels the dialog, and cancelling goes through the same
				// cleanup listener.
				dialog.setOnCancelListener(new PopupCancelListener(this));
				dialog.show();
				
				// Listeners are attached after show(). They hold this activity, so every button
				// acts on this dialog.
				openButton.setOnClickListener(new PopupDismissListener(this));
				closeButton.setOnClickListener(new PopupCloseListener(this));
				
				// The test popup has no next notification
				nextButton.setEnabled(false);
				
				markButton.setOnClickListener(new PopupButtonDisableListener(this));
				
				// Play a sound if enabled
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Uses the popup's own sound switch, p_soundp, not the notification bar's p_sound.
				if(prefs.getBoolean("p_soundp", false)) {
					// Check to see if phone is in silent or vibrate mode
					AudioManager mgr = (AudioManager) 
						this.getSystemService(AUDIO_SERVICE);
	                
					// Silent and vibrate both count as not normal, so either mode suppresses the
					// sound entirely.
					if(mgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						// Phone is in silent or vibrate mode, so no sound
						FileLogger.getInstance().log(TAG, 
								"Phone is in silent or vibrate mode, not going to play any sound");
						// Goes on to the analytics call at the end of this branch, which onStop() pairs.
					} else {
	                	Uri uri = null;
	                	// An empty string is the "no choice made" value. It falls back to the
	                	// system default notification sound.
	                	String ringtone = prefs.getString("p_ringp", "");
	                	// Fall back to the default notification sound if none is set
	                	if(ringtone != null && !ringtone.equals("")) {
	                    	uri = Uri.parse(ringtone);
	                	} else {
	                		uri = Settings.System.DEFAULT_NOTIFICATION_URI;
	                	}
	                	
	                	if(uri != null) {
		                    // A new player is made for each popup, and the field holds on to it
		                    // while it plays.
		                    mediaPlayer = new MediaPlayer();
		                    try {
		                        mediaPlayer.setDataSource(this, uri);
		                        // And if it's not muted
		                        if(mgr.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
		                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		                            mediaPlayer.setLooping(false);
		                            // prepare() is synchronous and must run before start(). An
		                            // unreadable URI throws IOException here.
		                            mediaPlayer.prepare();
		                            mediaPlayer.start();
		                        }
		                    } catch (IllegalArgumentException e) {
		                    	// Any playback failure is only logged. The dialog is already
		                    	// showing and stays up without sound.
		                    	FileLogger.getInstance().logException(TAG, e);
		                    } catch (SecurityException e) {
		                    	FileLogger.getInstance().logException(TAG, e);
		                    } catch (IllegalStateException e) {
		                    	FileLogger.getInstance().logException(TAG, e);
		                    } catch (IOException e) {
		                    	FileLogger.getInstance().logException(TAG, e);
		                	}
	                	}
                    }
				}
				
				// Google Analytics
				EasyTracker.getInstance(this).activityStart(this);
			}
		}
	}
	
    /**
     * Google Analytics
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	// Pairs with the tracking call made in onStart().
    	EasyTracker.getInstance(this).activityStop();
    }
    
    /**
     * Marks the activity as restarted so the next onStart() call is ignored
     */
    @Override
    protected void onRestart() {
    	// Set before super.onRestart(), because the onStart() that follows must see it.
    	this.restarted = true;
    	super.onRestart();
    }
    
    /**
     * Drops the dismissed dialog and releases the notification sound
     */
    static void resetPopup(PopupDialogTest popup) {
    	popup.dialog = null;
    	if(popup.mediaPlayer != null) {
    		popup.mediaPlayer.release();
    		popup.mediaPlayer = null;
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            
            // Only an activity that switched away from the system language has a stored locale.
            // Otherwise the new configuration is left as the system gives it.
            if(locale != null)
            {
                // Without this, a configuration change such as rotation would bring back the
                // system language for this activity.
                newConfig.locale = locale;
                Locale.setDefault(locale);
                this.getBaseContext().getResources()
                	.updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
            }
    }
}
