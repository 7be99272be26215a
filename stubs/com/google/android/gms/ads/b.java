/*
 * Stand-in for Google Mobile Ads' AdRequest (obfuscated name b), built by c. It carries nothing.
 */
package com.google.android.gms.ads;

public final class b {

    b() {
    }
}
