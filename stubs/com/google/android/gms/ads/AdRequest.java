/*
 * Stand-in for Google Mobile Ads' AdRequest, made by its Builder. It carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
