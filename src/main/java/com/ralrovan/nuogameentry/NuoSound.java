/*
 * Static front for one AudioRouteController instance that follows lifecycle calls and reports
 * audio input and output routes. onCreate must run before the other methods, and onDestroy clears
 * the instance. The two native methods are implemented in native code.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

public class NuoSound
{
    public static AudioRouteController sInstance;

    private NuoSound()
    {
        throw new UnsupportedOperationException();
    }

    public static void onCreate(Context context)
    {
        sInstance = new AudioRouteController();
        sInstance.initialize(context);
    }

    public static void onPause()
    {
        sInstance.onPause();
    }

    public static void onResume()
    {
        sInstance.onResume();
    }

    /**
     * After this, calls to the other methods dereference null until onCreate runs again.
     */
    public static void onDestroy()
    {
        sInstance.release();
        sInstance = null;
    }

    public static int getCurrentInput()
    {
        return sInstance.getInputRoute();
    }

    public static int getCurrentOutput()
    {
        return sInstance.getOutputRoute();
    }

    public static boolean isHighLatency()
    {
        return sInstance.isBluetoothOutput();
    }

    public static void debugPrintInfo()
    {
        sInstance.logAudioState();
    }

    public static native void onAudioOutputChanged(int outputRoute);
    public static native void onAudioInputChanged(int inputRoute);
}
