package com.markupartist.android.widget.resources;

/**
 * The string ids are fixed integers and are not declared in numeric order.
 */
public final class StringRes {
  public static final int firstString = 2131230747;
  
  public static final int secondString = 2131230749;
  
  public static final int thirdString = 2131230748;
  
  public static final int fourthString = 2131230750;
}
