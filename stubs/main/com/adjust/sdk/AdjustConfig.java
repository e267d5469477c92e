/*
 * The context argument is ignored, whereas Adjust's config keeps the application context.
 */
package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for Adjust's configuration; toString shows what was set.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String mAppToken;
    private final String mEnvironment;
    private LogLevel mLogLevel = null;
    private boolean mEventBuffering = false;
    private OnAttributionChangedListener mListener = null;

    public AdjustConfig(Context context, String appToken, String environment) {
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        mListener = listener;
    }

    public void setEventBufferingEnabled(boolean enabled) {
        mEventBuffering = enabled;
    }

    @Override
    public String toString() {
        return "token=" + mAppToken + " environment=" + mEnvironment + " logLevel=" + mLogLevel
                + " eventBuffering=" + mEventBuffering + " attributionListener=" + (mListener != null);
    }
}
