package com.google.android.gms.common.api;

/** Stand-in for a Play services API key, such as Games.API. */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
