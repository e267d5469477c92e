package com.leanplum;

import android.util.Log;

/**
 * Stand-in for Leanplum's push service: it keeps the customizer that would shape each pushed
 * notification; no pushes arrive here.
 */
public class LeanplumPushService {
    private static LeanplumPushNotificationCustomizer sCustomizer = null;

    public static void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
        Log.i("Leanplum", "setCustomizer(" + customizer + ")");
        sCustomizer = customizer;
    }

    public static LeanplumPushNotificationCustomizer getCustomizer() {
        return sCustomizer;
    }
}
