package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads (AdMob) library's ad size.
 */
public final class AdSize {

    /** The standard banner (320 by 50 dp). */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
