package com.google.android.gms.common.api;

/** Stand-in for an OAuth scope, such as Games.SCOPE_GAMES. */
public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
