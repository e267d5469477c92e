package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook app-events logger: each event is logged under the
 * tag "Facebook"; nothing leaves the device.
 */
public class AppEventsLogger {
    private static final String TAG = "Facebook";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp(" + application.getPackageName() + ")");
    }

    /**
     * The context is ignored here, and each call gives a new logger with no state of its own.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.i(TAG, "logPurchase(" + amount + ", " + currency + ")");
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, "logEvent(" + eventName + ", {" + text + "})");
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent(" + eventName + ")");
    }
}
