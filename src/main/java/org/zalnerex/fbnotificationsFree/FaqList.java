/*
 * Lists help entries read from an XML file kept in NotificationDatabase, with an ad banner above
 * them. On a fresh onStart it either parses the stored copy at once, when NetworkHelper reports no
 * network allowed, or shows a cancelable progress dialog and starts FaqLoadThread. loadFaq decodes
 * the Base64 text, parses it with FaqXmlHandler and hands the handler to FaqUpdateRunnable on the
 * UI thread. A banned extra sets bannedHighlight, Back asks whether the help was useful, and
 * showReportDialog collects a report text through listener classes.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.zalnerex.fbnotificationsFree.database.FaqEntry;
import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.xml.sax.SAXException;

public class FaqList extends Activity {
	
	static String logTag = "FbnFreeFAQ";
	
	private AdView adView = null;
	private Locale customLocale = null;

    boolean bannedHighlight = false;
    private boolean restarted = false;

	ArrayList<FaqEntry> faqItems = null;
	FaqAdapter faqAdapter = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Custom locale from the p_lang preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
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

        setContentView(R.layout.faq);
        setTitle(R.string.t_help);
        
        // Intent
        Intent intent = getIntent();
        if (intent != null) {
        	bannedHighlight = intent.getBooleanExtra("banned", false);
        	if (bannedHighlight)
        		FileLogger.getInstance().log(logTag, "User was banned, showing FAQ and highlighting the item", false);
        }
        
        faqItems = new ArrayList<FaqEntry>();
        faqAdapter = new FaqAdapter(this, this, faqItems);
        // With auto-notify off, adding to faqItems does not refresh the list; a
        // notifyDataSetChanged call is needed after filling it.
        faqAdapter.setNotifyOnChange(false);
        ListView lv = (ListView)findViewById(R.id.FaqItemsList);
        lv.setAdapter(faqAdapter);
        lv.setOnItemClickListener(new FaqItemClickListener(this));
        
        // Advert
		adView = new AdView(this);
		adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		adView.setAdUnitId(Main.adUnitId);
		LinearLayout ll = (LinearLayout)findViewById(R.id.FaqItems);
		// Index 0 places the banner above the list inside the FaqItems layout.
		ll.addView(adView, 0);
		
		// Create an ad request.
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		// Start loading the ad.
		adView.loadAd(adRequest);
    }
    
    @Override
    protected void onDestroy() {
    	// The banner is destroyed and dropped so it stops its work once the activity goes away.
    	if(adView != null) {
    		adView.destroy();
    		adView = null;
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onRestart() {
  		restarted = true;
  		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Returning from the stopped state keeps the list already shown; only a fresh start loads
		// the FAQ.
		if (restarted){
			restarted = false;
		}
		else {
			NetworkHelper.getInstance();
			if (!NetworkHelper.isNetworkAllowed(getApplicationContext())) {
		    	// Without allowed network the stored copy is parsed synchronously on the UI
		    	// thread, with no progress dialog.
		    	loadFaq();
		    }
		    else
		    {
		    	ProgressDialog pd = new ProgressDialog(this);
		    	pd.setMessage(getString(R.string.gettingfaq));
		    	pd.setIndeterminate(true);
		    	pd.setCancelable(true);
		    	pd.setOnCancelListener(new FaqCancelListener(this));
		    	// The progress dialog is shown before the thread starts and is passed to it, with
		    	// FaqCancelListener handling a user cancel.
		    	pd.show();
				
				(new FaqLoadThread(this, pd)).start();
		    }
		}
		
		// Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

  	@Override
  	protected void onStop() {
  		super.onStop();
  		EasyTracker.getInstance(this).activityStop();
  	}
	
	final void loadFaq () {
		// Language
		String locale = Locale.getDefault().getLanguage();
		// Only Italian has its own file; any other language, for example de, reads faqfree.en.xml.
		locale = locale.equals("it") ? "it" : "en";	
		
		String strFaq = NotificationDatabase.getInstance(this).getProxy("faqfree." + locale + ".xml");
		
		// A missing copy and an undecodable one are treated alike: deleteEtag(null) on the store,
		// then the error toast.
		if(strFaq == null) {
			NotificationDatabase.getInstance(this).deleteEtag(null);
			Toast.makeText(this, R.string.errorfaq, Toast.LENGTH_SHORT).show();
		}
		else {
			try {
				byte[] decoded = Base64Codec.decode(strFaq);
				
				if (decoded == null) {
					NotificationDatabase.getInstance(this).deleteEtag(null);
					Toast.makeText(this, R.string.errorfaq, Toast.LENGTH_SHORT).show();
				}
				else {
					strFaq = new String(decoded, "utf-8");
						
					// Parse the FAQ XML
					FaqXmlHandler faqXmlHandler = new FaqXmlHandler(this);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					InputStream is = new ByteArrayInputStream(strFaq.getBytes());
					SAXParser sp = spf.newSAXParser();
					// Parsing finishes before the handler reaches the UI thread, so
					// FaqUpdateRunnable gets a complete result; runOnUiThread also covers calls
					// made from a worker thread.
					sp.parse(is, faqXmlHandler);
					
					runOnUiThread(new FaqUpdateRunnable(this, faqXmlHandler));
				}
			} catch (IOException e) {
				// Read, configuration and XML errors are logged and shown with the same error
				// toast, and the list is left as it was.
				FileLogger.getInstance().logException(logTag, e);
				Toast.makeText(this, R.string.errorfaq, Toast.LENGTH_SHORT).show();
			} catch (ParserConfigurationException e) {
				FileLogger.getInstance().logException(logTag, e);
				Toast.makeText(this, R.string.errorfaq, Toast.LENGTH_SHORT).show();
			} catch (SAXException e) {
				FileLogger.getInstance().logException(logTag, e);
				Toast.makeText(this, R.string.errorfaq, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back always shows the helpfulness prompt, and returning false without calling
	    // super.onKeyDown keeps the default back handling from running here.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        FileLogger.getInstance().log(logTag, "Leaving FAQ", true);
	    	
	    		new AlertDialog.Builder(this).setTitle(R.string.m_help).setMessage(R.string.help).
	    		setCancelable(true).setPositiveButton(
	    			R.string.helpfaq, new FaqHelpfulListener(this)).
	    			setNegativeButton(R.string.helpreport, new FaqNotHelpfulListener(this)).setIcon(R.drawable.icon).show();
	        
	        return false;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	// Asks the user for a report text
	static void showReportDialog(FaqList faqList) {
		// The EditText is handed to ReportSendListener, which gets the typed report; the cancel
		// button and a cancel by back go to two separate listeners.
		FileLogger.getInstance().log(logTag, "  -- -- Sending the report, then", true);
		AlertDialog.Builder builder = new AlertDialog.Builder(faqList);
		builder.setTitle(R.string.report);
		builder.setMessage(R.string.reporthint);
		EditText input = new EditText(faqList);
		input.setHint(R.string.reporthint);
		builder.setView(input);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new ReportSendListener(faqList, input));
		builder.setNegativeButton(android.R.string.cancel, new ReportCancelListener(faqList));
		builder.setOnCancelListener(new ReportDismissListener(faqList));
		builder.setIcon(R.drawable.icon);
		builder.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
		super.onConfigurationChanged(newConfig);
		
		// Same override as onCreate: non-null only after a language switch, and reapplied because
		// a configuration change carries the system locale.
		if (customLocale != null)
		{
			newConfig.locale = customLocale;
			Locale.setDefault(customLocale);
			this.getBaseContext().getResources().updateConfiguration(newConfig, this.getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
