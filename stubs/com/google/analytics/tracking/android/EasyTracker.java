/*
 * Stand-in for Google Analytics' EasyTracker (v3), with the obfuscated member names the app calls.
 * It tracks nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();

    private EasyTracker() {
    }

    /**
     * getInstance. The app also calls it on the returned instance with the activity, where
     * activityStart stood: EasyTracker.a(ctx).a(activity). A separate instance a(Activity) would be
     * chosen by the static calls written EasyTracker.a(this) in an Activity, which then don't
     * compile; so this one member serves both, and starts no tracking.
     */
    public static EasyTracker a(Context context) {
        return instance;
    }

    /** activityStop: nothing was started. */
    public void a() {
    }
}
