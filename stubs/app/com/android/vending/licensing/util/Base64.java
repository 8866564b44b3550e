package com.android.vending.licensing.util;

/**
 * Stand-in for the License Verification Library's Base64 helper; hands on to Android's.
 */
public class Base64 {

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
