/*
 * Bridges the NEUnion SDK to the engine: initialize hands the SDK this object as its listener, the
 * game's login, logout and role calls pass straight to the SDK, and the SDK's callbacks forward
 * results to the NuoAuthApi native hooks.
 */
package com.ralrovan.nuogameentry.Auth.NEUnion;

import android.app.Activity;

import com.neunion.sdk.NeunionSdk;
import com.ralrovan.nuogameentry.Auth.INuoAuthProvider;
import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * NEUnion sign-in for the NEUNION storefront; NuoAuthApi loads it by name.
 */
public class NuoNeunionAuthApi implements INuoAuthProvider, NeunionSdk.Listener {
    private final Activity mActivity;
    /**
     * Set only after NeunionSdk.init returns, so isAvailable stays false until initialize has run,
     * whatever the SDK reports.
     */
    private boolean mInitialized = false;

    public NuoNeunionAuthApi(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void initialize() {
        NeunionSdk.init(mActivity, this);
        mInitialized = true;
    }

    @Override
    public boolean isAvailable() {
        return mInitialized && NeunionSdk.isAvailable();
    }

    @Override
    public void login() {
        NeunionSdk.login();
    }

    @Override
    public void logout() {
        NeunionSdk.logout();
    }

    @Override
    public void setRoleData(String gameName, String providerId, String role, String attribute1, String attribute2) {
        NeunionSdk.setRoleData(gameName, providerId, role, attribute1, attribute2);
    }

    @Override
    public void onLoginSuccess(String token) {
        NuoAuthApi.nativeLoginSuccess(token);
    }

    @Override
    public void onLoginFailed(int code) {
        // The engine hook takes no code, so the failure code is kept only in this log line.
        NuoLog.log("NEUnion login failed: " + code);
        NuoAuthApi.nativeLoginFailed();
    }

    @Override
    public void onLogout() {
        NuoAuthApi.nativeLogout();
    }
}
