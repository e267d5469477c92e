package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' client (Google Play services is a host program on the device). A
 * connect is answered on the main thread: connected when the device has a signed-in player
 * (setSignedIn), otherwise a failure whose resolution is the sign-in screen; without Play services
 * the failure has no resolution. Calls are logged under the tag "PlayServices".
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final String ACTION_SIGN_IN = "com.google.android.gms.signin.SIGN_IN";
    private static final String TAG = "PlayServices";
    private static boolean sSignedIn = false;

    /** The device setting: whether a player is signed in to Play Games. */
    public static void setSignedIn(boolean signedIn) {
        sSignedIn = signedIn;
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Object> mApis = new ArrayList<Object>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mApis.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            Log.i(TAG, "build(" + mApis + ")");
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;
    private boolean mConnecting = false;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        Log.i(TAG, "connect()");
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                Context context = mBuilder.mContext;
                // Any failed check, SERVICE_INVALID included, is reported as SERVICE_MISSING with
                // no resolution, whereas Play services reports the code the check found.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                    fail(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
                } else if (sSignedIn) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mBuilder.mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    Intent signIn = new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
                    fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE)));
                }
            }
        });
    }

    private void fail(ConnectionResult result) {
        Log.i(TAG, "connection failed: " + result.getErrorCode());
        for (OnConnectionFailedListener listener : mBuilder.mFailedListeners) {
            listener.onConnectionFailed(result);
        }
    }

    public void disconnect() {
        Log.i(TAG, "disconnect()");
        mConnected = false;
        mConnecting = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
