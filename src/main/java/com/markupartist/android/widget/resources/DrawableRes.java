package com.markupartist.android.widget.resources;

import org.zalnerex.fbnotificationsFree.R;

/**
 * The app's drawable that the pull-to-refresh header shows.
 */
public final class DrawableRes {
  public static final int pullToRefreshArrow = R.drawable.ic_pulltorefresh_arrow;
}
