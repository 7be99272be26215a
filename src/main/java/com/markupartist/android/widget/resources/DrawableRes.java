package com.markupartist.android.widget.resources;

/**
 * Resource ids are fixed integers here, so they must match the ids generated for the resources
 * this code loads against.
 */
public final class DrawableRes {
  public static final int pullToRefreshArrow = 2130837575;
}
