package com.adjust.sdk;

/** Stand-in for Adjust's attribution data; the stand-in never reports one. */
public class AdjustAttribution {
}
