package com.facebook.v;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook app-events logger (obfuscated names): each event is logged under the
 * tag "Facebook"; nothing leaves the device.
 */
public class g {
    private static final String TAG = "Facebook";

    private g() {
    }

    /** activateApp(application) */
    public static void a(Application application) {
        Log.i(TAG, "activateApp(" + application.getPackageName() + ")");
    }

    /** newLogger(context) */
    public static g b(Context context) {
        return new g();
    }

    /** logPurchase(amount, currency) */
    public void a(BigDecimal amount, Currency currency) {
        Log.i(TAG, "logPurchase(" + amount + ", " + currency + ")");
    }

    /** logEvent(name, parameters) */
    public void a(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, "logEvent(" + eventName + ", {" + text + "})");
    }

    /** logEvent(name) */
    public void a(String eventName) {
        Log.i(TAG, "logEvent(" + eventName + ")");
    }
}
