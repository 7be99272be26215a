/*
 * Binds the four pull-to-refresh labels, for pulling, releasing, refreshing and tapping, to the
 * string resource ids in the app's generated R class.
 */
package com.markupartist.android.widget.resources;

import org.zalnerex.fbnotificationsFree.R;

/**
 * The app's texts that the pull-to-refresh header shows.
 */
public final class StringRes {
  public static final int pullLabel = R.string.pull_to_refresh_pull_label;
  
  public static final int releaseLabel = R.string.pull_to_refresh_release_label;
  
  public static final int refreshingLabel = R.string.pull_to_refresh_refreshing_label;
  
  public static final int tapLabel = R.string.pull_to_refresh_tap_label;
}
