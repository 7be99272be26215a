/*
 * Shows a scrollable list of posts in one of three views chosen by the launching intent: the news
 * feed, the inbox, or an owner's feed, which is the account itself when no owner or its own id is
 * given. refresh starts loading in a FeedLoadThread, and the updating flag blocks further loads
 * until hideLoading clears it. An IconLoaderThread gets this activity, next to the queue and cache
 * fields. The adapter redraws only when told to. Long-press items open the post, an app intent, or
 * a browser link rewritten for the touch or mobile site.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;
import org.zalnerex.fbnotificationsFree.notification.NotificationIntents;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

public class FeedList extends Activity {
  /* Variables */
  static String logTag = "FbnFreeFeedList";
  /* Views */
  private AdView adView = null;
  /* Activity state */
  private boolean restarted = false;
  /* List */
  int page = 1;
  ListView listView = null;
  /**
   * Raw-typed backing list of the adapter; it starts with one blank FacebookPost, and a manual
   * update resets it to that same single entry.
   */
  ArrayList items = null;
  FeedAdapter adapter = null;
  /* List state */
  boolean updating = false;
  boolean loaded = false;
  int lastScrollState = 0;
  /* Threads */
  private Thread iconThread = null;
  /**
   * Created in onCreate only after the access-token check passes, so they stay null when the
   * activity finishes early.
   */
  ArrayList<FacebookPost> senderPicQueue = null;
  ArrayList<FacebookPost> appIconQueue = null;
  ArrayList<FacebookPost> thumbQueue = null;
  HashMap thumbUrls = null;
  /**
   * Created at declaration, unlike the queues above, so they exist even when onCreate returns at
   * the token check.
   */
  Vector<String> cachedKeys = new Vector<String>();
  HashMap bitmapCache = new HashMap();
  /* Owner info */
  String owner = null;
  String ownerName = null;
  boolean showNews = false;
  boolean showInbox = false;
  /* Paging */
  String paging = null;
  /* UI */
  private boolean controlsVisible = false;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    FileLogger.getInstance().log(logTag, "onCreate", true);
    super.onCreate(savedInstanceState);

    /* Set view */
    setContentView(R.layout.feed);

    /* Get options */
    if (getIntent() != null) {
      showNews = getIntent().getBooleanExtra("news", false);
      showInbox = getIntent().getBooleanExtra("inbox", false);

      if (getIntent().hasExtra("owner")) {
        this.owner = getIntent().getStringExtra("owner");
      }
      if (getIntent().hasExtra("ownerName")) {
        this.ownerName = getIntent().getStringExtra("ownerName");
      }
    }

    // An absent owner and the signed-in account's own id both become "me" with no display name, so
    // the title falls back to the plain feed title.
    if ((this.owner == null)
        || (this.owner.equals(NotificationDatabase.getInstance(this)
            .getAccountId()))) {
      this.owner = "me";
      this.ownerName = null;
    }

    // News wins over inbox if both extras are true; only an owner feed with a name gets the feed
    // title followed by ": " and that name.
    if (showNews == true) {
      this.setTitle(R.string.t_news);
    } else if (showInbox == true) {
      this.setTitle(R.string.privatemsgs);
    } else {
      if (this.ownerName == null) {
        this.setTitle(R.string.t_feed);
      } else {
        this.setTitle(this.getString(R.string.t_feed) + ": " + this.ownerName);
      }
    }

    if (showNews) {
      FileLogger.getInstance()
          .log(logTag, "Showing user's news feed", true);
    } else if (showInbox) {
      FileLogger.getInstance().log(logTag, "Showing user's inbox", true);
    } else {
      FileLogger.getInstance().log(logTag, "Showing feed (owner=" + owner + ")", true);
    }

    /* Set up the list */
    items = new ArrayList();
    // The list never starts empty: one blank FacebookPost is its first entry until loading
    // replaces or extends it.
    items.add(new FacebookPost());
    adapter = new FeedAdapter(this, this, items);
    // Automatic redraws are off; every later notifyDataSetChanged here is followed by
    // setNotifyOnChange(false), because an ArrayAdapter's notify call resets the flag to true.
    adapter.setNotifyOnChange(false);
    listView = (ListView) findViewById(R.id.FeedItemsList);
    listView.setAdapter(adapter);

    /* Set listener for info */
    listView.setOnItemClickListener(new FeedItemClickListener(this));
    listView.setOnScrollListener(new FeedListScrollListener(this));

    /* Set activity */
    if (NotificationDatabase.getInstance(this).getAccessToken() == null) {
      Toast.makeText(this, R.string.reauth, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    /* Create context menu */
    FeedListContextMenuListener menulistener = new FeedListContextMenuListener(this);
    listView.setOnCreateContextMenuListener(menulistener);

    /* Create activity */
    if (NotificationDatabase.getInstance(this).getAccessToken() == null) {
      Toast.makeText(this, R.string.reauth, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    /* Pull down to refresh */
    FeedRefreshListener lis = new FeedRefreshListener(this);
    ((PullToRefreshListView) listView).setOnRefreshListener(lis);

    /* Shortcut to other screens */
    ImageView options = (ImageView) findViewById(R.id.FeedOptions);
    options.setOnClickListener(new FeedOptionsClickListener(this));
    options.setVisibility(View.VISIBLE);
    ImageView post = (ImageView) findViewById(R.id.FeedPost);
    post.setOnClickListener(new ShareClickListener(this));
    // The post and albums buttons are hidden in the inbox view; the options and shortcut buttons
    // stay in every view.
    if (showInbox) {
      post.setVisibility(View.GONE);
    }
    ImageView pics = (ImageView) findViewById(R.id.FeedPics);
    pics.setOnClickListener(new AlbumsClickListener(this));
    if (showInbox) {
      pics.setVisibility(View.GONE);
    }

    /* Shortcut to menu */
    ImageView menu = (ImageView) findViewById(R.id.FeedShortcut);
    menu.setOnClickListener(new ShortcutsClickListener(this));

    /* Threads */
    senderPicQueue = new ArrayList();
    appIconQueue = new ArrayList();
    thumbQueue = new ArrayList();
    thumbUrls = new HashMap();
    // The icon loader gets this activity and starts right away; onDestroy interrupts it.
    iconThread = new IconLoaderThread(this);
    iconThread.start();

    /* Add ads */
    this.adView = new AdView(this);
    this.adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
    this.adView.setAdUnitId(Main.adUnitId);
    LinearLayout layout = (LinearLayout) findViewById(R.id.Feed);
    // Index 0 puts the banner above the list inside the Feed layout.
    layout.addView(this.adView, 0);
    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
    this.adView.loadAd(adRequest);
  }

  /**
   * The thread and the banner are both null when onCreate returned at the token check, so each is
   * checked before it is stopped.
   */
  @Override
  protected void onDestroy() {
    /* Stop threads */
    if (iconThread != null) {
      iconThread.interrupt();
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
    /* We have restarted */
    restarted = true;
    super.onRestart();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A restart only redraws the data already in memory; only the first start shows the refresh
    // header and loads, with fromTop false.
    if (restarted) {
      restarted = false;

      /* Force update */
      adapter.notifyDataSetChanged();
      adapter.setNotifyOnChange(false);
    } else {
      /* Load data */
      ((PullToRefreshListView) listView).prepareForRefresh();
      refresh(false);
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

  /* This is the menu we see when we long click. */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();

    /* Get selected post and notification */
    if ((info.position > this.items.size()) || (this.items.size() == 0)) {
      return false;
    }
    FacebookPost selectedPost = (FacebookPost) items
        .get(info.position - 1);
    if (selectedPost == null) {
      return false;
    }
    BaseNotification selectedNotification = selectedPost.getKind();
    if (selectedNotification == null) {
      return false;
    }

    /* Handle the event */
    switch (item.getItemId()) {
      case 0:
        FileLogger.getInstance().log(logTag, "Opening post from context", true);
        Intent intent = new Intent(this, ViewPost.class);
        intent.putExtra("havepost", true);
        intent.putExtra("post", selectedPost);
        this.startActivity(intent);
        return true;
      case 1:
        if (!(selectedNotification instanceof InboxMessageNotification)) {
          /* A new empty notification to fit the notification link */
          selectedNotification = new SimpleNotification();
          ((SimpleNotification) selectedNotification)
              .setSenderName(NotificationDatabase.getInstance(this)
                  .getAccountId());
          if (showNews == true) {
            ((SimpleNotification) selectedNotification)
                .setLink("http://www.facebook.com");
          } else {
            /* Post on wall */
            ((SimpleNotification) selectedNotification)
                .setLink("http://www.facebook.com/"
                    + ((SimpleNotification) selectedNotification)
                        .getSenderName());
          }
        }
        // A null intent and a missing handling app both end in the same katana toast.
        NotificationIntents.getInstance();
        intent = NotificationIntents.getIntent(selectedNotification);
        if (intent == null) {
          Toast.makeText(this, R.string.katana, Toast.LENGTH_LONG).show();
        } else {
          try {
            this.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            FileLogger.getInstance().logException(logTag, e);
            Toast.makeText(this, R.string.katana, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      case 2:
        showGetFullDialog(R.string.c_caster);
        return true;
      case 3:
        showGetFullDialog(R.string.c_stream);
        return true;
      case 4:
        showGetFullDialog(R.string.c_seesmic);
        return true;
      case 5:
        // Opens the stored link as is, except that find-friends is pointed at the requests page,
        // e.g. .../find-friends becomes .../friends/edit/?sk=requests.
        try {
          String uri = selectedNotification.getLink();
          if (uri.contains("find-friends")) {
            uri = uri
                .replace("find-friends",
                    "friends/edit/?sk=requests");
          }
          this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse(uri)));
        } catch (ActivityNotFoundException e) {
          // When no app handles the intent, a real link is shown in the message; an absent, empty
          // or "null" link gets the generic message and is replaced with the home page for the
          // next attempt.
          if ((selectedNotification.getLink() != null)
              && !selectedNotification.getLink().equals("")
              && !selectedNotification.getLink().equals("null")) {
            Toast.makeText(
                this,
                String.format(this.getString(R.string.nobrowser),
                    selectedNotification.getLink()),
                Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, R.string.nobrowser3,
                Toast.LENGTH_LONG).show();
            selectedNotification.setLink("http://www.facebook.com");
          }
          FileLogger.getInstance().logException(logTag, e);
        }
        return true;
      case 6:
        try {
          String uri = selectedNotification.getLink();
          if (uri.contains("/posts/")) {
            String[] parts = uri.split("/posts/");
            if ((parts != null) && (parts.length >= 2)) {
              String from = null;
              if (!parts[0].contains("/")) {
                from = parts[0];
              } else {
                String[] fromparts = parts[0].split("/");
                from = fromparts[fromparts.length - 1];
              }
              uri = "http://www.facebook.com/profile.php?id=" + from
                  + "&story_fbid=" + parts[1];
            }
          } else if (uri.contains("/groups/")) {
            // A link like ".../groups/42/99" becomes "groups/42?view=permalink&id=99". A link with
            // no post part becomes "groups/42/".
            String[] parts = uri.split("/groups/", -1);
            String gid = parts[1];
            String pid = null;
            // For "42/" split("/") drops the trailing empty string and leaves only "42", so pid
            // stays null; the -1 limit above keeps parts[1] as "" when the link ends at /groups/.
            if (gid.contains("/")) {
              String[] groupparts = gid.split("/");
              gid = groupparts[0];
              if (groupparts.length > 1) {
                pid = groupparts[1];
              }
            }
            if (pid == null) {
              uri = "http://www.facebook.com/groups/" + gid + "/";
            } else {
              uri = "http://www.facebook.com/groups/" + gid
                  + "?view=permalink&id=" + pid;
            }
          } else if (uri.contains("find-friends")) {
            uri = uri.replace("find-friends", "friends");
          }
          this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse(uri.replace("//www.", "//touch."))));
        } catch (ActivityNotFoundException e) {
          // Same fallback as the plain browser item.
          if ((selectedNotification.getLink() != null)
              && !selectedNotification.getLink().equals("")
              && !selectedNotification.getLink().equals("null")) {
            Toast.makeText(
                this,
                String.format(this.getString(R.string.nobrowser),
                    selectedNotification.getLink()),
                Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, R.string.nobrowser3,
                Toast.LENGTH_LONG).show();
            selectedNotification.setLink("http://www.facebook.com");
          }
          FileLogger.getInstance().logException(logTag, e);
        }
        return true;
      case 7:
        try {
          String uri = selectedNotification.getLink();
          if (uri.contains("/posts/")) {
            String[] parts = uri.split("/posts/");
            if ((parts != null) && (parts.length >= 2)) {
              String from = null;
              if (!parts[0].contains("/")) {
                from = parts[0];
              } else {
                String[] fromparts = parts[0].split("/");
                from = fromparts[fromparts.length - 1];
              }
              uri = "http://www.facebook.com/profile.php?id=" + from
                  + "&story_fbid=" + parts[1];
            }
          } else if (uri.contains("/groups/")) {
            String[] parts = uri.split("/groups/", -1);
            String gid = parts[1];
            String pid = null;
            if (gid.contains("/")) {
              String[] groupparts = gid.split("/");
              gid = groupparts[0];
              if (groupparts.length > 1) {
                pid = groupparts[1];
              }
            }
            if (pid == null) {
              uri = "http://www.facebook.com/groups/" + gid + "/";
            } else {
              uri = "http://www.facebook.com/groups/" + gid
                  + "?view=permalink&id=" + pid;
            }
          } else if (uri.contains("find-friends")) {
            uri = uri.replace("find-friends", "friends");
          }
          this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
              .parse(uri.replace("//www.", "//m."))));
        } catch (ActivityNotFoundException e) {
          // Same fallback as the plain browser item.
          if ((selectedNotification.getLink() != null)
              && !selectedNotification.getLink().equals("")
              && !selectedNotification.getLink().equals("null")) {
            Toast.makeText(
                this,
                String.format(this.getString(R.string.nobrowser),
                    selectedNotification.getLink()),
                Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, R.string.nobrowser3,
                Toast.LENGTH_LONG).show();
            selectedNotification.setLink("http://www.facebook.com");
          }
          FileLogger.getInstance().logException(logTag, e);
        }
        return true;
    }
    return true;
  }

  /* Helper to load events. */
  void refresh(boolean fromTop) {
    /* Make sure we're on a network where we want to update */
    NetworkHelper networkHelper = NetworkHelper.getInstance();
    // A disallowed network only shows a short toast; updating is left unset, so a later call can
    // still start a load.
    if (!networkHelper
        .isNetworkAllowed(this.getApplicationContext())) {
      Toast.makeText(this, R.string.nonet, Toast.LENGTH_SHORT).show();
      return;
    }

    /* Just in case... */
    if (updating) {
      // A load is already running; this call is dropped rather than queued.
      FileLogger.getInstance().log(logTag, "Already updating");
      return;
    }
    updating = true;

    /* We don't update now, but later */
    adapter.notifyDataSetChanged();
    // Redraws once before the load starts, then stops later changes from redrawing until the next
    // explicit notify.
    adapter.setNotifyOnChange(false);

    // fromTop is true for a reload from the menu or a pull down; start-up and load-more pass false.
    Thread actualUpdate = new FeedLoadThread(this, fromTop);
    actualUpdate.start();
  }

  /* Ends the updating state that refresh starts */
  static void hideLoading(FeedList feedList) {
    // Until this runs, refresh ignores calls and the update menu item stays disabled.
    feedList.updating = false;
  }

  /**
   * The dialog closes only through its buttons; the positive one goes to FeedProDialogListener and
   * the negative one just dismisses it.
   */
  void showGetFullDialog(int title) {
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage(R.string.getfull).setCancelable(false)
        .setPositiveButton(R.string.getfullyes, new FeedProDialogListener(this))
        .setNegativeButton(R.string.getfullno, null)
        .setIcon(R.drawable.icon).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.friendstag, menu);
    // Block and search items appear in every view except the inbox.
    if (showInbox == false) {
      MenuItem m_block = menu.findItem(R.id.m_block);
      if (m_block != null) {
        m_block.setVisible(true);
      }
      MenuItem m_search = menu.findItem(R.id.m_search);
      if (m_search != null) {
        m_search.setVisible(true);
      }
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem update = menu.findItem(R.id.m_updatefriends);
    // Disabled while a load is running, matching the guard in refresh.
    update.setEnabled(!updating);

    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result = false;
    /* Context menu items */
    if (featureId == Window.FEATURE_CONTEXT_MENU) {
      // Context-menu selections routed here keep onContextItemSelected's result; every options
      // item returns true.
      result = this.onContextItemSelected(item);
    } else {
      /* Normal menu items */
      if (item.getItemId() == R.id.m_updatefriends) {
        // The sender-picture queue is emptied under its own lock, then the list is reset to one
        // blank entry, paging is cleared and a load starts with fromTop true.
        synchronized (this.senderPicQueue) {
          this.senderPicQueue.clear();
        }
        FileLogger.getInstance().log(logTag,
            "Updating list of events", true);
        /* Void paging */
        paging = null;
        /* Force a reload too */
        items.clear();
        items.add(new FacebookPost());
        /* Notify */
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
        /* Start */
        ((PullToRefreshListView) listView).prepareForRefresh();
        refresh(true);
      } else if (item.getItemId() == R.id.m_block) {
        showGetFullDialog(R.string.m_blocked);
      } else if (item.getItemId() == R.id.m_search) {
        showGetFullDialog(android.R.string.search_go);
      } else if (item.getItemId() == R.id.m_cancel) {
        finish();
      }
      result = true;
    }
    return result;
  }

  /* Toggle the title buttons */
  final void toggleControls() {
    // Flips the FeedControls row between shown and gone and keeps controlsVisible in step with it.
    LinearLayout controls = (LinearLayout) this
        .findViewById(R.id.FeedControls);
    if (controlsVisible) {
      controls.setVisibility(View.GONE);
      controlsVisible = false;
    } else {
      controls.setVisibility(View.VISIBLE);
      controlsVisible = true;
    }
  }

  // Hide the title controls on back when they are shown
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the controls are shown, Back only hides them, and super.onKeyDown is skipped for that
    // press.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && controlsVisible) {
      /* Hide the controls */
      this.toggleControls();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
}
