package com.ralrovan.nuogameentry.Auth;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * {@link NuoAuthApi} allows for authorization implementation
 */
public class NuoAuthApi {
    /**
     * Stays null until onCreate loads a provider. Every wrapper checks for null, so calls without
     * a provider do nothing.
     */
    protected static INuoAuthProvider mImpl;

    protected NuoAuthApi() { }

    /**
     * Calls {@link INuoAuthProvider#initialize()}
     */
    public static void initialize() {
        if (mImpl != null) {
            mImpl.initialize();
        }
    }

    /**
     * Returns whether third party auth is available, delegates to {@link INuoAuthProvider#isAvailable()}
     *
     * @return boolean indicating if third-party authorization is currently available.
     */
    public static boolean isThirdPartyAuthAvailable() {
        if (mImpl != null) {
            return mImpl.isAvailable();
        }
        // Reports false when no provider is loaded.
        return false;
    }

    /**
     * Log into auth, delegates to {@link INuoAuthProvider#login()}
     */
    public static void login() {
        if (mImpl != null) {
            mImpl.login();
        }
    }

    /**
     * Log out, delegates to {@link INuoAuthProvider#logout()}
     */
    public static void logout() {
        if (mImpl != null) {
            mImpl.logout();
        }
    }

    /**
     * Loads the auth provider for the current storefront.
     *
     * @param activity the activity passed to the provider
     */
    public static void onCreate(Activity activity) {
        String path = "";
        // Only the NEUNION storefront maps to a provider class. Any other storefront leaves the
        // path empty, so loading fails and only a log line results.
        switch (NuoBuildConfiguration.STOREFRONT) {
            case NEUNION:
                path = "com.ralrovan.nuogameentry.Auth.NEUnion.NuoNeunionAuthApi";
                break;
        }

        try {
            // The provider is loaded by name, so this class has no compile-time dependency on it.
            // The provider must have a constructor taking exactly one Activity.
            mImpl = (INuoAuthProvider) Class.forName(path).getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            NuoLog.log("Failed to load Auth Service:[" + path + "]");
        }
    }

    /**
     * Sets the role data, delegates to {@link INuoAuthProvider#setRoleData(String, String, String, String, String)}
     */
    public static void setRoleData(String gameName, String providerId, String role, String attribute1, String attribute2) {
        if (mImpl != null) {
            mImpl.setRoleData(gameName, providerId, role, attribute1, attribute2);
        }
    }

    // =======================================================================
    // JNI Forward Declarations
    // =======================================================================

    public static native void nativeLogout();
    public static native void nativeLoginFailed();
    public static native void nativeLoginSuccess(String token);

}
