/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads). It is an empty view: it loads and
 * shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /** Ignored. */
    public void setAdSize(AdSize size) {
    }

    /** Ignored. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    /** Nothing to release. */
    public void destroy() {
    }
}
