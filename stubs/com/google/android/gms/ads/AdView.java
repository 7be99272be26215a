/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads), with the obfuscated member names the
 * app calls. It is an empty view: it loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /** setAdSize: ignored. */
    public void a(d size) {
    }

    /** setAdUnitId: ignored. */
    public void a(String adUnitId) {
    }

    /** loadAd: loads nothing. */
    public void a(b request) {
    }

    /** destroy: nothing to release. */
    public void a() {
    }
}
