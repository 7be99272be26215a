/*
 * Main is the launcher activity. It shows four tabbed lists of stored items: general
 * notifications, friend requests, events and inbox messages. onCreate applies a user-chosen
 * language and handles authorization links and shared text. A tap on the notification bar may be
 * sent straight to another app or a web page, and then the activity finishes; otherwise onCreate
 * builds the tabs, lists, buttons, icon loader and ad banner. onStart hides disabled tabs, runs
 * the setup and reauthorization prompts, and shows the refresh times. Through the
 * NotificationCallback methods, FacebookApi drives the loading state and list reloads on the UI
 * thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.SingleLineTransformationMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.NotificationCallback;
import org.zalnerex.fbnotificationsFree.notification.NotificationIntents;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;
import org.zalnerex.fbnotificationsFree.service.FbService;

/**
 * Registered with FacebookApi as a listener near the end of onCreate and removed in onDestroy.
 * Because of that, the callback methods below can run while the activity is alive but not in
 * front, so each one routes UI work through runOnUiThread.
 */
public class Main extends Activity implements NotificationCallback {

    /**
     * Ad unit identifier given to the banner that onCreate adds at the top of the Notifications
     * layout; public and static so it can be read without an instance.
     */
    public static String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Tag passed to every FileLogger call in this activity, so its log lines can be told apart
     * from those of other components.
     */
    static String logTag = "FbnFreeMain";
    private AdView adView = null;
    private Locale locale = null;
    /**
     * Set by onRestart and read once by onStart. When it is true, onStart skips the first-run,
     * reauthorization and upgrade prompts, clears the flag and only reloads the lists.
     */
    private boolean restarted = false;
    /**
     * Raised before ViewPost is opened, either from prepareViewPost or the context menu. onResume
     * lowers it and reloads the lists, so changes made in the post view show up on return.
     */
    boolean needsRefresh = false;
    /**
     * When true, a successful authorization in onActivityResult opens ShareDialog. A failed
     * authorization always clears it, so a later unrelated login does not open the share screen.
     */
    boolean shareAfterAuth = false;
    /**
     * True between onSyncStarted and onSyncFinished; onPrepareOptionsMenu disables the mark-read
     * and clear entries while it is set.
     */
    boolean syncing = false;
    /**
     * Set in onCreate when the launch intent carries the full-version notification id; onStart
     * consumes it once and shows the full-version dialog.
     */
    private boolean fullVersionPrompt = false;
    /**
     * Set in onCreate from the update notification id; onStart consumes it and offers the update
     * notes, but only when no full-version prompt is pending.
     */
    private boolean appUpdated = false;
    NotificationDatabase notificationStore = null;
    /**
     * Tracks whether the ControlsBox layout is shown; toggleControls flips it, and onKeyDown uses
     * it so Back closes the box before anything else.
     */
    private boolean controlsVisible = false;
    /**
     * Tab indexes 0 to 3 must match the child order of the tab flipper, the order of tabTitleIds
     * and the system notification ids cancelled as index plus 1000.
     */
    private final int tabNotifications = 0;
    private final int tabFriends = 1;
    private final int tabEvents = 2;
    private final int tabInbox = 3;
    FixedViewFlipper tabFlipper = null;
    GestureDetector gestureDetector = null;
    private View.OnTouchListener touchListener = null;
    /**
     * Index of the tab on screen. The value -1 means none, so the next selectTab call always runs,
     * because selectTab does nothing when asked for the current tab.
     */
    int currentTab = -1;
    private FrameLayout filterNotsBox = null;
    private FrameLayout filterFriendsBox = null;
    private FrameLayout filterEventsBox = null;
    private FrameLayout filterInboxBox = null;
    ListView notsListView = null;
    ListView friendsListView = null;
    ListView eventsListView = null;
    ListView inboxListView = null;
    private ImageView notsIcon = null;
    private ImageView friendsIcon = null;
    private ImageView eventsIcon = null;
    private ImageView inboxIcon = null;
    private TextView notsCountView = null;
    private TextView friendsCountView = null;
    private TextView eventsCountView = null;
    private TextView inboxCountView = null;
    NotificationAdapter notsAdapter = null;
    ArrayList notsItems = null;
    NotificationAdapter friendsAdapter = null;
    ArrayList friendsItems = null;
    NotificationAdapter eventsAdapter = null;
    ArrayList eventsItems = null;
    NotificationAdapter inboxAdapter = null;
    ArrayList inboxItems = null;
    /**
     * Row view remembered for the post that was last opened. When ViewPost returns -3,
     * onActivityResult long-clicks this view to show the row's context menu instead.
     */
    View contextView = null;
    /**
     * Background IconLoader thread, started once at the end of onCreate's list setup.
     */
    private Thread loaderThread = null;
    ArrayList tempPosts = null;
    ArrayList tempStatuses = null;
    Vector<String> cacheKeyOrder = new Vector<String>();
    HashMap<String, Bitmap> cacheMap = new HashMap<String, Bitmap>();
    /**
     * String resources for the window title, indexed by tab constant: notifications, friends,
     * events and inbox.
     */
    private int[] tabTitleIds = {R.string.t_nots, R.string.t_friends, R.string.t_events, R.string.t_inbox};

    /**
     * Selects a tab according to the requested index
     *
     * @param i The requested tab index
     */
    void selectTab(final int i) {
        // Indexes outside 0 to 3 wrap around, so a swipe past either end cycles. For example, -1
        // becomes the inbox tab (3) and 4 becomes the notifications tab (0).
        if (i != currentTab) {
            int tabIndex = i;
            if (tabIndex < 0) {
                tabIndex = tabInbox;
            } else if (tabIndex > tabInbox) {
                tabIndex = tabNotifications;
            }

            // The chosen tab's icon is fully opaque (alpha 255) and the others are dimmed to 50,
            // and each count badge gets the matching background. In this way exactly one tab looks
            // active.
            notsIcon.setAlpha(((tabIndex == tabNotifications) ? 255 : 50));
            notsCountView.setBackgroundResource(((tabIndex == tabNotifications) ? R.drawable.ball : R.drawable.ballst));
            friendsIcon.setAlpha(((tabIndex == tabFriends) ? 255 : 50));
            friendsCountView.setBackgroundResource(((tabIndex == tabFriends) ? R.drawable.ball : R.drawable.ballst));
            eventsIcon.setAlpha(((tabIndex == tabEvents) ? 255 : 50));
            eventsCountView.setBackgroundResource(((tabIndex == tabEvents) ? R.drawable.ball : R.drawable.ballst));
            inboxIcon.setAlpha(((tabIndex == tabInbox) ? 255 : 50));
            inboxCountView.setBackgroundResource(((tabIndex == tabInbox) ? R.drawable.ball : R.drawable.ballst));

            // The title, the flipper child and currentTab are all updated from the same clamped
            // index, so they cannot disagree.
            setTitle(this.getString(tabTitleIds[tabIndex]));
            tabFlipper.setDisplayedChild(tabIndex);
            currentTab = tabIndex;
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening a tab dismisses that category's status-bar notification, whose id is the tab
            // index plus 1000. The inbox tab (3), for example, cancels id 1003.
            notificationMgr.cancel(tabIndex + 1000);
        }
    }

