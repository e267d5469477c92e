package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's entry point (obfuscated names), which cannot be had here: each
 * call is logged under the tag "Facebook".
 */
public class e_2 {
    private static boolean sInitialized = false;

    /** sdkInitialize(context) */
    public static void c(Context context) {
        Log.i("Facebook", "sdkInitialize(" + context.getPackageName() + ")");
        sInitialized = true;
    }

    /** setIsDebugEnabled(enabled) */
    public static void a(boolean enabled) {
        Log.i("Facebook", "setIsDebugEnabled(" + enabled + ")");
    }

    /** addLoggingBehavior(behavior) */
    public static void a(n behavior) {
        Log.i("Facebook", "addLoggingBehavior(" + behavior + ")");
    }

    /** isInitialized() */
    public static boolean r() {
        return sInitialized;
    }
}
