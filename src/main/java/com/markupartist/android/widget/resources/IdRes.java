package com.markupartist.android.widget.resources;

/**
 * These values must stay in step with the generated view ids; the declaration order does not
 * follow the numeric order.
 */
public final class IdRes {
  public static final int pullToRefreshText = 2131296421;
  
  public static final int pullToRefreshImage = 2131296420;
  
  public static final int pullToRefreshProgress = 2131296422;
  
  public static final int pullToRefreshUpdatedAt = 2131296423;
}
