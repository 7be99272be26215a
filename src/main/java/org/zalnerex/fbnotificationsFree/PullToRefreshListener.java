/*
 * Handles a pull-to-refresh on a notification list. A sync through Main starts only when none is
 * running, the p_dogetnots preference is on, and NetworkHelper allows network use. Otherwise the
 * user gets a toast explaining why, except during a sync, and the pull gesture is ended.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

    /**
     * Every early exit calls onRefreshComplete() on the list. Only the path that starts the service skips it.
     */
    final class PullToRefreshListener implements PullToRefreshListView.OnRefreshListener {
        final Main activity;
        /**
         * The list is cast to PullToRefreshListView at each use, so it must be one at run time or
         * a ClassCastException follows.
         */
        private final ListView listView;
        
        PullToRefreshListener(Main activity, ListView listView) {
            this.activity = activity;
            this.listView = listView;
        }

        @Override
        public final void onRefresh() {
            // During a sync, the pull ends with no toast.
            if(activity.syncing) {
                ((PullToRefreshListView)listView).onRefreshComplete();
            }else {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                // Defaults to true, so fetching counts as on until the user turns it off.
                boolean dogetnots = settings.getBoolean("p_dogetnots", true);
                
                if(!dogetnots) {
                    Toast.makeText(activity, R.string.notsdisabled, Toast.LENGTH_LONG).show();
                    ((PullToRefreshListView)listView).onRefreshComplete();
                }else if(!NetworkHelper.getInstance().isNetworkAllowed(activity.getApplicationContext())) {
                    Toast.makeText(activity, R.string.nonet, Toast.LENGTH_SHORT).show();
                    ((PullToRefreshListView)listView).onRefreshComplete();
                }else {
                    // The updating toast appears before startFbService is called.
                    Toast.makeText(activity, R.string.updating, Toast.LENGTH_SHORT).show();
                    activity.startFbService();
                }
            }
            
        }
    }
