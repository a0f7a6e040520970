/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics, obfuscated as g in the app's
 * build), which cannot be had here: Google Play services do not run on this host. It hands out trackers
 * and keeps the dispatch period; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class g {

    private int dispatchPeriodSeconds;

    /** getInstance(context). */
    public static g a(Context context) {
        // Each call returns a fresh instance, not a singleton.
        return new g();
    }

    /** setLocalDispatchPeriod(seconds). */
    public void a(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    /** newTracker(trackingId). */
    public k a(String trackingId) {
        return new k(trackingId);
    }

    /** reportActivityStop(activity). */
    public void b(Activity activity) {
    }
}
