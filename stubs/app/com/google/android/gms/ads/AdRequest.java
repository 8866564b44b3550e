package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads (AdMob) library's ad request: it carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
