package com.google.android.vending.licensing;

/**
 * Stand-in for Play licensing's answer callback.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
