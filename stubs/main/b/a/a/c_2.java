package b.a.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Amplitude analytics client (obfuscated names), which cannot be had here: each
 * call is logged under the tag "Amplitude"; nothing leaves the device.
 */
public class c_2 {
    private static final String TAG = "Amplitude";

    /** The call made before initialize. */
    public c_2 d() {
        Log.i(TAG, "d()");
        return this;
    }

    /** initialize(context, apiKey, userId) */
    public c_2 a(Context context, String apiKey, String userId) {
        Log.i(TAG, "initialize(" + apiKey + ", " + userId + ")");
        return this;
    }

    /** enableForegroundTracking(application) */
    public c_2 a(Application application) {
        Log.i(TAG, "enableForegroundTracking(" + application.getPackageName() + ")");
        return this;
    }

    /** logEvent(eventType, eventProperties) */
    public void a(String eventType, JSONObject eventProperties) {
        Log.i(TAG, "logEvent(" + eventType + ", " + eventProperties + ")");
    }

    /** setUserProperties(properties, replace) */
    public void a(JSONObject userProperties, boolean replace) {
        Log.i(TAG, "setUserProperties(" + userProperties + ", " + replace + ")");
    }

    /** identify(identify) */
    public void a(j identify) {
        Log.i(TAG, "identify(" + identify + ")");
    }

    /** setUserId(userId) */
    public c_2 b(String userId) {
        Log.i(TAG, "setUserId(" + userId + ")");
        return this;
    }

    /** logRevenue(productId, quantity, price) */
    public void a(String productId, int quantity, float price) {
        Log.i(TAG, "logRevenue(" + productId + ", " + quantity + ", " + price + ")");
    }

    /** setOptOut(optOut) */
    public c_2 a(boolean optOut) {
        Log.i(TAG, "setOptOut(" + optOut + ")");
        return this;
    }
}
