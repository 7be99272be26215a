/*
 * Stand-in for Google Mobile Ads' AdSize (obfuscated name d); a is BANNER.
 */
package com.google.android.gms.ads;

public final class d {

    /** BANNER */
    public static final d a = new d();

    private d() {
    }
}
