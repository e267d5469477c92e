package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Play licensing server, which cannot be had here: it always refuses, answering
 * "not licensed" (0x0231), and logs each check under the tag "Licensing".
 */
public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    private final Context mContext;

    public LicenseChecker(Context context, String encodedPublicKey) {
        mContext = context;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i("Licensing", "checkAccess(" + mContext.getPackageName() + ") -> not licensed");
        callback.dontAllow(NOT_LICENSED);
    }
}
