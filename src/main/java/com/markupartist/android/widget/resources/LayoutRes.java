package com.markupartist.android.widget.resources;

import org.zalnerex.fbnotificationsFree.R;

/**
 * The app's layout of the pull-to-refresh header.
 */
public final class LayoutRes {
  public static final int pullToRefreshHeader = R.layout.pull_to_refresh_header;
}
