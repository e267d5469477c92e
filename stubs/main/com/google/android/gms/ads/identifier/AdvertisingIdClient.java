package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' advertising id: one random id per device, made on first use. Like
 * the real call it refuses the main thread, and it fails without Play services.
 */
public class AdvertisingIdClient {
    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services is not available");
        }
        SharedPreferences store = context.getSharedPreferences("com.google.android.gms.adid", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!store.contains("id")) {
                store.edit().putString("id", UUID.randomUUID().toString()).commit();
            }
            return new Info(store.getString("id", null));
        }
    }
}
