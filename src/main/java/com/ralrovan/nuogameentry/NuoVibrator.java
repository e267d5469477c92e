/*
 * Vibrates the device for a fixed 300 ms through the system vibrator service. It uses the activity
 * stored by onCreate, which must run first.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class NuoVibrator {

    static private Activity mActivity;

    static public void onCreate(Activity activity) {
        mActivity = activity;
    }

    static public void vibrate() {
        final Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(vibrateLengthMilliseconds);
    }

    static private int vibrateLengthMilliseconds = 300;

}