    final void startFbService() {
        // startService returns null when the service cannot be found, and the user then gets a
        // short error toast instead of a silent failure.
        if (startService(new Intent(this, FbService.class)) == null) {
            Toast.makeText(this, R.string.errorserv, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called before ViewPost is opened, so the lists are reloaded on return
     */
    final void prepareViewPost() {
        // Only sets the flag; the reload itself happens in onResume when the user comes back from
        // ViewPost.
        needsRefresh = true;
    }

    /**
     * Clears the web cookies, so the next authorization starts fresh
     */
    final void clearCookies() {
        // The sync manager instance must exist before CookieManager is used on older platform
        // versions. Removing every cookie drops any stored web login, so the next authorization
        // page asks for credentials again.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Logs the extras of every new intent delivered to the running activity before any of them
        // is handled.
        if ((intent != null) && (intent.getExtras() != null)) {
            FileLogger.getInstance().log(logTag, "New intent received:" + intent.getExtras().toString());
        }
        //: Process alternative auth
        if ((intent != null) && (intent.getAction() != null)) {
            // A VIEW intent whose data has a URI fragment is either the purchase link or an
            // authorization callback; this mirrors the handling in onCreate for an activity that
            // is already running.
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                if ((intent.getData() != null) && (intent.getData().getFragment() != null)) {
                    String fullUrl = null;
                    String uri = null;
                    uri = intent.getData().getFragment();
                    // A fragment of exactly "buy" opens the purchase dialog. Any other fragment is
                    // treated as the authorization result.
                    if (uri.equals("buy")) {
                        startActivity(new Intent(this, BuyPopupDialog.class));
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Records that the authorization link came through an external view.
                        // onStart and onReauthorizationNeeded check this flag and then skip the
                        // manual paste dialog.
                        editor.putBoolean("auth_alt_view", true);
                        editor.commit();

                        fullUrl = intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
                        FileLogger.getInstance().log(logTag, "Handling alternative authorization link: " + fullUrl);
                        // The access token value inside the fragment is replaced by dots before
                        // logging, so the log file never holds the token itself.
                        FileLogger.getInstance().log(logTag, "  -- Fragment: " + uri.replaceAll("access_token=[^&]*", "access_token=..."));

                        Intent i = new Intent(this, Authorization.class);
                        i.putExtra("wholeUrl", uri + "");
                        // Only the fragment is passed on as wholeUrl. The request code 12345 is
                        // the one onActivityResult treats as a return from Authorization.
                        startActivityForResult(i, 12345);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
                // Text shared from another app is forwarded to SharePost as a link, with the
                // subject as its description, and this activity then finishes.
                FileLogger.getInstance().log(logTag, "Sharing: (" + intent.getType() + ")");
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString(Intent.EXTRA_TEXT) != null) {

                        // Reached only when EXTRA_TEXT is present. The subject may still be null
                        // and is passed through as it is.
                        String text = intent.getExtras().getString(Intent.EXTRA_TEXT);
                        String subject = intent.getExtras().getString(Intent.EXTRA_SUBJECT);
                        FileLogger.getInstance().log(logTag, "  -- " + text, true);
                        FileLogger.getInstance().log(logTag, "  -- " + subject, true);
                        if (text == null) {
                            Toast.makeText(this, R.string.errorsharelink,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        } else {
                            Intent i = new Intent(this, SharePost.class);
                            i.putExtra("status", false);
                            i.putExtra("url", text);
                            i.putExtra("description", subject);

                            startActivity(i);
                            // Finishing right after handing off means the share flow never shows
                            // the tab lists; the early return also skips super.onNewIntent.
                            finish();
                            return;
                        }
                    } else {
                        FileLogger.getInstance().log(logTag, "Ops, no intent...");
                    }
                }
            }
        }
        // Reached for intents that were not handed off, including ones with a null action.
        super.onNewIntent(intent);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). <b>Note:</b> Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The language is applied before the layout is inflated, intent
        // hand-offs may finish the activity before any view setup, and the lists are built before
        // selectTab and the listener registration.
        super.onCreate(savedInstanceState);

        // Keys read here: p_lang is the chosen language or "default", p_prevlang is the last
        // applied choice, and p_syslang is used when the choice is reset to default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //: Get real system locale and compare with custom locale set by user
        Configuration config = getBaseContext().getResources().getConfiguration();
        if ((config != null) && (config.locale != null)) {
            String currentLocale = prefs.getString("p_lang", "default");
            String previousLocale = prefs.getString("p_prevlang", "default");
            FileLogger.getInstance().log(logTag, "Current locale: " + config.locale.toString() + ", custom locale: " + currentLocale, true);
            // Two cases apply a language. The chosen code differs from the system language, or the
            // choice changed since last time, for example when switching back to default. In both
            // cases p_prevlang is saved first, so the comparison in onResume finds nothing new to
            // restart for.
            if (currentLocale != null) {
                // Example: p_lang is "de" on a system running in English. The language check
                // fails, so "de" becomes the default Locale and the resources are updated before
                // setContentView.
                if (!currentLocale.equals("default") && !config.locale.getLanguage().equals(currentLocale)) {
                    SharedPreferences.Editor pe = prefs.edit();
                    pe.putString("p_prevlang", currentLocale);
                    pe.commit();

                    FileLogger.getInstance().log(logTag, "  -- Setting new locale: " + currentLocale, true);
                    locale = new Locale(currentLocale);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
                } else if (!currentLocale.equals(previousLocale)) {
                    // Reached when no forced language is needed but the saved choice differs from
                    // the previous one, such as a move from a custom language back to default.
                    SharedPreferences.Editor pe = prefs.edit();
                    pe.putString("p_prevlang", currentLocale);
                    pe.commit();

                    // For "default", the language comes from p_syslang, so the resources return to
                    // the device language instead of the last custom one.
                    if (currentLocale.equals("default")) {
                        currentLocale = prefs.getString("p_syslang", "");
                    }
                    FileLogger.getInstance().log(logTag, "  -- Setting new locale: " + currentLocale, true);
                    locale = new Locale(currentLocale);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
                }
            }
        }

        // The layout is inflated after the locale update, so the strings it loads come from the
        // chosen language.
        setContentView(R.layout.main);

        // The database and image cache singletons are created with this context before any list,
        // listener or intent path below uses them.
        notificationStore = NotificationDatabase.getInstance(this);
        org.zalnerex.fbnotificationsFree.database.ImageCache.getInstance(this);

        // init network helper
        NetworkHelper.getInstance().isNetworkAllowed(this.getApplicationContext());

        // Same handling as in onNewIntent, but for the launching intent. Here the purchase link
        // and shared text also finish this activity, so no tab UI is built for them.
        if ((getIntent() != null) && (getIntent().getAction() != null)) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                if ((getIntent().getData() != null) && (getIntent().getData().getFragment() != null)) {
                    String fullUrl = null;
                    String uri = null;
                    uri = getIntent().getData().getFragment();
                    if (uri.equals("buy")) {
                        startActivity(new Intent(this, BuyPopupDialog.class));
                        finish();
                        return;
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("auth_alt_view", true);
                        editor.commit();

                        fullUrl = getIntent().getData().getScheme() + ":" + getIntent().getData().getSchemeSpecificPart();
                        FileLogger.getInstance().log(logTag, "Handling alternative authorization link: " + fullUrl);
                        FileLogger.getInstance().log(logTag, "  -- Fragment: " + uri.replaceAll("access_token=[^&]*", "access_token=..."));

                        Intent i = new Intent(this, Authorization.class);
                        i.putExtra("wholeUrl", uri + "");
                        startActivityForResult(i, 12345);
                    }
                }
            } else if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                FileLogger.getInstance().log(logTag, "Sharing: (" + getIntent().getType() + ")");
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().getString(Intent.EXTRA_TEXT) != null) {

                        String text = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
                        String subject = getIntent().getExtras().getString(Intent.EXTRA_SUBJECT);
                        FileLogger.getInstance().log(logTag, "  -- " + text, true);
                        FileLogger.getInstance().log(logTag, "  -- " + subject, true);
                        if (text == null) {
                            Toast.makeText(this, R.string.errorsharelink,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        } else {
                            Intent i = new Intent(this, SharePost.class);
                            i.putExtra("status", false);
                            i.putExtra("url", text);
                            i.putExtra("description", subject);

                            startActivity(i);
                            finish();
                            return;
                        }
                    } else {
                        FileLogger.getInstance().log(logTag, "Ops, no intent...");
                    }
                }
            }
        }
        // Launch extra "what" names the notification that opened the app. It maps to a tab index 0
        // to 3, or triggers a one-off action; it stays at -1 when no tab is implied.
        int specificNots = -1;
        if ((this.getIntent().getExtras() != null)
                && (this.getIntent().getExtras().containsKey("what"))) {
            int what = this.getIntent().getExtras().getInt("what");
            // Each FbService notification id is compared in turn. Only the first four pick a tab,
            // and the rest leave specificNots at -1.
            if (what == FbService.barNotificationId) {
                specificNots = 0; // all
            } else if (what == FbService.friendNotificationId) {
                specificNots = 1; // friends
            } else if (what == FbService.eventNotificationId) {
                specificNots = 2; // events
            } else if (what == FbService.inboxNotificationId) {
                specificNots = 3; // inbox
            } else if (what == FbService.reauthNotificationId) {
                // Opening from the reauthorization notice only dismisses that notice. The
                // reauthorization flow itself is started later by onStart when the token check
                // fails.
                NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationMgr.cancel(FbService.reauthNotificationId);
            } else if (what == FbService.fullNotificationId) {
                // The two prompt flags are only recorded here and are acted on in onStart, after
                // the setup checks.
                fullVersionPrompt = true; // Display full version prompt
            } else if (what == FbService.aboutUpdateNotificationId) {
                appUpdated = true; // Display update notes prompt
            } else if (what == FbService.crashNotificationId) {
                NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationMgr.cancel(FbService.crashNotificationId);
                // The extra "report" holds a file path. The report dialog is shown only when that
                // file still exists.
                String report = getIntent().getStringExtra("report");
                if (report != null) {
                    // Display dialog to get more info on crash
                    File f = new File(report);
                    if (f.exists()) {
                        sendReport(f);
                    }
                }
            }
        }

        // The direct-open path below is taken only for taps on the notification bar that name a
        // specific tab; every other launch falls through to the normal UI.
        boolean comeFromBar = (this.getIntent().getExtras() != null) && this.getIntent().getExtras().containsKey("source") && this.getIntent().getExtras().getString("source").equals("bar");
        if (comeFromBar && (specificNots >= 0)) {
            FileLogger.getInstance().log(logTag, "Opened from " + (comeFromBar ? "notification bar" : "popup"));
            String tappingPreference = null;
            //: Check if the user has chosen to simply open one of the third party clients
            if (comeFromBar) {
                // p_tappingbar defaults to "ask", which means show this activity. Any other value
                // names where to send the user instead: "katana", "web", "touch", "mobile" or
                // "wap".
                tappingPreference = prefs.getString("p_tappingbar", "ask");
            }
            if ((tappingPreference != null) && (!tappingPreference.equals("ask"))) {
                FileLogger.getInstance().log(logTag, "Opening favourite application instead of the main activity");
                // Dismiss notification and open proper third party application
                NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The tab's status-bar notification (tab index plus 1000) is dismissed before
                // leaving, since the user has acted on it.
                notificationMgr.cancel(specificNots + 1000);
                // Every stored item is filtered by class down to the tapped category, for example
                // only EventNotification objects for tab 2. Only these items are marked read if
                // the hand-off succeeds.
                ArrayList items = notificationStore.loadAllItems();
                ArrayList res = new ArrayList();
                if ((items != null) && (!items.isEmpty())) {
                    for (int x = 0, len = items.size(); x < len; x++) {
                        BaseNotification nx = (BaseNotification) items.get(x);
                        switch (specificNots) {
                            case 0: // Facebook notifications
                                if (nx instanceof GeneralNotification) {
                                    res.add(nx);
                                }
                                break;
                            case 1: // Facebook friends
                                if (nx instanceof FriendRequestNotification) {
                                    res.add(nx);
                                }
                                break;
                            case 2: // Facebook events
                                if (nx instanceof EventNotification) {
                                    res.add(nx);
                                }
                                break;
                            case 3: // Facebook inbox
                                if (nx instanceof InboxMessageNotification) {
                                    res.add(nx);
                                }
                                break;
                        }
                    }
                }
                FileLogger.getInstance().log(logTag, "Notifications: " + res.size());
                // With no matching items nothing is launched, and the activity shows normally on
                // the chosen tab.
                if ((!res.isEmpty())) {
                    // NotificationIntents builds one intent for the whole list. When it returns
                    // null or no app handles it, a toast explains this and the normal UI is shown
                    // instead.
                    if (tappingPreference.equals("katana")) {
                        Intent intent = NotificationIntents.getInstance().getIntentForList(res);
                        // launch the Facebook app
                        if (intent == null) {
                            Toast.makeText(this, R.string.katana, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                // mark as read
                                startActivity(intent);
                                // Items are marked read on the server and in the local store only
                                // after startActivity succeeded, so a failed launch leaves them
                                // unread.
                                FacebookApi.getInstance().markNotificationsRead(res, notificationStore.getAccessToken());
                                for (Object r : res) {
                                    BaseNotification p = (BaseNotification) r;
                                    notificationStore.markItemRead(p);
                                }
                                finish();
                                return;
                            } catch (ActivityNotFoundException e) {
                                // On ActivityNotFoundException the method continues to the normal
                                // UI setup instead of finishing.
                                Toast.makeText(this, R.string.katana, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (tappingPreference.equals("web")) {
                        // launch the browser

                        if (res.size() == 1) {
                            // for precise links, if possible
                            BaseNotification n = (BaseNotification) res.get(0);
                            // A single item opens its own link. If no browser accepts it, the
                            // catch only logs, and the code falls through to the category page
                            // below.
                            try {
                                String link = n.getLink();
                                // Links containing find-friends are rewritten to the friend
                                // requests page, so the browser shows pending requests.
                                if (link.contains("find-friends")) {
                                    link = link.replace("find-friends", "friends/edit/?sk=requests");
                                }
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse(link)));
                                // Only GeneralNotification items are marked read on the server;
                                // other kinds are only marked read in the local store.
                                if (n instanceof GeneralNotification) {
                                    FacebookApi.getInstance().markNotificationRead(((GeneralNotification) n),
                                            notificationStore.getAccessToken());
                                }
                                notificationStore.markItemRead(n);
                                finish();
                                return;
                            } catch (ActivityNotFoundException e) {
                                FileLogger.getInstance().logException(logTag, e);
                            }
                        }

                        // For several items, or when the precise link failed, the category's
                        // overview page is opened, chosen by tab index. The default case mirrors
                        // the notifications page.
                        String url = null; // the webpage to open (FB notifications, inbox...)
                        switch (specificNots) {
                            case 0: // Facebook notifications
                                url = "http://www.facebook.com/notifications";
                                break;
                            case 1: // Facebook friends
                                url = "http://www.facebook.com/friends/edit/?sk=requests";
                                break;
                            case 2: // Facebook events
                                url = "http://www.facebook.com/events/";
                                break;
                            case 3: // Facebook inbox
                                url = "http://www.facebook.com/messages";
                                break;
                            default:
                                url = "http://www.facebook.com/notifications";
                                break;
                        }
                        // As in the single-item case, items are marked read only after the browser
                        // accepted the intent. Then the activity finishes.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                            // mark as read
                            FacebookApi.getInstance().markNotificationsRead(res, notificationStore.getAccessToken());
                            for (Object r : res) {
                                BaseNotification p = (BaseNotification) r;
                                notificationStore.markItemRead(p);
                            }
                            finish();
                            return;
                        } catch (ActivityNotFoundException e) {
                            // When no browser exists, the toast includes the URL that failed, and
                            // execution continues to the normal UI setup.
                            Toast.makeText(
                                    this,
                                    String.format(getString(R.string.nobrowser), url),
                                    Toast.LENGTH_LONG).show();
                            FileLogger.getInstance().logException(logTag, e);
                        }
                    } else if (tappingPreference.equals("touch")) {
                        // launch the browser
                        if (res.size() == 1) {
                            // for precise links, if possible
                            BaseNotification n = (BaseNotification) res.get(0);
                            // Same flow as the web option. The link is first rebuilt for groups,
                            // and its host is then switched to the touch site.
                            try {
                                String link = n.getLink();
                                // Group links are rebuilt from the part after /groups/. If that
                                // part is 123/456, the group is 123 and the post is 456, and the
                                // link becomes a permalink to that post. If it is 123 or 123/, no
                                // post id is found and the group page is used.
                                if (link.contains("/groups/")) {
                                    //: Check if the link has a permalink format
                                    String groupId = link.split("/groups/", -1)[1];
                                    String postId = null;
                                    // Only when a slash follows the group id is there a post
                                    // segment. split drops trailing empty strings, so for 123/
                                    // pieces has length 1 and postId stays null.
                                    if (groupId.contains("/")) {
                                        String[] pieces = groupId
                                                .split("/");
                                        groupId = pieces[0];
                                        if (pieces.length > 1) {
                                            postId = pieces[1];
                                        }
                                    }

                                    //: Compose url
                                    if (postId == null) {
                                        // The rebuilt link uses the www host, so the host
                                        // replacement below also applies to it.
                                        link = "http://www.facebook.com/groups/" + groupId
                                                + "/";
                                    } else {
                                        link = "http://www.facebook.com/groups/" + groupId
                                                + "?view=permalink&id=" + postId;
                                    }
                                } else if (link.contains("find-friends")) {
                                    // For this site, find-friends links are pointed at the plain
                                    // friends page rather than the requests page used by the web
                                    // option.
                                    link = link.replace("find-friends", "friends");
                                }
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(link
                                                .replace("//www.", "//touch."))));
                                if (n instanceof GeneralNotification) {
                                    FacebookApi.getInstance().markNotificationRead(((GeneralNotification) n),
                                            notificationStore.getAccessToken());
                                }
                                notificationStore.markItemRead(n);
                                finish();
                                return;
                            } catch (ActivityNotFoundException e) {
                                FileLogger.getInstance().logException(logTag, e);
                            }
                        }

                        // Category fallback pages on the touch site, used when there are several
                        // items or the precise link could not be opened.
                        String url = null; // the webpage to open (FB notifications, inbox...)
                        switch (specificNots) {
                            case 0: // Facebook notifications
                                url = "http://touch.facebook.com/notifications.php";
                                break;
                            case 1: // Facebook friends
                                url = "http://touch.facebook.com/friends";
                                break;
                            case 2: // Facebook events
                                url = "http://touch.facebook.com/eventhome.php";
                                break;
                            case 3: // Facebook inbox
                                url = "http://touch.facebook.com/messages";
                                break;
                            default:
                                url = "http://touch.facebook.com/notifications.php";
                                break;
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                            // mark as read
                            FacebookApi.getInstance().markNotificationsRead(res, notificationStore.getAccessToken());
                            for (Object r : res) {
                                BaseNotification p = (BaseNotification) r;
                                notificationStore.markItemRead(p);
                            }
                            finish();
                            return;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    this,
                                    String.format(getString(R.string.nobrowser), url),
                                    Toast.LENGTH_LONG).show();
                            FileLogger.getInstance().logException(logTag, e);
                        }
                    } else if (tappingPreference.equals("mobile")
                            || tappingPreference.equals("wap")) {
                        // launch the browser

                        if (res.size() == 1) {
                            // for precise links, if possible
                            BaseNotification n = (BaseNotification) res.get(0);
                            // Same flow as the touch option, with the mobile host; the wap value
                            // is handled exactly like mobile.
                            try {
                                String link = n.getLink();
                                if (link.contains("/groups/")) {
                                    //: Check if the link has a permalink format
                                    String groupId = link.split("/groups/", -1)[1];
                                    String postId = null;
                                    if (groupId.contains("/")) {
                                        String[] pieces = groupId
                                                .split("/");
                                        groupId = pieces[0];
                                        if (pieces.length > 1) {
                                            postId = pieces[1];
                                        }
                                    }

                                    //: Compose url
                                    if (postId == null) {
                                        link = "http://www.facebook.com/groups/" + groupId
                                                + "/";
                                    } else {
                                        link = "http://www.facebook.com/groups/" + groupId
                                                + "?view=permalink&id=" + postId;
                                    }
                                } else if (link.contains("find-friends")) {
                                    link = link.replace("find-friends", "friends");
                                }
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(link
                                                .replace("//www.", "//m."))));
                                if (n instanceof GeneralNotification) {
                                    FacebookApi.getInstance().markNotificationRead(((GeneralNotification) n),
                                            notificationStore.getAccessToken());
                                }
                                notificationStore.markItemRead(n);
                                finish();
                                return;
                            } catch (ActivityNotFoundException e) {
                                FileLogger.getInstance().logException(logTag, e);
                            }
                        }

                        String url = null; // the webpage to open (FB notifications, inbox...)
                        switch (specificNots) {
                            case 0: // Facebook notifications
                                url = "http://m.facebook.com/notifications.php";
                                break;
                            case 1: // Facebook friends
                                url = "http://m.facebook.com/friends";
                                break;
                            case 2: // Facebook events
                                url = "http://m.facebook.com/eventhome.php";
                                break;
                            case 3: // Facebook inbox
                                url = "http://m.facebook.com/messages";
                                break;
                            default:
                                url = "http://m.facebook.com/notifications.php";
                                break;
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                            // mark as read
                            FacebookApi.getInstance().markNotificationsRead(res, notificationStore.getAccessToken());
                            for (Object r : res) {
                                BaseNotification p = (BaseNotification) r;
                                notificationStore.markItemRead(p);
                            }
                            finish();
                            return;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    this,
                                    String.format(getString(R.string.nobrowser), url),
                                    Toast.LENGTH_LONG).show();
                            // If every launch attempt failed, execution falls through to the
                            // normal UI setup, leaving the items unread and the activity open.
                            FileLogger.getInstance().logException(logTag, e);
                        }
                    }
                }
            }
        }

        // Launches that named no tab open on the notifications tab.
        if (specificNots < 0) {
            specificNots = 0;
        }

        setContentView(R.layout.main);

        // tabs
        tabFlipper = (FixedViewFlipper) this.findViewById(R.id.NotificationsList);
        // The flipper slides between tabs with the same push-left animations in both directions.
        tabFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        tabFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

        // tab-swiping
        gestureDetector = new GestureDetector(this, new TabSwipeGestureListener(this));
        // One touch listener instance is shared by the flipper and all four lists, so a swipe
        // changes tab wherever it starts.
        touchListener = new MainTouchListener(this);
        tabFlipper.setOnTouchListener(touchListener);

        // init currently displayed page
        currentTab = -1;

        // tab filters
        filterNotsBox = (FrameLayout) this.findViewById(R.id.NotificationsFilterNots);
        notsIcon = (ImageView) this.findViewById(R.id.NotificationsFilterNotsAvailIcon);
        // Each tab header box gets its own click listener, and the box references are kept so
        // onStart can hide the categories the user disabled.
        filterNotsBox.setOnClickListener(new NotificationsTabClickListener(this));

        filterFriendsBox = (FrameLayout) this.findViewById(R.id.NotificationsFilterFriends);
        friendsIcon = (ImageView) this.findViewById(R.id.NotificationsFilterFriendsAvailIcon);
        filterFriendsBox.setOnClickListener(new FriendsTabClickListener(this));

        filterEventsBox = (FrameLayout) this.findViewById(R.id.NotificationsFilterEvents);
        eventsIcon = (ImageView) this.findViewById(R.id.NotificationsFilterEventsAvailIcon);
        filterEventsBox.setOnClickListener(new EventsTabClickListener(this));

        filterInboxBox = (FrameLayout) this.findViewById(R.id.NotificationsFilterInbox);
        inboxIcon = (ImageView) this.findViewById(R.id.NotificationsFilterInboxAvailIcon);
        filterInboxBox.setOnClickListener(new InboxTabClickListener(this));

        // Count badges, filled by updateCounts and restyled by selectTab.
        notsCountView = (TextView) this.findViewById(R.id.NotificationsFilterNotsAvail);
        friendsCountView = (TextView) this.findViewById(R.id.NotificationsFilterFriendsAvail);
        eventsCountView = (TextView) this.findViewById(R.id.NotificationsFilterEventsAvail);
        inboxCountView = (TextView) this.findViewById(R.id.NotificationsFilterInboxAvail);

        // notifications adapter
        notsItems = new ArrayList();
        // Each adapter wraps the same ArrayList object that is stored in the matching field. Code
        // that edits notsItems and the others changes what the list shows once the adapter is
        // notified. Automatic notification starts off.
        notsAdapter = new NotificationAdapter(this, this, notsItems);
        notsAdapter.setNotifyOnChange(false);

        notsListView = (ListView) findViewById(R.id.NotificationsNotsList);
        // bindListView runs before setAdapter. The context-menu listener receives the same items
        // list, so menu positions map into the data the adapter shows.
        bindListView(notsListView, notsItems);
        notsListView.setAdapter(notsAdapter);

        // friends adapter
        friendsItems = new ArrayList();
        friendsAdapter = new NotificationAdapter(this, this, friendsItems);
        friendsAdapter.setNotifyOnChange(false);

        friendsListView = (ListView) findViewById(R.id.NotificationsFriendsList);
        bindListView(friendsListView, friendsItems);
        friendsListView.setAdapter(friendsAdapter);

        // events adapter
        eventsItems = new ArrayList();
        eventsAdapter = new NotificationAdapter(this, this, eventsItems);
        eventsAdapter.setNotifyOnChange(false);

        eventsListView = (ListView) findViewById(R.id.NotificationsEventsList);
        bindListView(eventsListView, eventsItems);
        eventsListView.setAdapter(eventsAdapter);

        // inbox adapter
        inboxItems = new ArrayList();
        inboxAdapter = new NotificationAdapter(this, this, inboxItems);
        inboxAdapter.setNotifyOnChange(false);

        inboxListView = (ListView) findViewById(R.id.NotificationsInboxList);
        bindListView(inboxListView, inboxItems);
        inboxListView.setAdapter(inboxAdapter);

        // notification type
        selectTab(specificNots);

        // action buttons
        ImageView controlsIcon = (ImageView) findViewById(R.id.ShowOptions);
        // The options icon shows or hides the ControlsBox row of shortcut buttons; each shortcut
        // gets its own listener constructed with this activity.
        controlsIcon.setOnClickListener(new ToggleControlsClickListener(this));

        ImageView homeIcon = (ImageView) findViewById(R.id.ShowHome);
        homeIcon.setOnClickListener(new NewsFeedClickListener(this));

        ImageView feedIcon = (ImageView) findViewById(R.id.ShowFeed);
        feedIcon.setOnClickListener(new FeedClickListener(this));

        ImageView friendsIcon = (ImageView) findViewById(R.id.ShowFriends);
        friendsIcon.setOnClickListener(new FriendsApiInfoListener(this));

        ImageView albumsIcon = (ImageView) findViewById(R.id.ShowAlbums);
        albumsIcon.setOnClickListener(new MainAlbumsClickListener(this));

        ImageView videosIcon = (ImageView) findViewById(R.id.ShowVideos);
        videosIcon.setOnClickListener(new VideosClickListener(this));

        ImageView messagesIcon = (ImageView) findViewById(R.id.ShowInbox);
        messagesIcon.setOnClickListener(new InboxClickListener(this));

        ImageView pagesIcon = (ImageView) findViewById(R.id.ShowPages);
        pagesIcon.setOnClickListener(new PagesClickListener(this));

        ImageView groupsIcon = (ImageView) findViewById(R.id.ShowGroups);
        groupsIcon.setOnClickListener(new GroupsClickListener(this));

        ImageView showIcon = (ImageView) this.findViewById(R.id.ShowCalendar);
        showIcon.setOnClickListener(new CalendarClickListener(this));

        ImageView showCheckinIcon = (ImageView) this.findViewById(R.id.ShowCheckin);
        showCheckinIcon.setOnClickListener(new CheckinClickListener(this));

        ImageView showMenuIcon = (ImageView) this.findViewById(R.id.ShowSettings);
        showMenuIcon.setOnClickListener(new MenuClickListener(this));

        ImageView shareIcon = (ImageView) this.findViewById(R.id.UpdateStatus);
        shareIcon.setOnClickListener(new MainShareClickListener(this));

        // listener
        FacebookApi.getInstance().addListener(this);

        // temp stuff
        tempPosts = new ArrayList();
        // Created empty here and left for helper code that receives this activity.
        tempStatuses = new ArrayList();

        // loader thread
        loaderThread = new IconLoader(this);
        // Started after the adapters exist, since it is constructed with this activity after all
        // lists are set up.
        loaderThread.start();

        // The banner is created in code and inserted at index 0 of the Notifications layout, so it
        // sits above the rest of that layout. An ad request is started immediately.
        adView = new AdView(this);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        LinearLayout l = (LinearLayout) findViewById(R.id.Notifications);
        l.addView(adView, 0);
        com.google.android.gms.ads.AdRequest adReq = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adReq);
    }

    /**
     * Every list cast here must be a PullToRefreshListView in the layout, or the cast throws; the
     * refresh listener also keeps a reference to its own list.
     */
    private void bindListView(final ListView listView, final ArrayList itemsReference) {
        listView.setOnItemClickListener(new PostItemClickListener(this));
        listView.setOnCreateContextMenuListener(new PostContextMenuListener(this, itemsReference));
        // The shared swipe listener is needed on the lists too, because touches on a list are
        // delivered to the list and not to the flipper behind it.
        listView.setOnTouchListener(touchListener);
        ((PullToRefreshListView) listView).setOnRefreshListener(new PullToRefreshListener(this, listView));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        //: Unregister notifications callback
        FacebookApi.getInstance().removeListener(this);

        // The banner is destroyed and the field cleared before super.onDestroy, so the ad view
        // does not outlive the activity.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        // Marks a return from the stopped state, so the following onStart only reloads the lists.
        restarted = true;
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Nothing is stopped here; analytics tracking ends in onStop.
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Runs on every start. It first fixes tab visibility, because the user may have disabled
        // categories in Preferences while away.
        super.onStart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int firstTab = -1;
        int newTab = -1;
        // The tab to select starts at the current one and is pushed forward past each hidden tab
        // in order. Example: on friends with friends and events hidden, friends moves to events,
        // events moves to inbox, and the result is inbox.
        newTab = currentTab;
        if (prefs.getBoolean("p_nots", true)) {
            filterNotsBox.setVisibility(View.VISIBLE);
            firstTab = tabNotifications;
        } else {
            filterNotsBox.setVisibility(View.GONE);
            // firstTab ends as the lowest visible tab; newTab only moves when the tab it currently
            // points at is hidden.
            if (newTab == tabNotifications) {
                newTab++;
            }
        }
        if (prefs.getBoolean("p_friends", true)) {
            filterFriendsBox.setVisibility(View.VISIBLE);
            if (firstTab < 0) {
                firstTab = tabFriends;
            }
        } else {
            filterFriendsBox.setVisibility(View.GONE);
            if (newTab == tabFriends) {
                newTab++;
            }
        }
        if (prefs.getBoolean("p_events", true)) {
            filterEventsBox.setVisibility(View.VISIBLE);
            if (firstTab < 0) {
                firstTab = tabEvents;
            }
        } else {
            filterEventsBox.setVisibility(View.GONE);
            if (newTab == tabEvents) {
                newTab++;
            }
        }
        if (prefs.getBoolean("p_inbox", true)) {
            filterInboxBox.setVisibility(View.VISIBLE);
            if (firstTab < 0) {
                firstTab = tabInbox;
            }
        } else {
            filterInboxBox.setVisibility(View.GONE);
            if (newTab == tabInbox) {
                newTab++;
            }
        }

        // Moving past the inbox (hidden while selected) falls back to the first visible tab. If
        // every tab is hidden, firstTab stays -1 and selectTab wraps it to the inbox.
        if (newTab > tabInbox) {
            newTab = firstTab;
        }

        // Returning to a tab already shown changes nothing, because selectTab ignores the current
        // index.
        selectTab(newTab);

        // Setup and upgrade prompts run only on a fresh start, not when the activity returns from
        // being stopped.
        if (!restarted) {
            // With no stored account id the app has never been authorized. The choice between
            // manual paste and the welcome dialog depends on the auth_alt preference.
            if (this.notificationStore.getAccountId() == null) {
                // In the alternate flow the paste dialog is skipped when an authorization link has
                // already arrived through a VIEW intent, as recorded by auth_alt_view.
                if (prefs.getBoolean("auth_alt", false)) {
                    if (!prefs.getBoolean("auth_alt_view", false)) {
                        //: Start the external paste auth dialog
                        promptAuthPaste();
                    }

                    // Event view tracker
                    EasyTracker.getInstance(this).activityStart(this);
                    // Each early return starts analytics tracking first, so every start is matched
                    // by the activityStop call in onStop.
                    return;
                } else {
                    // not setup yet, let's go
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.thanks)
                            .setMessage(R.string.thanks2)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new LoginDialogListener(this))
                            .setIcon(R.drawable.icon).show();

                    // Event view tracker
                    EasyTracker.getInstance(this).activityStart(this);
                    return;
                }
            } else {
                // Stored lists are shown at once and news is requested, before the token is
                // checked.
                onNotificationsLoaded(null);
                try {
                    fetchNews(true);
                } catch (PackageManager.NameNotFoundException e) {
                    FileLogger.getInstance().logException(logTag,
                            e);
                }

                // Either a missing token or the literal value updateme counts as needing a new
                // authorization. That path returns without showing any of the later prompts.
                if ((this.notificationStore.getAccessToken() == null)
                        || this.notificationStore.getAccessToken().equals(
                        "updateme")) {
                    //: Access token missing or outdated, re-setup app now
                    FileLogger.getInstance().log(logTag, "Looks like we need a reauthorization...");
                    onReauthorizationNeeded();

                    // Event view tracker
                    EasyTracker.getInstance(this).activityStart(this);
                    return;
                } else {
                    // At most one setup prompt from this chain is shown per start, in this order:
                    // birthday permission, API update, then close-friends permission. The first
                    // one not yet recorded in preferences wins.
                    if (!prefs.contains("bday")) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.bday)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new BirthdayLoginListener(this))
                                .setIcon(R.drawable.icon).show();
                    } else if (!prefs.contains("api20")) {
                        //: Facebook API version update
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.api20)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new ApiChangeLoginListener(this))
                                .setIcon(R.drawable.icon).show();
                    } else if (!prefs.contains("closefriendsfix") &&
                            !NotificationDatabase.getInstance(this).hasPermission("read_friendlists")) {
                        //: Close friends users
                        Intent i = new Intent(this, Authorization.class);
                        // The close-friends fix reopens Authorization in dialog mode with request
                        // code 12345, so its result goes through the same handling as the first
                        // login.
                        i.putExtra("dialog", true);
                        startActivityForResult(i, 12345);
                    }

                    // The full-version prompt takes priority over the update notes. Each flag is
                    // cleared when used, so the dialog appears once per launch that set it.
                    if (this.fullVersionPrompt) {
                        this.fullVersionPrompt = false;
                        // Showing the prompt resets the stored install time to now.
                        NotificationDatabase.getInstance(this).setInstalledTime(System.currentTimeMillis());
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.getfull1)
                                .setMessage(R.string.getfull3)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.getfullyes,
                                        new BuyProClickListener(this))
                                .setNegativeButton(
                                        R.string.getfullno,
                                        null)
                                .setIcon(R.drawable.icon).show();
                    } else if (this.appUpdated) {
                        this.appUpdated = false;
                        try {
                            // The package name is read from the package manager and handed to the
                            // listener behind the update dialog's yes button.
                            String pName = this.getPackageManager().getPackageInfo(
                                    this.getPackageName(), PackageManager.GET_META_DATA).packageName;

                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.about_update)
                                    .setCancelable(false)
                                    .setMessage(R.string.about_update_app)
                                    .setPositiveButton(android.R.string.yes, new UpdateDialogListener(this, pName))
                                    .setNegativeButton(android.R.string.no, new NoOpDialogListener(this))
                                    .show();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // On a restart only the lists are reloaded. The flag is cleared, so the next fresh
            // start runs the checks again.
            restarted = false;
            onNotificationsLoaded(null);
        }

        // When p_lastnext is on (the default), a toast shows when the last refresh ran and when
        // the next one is due, both taken from the database.
        if (prefs.getBoolean("p_lastnext", true)) {
            // show last-set alarm and next-set alarm
            long now = System.currentTimeMillis();
            long lastAlarm = NotificationDatabase.getInstance(this)
                    .getLastAttempt();
            long nextAlarm = NotificationDatabase.getInstance(this)
                    .getNextAttempt();

            String last;
            // A zero timestamp means never; a time at or after now is shown as now.
            if (lastAlarm == 0) {
                last = this.getString(R.string.never);
            } else if (lastAlarm >= now) {
                last = this.getString(R.string.atnow);
            } else if ((now - lastAlarm) < 60000) {
                last = String.format(this
                        .getString(R.string.agoseconds), ((now - lastAlarm) / 1000));
            } else if ((now - lastAlarm) < 3600000) {
                // Minutes are rounded up by adding one. For example, 90 seconds ago gives 90000 /
                // 60000 = 1, plus 1 = 2 minutes. Under a minute, 45000 ms shows as 45 seconds.
                last = String.format(this
                        .getString(R.string.agominutes), ((now - lastAlarm) / 60000 + 1));
            } else {
                // Gaps of an hour or more show a clock time in the device's 12- or 24-hour style
                // instead of a duration.
                SimpleDateFormat sdf = DateFormat.is24HourFormat(this) ? new SimpleDateFormat(
                        "HH:mm") : new SimpleDateFormat("hh:mm a");

                last = this.getString(R.string.athour) + " "
                        + sdf.format(new Date(lastAlarm));
            }
            String next;
            // Same scale as above but in the future. A due time of zero shows never, and one
            // already passed shows now.
            if (nextAlarm == 0) {
                next = this.getString(R.string.never);
            } else if (nextAlarm <= now) {
                next = this.getString(R.string.atnow);
            } else if ((nextAlarm - now) < 60000) {
                next = String.format(this
                        .getString(R.string.inseconds), ((nextAlarm - now) / 1000));
            } else if ((nextAlarm - now) < 3600000) {
                next = String.format(this
                        .getString(R.string.inminutes), ((nextAlarm - now) / 60000 + 1));
            } else {
                SimpleDateFormat sdf = DateFormat.is24HourFormat(this) ? new SimpleDateFormat(
                        "HH:mm") : new SimpleDateFormat("hh:mm a");
                next = this.getString(R.string.athour) + " "
                        + sdf.format(new Date(nextAlarm));
            }

            FileLogger.getInstance().log(logTag, lastAlarm + ", " + nextAlarm, true);

            Toast.makeText(this,
                    this.getString(R.string.lastrefresh) + " " + last + "\n"
                            + this.getString(R.string.nextrefresh) + " " + next,
                    Toast.LENGTH_LONG).show();
        }

        // When FacebookApi reports it is paused, a one-shot timer runs RefreshTimerTask 200 ms
        // later; the task receives the timer as well.
        if (FacebookApi.getInstance().getPaused()) {
            Timer t = new Timer();
            t.schedule(new RefreshTimerTask(this, t), 200);
        }

        // Event view tracker
        EasyTracker.getInstance(this).activityStart(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Pairs with the activityStart calls in onStart, including those on its early-return
        // paths.
        super.onStop();

        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12345 marks a return from Authorization. Every Authorization launch in this
        // class uses it, so first logins, retries and permission fixes all come back here.
        if (requestCode == 12345) {
            // Back from authorization
            if (resultCode == Authorization.RESULT_SUCCESS) {
                Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT)
                        .show();

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // Without a stored version preference, setup is unfinished. The user is sent to
                // the preferences dialog, and the service is not started yet.
                if (!preferences.contains("version")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.conf)
                            .setMessage(R.string.conf2)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new OpenPreferencesListener(this))
                            .setIcon(R.drawable.icon).show();

                    // Event view tracker
                    EasyTracker.getInstance(this).activityStart(this);
                } else {
                    // continue setup
                    SharedPreferences.Editor p = preferences.edit();
                    // Otherwise setup is marked complete and the background service is started
                    // before any pending share screen opens.
                    p.putBoolean("setupcompleted", true);
                    p.commit();

                    startFbService();

                    if (shareAfterAuth) {
                        shareAfterAuth = false;
                        startActivity(new Intent(this, ShareDialog.class));
                    }
                }
            } else {
                // Every failure clears shareAfterAuth, so a pending share is dropped rather than
                // opened after some later login.
                shareAfterAuth = false;
                FileLogger.getInstance().log(logTag, "Error authorizing (resultCode=" + resultCode + "), should we try again or prompt for a report?", true);
                // A cancel of the dialog-mode login retries with dialog set to false, the
                // page-based login, under the same request code.
                if (resultCode == Authorization.RESULT_CANCELLED) {
                    // retry using the authorization page
                    FileLogger.getInstance().log(logTag, "  -- Cancelled the first time, let's try the page approach", true);
                    Intent i = new Intent(this, Authorization.class);
                    i.putExtra("dialog", false);
                    startActivityForResult(i, 12345);
                } else if (resultCode == Authorization.RESULT_NO_DIALOG_CANCEL) {
                    // The retry dialog is posted to the UI thread with a CancelOpenBrowser handler
                    // for its cancel choice.
                    FileLogger.getInstance().log(logTag, "  -- Let's try again, then", true);
                    runOnUiThread(new ShowRetryDialogRunnable(this, new CancelOpenBrowser(this)));
                } else {
                    // let the user give up, retry or report the error
                    int msg = R.string.autherror;
                    // The message is picked from the Authorization result code, and unknown codes
                    // keep the generic error. The dialog offers give up, try again or report.
                    if (resultCode == Authorization.RESULT_USER_DENIED) {
                        msg = R.string.autherror_denied;
                    } else if (resultCode == Authorization.RESULT_NO_ID) {
                        msg = R.string.autherror_noid;
                    } else if (resultCode == Authorization.RESULT_TOKEN_MISSING) {
                        msg = R.string.autherror_notoken;
                    } else if (resultCode == Authorization.RESULT_ERROR_OTHER) {
                        msg = R.string.autherror_homephp;
                    } else if (resultCode == Authorization.RESULT_BANNED) {
                        msg = R.string.autherror_suckit;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ops)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setNegativeButton(R.string.giveup,
                                    new DeclineReportListener(this))
                            .setPositiveButton(R.string.tryagain,
                                    new RetryAuthListener(this))
                            .setNeutralButton(R.string.report,
                                    new ShowReportDialogListener(this))
                            .setIcon(R.drawable.icon).show();
                }
            }
        } else if (requestCode == 12346) {
            // Request code 12346 is handled as the end of setup: it marks setup complete and shows
            // the done dialog with a widget follow-up, whatever the result code.
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor p = preferences.edit();
            p.putBoolean("setupcompleted", true);
            p.commit();

            // done
            new AlertDialog.Builder(this)
                    .setTitle(R.string.done)
                    .setMessage(R.string.done2)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new ShowWidgetDialogListener(this))
                    .setIcon(R.drawable.icon).show();
        } else if (requestCode == 23456) {
            // From ViewPost (request code 23456), result -3 means the post could not be shown. The
            // remembered row is long-clicked to open its context menu, but only while it is still
            // attached to a parent.
            if (resultCode == -3) {
                // can't display it, let's display the context instead
                FileLogger
                        .getInstance()
                        .log(logTag, "Couldn't display post, showing context menu", true);
                if ((contextView != null)
                        && (contextView.getParent() != null)) {
                    contextView.performLongClick();
                } else {
                    FileLogger.getInstance().log(logTag, "Couldn't show context menu...", true);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated once; the enabled state of each entry is set each time in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ArrayList list = null;
        // Picks the item list of the visible tab; any unexpected currentTab value falls back to
        // the notifications list.
        switch (currentTab) {
            case tabFriends:
                list = friendsItems;
                break;
            case tabEvents:
                list = eventsItems;
                break;
            case tabInbox:
                list = inboxItems;
                break;
            case tabNotifications:
            default:
                list = notsItems;
                break;
        }
        MenuItem read = menu.findItem(R.id.m_read);
        // Mark-read and clear are disabled during a sync or when the visible list is empty, so
        // they never act on a list being rebuilt.
        read.setEnabled(!this.syncing && !list.isEmpty());
        MenuItem clear = menu.findItem(R.id.m_clear);
        clear.setEnabled(!this.syncing && !list.isEmpty());

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        NotificationAdapter adapter = null;
        ArrayList list = null;
        // Adapter and list are chosen by tab exactly as in onPrepareOptionsMenu, so the menu acts
        // on what the user sees.
        switch (currentTab) {
            case tabFriends:
                adapter = friendsAdapter;
                list = friendsItems;
                break;
            case tabEvents:
                adapter = eventsAdapter;
                list = eventsItems;
                break;
            case tabInbox:
                adapter = inboxAdapter;
                list = inboxItems;
                break;
            case tabNotifications:
            default:
                adapter = notsAdapter;
                list = notsItems;
                break;
        }
        switch (item.getItemId()) {
            case R.id.m_read:
                if ((list != null) && (!list.isEmpty())) {
                    // The list is identified by reference. Only the notifications tab is also
                    // marked read on the server; other categories are updated in the local store
                    // only. The in-memory items are then set read so the list redraws without
                    // reloading.
                    if (list == notsItems) {
                        FacebookApi.getInstance().markNotificationsRead(
                                list, notificationStore.getAccessToken());
                        notificationStore.markAllNotificationsRead();
                    } else if (list == friendsItems) {
                        notificationStore.markAllFriendsRead();
                    } else if (list == eventsItems) {
                        notificationStore.markAllEventsRead();
                    } else if (list == inboxItems) {
                        notificationStore.markAllInboxRead();
                    }
                    for (Object r : list) {
                        BaseNotification p = (BaseNotification) r;
                        p.setRead(true);
                    }
                    // After the explicit refresh, automatic change notification is switched off
                    // again, matching how each adapter was set up in onCreate. The tab badges are
                    // then recounted from the database.
                    adapter.notifyDataSetChanged();
                    adapter.setNotifyOnChange(false);
                    this.updateCounts();
                }
                break;
            case R.id.m_clear:
                if ((list != null) && (!list.isEmpty())) {
                    // Clear deletes read notifications but only hides read friends, events and
                    // inbox items. The list is then rebuilt from the store through
                    // onNotificationsLoaded, not edited in place.
                    if (list == notsItems) {
                        FacebookApi.getInstance().markNotificationsRead(
                                list, notificationStore.getAccessToken());
                        notificationStore.deleteReadNotifications();
                    } else if (list == friendsItems) {
                        notificationStore.hideReadFriends();
                    } else if (list == eventsItems) {
                        notificationStore.hideReadEvents();
                    } else if (list == inboxItems) {
                        notificationStore.hideReadInbox();
                    }
                    // Refresh
                    this.onNotificationsLoaded(null);
                }
                break;
            // Friends chat and blocked senders are full-version features, so these entries only
            // show the upgrade dialog.
            case R.id.m_friendschat:
                showGetFullDialog(R.string.m_friendschat);
                break;
            case R.id.m_blocked:
                showGetFullDialog(R.string.c_block);
                break;
            case R.id.m_wizard:
                showWizardStep(1, false);
                break;
            case R.id.m_settings:
                startActivity(new Intent(this, Preferences.class));
                break;
            case R.id.m_help:
                startActivity(new Intent(this, FaqList.class));
                break;
            case R.id.m_share: {
                // Start external share dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Shares a fixed store link with the app name and description as subject, through
                // the system chooser.
                intent.setType("text/*");
                intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        this.getString(R.string.app_name) + ": "
                                + this.getString(R.string.app_desc));
                intent.putExtra(Intent.EXTRA_TEXT,
                        "https://market.android.com/details?id=org.example.notifierFree");
                startActivity(Intent.createChooser(intent,
                        getString(R.string.m_share)));
            }
            break;
            case R.id.m_news:

                try {
                    fetchNews(false);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.m_info:
                String appV = null;
                try {
                    // The dialog title is v plus the version name; if the package lookup fails,
                    // appV stays null and the app description is used instead.
                    appV = "v" + getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_META_DATA).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    FileLogger.getInstance().logException(logTag, e);
                }
                String aboutHtml = "Facebook: <a href=\"http://social.example/appdev\">http://social.example/appdev</a><br/>"
                        + "Twitter: <a href=\"http://microblog.example/appdev\">http://microblog.example/appdev</a><br/>"
                        + "Web: <a href=\"http://appdev.example\">http://appdev.example</a><br/>"
                        + "Mail: <a href=\"mailto:appdev@mail.example\">appdev@mail.example</a><br/><br/>"
                        + getString(R.string.like) + getString(R.string.icons) + getString(R.string.spanish)
                        + getString(R.string.danish) + getString(R.string.german) + getString(R.string.dutch)
                        + getString(R.string.portuguese) + getString(R.string.turkish) + getString(R.string.polish)
                        + getString(R.string.hungarian) + getString(R.string.about);
                // The about text is HTML: contact links followed by the credit strings, shown by
                // InfoDialog.
                InfoDialog.show(this, (appV == null) ? getString(R.string.app_desc) : appV,
                        aboutHtml, null, false);
                break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        NotificationAdapter adapter = null;
        ArrayList list = null;
        // The tab decides which list the menu position refers to, the same way as in the options
        // menu.
        switch (currentTab) {
            case tabFriends:
                adapter = friendsAdapter;
                list = friendsItems;
                break;
            case tabEvents:
                adapter = eventsAdapter;
                list = eventsItems;
                break;
            case tabInbox:
                adapter = inboxAdapter;
                list = inboxItems;
                break;
            case tabNotifications:
            default:
                adapter = notsAdapter;
                list = notsItems;
                break;
        }
        // Position 0 is the pull-to-refresh header row, so it and any position past the data are
        // ignored. Returning false leaves the selection unhandled.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // cancel header option
        if ((info.position == 0) || ((info.position - 1) >= list.size())
                || (list.size() == 0)) {
            return false;
        }

        // Data index is position minus one because of the header. A tap on row 3 selects list item
        // 2.
        BaseNotification n = (BaseNotification) list.get(info.position - 1);
        switch (item.getItemId()) {
            // View opens ViewPost and raises needsRefresh, so any read-state change is shown on
            // return. A -3 result is handled in onActivityResult.
            case 0:
                // view item
                needsRefresh = true;
                Intent i = new Intent(this, ViewPost.class);
                i.putExtra("post", n);
                startActivityForResult(i, 23456);

                break;
            case 1:
                // related filter
                SimpleNotification nn = new SimpleNotification();
                // A SimpleNotification carrying only the sender name is sent to ViewPost, which
                // works as a filter for everything from that sender.
                nn.setSenderName(n.getSenderName());

                i = new Intent(this, ViewPost.class);
                i.putExtra("post", nn);
                startActivityForResult(i, 23456);

                break;
            case 2:
                // toggle read state
                if (!n.isRead()) {
                    // Toggling to read also marks general notifications on the server. Toggling
                    // back to unread changes only the local store and the in-memory item.
                    if (n instanceof GeneralNotification) {
                        // mark on facebook
                        FacebookApi.getInstance().markNotificationRead(((GeneralNotification) n),
                                notificationStore.getAccessToken());
                    }
                    notificationStore.markItemRead(n);
                    n.setRead(true);
                } else {
                    notificationStore.markItemUnread(n);
                    n.setRead(false);
                }
                adapter.notifyDataSetChanged();
                adapter.setNotifyOnChange(false);
                this.updateCounts();
                break;
            case 3:
                // Delete first marks the item read, on the server for general notifications and
                // locally. It then removes the row from the store and from the adapter.
                if (n instanceof GeneralNotification) {
                    FacebookApi.getInstance().markNotificationRead(((GeneralNotification) n),
                            notificationStore.getAccessToken());
                }
                // mark read and delete
                notificationStore.markItemRead(n);
                notificationStore.deleteItem(n);
                n.setRead(true);
                adapter.remove(n);
                adapter.notifyDataSetChanged();
                adapter.setNotifyOnChange(false);
                this.updateCounts();
                break;
            case 4:
                // Blocking a sender is a full-version feature and only shows the upgrade dialog.
                showGetFullDialog(R.string.c_block);
                break;
            case 5:

                // Seven targets: the official app, three third-party clients, the browser, the
                // touch site and the mobile site. OpenWithListener receives the item and adapter
                // to act on the choice.
                final String[] values = {getString(R.string.c_app),
                        getString(R.string.c_caster), getString(R.string.c_stream),
                        getString(R.string.c_seesmic), getString(R.string.c_browser),
                        getString(R.string.c_touch), getString(R.string.c_mobile)};
                // open with the chosen application
                new AlertDialog.Builder(this).setTitle(R.string.c_with)
                        .setItems(values, new OpenWithListener(this, n, adapter)).show();

                break;
        }
        return true;
    }

    /**
     * Badges show unread counts straight from the database, so they stay right even when a list
     * hides some items.
     */
    final void updateCounts() {
        // unread counters
        int nots = notificationStore.getNotificationCount(true);
        int friends = notificationStore.getFriendCount(true);
        int events = notificationStore.getEventCount(true);
        int inbox = notificationStore.getInboxCount(true);
        // A zero count makes the badge INVISIBLE rather than GONE, so the tab header keeps its
        // layout.
        if (nots == 0) {
            notsCountView.setVisibility(View.INVISIBLE);
        } else {
            notsCountView.setVisibility(View.VISIBLE);
            notsCountView.setText("" + nots);
        }
        if (friends == 0) {
            friendsCountView.setVisibility(View.INVISIBLE);
        } else {
            friendsCountView.setVisibility(View.VISIBLE);
            friendsCountView.setText("" + friends);
        }
        if (events == 0) {
            eventsCountView.setVisibility(View.INVISIBLE);
        } else {
            eventsCountView.setVisibility(View.VISIBLE);
            eventsCountView.setText("" + events);
        }
        if (inbox == 0) {
            inboxCountView.setVisibility(View.INVISIBLE);
        } else {
            inboxCountView.setVisibility(View.VISIBLE);
            inboxCountView.setText("" + inbox);
        }
    }

    @Override
    public final void onNotificationsLoaded(ArrayList list) {
        // The list argument is ignored. A RefreshListsRunnable is always posted to the UI thread,
        // so this is callable from any thread, and each call triggers a full reload.
        this.runOnUiThread(new RefreshListsRunnable(this));
    }

    @Override
    public final void onReauthorizationNeeded() {
        // Ends the loading state first, so an interrupted sync does not leave the menu disabled or
        // the spinner showing.
        onSyncFinished();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // In the alternate auth mode the manual paste dialog is shown, unless a link has already
        // arrived through a VIEW intent.
        if (prefs.getBoolean("auth_alt", false)) {
            if (!prefs.getBoolean("auth_alt_view", false)) {
                promptAuthPaste();
            }
        } else {
            // In the normal mode setup is marked incomplete before the reauthorization dialog is
            // posted to the UI thread, with ReauthCancelListener for its cancel choice.
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("setupcompleted", false);
            e.commit();

            this.runOnUiThread(new ShowReauthDialogRunnable(this, new ReauthCancelListener(this)));
        }
    }

    /**
     * For pasting authorization callback URL.
     */
    void promptAuthPaste() {
        //: Display authorization dialog
        final EditText editText = new EditText(this);
        // The field is forced to one line, and the Enter key is handled by EnterKeyListener, so a
        // pasted URL can be submitted from the keyboard.
        editText.setTransformationMethod(new SingleLineTransformationMethod());
        editText.setOnKeyListener(new EnterKeyListener(this));
        // The dialog cannot be dismissed without a choice. OK passes the field's text to
        // ManualUrlListener, and Cancel goes to AuthStartListener.
        new AlertDialog.Builder(this)
                .setTitle(R.string.auth_paste)
                .setCancelable(false)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new ManualUrlListener(this, editText))
                .setNegativeButton(android.R.string.cancel, new AuthStartListener(this))
                .show();
    }

    @Override
    public final void onSyncStarted() {
        // The flag is set before the loading indicator is posted, so a menu opened in between
        // already sees the sync as running.
        syncing = true;
        this.runOnUiThread(new ShowLoadingRunnable(this));
    }

    @Override
    public final void onSyncFinished() {
        // The flag is cleared, the lists are reloaded, and then the loading indicator is hidden;
        // both UI steps are posted to the UI thread.
        syncing = false;
        onNotificationsLoaded(null);
        this.runOnUiThread(new HideLoadingRunnable(this));
    }

    /**
     * toggle controls visibility
     */
    final void toggleControls() {
        // The controls row is shown or removed with GONE, and the flag follows so onKeyDown knows
        // when Back should close the row first.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ControlsBox);
        if (controlsVisible) {
            layout.setVisibility(View.GONE);
            controlsVisible = false;
        } else {
            layout.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
    }

    private void fetchNews(boolean startup) throws PackageManager.NameNotFoundException {
        // Nothing happens when NetworkHelper disallows network use. At startup news is fetched
        // only if p_news is on, while a manual request from the menu always fetches.
        if (NetworkHelper.getInstance().isNetworkAllowed(getApplicationContext())) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            if (prefs.getBoolean("p_news", true) || !startup) {
                new InfoFetchThread(this, new MessageHandler(this), startup).start();
            } else {
                FileLogger.getInstance().log(logTag, "Not looking for news, user chose not to get them");
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change such as rotation would restore the system language, so a custom
        // locale is applied again when one was set in onCreate.
        super.onConfigurationChanged(newConfig);

        //: Re-set locale
        if (locale != null) {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The same language comparison as in onCreate is used. Here any mismatch restarts the
        // activity so onCreate can apply the change, for example after the language preference was
        // edited.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //: Get real system locale and compare with custom locale set by user
        Configuration config = getBaseContext().getResources().getConfiguration();
        if ((config != null) && (config.locale != null)) {
            String currentLocale = prefs.getString("p_lang", "default");
            String previousLocale = prefs.getString("p_prevlang", "default");
            FileLogger.getInstance().log(logTag, "Current locale: " + config.locale.toString() + ", custom locale: " + currentLocale, true);
            if (currentLocale != null) {
                // finish runs before startActivity, so the old instance is already finishing when
                // the new Main opens.
                if (!currentLocale.equals("default") && !config.locale.getLanguage().equals(currentLocale)) {
                    FileLogger.getInstance().log(logTag, "  -- Forcing new locale: " + currentLocale, true);
                    finish();
                    startActivity(new Intent(this, Main.class));
                } else if (!currentLocale.equals(previousLocale)) {
                    FileLogger.getInstance().log(logTag, "  -- Forcing new locale: " + currentLocale, true);
                    finish();
                    startActivity(new Intent(this, Main.class));
                }
            }

            // refresh in parent
            if (needsRefresh && !isFinishing()) {
                // The reload is skipped when the activity is finishing for a language restart,
                // since the new instance loads its own lists.
                needsRefresh = false;
                this.onNotificationsLoaded(null);
            }

            super.onResume();
        } else {
            // Without a configuration or locale, the language check and the pending list reload
            // are both skipped.
            FileLogger.getInstance().log(logTag, "Null locale configuration? (" + config + ")", true);
            super.onResume();
        }
    }

    /**
     * Offers the full version for a feature the free version lacks.
     *
     * @param resource the dialog title
     */
    final void showGetFullDialog(int resource) {
        // Shared by the menu and the context menu for features only the full version has. The
        // title names the feature, and yes goes to MainGetFullClickListener.
        new AlertDialog.Builder(this)
                .setTitle(resource)
                .setMessage(R.string.getfull)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.getfullyes,
                        new MainGetFullClickListener(this))
                .setNegativeButton(
                        R.string.getfullno,
                        null)
                .setIcon(R.drawable.icon).show();
    }

    /**
     * Offers to buy the pro version on the Play Store.
     */
    void showBuyProDialog() {
        // Unlike the full-version dialog this one can be cancelled; its only action opens the
        // store listing through BuyProPlayStoreListener.
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_pro)
                .setMessage(R.string.pref_buypro)
                .setCancelable(true)
                .setPositiveButton("Google Play Store", new BuyProPlayStoreListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.icon).show();
    }

    /**
     * @param step
     * @param finishAtEnd
     */
    void showWizardStep(final int step, final boolean finishAtEnd) {
        // The wizard key is written the first time any step is shown, which records that the
        // wizard was opened.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("wizard")) {
            // first time
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("wizard", true);
            e.commit();
        }
        int iconResId = R.drawable.icon;
        int titleResId = R.string.app_name;
        CharSequence message = null;
        // Steps 1 to 8 each have a title, an icon and an HTML message; steps 1 and 8 keep the app
        // icon.
        switch (step) {
            case 1:
                titleResId = R.string.app_name;
                message = getText(R.string.wizard1);
                break;
            case 2:
                titleResId = R.string.wtitle2;
                iconResId = R.drawable.ic_menu_preferences;
                message = getText(R.string.wizard2);
                break;
            case 3:
                titleResId = R.string.wtitle3;
                iconResId = R.drawable.notification;
                message = getText(R.string.wizard3);
                break;
            case 4:
                titleResId = R.string.wtitle4;
                iconResId = R.drawable.inbox;
                message = getText(R.string.wizard4);
                break;
            case 5:
                titleResId = R.string.wtitle5;
                iconResId = R.drawable.ic_menu_more;
                message = getText(R.string.wizard5);
                break;
            case 6:
                titleResId = R.string.wtitle6;
                iconResId = R.drawable.ic_menu_goto;
                message = getText(R.string.wizard6);
                break;
            case 7:
                titleResId = R.string.wtitle7;
                iconResId = R.drawable.ic_menu_help;
                message = getText(R.string.wizard7);
                break;
            case 8:
                titleResId = R.string.wtitle8;
                message = getText(R.string.wizard8);
                break;
            // Any step outside 1 to 8 ends the wizard. With finishAtEnd it starts the background
            // service and closes this activity; otherwise it only returns.
            default:
                // done
                if (finishAtEnd) {
                    startFbService();
                    finish();
                }
                return;
        }
        // The message is HTML-formatted. The dialog cannot be cancelled, so the OK listener, which
        // receives the step number and the finish flag, is the only way to continue.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setCancelable(false)
                .setIcon(iconResId)
                .setMessage(
                        Html.fromHtml(message.toString()))
                .setPositiveButton(
                        android.R.string.ok,
                        new WizardNextStepListener(
                                this, step, finishAtEnd)).create();
        d.show();
    }

    /**
     * Send a crash report to the developer
     *
     * @param f
     */
    void sendReport(final File f) {
        // build the context dialog
        if ((f != null) && f.exists()) {
            // Only an existing file leads to the dialog, and a free-text field collects the user's
            // comment.
            FileLogger.getInstance().log(logTag, "  -- -- Sending the report, then", true);
            // comment dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.report);
            alert.setMessage(R.string.reporthint);
            // Set an EditText view to get user input
            EditText input = new EditText(this);
            input.setHint(R.string.reporthint);
            alert.setView(input);
            alert.setCancelable(true);
            // OK passes the comment field and the report file to SendReportClickListener; Cancel
            // and back-dismissal have their own listeners.
            alert.setPositiveButton(android.R.string.ok,
                    new SendReportClickListener(this, input, f));
            alert.setNegativeButton(android.R.string.cancel,
                    new CancelReportClickListener(this));
            alert.setOnCancelListener(new CancelReportCancelListener(this));
            // Icon
            alert.setIcon(R.drawable.icon);
            alert.show();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back key hides the controls box first
        if ((keyCode == KeyEvent.KEYCODE_BACK) && controlsVisible) {
            // While the controls row is visible, Back only hides it. super is not called, so the
            // key does not reach the default back handling.
            toggleControls();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
