package com.markupartist.android.widget.resources;

/**
 * The string ids are fixed integers and are not declared in numeric order.
 */
public final class StringRes {
  public static final int pullLabel = 2131230747;
  
  public static final int releaseLabel = 2131230749;
  
  public static final int refreshingLabel = 2131230748;
  
  public static final int tapLabel = 2131230750;
}
