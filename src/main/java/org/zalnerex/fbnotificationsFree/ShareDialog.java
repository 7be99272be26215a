/*
 * Builds a Facebook feed dialog URL from the intent's friend, url and description extras and shows
 * it in a WebView, either as a title-less dialog or as a light-themed activity. onCreate applies
 * the user's stored language, builds feedUrl, checks that the network may be used, and attaches
 * ShareWebViewClient and ShareDialogWebChromeClient to the web view. onStart then loads feedUrl.
 * The progressDialog field is package-visible, and clearProgressDialog drops the reference to it.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

/**
 * Shows the Facebook feed dialog in a web view, for sharing a link or posting on a wall.
 */
public class ShareDialog extends Activity {

	static String TAG = "FbnFreeShareDialog";
    /**
     * Result and error codes: success is positive, no result is zero and each error is a distinct
     * negative value.
     */
    public static int RESULT_SUCCESS = 1;
    public static int RESULT_NONE = 0;
    public static int ERROR_UNKNOWN = -1;
    public static int ERROR_NETWORK = -2;
    public static int ERROR_AUTH = -3;
    public static int ERROR_PERMISSION = -4;
    public static int ERROR_CANCELLED = -5;
    
	/**
	 * Set only when the stored language differs from the current one, and reapplied by
	 * onConfigurationChanged.
	 */
	private Locale appLocale = null;
    
	/**
	 * Set to true in onStart once the feed URL has been handed to the web view.
	 */
	boolean webViewStarted = false;
	
	
	String friendId = null;
	private String url = null;
    private String description = null;
    private String feedUrl = null;
    
    String lastPostId = null;

    ProgressDialog progressDialog = null;

    // Called by the web view clients once the progress dialog is gone.
    static void clearProgressDialog(ShareDialog dialog) {
        dialog.progressDialog = null;
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The locale is switched before super.onCreate and setContentView, so resources loaded for
    	// this screen use the chosen language. A p_lang of "default", or a language equal to the
    	// current one, leaves the configuration untouched.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	Configuration config = getBaseContext().getResources().getConfiguration();
    	if(config != null) {
    		if(config.locale != null) {
    			String lang = preferences.getString("p_lang", "default");
    			FileLogger.getInstance().log(ShareDialog.TAG, "Current locale: " +config.locale.toString() + ", custom locale: " + lang, true);
    		    if(lang != null && !lang.equals("default") && !config.locale.getLanguage().equals(lang)) {
    		        FileLogger.getInstance().log(ShareDialog.TAG, "  -- Setting new locale: " + lang, true);
    		    	appLocale = new Locale(lang);
        			Locale.setDefault(appLocale);
        			config.locale = appLocale;
        			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    			}
    		}
    	}
    	Intent intent = getIntent();
    	if(intent != null){
    		friendId = getIntent().getStringExtra("friend");
    		url = getIntent().getStringExtra("url");
    		description = getIntent().getStringExtra("description");
    	}
    	
    	// Each optional parameter ends with "&" so the next one, and finally redirect_uri, can be
    	// appended directly. The resulting order is app_id, to, link, caption, redirect_uri,
    	// display.
    	feedUrl = "https://www.facebook.com/dialog/feed/?app_id=YOUR_APP_ID&";
    	if(friendId != null && !friendId.equals("")) {
    		feedUrl = feedUrl + "to=" + friendId + "&";
    	}
    	if(url != null && !url.equals("")) {
        	String encoded = null;
			try {
				encoded = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				FileLogger.getInstance().logException(ShareDialog.TAG, e);
			}
			if(encoded == null) {
				encoded = url;
			}
    		feedUrl = feedUrl + "link=" + encoded + "&";
    	}
    	// The caption gets the same treatment, and URLEncoder turns spaces into "+", so "Nice
    	// read" is sent as "Nice+read".
    	if(description != null && !description.equals("")) {
    		String encodedCaption = null;
			try {
				encodedCaption = URLEncoder.encode(description, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				FileLogger.getInstance().logException(ShareDialog.TAG, e);
			}
			if(encodedCaption == null) {
				encodedCaption = description;
			}
    		feedUrl = feedUrl + "caption=" + encodedCaption + "&";
    	}
    	feedUrl = feedUrl + "redirect_uri=http://share.example/success.html&display=touch";
    	
    	
    	// as a dialog the window has no title, otherwise a light themed activity is shown
    	boolean isDialog = getIntent().getBooleanExtra("dialog", true);
    	FileLogger.getInstance().log(ShareDialog.TAG, "Share dialog (dialog="+isDialog+")");
    	// setTheme has to run before super.onCreate and setContentView to affect this window.
    	if(!isDialog) {
    		super.setTheme(android.R.style.Theme_Light);
    	}
    	super.onCreate(savedInstanceState);
    	
    	if(friendId != null) {
    		FileLogger.getInstance().log(ShareDialog.TAG, "Posting on: " + friendId, true);
    	}
    	if(url != null) {
    		FileLogger.getInstance().log(ShareDialog.TAG, "  -- " + url, true);
    	}
    	if(description != null) {
    		FileLogger.getInstance().log(ShareDialog.TAG, "  -- " + description, true);
    	}
    	
    	// When the network may not be used, the activity finishes here without a content view.
    	// Android then goes straight to onDestroy without calling onStart, so the web view lookup
    	// there is never reached.
    	NetworkHelper.getInstance();
    	if(!NetworkHelper.isNetworkAllowed(this.getApplicationContext())) {
    		Toast.makeText(ShareDialog.this, R.string.nonet, Toast.LENGTH_SHORT).show();
        	finish();
        } else{
        	if(isDialog) {
            	// requestWindowFeature must be called before setContentView, so both branches run
            	// ahead of it.
            	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	} else {
        		this.setTitle(R.string.pref_friends);
        	}
        	this.setContentView(R.layout.auth);
        	
        	WebView mWebView = (WebView) findViewById(R.id.webView1);
			
			// Clears any SSL error decisions stored in this web view before the dialog page loads.
			mWebView.clearSslPreferences();
			
			WebSettings settings = mWebView.getSettings();
			// The feed dialog page is loaded with JavaScript enabled.
			settings.setJavaScriptEnabled(true);

			mWebView.setWebViewClient(new ShareWebViewClient(this));
			
			mWebView.setWebChromeClient(new ShareDialogWebChromeClient(this));
        }
        
        
    }
    
    @Override
	protected void onStart()
	{
	   super.onStart();
	   // The URL is loaded on every start, so coming back to the activity reloads the feed dialog
	   // from scratch.
	   FileLogger.getInstance().log(ShareDialog.TAG, "Opening webview: " + feedUrl, true);
	   this.webViewStarted = true;
	   
	   WebView mWebView = (WebView) findViewById(R.id.webView1);
	   mWebView.loadUrl(feedUrl);
	   
	   Toast.makeText(ShareDialog.this, R.string.wait, Toast.LENGTH_LONG).show();
	   
	   // Paired with activityStop in onStop for analytics tracking of this screen.
	   EasyTracker.getInstance(this).activityStart(this);
	}
    
    @Override
	protected void onStop()
	{
       super.onStop();
       EasyTracker.getInstance(this).activityStop();
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A device configuration change brings back the system locale, so the custom locale chosen
        // in onCreate is pushed back into the new configuration.
        if(appLocale != null) {
        	newConfig.locale = appLocale;
        	Locale.setDefault(appLocale);
		    getBaseContext().getResources().updateConfiguration(newConfig, 
		      getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
