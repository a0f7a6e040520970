/*
 * Stand-in for Google Analytics' Tracker (obfuscated as k in the app's build), which cannot be had here:
 * Google Play services do not run on this host. It keeps its switches and writes each hit to the log
 * instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class k {

    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    k(String trackingId) {
        this.trackingId = trackingId;
    }

    /** enableExceptionReporting(enabled). */
    public void a(boolean enabled) {
        // Only stored; unlike the real tracker, no crash gets reported.
        exceptionReporting = enabled;
    }

    /** enableAutoActivityTracking(enabled). */
    public void b(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** enableAdvertisingIdCollection(enabled). */
    public void c(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** send(hit): the hit is only logged. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " " + hit);
    }
}
