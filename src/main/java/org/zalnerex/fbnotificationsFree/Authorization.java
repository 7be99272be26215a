/*
 * Runs the Facebook sign-in step and reports the outcome to the caller through setResult codes.
 * When the launching intent carries a wholeUrl extra, onCreate reads the token or error out of
 * that URL, looks up the account id through FacebookApi, stores id and token in
 * NotificationDatabase and finishes at once. Otherwise it prepares a WebView, and onStart loads
 * authUrl into it. The dialog extra switches between a title-less touch dialog and a full page
 * with a desktop user agent that onDestroy puts back, and a p_lang preference overrides the
 * locale.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.service.FbService;

public class Authorization extends Activity {
	
	static String logTag = "FbnFreeAuthorization";
	
	/**
	 * Codes passed to setResult: 1 is success, 0 and -9 are the cancel codes for page and dialog
	 * mode, and the other negatives name what was found in the redirect URL.
	 */
	public static int RESULT_SUCCESS = 1;
	public static int RESULT_NO_DIALOG_CANCEL = 0;
	public static int RESULT_CANCELLED = -9;
	public static int RESULT_ERROR_UNKNOWN = -1;
	public static int RESULT_USER_DENIED = -2;
	public static int RESULT_TOKEN_MISSING = -3;
	public static int RESULT_NO_ID = -4;
	public static int RESULT_ERROR_OTHER = -5;
	public static int RESULT_BANNED = -6;
	
	/**
	 * Non-final and static, so a rewrite persists across instances. Outside dialog mode onCreate
	 * swaps display=touch for display=page; dialog mode loads it with display=touch again.
	 */
	public static String authUrl = "https://www.facebook.com/v2.0/dialog/oauth?client_id=YOUR_APP_ID&redirect_uri=http://auth.example/success.html&scope=manage_notifications,public_profile,user_events,user_groups,user_likes,user_friends,read_mailbox,offline_access,read_stream,publish_stream,publish_actions,user_notes,user_photos,user_videos,user_relationships,user_status,user_birthday,read_friendlists&response_type=token&display=touch";
	
	private Locale customLocale = null;
    
	/**
	 * Overwritten in onCreate from the dialog extra, which defaults to false, so the true here
	 * never survives creation.
	 */
	boolean dialogMode = true;
	boolean started = false;
	NotificationDatabase dataStore = null;
	FacebookApi tokenHelper = null;
	
	ProgressDialog progressDialog = null;
	
	private String savedUserAgent = null;
	// desktop UA used when not in dialog mode
	private String userAgent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Handling extra parameters
		Intent i = getIntent();
		dialogMode = i.getBooleanExtra("dialog", false);
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Custom locale from the p_lang preference
		Configuration myConfig = this.getBaseContext().getResources().getConfiguration();
        if (myConfig != null && myConfig.locale != null)
        {
        	String requestedLang = settings.getString("p_lang", "default");
        	
        	FileLogger.getInstance().log(logTag, "Current locale: " + myConfig.locale.toString() + ", custom locale: " + requestedLang, true);
        	
        	if (requestedLang != null && !requestedLang.equals("default"))
        	{
        		// Only a differing language sets customLocale, so onConfigurationChanged does
        		// nothing when the system already matches.
        		if (!myConfig.locale.getLanguage().equals(requestedLang))
        		{
        			FileLogger.getInstance().log(logTag, "  -- Setting new locale: " + requestedLang, true);
        			
		        	customLocale = new Locale(requestedLang);
		        	Locale.setDefault(customLocale);
		    		myConfig.locale = customLocale;
		    		// Done before super.onCreate and setContentView, so strings and layouts loaded
		    		// afterwards come from the chosen language.
		    		this.getBaseContext().getResources().updateConfiguration(myConfig, this.getBaseContext().getResources().getDisplayMetrics());
        		}
        	}
        }
		
		// Clear the reauthorization notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(FbService.reauthNotificationId);
		
		FileLogger.getInstance().log(logTag, "Requested authorization (dialog=" + dialogMode + ")");
		 
		if (!dialogMode) {
			// A theme takes effect only if set before the window is created, hence before
			// super.onCreate.
			super.setTheme(android.R.style.Theme_Light);
		}

        super.onCreate(savedInstanceState);
        
        NetworkHelper.getInstance();
        // Without network the activity finishes with the mode's cancel code and builds no views; a
        // finish inside onCreate means onStart never runs.
        if (!NetworkHelper.isNetworkAllowed(getApplicationContext())) {
        	Toast.makeText(this, R.string.nonet, Toast.LENGTH_SHORT).show();
        	setResult(dialogMode ? Authorization.RESULT_CANCELLED : Authorization.RESULT_NO_DIALOG_CANCEL);
        	finish();
        }
        else
        {
        	// requestWindowFeature must come before setContentView, or Android rejects it.
        	if (dialogMode) {
        		// No title bar in dialog mode
        		requestWindowFeature(Window.FEATURE_NO_TITLE);
        	}
        	else {
        		setTitle(R.string.t_auth);
        	}
			
			setContentView(R.layout.auth);
			
			// Cancellation is the default result, so closing the page without a later setResult
			// reports -9 in dialog mode and 0 otherwise.
			setResult(dialogMode ? Authorization.RESULT_CANCELLED : Authorization.RESULT_NO_DIALOG_CANCEL);

			dataStore = NotificationDatabase.getInstance(this);
			tokenHelper = FacebookApi.getInstance(); // global singleton;
			
			// Prepare preferences
			SharedPreferences.Editor editor = settings.edit();
			
			// These flags are written only when absent, so a value changed later survives each new
			// sign-in.
			if (!settings.contains("bday")) {
				editor.putBoolean("bday", true);
				editor.commit();
			}
	
			if (!settings.contains("api20")) {
				editor.putBoolean("api20", true);
				editor.commit();
			}
			
			if (!settings.contains("closefriendsfix")) {
				editor.putBoolean("closefriendsfix", true);
				editor.commit();
			}
	
			// Reset preferences
	    	editor.putBoolean("auth_alt", false);
	    	editor.putBoolean("auth_alt_view", false);
			editor.putBoolean("auth_extended", false);
			editor.commit();
	
			String wholeUrl = getIntent().getStringExtra("wholeUrl");
			
			// A wholeUrl extra holds an already captured redirect URL, so it is parsed here and no
			// page is shown; every branch ends in finish, which skips onStart.
			if (wholeUrl != null) {
				if (wholeUrl.contains("access_token")) {
					int begin = wholeUrl.indexOf("access_token=");
					begin = wholeUrl.indexOf("=", begin) + 1;
					int end = wholeUrl.indexOf("&", begin);
					
					// Example: for a URL ending in #access_token=abc&expires_in=60, begin lands
					// after the = following access_token and end at the next &, giving abc; with
					// no & after it the rest of the URL is taken.
					String token = end == -1 ? wholeUrl.substring(begin) : wholeUrl.substring(begin, end);
					
					if (token == null) {
						FileLogger.getInstance().log(logTag, "Token is null...", true);
						setResult(Authorization.RESULT_TOKEN_MISSING);
						finish();
						return;
					}
					
					// Try ID
					String id = tokenHelper.getMyId(token);
					// getMyId is called up to three times, stopping at the first non-null id.
					if (id == null) {
						FileLogger.getInstance().log(logTag, "ID is null? trying again...", true);
						id = tokenHelper.getMyId(token);
					}
					if (id == null) {
						FileLogger.getInstance().log(logTag, "ID is null again?? trying for the last time...", true);
						id = tokenHelper.getMyId(token);
					}
					
					// Id and token are stored before checkPermissions runs, and RESULT_SUCCESS is
					// set only after both return.
					if (id != null) {
						// Save everything
						dataStore.saveAccount(id, token);
						FileLogger.getInstance().log(logTag, "Success!", true);
						
						// Check permissions
						tokenHelper.checkPermissions(token);

						setResult(Authorization.RESULT_SUCCESS);
						finish();
					}
					else {
						FileLogger.getInstance().log(logTag, "ID is null... (is the token valid?)", true);
						setResult(Authorization.RESULT_NO_ID);
						finish();
					}
				}
				else if (wholeUrl.contains("error_reason") || wholeUrl.contains("error_code")) {
					// user_denied is tested first, so a URL naming both it and banned reports
					// USER_DENIED; visible or banned give RESULT_BANNED, any other error
					// RESULT_ERROR_UNKNOWN.
					FileLogger.getInstance().log(logTag, "Found error_reason...", true);
					
					if (wholeUrl.contains("user_denied")) {
						FileLogger.getInstance().log(logTag, "  -- User denied the request?", true);
						setResult(Authorization.RESULT_USER_DENIED);
					}
					else if ((wholeUrl.contains("visible") || wholeUrl.contains("banned"))) {
						setResult(Authorization.RESULT_BANNED);
					}
					else {
						setResult(Authorization.RESULT_ERROR_UNKNOWN);
					}
					finish();
				}
				else {
					// A redirect with neither a token nor an error marker counts as an unknown
					// error.
					setResult(Authorization.RESULT_ERROR_UNKNOWN);
					finish();
				}
			}
			else {
				WebView webView = (WebView)(findViewById(R.id.webView1));

				// Outside dialog mode use a desktop UA and the page display
				if (!dialogMode) {
					// The WebView's own user agent is kept for onDestroy; savedUserAgent stays
					// null in dialog mode, which is what onDestroy tests.
					savedUserAgent = webView.getSettings().getUserAgentString();
					webView.getSettings().setUserAgentString(userAgent);
					FileLogger.getInstance().log(logTag, "UserAgent: " + webView.getSettings().getUserAgentString(), true);
					Authorization.authUrl = Authorization.authUrl.replace("display=touch", "display=page");
				}
				webView.clearSslPreferences();
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new AuthorizationWebClient(this));
		        webView.setWebChromeClient(new AuthConsoleClient(this));
			}
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		
		((WebView)(findViewById(R.id.webView1))).loadUrl(dialogMode ? Authorization.authUrl.replace("display=page", "display=touch") : Authorization.authUrl);
		if (!dialogMode) {
			Toast.makeText(this, R.string.authing, Toast.LENGTH_SHORT).show();
		}

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
		super.onConfigurationChanged(newConfig);
		
		// customLocale is set only when onCreate switched languages; a configuration change such
		// as rotation carries the system locale, so the override is applied again.
		if (customLocale != null)
		{
			newConfig.locale = customLocale;
			Locale.setDefault(customLocale);
			this.getBaseContext().getResources().updateConfiguration(newConfig, this.getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Set only on the page-mode WebView path, so exits that never set up the view skip this
		// lookup.
		if (savedUserAgent != null) {
			// return to the original UA
			WebView webView = (WebView)(findViewById(R.id.webView1));
			FileLogger.getInstance().log(logTag, "Setting back UA: " + savedUserAgent);
			webView.getSettings().setUserAgentString(savedUserAgent);
		}
		
		super.onDestroy();
	}
}
