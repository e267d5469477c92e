/*
 * Passes the dismissal of the Play Games video capture overlay on to native code; other overlay
 * states are ignored.
 */
package com.ralrovan.nuogameentry.google;

import com.google.android.gms.games.video.Videos;

public class VideoReplay implements Videos.CaptureOverlayStateListener 
{
    private static native void onReplayUIDismissed();

    @Override
    public void onCaptureOverlayStateChanged(int overlayState) 
    {
        switch (overlayState) 
        {
            // State 4: the replay overlay was dismissed.
            case Videos.CAPTURE_OVERLAY_STATE_DISMISSED:
                onReplayUIDismissed();
                break;
        }
    }

}
