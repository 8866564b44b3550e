package com.android.vending.licensing;

import android.content.Context;

import com.android.vending.licensing.util.Base64;

/**
 * Stand-in for the License Verification Library's checker. There is no licence server here: every
 * check is refused at once ("don't allow").
 */
public class LicenseChecker {

    /** The decoded key, as the library keeps it; nothing is verified with it here. */
    private final byte[] publicKey;

    public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
        publicKey = Base64.decode(encodedPublicKey);
    }

    /** checkAccess: the answer is always "not allowed". */
    public synchronized void a(LicenseCheckerCallback callback) {
        callback.b();
    }
}
