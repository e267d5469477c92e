package com.ralrovan.nuogameentry.Auth;

/**
 * A storefront's third-party sign-in, loaded by NuoAuthApi. Results go to the engine through
 * NuoAuthApi.nativeLoginSuccess, nativeLoginFailed and nativeLogout.
 */
public interface INuoAuthProvider {
    void initialize();

    boolean isAvailable();

    void login();

    void logout();

    void setRoleData(String gameName, String providerId, String role, String attribute1, String attribute2);
}
