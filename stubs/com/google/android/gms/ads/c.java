/*
 * Stand-in for Google Mobile Ads' AdRequest.Builder (obfuscated name c).
 */
package com.google.android.gms.ads;

public final class c {

    /** build */
    public b a() {
        return new b();
    }
}
