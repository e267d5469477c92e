package com.leanplum;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Leanplum marketing analytics service, which cannot be had here: each call is
 * logged under the tag "Leanplum"; nothing leaves the device.
 */
public class Leanplum {
    private static final String TAG = "Leanplum";

    public static void setApplicationContext(Context context) {
        Log.i(TAG, "setApplicationContext(" + context.getPackageName() + ")");
    }

    public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
        Log.i(TAG, "setAppIdForDevelopmentMode(" + appId + ", " + accessKey + ")");
    }

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        Log.i(TAG, "setAppIdForProductionMode(" + appId + ", " + accessKey + ")");
    }

    /**
     * The context is ignored and no session is opened, unlike the library, which starts one with
     * the keys set earlier.
     */
    public static void start(Context context) {
        Log.i(TAG, "start()");
    }

    public static void stop() {
        Log.i(TAG, "stop()");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId(" + userId + ")");
    }

    public static void setUserAttributes(Map<String, ?> attributes) {
        Log.i(TAG, "setUserAttributes(" + attributes + ")");
    }

    public static void track(String event, Map<String, ?> params) {
        Log.i(TAG, "track(" + event + ", " + params + ")");
    }

    public static void trackPurchase(String event, double value, String currencyCode, Map<String, ?> params) {
        Log.i(TAG, "trackPurchase(" + event + ", " + value + ", " + currencyCode + ", " + params + ")");
    }
}
