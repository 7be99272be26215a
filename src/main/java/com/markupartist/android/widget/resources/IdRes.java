package com.markupartist.android.widget.resources;

/**
 * These values must stay in step with the generated view ids; the declaration order does not
 * follow the numeric order.
 */
public final class IdRes {
  public static final int firstId = 2131296421;
  
  public static final int secondId = 2131296420;
  
  public static final int thirdId = 2131296422;
  
  public static final int fourthId = 2131296423;
}
