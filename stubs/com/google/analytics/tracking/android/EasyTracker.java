/*
 * Stand-in for Google Analytics' EasyTracker (v3). It tracks nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    /** Starts no tracking. */
    public void activityStart(Activity activity) {
    }

    /** Nothing was started. */
    public void activityStop() {
    }
}
