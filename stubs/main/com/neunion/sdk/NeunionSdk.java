package com.neunion.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the NEUnion sign-in service, which cannot be had here. Each call is logged under the
 * tag "NEUnion". Sign-in succeeds with a fresh token when an account is set on the device
 * (setAccount) and fails otherwise.
 */
public class NeunionSdk {
    public interface Listener {
        void onLoginSuccess(String token);

        void onLoginFailed(int code);

        void onLogout();
    }

    public static final int ERROR_NO_ACCOUNT = 1;
    private static final String TAG = "NEUnion";

    private static Listener sListener = null;
    private static String sAccount = null;
    private static String sToken = null;

    /** The device's signed-in account; null means none. */
    public static void setAccount(String account) {
        sAccount = account;
    }

    public static void init(Activity activity, Listener listener) {
        Log.i(TAG, "init(" + activity.getPackageName() + ")");
        sListener = listener;
    }

    public static boolean isAvailable() {
        return sListener != null;
    }

    public static void login() {
        Log.i(TAG, "login()");
        if (sAccount == null) {
            sListener.onLoginFailed(ERROR_NO_ACCOUNT);
            return;
        }
        sToken = sAccount + ":" + UUID.randomUUID();
        sListener.onLoginSuccess(sToken);
    }

    public static void logout() {
        Log.i(TAG, "logout(" + sToken + ")");
        sToken = null;
        sListener.onLogout();
    }

    public static void setRoleData(String gameName, String providerId, String role, String attribute1, String attribute2) {
        Log.i(TAG, "setRoleData(" + gameName + ", " + providerId + ", " + role + ", " + attribute1 + ", " + attribute2 + ")");
    }
}
