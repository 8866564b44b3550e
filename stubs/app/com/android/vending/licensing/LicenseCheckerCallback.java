package com.android.vending.licensing;

/**
 * Stand-in for the License Verification Library's callback: a() allow, b() don't allow,
 * a(ApplicationErrorCode) an error, a(int) the time the licence is valid until.
 */
public interface LicenseCheckerCallback {

    void a();

    void b();

    void a(ApplicationErrorCode errorCode);

    void a(int validUntil);

    /** Errors in the application's own use of the library. */
    public enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
    }
}
