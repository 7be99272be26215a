/*
 * Shows one post or notification. onCreate applies the language chosen in "p_lang", checks the
 * network and the "post" extra, and unpacks either a FacebookPost holder or a bare notification.
 * It converts some GeneralNotifications into event or simple kinds while keeping the passed object
 * in originalPost, then starts LoadPostThread. onStart shows a delayed loading panel while loading
 * is true, or redraws through PostLoader once endLoading has cleared it. The static helpers used
 * by threads and listeners dim icons, hide the four action boxes and start background work, and
 * the restore and enable helpers undo those changes.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;
import org.zalnerex.fbnotificationsFree.notification.PostComment;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

public class ViewPost extends Activity {

	String logTag = "FbnFreeViewPost";
	
	/**
	 * Set by onRestart so that the next onStart neither reloads nor redraws.
	 */
	private boolean restarted = false;
	
	/**
	 * Non-null only when "p_lang" overrides the system language; onConfigurationChanged applies it
	 * again.
	 */
	private Locale customLocale = null;
	
	/** The post being shown */
	org.zalnerex.fbnotificationsFree.notifications.BaseNotification post = null;
	/** The post originally passed to this activity */
	org.zalnerex.fbnotificationsFree.notifications.BaseNotification originalPost = null;
	/**
	 * Taken from the post after conversion and used for logging.
	 */
	String link = null;
	/**
	 * True from onCreate until endLoading. It selects the onStart path and what the back key does.
	 */
	boolean loading = false;
	
	org.zalnerex.fbnotificationsFree.notification.FacebookPost postHolder = null;
	/**
	 * True when opened with a FacebookPost holder. dismissPost then closes without marking
	 * anything read.
	 */
	boolean havePost = false;
	
	boolean liked = false;
	int likeCount = 0;
	String rsvpStatus = null;
	ArrayList<UserProfile> mutualFriends = null;
	Thread imageThread = null;
	String appId = null;
	
	ImageView appIconView = null;
	String thumbnailUrl = null;
	
	ImageView thumbView = null;
	String coverUrl = null;
	
	ImageView coverView = null;
	
	HashMap<String, Vector<ImageView>> waitingViews = null;
	
	Vector<String> cachedKeys = new Vector<String>();
	HashMap<String, Bitmap> lookupMap = new HashMap<String, Bitmap>();
	
	/**
	 * Called once the post is fetched, or could not be. Clearing the loading flag makes the next
	 * onStart redraw the view directly, rather than show the loading panel again.
	 */
	static void endLoading(ViewPost post) {
		post.loading = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The override applies only when "p_lang" is not "default" and differs from the current
        // language. For example, current "en_US" with "de" switches, but "en" against "en_US" does
        // not, because getLanguage gives "en".
        Configuration appConfig = this.getBaseContext().getResources().getConfiguration();
        if (appConfig != null && appConfig.locale != null) {
	        String currentLang = appConfig.locale.toString();
	        String customLangCode = prefs.getString("p_lang", "default");
	        FileLogger.getInstance().log(logTag, "Current locale: " +  currentLang + ", custom locale: " + customLangCode, true);
	        if (customLangCode != null && !customLangCode.equals("default") && !appConfig.locale.getLanguage().equals(customLangCode)) {
	        	FileLogger.getInstance().log(logTag, "  -- Setting new locale: " +  customLangCode, true);
	
	        	customLocale = new Locale(customLangCode);
		        // Both the default locale and the resources' configuration are updated before
		        // setContentView, so the layout's strings load in the chosen language.
		        Locale.setDefault(customLocale);
		        appConfig.locale = customLocale;
		        this.getBaseContext().getResources().updateConfiguration(appConfig, this.getBaseContext().getResources().getDisplayMetrics());
	        }
        }
		
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post);
		
		// With no allowed network, the activity closes before any extras are read.
		if (!NetworkHelper.getInstance().isNetworkAllowed(this.getApplicationContext())) {
			Toast.makeText(ViewPost.this, R.string.nonet, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// A missing intent, missing extras or a missing "post" key each close the activity with no
		// message.
		if (getIntent() == null) {
			finish();
			return;
		}
		
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}
		
		if (!getIntent().getExtras().containsKey("post")) {
			finish();
			return;
		}
		
		loading = true;
	
		// With "havepost", the holder is kept because openLinkExternally reads its link, and
		// getKind supplies the notification to show.
		if (getIntent().getBooleanExtra("havepost", false)) {
			/* hold on to the post holder, and extract the post itself */
			havePost = true;
			
			postHolder = (org.zalnerex.fbnotificationsFree.notification.FacebookPost) getIntent().getExtras().getSerializable("post");
			post = postHolder.getKind();
		} else {
			/* extract the post itself */
			post = (org.zalnerex.fbnotificationsFree.notifications.BaseNotification) getIntent().getExtras().getSerializable("post");
		}
		
		/* GeneralNotification instances are converted over to Event or
		 * SimpleNotification instances, as appropriate. */
		originalPost = post;
		// Conversion replaces only post. originalPost keeps the passed object, which dismissPost
		// and removePost mark read or delete.
		if (post instanceof GeneralNotification) {
			GeneralNotification notif = (GeneralNotification) post;
				
			// For these app ids, a GeneralNotification becomes an EventNotification. Its id is the
			// part of the link after "/events/", or the sender id when the link holds no
			// such part.
			if (notif.getAppId() != null && (notif.getAppId().equals("2344061033")
				|| notif.getAppId().equals("141157392619610"))) {
					
				// The event copy keeps link, read state and title. Its sender name holds the event
				// id when one is found.
				EventNotification enotif = new EventNotification();
				enotif.setLink(notif.getLink());
				enotif.setRead(notif.isRead());
					
				String idFound = null;
				if (notif.getLink().contains("/events/")) {
					String[] idTemp = notif.getLink().split("/events/");
					// A link ending in "/events/" splits into one element, since trailing empty
					// strings are dropped, so the sender name is used.
					if (idTemp.length > 1) {
						// The id ends at the next "/", so ".../events/901/" gives "901".
						idFound = idTemp[1].split("/")[0];
					}
				}
					
				if (idFound == null) {
					enotif.setSenderName(notif.getSenderName());
					
				} else {
					enotif.setSenderName(idFound);
				}
				enotif.setTitle(notif.getTitle());
					
				post = enotif;
					
			} else if (notif.getLink() != null && notif.getLink().equals("http://www.facebook.com/pokes")) {
				// A notification whose link is exactly the pokes page becomes a SimpleNotification
				// with the same link, read state, sender and title.
				SimpleNotification snotif = new SimpleNotification();
				snotif.setLink(notif.getLink());
				snotif.setRead(notif.isRead());
				snotif.setSenderName(notif.getSenderName());
				snotif.setTitle(notif.getTitle());
					
				post = snotif;
					
			} else if (notif.getAppId() != null && (notif.getAppId().equals("2356318349")
				|| notif.getAppId().equals("2530096808"))) {
					
				// The same SimpleNotification copy is made for the second pair of app ids.
				SimpleNotification snotif = new SimpleNotification();
				snotif.setLink(notif.getLink());
				snotif.setRead(notif.isRead());
				snotif.setSenderName(notif.getSenderName());
				snotif.setTitle(notif.getTitle());
					
				post = snotif;
					
			}
		}
		
		link = post.getLink();
		FileLogger.getInstance().log(logTag, "Post to display: " + link, true);
		
		loading = true;
		// The post is fetched on a background thread, and loading stays true until endLoading
		// runs.
		new LoadPostThread(this).start();
	}

	@Override
	protected void onDestroy() {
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
		// After a restart the current view is kept, and the flag is reset so later starts take the
		// normal path.
		if (restarted) {
			restarted = false;
		} else {
			if (loading) {
					// A 200 ms delay lets the layout settle before the loading task runs.
					Timer t = new Timer();
					t.schedule(new ShowLoadingTimerTask(this, t), 200);
			} else {
				// Reached only on a non-restart start after the load has already finished.
				updateView();
			}
		}
		// Analytics tracking starts here and is stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop();
	}
	
	static void showLoading(ViewPost post) {
		// Posting through runOnUiThread lets this be called from any thread.
		post.runOnUiThread(new ShowPostLoadingRunnable(post));
	}

	final void updateView() {
		// PostLoader builds the view on the UI thread, so updateView can be called from background
		// threads.
		runOnUiThread(new PostLoader(this));
	}
	
	static void openLinkExternally(ViewPost post) {
		// Acts only when the holder has a link. If no app handles ACTION_VIEW, a long toast shows
		// the link instead.
		if (post.postHolder.getLink() != null) {
			FileLogger.getInstance().log(post.logTag, "Opening link externally: " + post.postHolder.getLink(), true);
			Uri uri = Uri.parse(post.postHolder.getLink());
			try {
				post.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(post, String.format(post.getString(R.string.nobrowser), post.postHolder.getLink()), Toast.LENGTH_LONG).show();
				FileLogger.getInstance().logException(post.logTag, e);
			}
		}
	}
	
	static void openNotification(ViewPost post, SimpleNotification notification) {
		// Opens a new ViewPost without "havepost", so onCreate takes the plain notification path.
		Intent intent = new Intent(post, ViewPost.class);
		intent.putExtra("post", notification);
		post.startActivity(intent);
	}
	
	final void dismissPost() {
		// Posts that are already read, holder posts and simple notifications close at once, with
		// nothing marked read.
		if (post.isRead() || havePost || post instanceof SimpleNotification) {
			finish();
			return;
		}
		
		((ImageView) findViewById(R.id.PostMarkRead)).setAlpha(50);
	     
	     ((LinearLayout) findViewById(R.id.PostShareBox)).setVisibility(View.GONE);
		 ((LinearLayout) findViewById(R.id.PostCommentBox)).setVisibility(View.GONE);
		 ((LinearLayout) findViewById(R.id.PostRsvpBox)).setVisibility(View.GONE);
		 ((LinearLayout) findViewById(R.id.PostOnOffBox)).setVisibility(View.GONE);
	     
	     Toast.makeText(ViewPost.this, R.string.p_marked, Toast.LENGTH_SHORT).show();
	     
	     // Only GeneralNotifications are marked read through FacebookApi with the stored token.
	     // The local database marks every kind read.
	     if (originalPost instanceof GeneralNotification) {
	         FacebookApi.getInstance().markNotificationRead((GeneralNotification) originalPost, NotificationDatabase.getInstance(this).getAccessToken());
	     }
			  
	     NotificationDatabase.getInstance(this).markItemRead(originalPost);
		  
	     finish();
	}
	
	static void removePost(ViewPost post) {
		((ImageView) post.findViewById(R.id.PostRemove)).setAlpha(50);
		
		((LinearLayout) post.findViewById(R.id.PostShareBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostCommentBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostRsvpBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostOnOffBox)).setVisibility(View.GONE);
		
		// Uses the same dimming and box hiding as dismissPost, then removes the item.
		Toast.makeText(post, R.string.p_removed, Toast.LENGTH_SHORT).show();
		
		if (post.originalPost instanceof GeneralNotification) {
			FacebookApi.getInstance().markNotificationRead((GeneralNotification) post.originalPost, NotificationDatabase.getInstance(post).getAccessToken());
		}
		
		// deleteItem only hides friend, event and inbox rows that are read, so it is marked read
		// first, as Main does.
		NotificationDatabase.getInstance(post).markItemRead(post.originalPost);
		NotificationDatabase.getInstance(post).deleteItem(post.originalPost);
		
		post.finish();
	}
	
	static void togglePostLike(ViewPost post) {
		((LinearLayout) post.findViewById(R.id.PostShareBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostCommentBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostRsvpBox)).setVisibility(View.GONE);
		((LinearLayout) post.findViewById(R.id.PostOnOffBox)).setVisibility(View.GONE);
		
		((ImageView) post.findViewById(R.id.PostLike)).setAlpha(50);
		// The like icon, separator and count text are passed to LikeToggleThread. The icon stays
		// at alpha 50 until restoreLikeIcon sets it back to 255.
		ImageView likesSeparator = (ImageView) post.findViewById(R.id.PostLikesSeparator);
		TextView likesText = (TextView) post.findViewById(R.id.PostLikesText);
		ImageView likeIcon = (ImageView) post.findViewById(R.id.PostLike);
		new LikeToggleThread(post, likeIcon, likesSeparator, likesText).start();
	}
	
	static void likeComment(ViewPost post, PostComment entry, ImageView icon) {
		// The comment's icon stays dimmed while LikeCommentThread runs, and restoreIcon sets it
		// back to full alpha.
		icon.setAlpha(50);
		new LikeCommentThread(post, entry, icon).start();
	}
	
	static void postComment(ViewPost post, LayoutInflater inflater, LinearLayout layout, String text) {
		// Empty or null text does nothing, and notification kinds matching neither branch are
		// ignored. Both branches disable comments before starting their thread, so no second send
		// can start until enableComments runs.
		if (text != null && text.length() != 0) {
			// getAppId() is not null-checked here. App id "2356318349" goes through the simple
			// comment path with other SimpleNotifications.
			if (post.post instanceof GeneralNotification
				&& !((GeneralNotification) post.post).getAppId().equals("2356318349")) {
				post.disableComments();
				new CommentOnPostThread(post, text, inflater, layout).start();
			} else if ((post.post instanceof SimpleNotification
				|| post.post instanceof GeneralNotification
				&& ((GeneralNotification) post.post).getAppId().equals("2356318349"))) {
				post.disableComments();
				new CommentSendThread(post, text).start();
			}
		}
	}
	
	static void restoreLikeIcon(ViewPost post) {
		((ImageView) post.findViewById(R.id.PostLike)).setAlpha(255);
	}
	
	static void restoreIcon(ImageView icon) {
		icon.setAlpha(255);
	}
	
	/**
	 * Dims the comment icon and disables the send button and text field. TYPE_NULL also stops the
	 * keyboard from typing into the field.
	 */
	final void disableComments() {
		((ImageView) findViewById(R.id.PostComment)).setAlpha(50);
	    Button cGo = (Button) findViewById(R.id.PostCommentGo);
	    cGo.setEnabled(false);
	    EditText cText = (EditText) findViewById(R.id.PostCommentText);
	    cText.setEnabled(false);
	    cText.setInputType(InputType.TYPE_NULL);
	}
	
	static void enableComments(ViewPost post, boolean clear) {
		((ImageView) post.findViewById(R.id.PostComment)).setAlpha(255);
		((Button) post.findViewById(R.id.PostCommentGo)).setEnabled(true);
		EditText cText = (EditText) post.findViewById(R.id.PostCommentText);
		cText.setEnabled(true);
		// With clear, the text is emptied, normal text input is restored, the comment box is
		// hidden and the content is scrolled to its bottom.
		if (clear) {
			cText.setText("");
			cText.setInputType(InputType.TYPE_CLASS_TEXT);
			((LinearLayout) post.findViewById(R.id.PostCommentBox)).setVisibility(View.GONE);
			ScrollView scroll = (ScrollView) post.findViewById(R.id.PostContentScroll);
			scroll.scrollTo(0, scroll.getBottom());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back closes the first visible box, in the order comment, share, RSVP, on/off, and
		// returns false. With no box open, it uses default back handling while loading, or
		// dismissPost once the post has loaded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LinearLayout commentBox = (LinearLayout) findViewById(R.id.PostCommentBox);
			if (commentBox.getVisibility() == View.VISIBLE) {
				commentBox.setVisibility(View.GONE);
				return false;
			}
			
			LinearLayout shareBox = (LinearLayout) findViewById(R.id.PostShareBox);
			if (shareBox.getVisibility() == View.VISIBLE) {
				shareBox.setVisibility(View.GONE);
				return false;
			}
			
			LinearLayout rsvpBox = (LinearLayout) findViewById(R.id.PostRsvpBox);
			if (rsvpBox.getVisibility() == View.VISIBLE) {
				rsvpBox.setVisibility(View.GONE);
				return false;
			}
			
			LinearLayout onoffBox = (LinearLayout) findViewById(R.id.PostOnOffBox);
			if (onoffBox.getVisibility() == View.VISIBLE) {
				onoffBox.setVisibility(View.GONE);
				return false;
			}
			
			if (loading) {
				setResult(-3);
				return super.onKeyDown(keyCode, msg);
			} else {
				dismissPost();
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The chosen locale is written into each new configuration so the resources stay in that
        // language after a configuration change.
        if (customLocale != null) {
	        newConfig.locale = customLocale;
	        Locale.setDefault(customLocale);
	        this.getBaseContext().getResources().updateConfiguration(newConfig, this.getBaseContext().getResources().getDisplayMetrics());
        }
    }
	
	static void showGetFullDialog(ViewPost post, int titleId) {
		// The dialog cannot be cancelled. The positive button goes to ProUpgradeDialogListener,
		// and the negative button only closes the dialog.
		new AlertDialog.Builder(post).setTitle(titleId).setMessage(R.string.getfull).setCancelable(false)
			.setPositiveButton(R.string.getfullyes, new ProUpgradeDialogListener(post)).setNegativeButton(R.string.getfullno, null)
			.setIcon(R.drawable.icon).show();
	}
	
}
