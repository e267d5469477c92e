package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, a crash reporting service that cannot be had here: each call
 * is logged under the tag "Firebase"; nothing is sent.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Firebase";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "log(" + message + ")");
    }

    /** A null throwable is logged as such and dropped. */
    public void recordException(Throwable throwable) {
        Log.i(TAG, "recordException(" + throwable + ")");
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey(" + key + ", " + value + ")");
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId(" + userId + ")");
    }
}
