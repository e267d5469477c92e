package com.google.android.gms.games.video;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' video recording: the capture overlay is a screen of Play services. The
 * registered listener hears of the overlay's states; the device tells it (overlayStateChanged),
 * e.g. CAPTURE_OVERLAY_STATE_DISMISSED when the player closes the overlay.
 */
public class Videos {
    public static final int CAPTURE_OVERLAY_STATE_DISMISSED = 4;
    public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_VIDEO_OVERLAY";

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    private CaptureOverlayStateListener mListener = null;

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        Log.i("PlayServices", "registerCaptureOverlayStateChangedListener()");
        mListener = listener;
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        return new Intent(ACTION_CAPTURE_OVERLAY).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
    }

    public void overlayStateChanged(int overlayState) {
        if (mListener != null) {
            mListener.onCaptureOverlayStateChanged(overlayState);
        }
    }
}
