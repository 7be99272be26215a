/*
 * Binds four pull-to-refresh header view ids, for its text, image, progress and updated-at views,
 * to the constants in the app's generated R class.
 */
package com.markupartist.android.widget.resources;

import org.zalnerex.fbnotificationsFree.R;

/**
 * The app's view ids in the pull-to-refresh header layout.
 */
public final class IdRes {
  public static final int pullToRefreshText = R.id.pull_to_refresh_text;
  
  public static final int pullToRefreshImage = R.id.pull_to_refresh_image;
  
  public static final int pullToRefreshProgress = R.id.pull_to_refresh_progress;
  
  public static final int pullToRefreshUpdatedAt = R.id.pull_to_refresh_updated_at;
}
