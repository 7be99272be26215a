package com.markupartist.android.widget.resources;

/**
 * The value is a fixed layout id and has to match the generated layout resource.
 */
public final class LayoutRes {
  public static final int pullToRefreshHeader = 2130903061;
}
