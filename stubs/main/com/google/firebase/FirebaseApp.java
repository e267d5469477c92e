package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's app registry, a crash reporting service that cannot be had here. As with
 * Firebase's start-up provider, the default app is usable before initializeApp is called.
 */
public class FirebaseApp {
    private static FirebaseApp sDefault = null;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        Log.i("Firebase", "initializeApp(" + context.getPackageName() + ")");
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
