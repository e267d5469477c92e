package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's entry point, a network service that is not reached here: each
 * call is logged under the tag "Facebook".
 */
public class FacebookSdk {
    private static boolean sInitialized = false;

    public static void sdkInitialize(Context context) {
        Log.i("Facebook", "sdkInitialize(" + context.getPackageName() + ")");
        sInitialized = true;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.i("Facebook", "setIsDebugEnabled(" + enabled + ")");
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.i("Facebook", "addLoggingBehavior(" + behavior + ")");
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
