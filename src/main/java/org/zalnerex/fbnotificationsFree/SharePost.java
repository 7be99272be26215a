/*
 * Shows a compose screen in one of two modes chosen from the intent. Status mode has a text field
 * and a single post button. Link mode shows the shared url and description, with buttons for the
 * user's wall, a friend, a group or a page. postStatus and postToFriend lock the controls through
 * disableInputs and start a background thread. onPostFinished then either unlocks them after a
 * failure or opens the new post in ViewPost and closes this screen. The posting flag, set by
 * disableInputs and cleared by onPostFinished, holds back the Back key while a post is in flight.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;

/**
 * Lets the user post a status, or share a link on his wall, a friend's wall, a group or a page.
 */
public class SharePost extends Activity {
	
	String logTag = "FbnSharePost";
	
	/**
	 * Set in onRestart and cleared again in onStart.
	 */
	private boolean restarted = false;
	
	/**
	 * True from disableInputs until onPostFinished, and read by onKeyDown to hold back the Back
	 * key.
	 */
	boolean posting = false;
    
	private Locale appLocale = null;
    
    /**
     * Read from the "status" extra. False means link mode, which needs a url extra.
     */
    private boolean isStatus = false;
	
	String friendId = null;
	private String friendName = null;
	String url = null;
	String description = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        NetworkHelper.getInstance();
        // Each early exit finishes the activity before any layout is set, so no view lookups
        // happen in those cases.
        if(!NetworkHelper.isNetworkAllowed(this.getApplicationContext())) {
    		Toast.makeText(SharePost.this, R.string.nonet, Toast.LENGTH_SHORT).show();
        	finish();
        } else if(getIntent() == null){
        	finish();
        } else if(getIntent().getExtras() == null) {
        	finish();
        } else {
        	isStatus = getIntent().getBooleanExtra("status", false);
        	friendId = getIntent().getStringExtra("friend");
        	friendName = getIntent().getStringExtra("name");
        	if(friendId != null) {
        		FileLogger.getInstance().log(logTag, "Posting on: " + friendId + " (" + friendName + ")", true);
        	}
        	url = getIntent().getExtras().getString("url");
        	// The screen needs either the status flag or a url. With neither, the final else below
        	// closes it.
        	if(isStatus || url != null) {
	        	description = getIntent().getExtras().getString("description");
	        	if(!isStatus) {
	        		FileLogger.getInstance().log(logTag, "  -- " + url, true);
		        	FileLogger.getInstance().log(logTag, "  -- " + description, true);
	        	}
	        	
	        	// The locale is switched before setContentView so strings in the inflated layout
	        	// come out in the chosen language. A p_lang of "default" keeps the device locale.
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        	Configuration config = getBaseContext().getResources().getConfiguration();
	        	if(config != null) {
	        		if(config.locale != null) {
	        			String lang = preferences.getString("p_lang", "default");
	        			FileLogger.getInstance().log(logTag, "Current locale: " +config.locale.toString() + ", custom locale: " + lang, true);
	        		    if(lang != null && !lang.equals("default") && !config.locale.getLanguage().equals(lang)) {
	        		        FileLogger.getInstance().log(logTag, "  -- Setting new locale: " + lang, true);
	        		    	appLocale = new Locale(lang);
	            			Locale.setDefault(appLocale);
	            			config.locale = appLocale;
	            			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	        			}
	        		}
	        	}
	        	
	        	// Defaults to true when the user never set it. Only the status post button's
	        	// listener receives it.
	        	boolean confirmPost = preferences.getBoolean("p_confirm", true);

	        	// Must come before setContentView.
	        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	
	            this.setContentView(R.layout.share);
	            if(isStatus) {
	            	// Status mode hides the link title and description rows.
	            	ImageView shareSeparator = (ImageView) findViewById(R.id.ShareSeparator);
	            	shareSeparator.setVisibility(View.GONE);
	            	TextView shareTitle = (TextView) findViewById(R.id.ShareTitle);
	            	shareTitle.setVisibility(View.GONE);
	            	TextView shareDescription = (TextView) findViewById(R.id.ShareDescription);
	            	shareDescription.setVisibility(View.GONE);
	            	
	            	EditText text = (EditText) findViewById(R.id.ShareText);
	            	// The hint is for the user's own status when no friend was given, and for a
	            	// post on that friend's wall otherwise.
	            	text.setHint(friendId == null ? R.string.p_addstatus :  R.string.p_addpost);
	            	
	            	// The recipient row appears only when a friend was given, and then shows that
	            	// friend's name.
	            	if(friendId == null) {
	            		ImageView shareRecipientSeparator = (ImageView) findViewById(R.id.ShareRecipientSeparator);
	            		shareRecipientSeparator.setVisibility(View.GONE);
	            		
	            		TextView recipient = (TextView) findViewById(R.id.ShareRecipient);
	            		recipient.setVisibility(View.GONE);
	            	} else {
	            		TextView recipient = (TextView) findViewById(R.id.ShareRecipient);
	            		recipient.setText(friendName);
	            		recipient.setVisibility(View.VISIBLE);
	            	}
	            	
	            	Button okButton = (Button) findViewById(R.id.ShareGo);
	            	okButton.setText(R.string.p_post);
	            	okButton.setOnClickListener(new PostStatusClickListener(this, text, confirmPost));
	            	
	            	Button shareWallButton = (Button) findViewById(R.id.ShareGoWall);
	            	shareWallButton.setVisibility(View.GONE);
	            	
	            	Button shareFriendButton = (Button) findViewById(R.id.ShareGoFriend);
	            	shareFriendButton.setVisibility(View.GONE);
	            	
	            	Button shareGroupButton = (Button) findViewById(R.id.ShareGoGroup);
	            	shareGroupButton.setVisibility(View.GONE);
	            	
	            	Button sharePageButton = (Button) findViewById(R.id.ShareGoPage);
	            	sharePageButton.setVisibility(View.GONE);
	            	
	            	ImageView shareButtonsSeparator = (ImageView) findViewById(R.id.ShareButtonsSeparator);
	            	shareButtonsSeparator.setVisibility(View.GONE);
	            	
	            } else {
	            	// Link mode hides the text field, so the message read in postToFriend is normally
	            	// empty and becomes null.
	            	ImageView shareTextSeparator = (ImageView) findViewById(R.id.ShareTextSeparator);
	            	shareTextSeparator.setVisibility(View.GONE);
	            	ImageView shareRecipientSeparator = (ImageView) findViewById(R.id.ShareRecipientSeparator);
	            	shareRecipientSeparator.setVisibility(View.GONE);
	            	TextView shareTitle = (TextView) findViewById(R.id.ShareTitle);
	            	// Without a description, the title row is hidden and only the url is shown.
	            	if(description == null) {
	            		shareTitle.setVisibility(View.GONE);
	            	} else {
	            		shareTitle.setText(description);
	            	}
	            	TextView shareDescription = (TextView) findViewById(R.id.ShareDescription);
	            	shareDescription.setText(url);
	            	
	            	EditText text = (EditText) findViewById(R.id.ShareText);
	            	text.setHint(R.string.p_addshare);
		            text.setVisibility(View.GONE);
	            	
	            	Button shareWallButton = (Button) findViewById(R.id.ShareGoWall);
	            	shareWallButton.setText(R.string.sharemywall);
	            	shareWallButton.setOnClickListener(new ShareMyWallClickListener(this));
	            	
	            	Button shareFriendButton = (Button) findViewById(R.id.ShareGoFriend);
	            	shareFriendButton.setText(R.string.sharefriend);
	            	shareFriendButton.setOnClickListener(new ShareFriendClickListener(this));
	            	
	            	Button shareGroupButton = (Button) findViewById(R.id.ShareGoGroup);
	            	shareGroupButton.setText(R.string.sharegroup);
	            	shareGroupButton.setOnClickListener(new ShareGroupClickListener(this));
	            	
	            	Button sharePageButton = (Button) findViewById(R.id.ShareGoPage);
	            	sharePageButton.setText(R.string.sharepage);
	            	sharePageButton.setOnClickListener(new SharePageClickListener(this));
	            	
	            	TextView recipient = (TextView) findViewById(R.id.ShareRecipient);
	            	// With no friend given, the recipient line shows the "share on my wall" text.
	            	recipient.setText(friendName == null ? getString(R.string.sharemywall) : friendName);
	            	
	            	// Link mode posts only through the four target buttons, so the single post
	            	// button is hidden.
	            	Button okButton = (Button) findViewById(R.id.ShareGo);
	            	okButton.setVisibility(View.GONE);
	            }
        	} else {
	        	finish();
	        }
        }
    }
	
    @Override
	protected void onDestroy (){
       super.onDestroy();
    }
    
    @Override
    protected void onRestart() {
    	restarted = true;
		super.onRestart();
	}
    
    @Override
	protected void onStart()
	{
	   super.onStart();
       
	   if(restarted) {
		   restarted = false;
	   }
	   EasyTracker.getInstance(this).activityStart(this);
	}
    
    @Override
	protected void onStop()
	{
       super.onStop();
       EasyTracker.getInstance(this).activityStop();
	}
       
    
    final void disableInputs() {
    	// Sets posting first, then disables every button and the text field, including ones hidden
    	// in the current mode. TYPE_NULL also keeps the soft keyboard from editing the text.
    	posting = true;
		
		Button shareWallButton = (Button) findViewById(R.id.ShareGoWall);
    	shareWallButton.setEnabled(false);
    	
    	Button shareFriendButton = (Button) findViewById(R.id.ShareGoFriend);
    	shareFriendButton.setEnabled(false);
    	
    	Button shareGroupButton = (Button) findViewById(R.id.ShareGoGroup);
    	shareGroupButton.setEnabled(false);
    	
    	Button sharePageButton = (Button) findViewById(R.id.ShareGoPage);
    	sharePageButton.setEnabled(false);
    	
    	Button okButton = (Button) findViewById(R.id.ShareGo);
    	okButton.setEnabled(false);
		
    	EditText text = (EditText) findViewById(R.id.ShareText);
		text.setEnabled(false);
		text.setInputType(InputType.TYPE_NULL);
    }

    // Called when posting has finished; a null post id means the post failed.
    static void onPostFinished(SharePost post, String postId) {
    	post.posting = false;
    	// On failure every control is re-enabled, undoing disableInputs so the user can try again.
    	// The text field also gets back a multi-line, sentence-capitalised input type.
    	if(postId == null) {
    		((Button) post.findViewById(R.id.ShareGoWall)).setEnabled(true);
    		((Button) post.findViewById(R.id.ShareGoFriend)).setEnabled(true);
    		((EditText) post.findViewById(R.id.ShareText)).setEnabled(true);
    		((EditText) post.findViewById(R.id.ShareText)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    		((Button) post.findViewById(R.id.ShareGoGroup)).setEnabled(true);
    		((Button) post.findViewById(R.id.ShareGoPage)).setEnabled(true);
    		((Button) post.findViewById(R.id.ShareGo)).setEnabled(true);
    		Toast.makeText(post, R.string.p_notsent, Toast.LENGTH_SHORT).show();
    		FileLogger.getInstance().log(post.logTag, "Error posting status...", true);
    	} else {
    		Toast.makeText(post, R.string.p_sent, Toast.LENGTH_SHORT).show();
    		FileLogger.getInstance().log(post.logTag, "Status posted!", true);
    		// On success, a notification marked read is built to describe the new post and handed
    		// to ViewPost.
    		GeneralNotification feedPost = new GeneralNotification();
    		feedPost.setRead(true);
    		String postUrl;
    		if(post.friendId == null) {
    			feedPost.setSenderName(NotificationDatabase.getInstance(post).getAccountId());
    			postUrl = "http://facebook.com/" + NotificationDatabase.getInstance(post).getAccountId() + "/posts/" + postId;
    		} else {
    			feedPost.setSenderName(post.friendId);
    			postUrl = "http://facebook.com/" + post.friendId + "/posts/" + postId;
    		}
    		feedPost.setLink(postUrl);
    		Intent intent = new Intent(post, ViewPost.class);
    		intent.putExtra("post", feedPost);
    		post.startActivity(intent);
    		// Finishing removes the compose screen, so Back from ViewPost does not return to it.
    		post.finish();
    	}
    }

    static void postStatus(SharePost post) {
    	// disableInputs runs before the thread starts, so posting is already true and the controls
    	// are locked while the request runs.
    	post.disableInputs();
    	String text = ((EditText) post.findViewById(R.id.ShareText)).getText().toString();
    	// An empty field becomes a null message. Nothing is trimmed, so a single space is sent as
    	// it is.
    	String message = text != null && text.length() == 0 ? null : text;
    	new PostStatusThread(post, message).start();
    }

    static void postToFriend(SharePost post, String targetId) {
    	// Uses the same locking and empty-to-null rule as postStatus, and passes targetId to the
    	// thread unchanged.
    	post.disableInputs();
    	String text = ((EditText) post.findViewById(R.id.ShareText)).getText().toString();
    	String message = text != null && text.length() == 0 ? null : text;
    	new PostToFriendThread(post, message, targetId).start();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	   // Returning false without calling super keeps the default Back handling from starting, so
	   // the screen stays open until onPostFinished clears posting. Other keys, and Back when
	   // idle, go to the superclass.
	   if (keyCode == KeyEvent.KEYCODE_BACK && posting)
	   {
	      return false;
	   }
	   return super.onKeyDown(keyCode, event);
	}
	
	/* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the custom locale from onCreate, which a device configuration change would
        // otherwise replace with the system one.
        if(appLocale != null) {
        	newConfig.locale = appLocale;
        	Locale.setDefault(appLocale);
		    getBaseContext().getResources().updateConfiguration(newConfig, 
		      getBaseContext().getResources().getDisplayMetrics());
        }
    }

    // Offers the full version for a feature the free version lacks.
    static void showGetFullDialog(SharePost post, int titleId) {
    	// The dialog is not cancelable, so Back cannot dismiss it. The positive button hands over
    	// to BuyProDialogListener, and the negative button has no listener and just closes the
    	// dialog.
    	new AlertDialog.Builder(post).setTitle(titleId).setMessage(R.string.getfull).setCancelable(false)
    			.setPositiveButton(R.string.getfullyes, new BuyProDialogListener(post)).setNegativeButton(R.string.getfullno, null)
    			.setIcon(R.drawable.icon).show();
    }
}
