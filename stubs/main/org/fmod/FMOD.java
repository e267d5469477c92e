package org.fmod;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the FMOD audio engine's Java side, which cannot be had here: it records whether the
 * engine is open and logs each call under the tag "FMOD".
 */
public class FMOD {
    private static Context sContext = null;

    public static void init(Context context) {
        Log.i("FMOD", "init(" + context.getPackageName() + ")");
        sContext = context;
    }

    public static void close() {
        Log.i("FMOD", "close(open=" + (sContext != null) + ")");
        sContext = null;
    }
}
