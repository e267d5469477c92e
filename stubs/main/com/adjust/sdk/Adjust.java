package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust attribution service, which cannot be had here: each call is logged under
 * the tag "Adjust"; nothing leaves the device.
 */
public class Adjust {
    static final String TAG = "Adjust";

    public static void setEnabled(boolean enabled) {
        Log.i(TAG, "setEnabled(" + enabled + ")");
    }

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate(" + config + ")");
    }

    public static void onPause() {
        Log.i(TAG, "onPause()");
    }

    public static void onResume() {
        Log.i(TAG, "onResume()");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent(" + event + ")");
    }

    public static void addSessionPartnerParameter(String key, String value) {
        Log.i(TAG, "addSessionPartnerParameter(" + key + ", " + value + ")");
    }
}
