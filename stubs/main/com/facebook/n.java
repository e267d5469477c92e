package com.facebook;

/** Stand-in for the Facebook SDK's logging behaviours (obfuscated name). */
public enum n {
    APP_EVENTS
}
