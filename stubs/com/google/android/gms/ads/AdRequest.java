// Stand-in for AdMob's ad request (com.google.android.gms.ads.AdRequest): built and handed to the
// stand-in AdView, which loads nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
