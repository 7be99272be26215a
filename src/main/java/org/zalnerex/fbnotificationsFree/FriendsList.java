/*
 * Shows the user's friends in a list that reuses the albums layout with its filter hidden.
 * FriendsLoadThread loads the list behind a progress dialog, while FriendsWorkerThread starts
 * alongside and receives this activity. The activity closes at once without an access token,
 * before that worker thread and the banner exist. A first start loads; a restart only redraws; the
 * update menu item empties the pending queue and the list, then loads again.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;

public class FriendsList extends Activity {
	/* Variables */
	static String logTag = "FbnFreeFriendsList";
	/* Views */
	private AdView adView = null;
	/* Activity state */
	private boolean restarted = false;
	/* List */
	ArrayList<UserProfile> friends = null;
	FriendsAdapter adapter = null;
	FriendComparator friendComparator = null;
	int lastScrollState = 0;
	/* Threads */
	private Thread pictureThread = null;
	/**
	 * Created only after the token check passes; the update menu item clears it under its own
	 * lock.
	 */
	ArrayList<UserProfile> pendingFriends = null;
	/**
	 * Created at declaration, so they exist even if onCreate returns early.
	 */
	Vector<String> cachedKeys = new Vector<String>();
	HashMap<String, Bitmap> friendCache = new HashMap<String, Bitmap>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FileLogger.getInstance().log(logTag, "onCreate", true);
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.friends);
		setContentView(R.layout.albums);

		// The comparator must exist before the adapter and the threads that use it.
		this.friendComparator = new FriendComparator(this);

		friends = new ArrayList<UserProfile>();
		adapter = new FriendsAdapter(this, this, friends);
		// Redraws happen only on an explicit notify; each notifyDataSetChanged below is followed
		// by turning this off again.
		adapter.setNotifyOnChange(false);

		// Make the filter invisible
		EditText filter = (EditText) this.findViewById(R.id.AlbumsFilter);
		filter.setVisibility(View.GONE);

		ListView list = (ListView) findViewById(R.id.AlbumsList);
		list.setFastScrollEnabled(true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new FriendItemClickListener(this));
		list.setOnScrollListener(new FriendsScrollListener(this));

		/* Set activity */
		if (NotificationDatabase.getInstance(this).getAccessToken() == null) {
			// With no token the user is asked to re-authorise and the activity closes before the
			// worker thread and banner are created, which is why onDestroy null-checks both.
			Toast.makeText(this, R.string.reauth, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		/* Create view */
		pendingFriends = new ArrayList<UserProfile>();
		pictureThread = new FriendsWorkerThread(this);
		pictureThread.start();
		adView = new AdView(this);
		adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		adView.setAdUnitId(Main.adUnitId);
		LinearLayout layout = (LinearLayout) findViewById(R.id.Albums);
		layout.addView(adView, 0);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		/* Stop threads */
		if (pictureThread != null) {
			pictureThread.interrupt();
		}

		/* Clean up ads */
		if (this.adView != null) {
			this.adView.destroy();
			this.adView = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// We have restarted
		restarted = true;
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A restart redraws what is already in memory; only the first start opens the progress
		// dialog and loads.
		if (restarted) {
			restarted = false;

			/* Force update */
			adapter.notifyDataSetChanged();
			adapter.setNotifyOnChange(false);
		} else {
			/* Load data */
			loadFriends();
		}

		/* GA */
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		/* GA */
		EasyTracker.getInstance(this).activityStop();
	}

	/* Help method */
	private void loadFriends() {
		// The dialog can't be cancelled, so the user can't act during the load.
		// FriendsLoadThread receives the dialog so it can close it.
		ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setMessage(this.getString(R.string.friending));
		pdialog.setIndeterminate(true);
		pdialog.setCancelable(false);
		pdialog.show();
		Thread updater = new FriendsLoadThread(this, pdialog);
		updater.start();
	}

	// Creates the menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friendstag, menu);
		MenuItem filter = menu.findItem(R.id.m_search);
		filter.setVisible(true);
		return true;
	}

	// Make sure we're not paused when updating
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.m_updatefriends);

		// The update item follows FacebookApi's paused state, read again each time the menu opens.
		if (FacebookApi.getInstance().getPaused()) {
			item.setEnabled(false);
		} else {
			item.setEnabled(true);
		}

		return true;
	}

	// Handles item selections
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.m_updatefriends) {
			// Update clears pending work under the queue's lock and empties the list before a
			// fresh load; every item returns true.
			synchronized (this.pendingFriends) {
				this.pendingFriends.clear();
			}
			this.friends.clear();
			adapter.notifyDataSetChanged();
			adapter.setNotifyOnChange(false);
			loadFriends();
		} else if (item.getItemId() == R.id.m_search) {
			// Search only offers the full version, with ProPromptListener on the positive button.
			new AlertDialog.Builder(this).setTitle(android.R.string.search_go)
					.setMessage(R.string.getfull).setCancelable(false)
					.setPositiveButton(R.string.getfullyes, new ProPromptListener(this))
					.setNegativeButton(R.string.getfullno, null)
					.setIcon(R.drawable.icon).show();
		} else if (item.getItemId() == R.id.m_cancel) {
			this.finish();
		}
		return true;
	}
}
