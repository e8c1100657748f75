package com.eldelia.UtopiaGL.GooglePlay.Utils;

/**
 * What a licence check decided. Each is called once per check, on the main thread.
 */
public interface LicenseCheckerCallback {
    /** The licence check failed for a reason of the app's own making, such as a bad public key. */
    int ERROR_INVALID_PACKAGE_NAME = 1;
    /**
     * These values are this interface's own and differ from the licensing service's response
     * codes.
     */
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_INVALID_PUBLIC_KEY = 5;

    void allow();

    /** reason is one of Policy's refusal codes. */
    void dontAllow(int reason);

    /**
     * errorCode is one of the ERROR_ constants above.
     */
    void applicationError(int errorCode);
}
