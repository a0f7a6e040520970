/* Stand-in for Google Play services' ConnectionResult, which cannot be had here: Google Play services are absent. */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** The error code. */
    public int c() {
        return errorCode;
    }

    /** The resolution. */
    public PendingIntent d() {
        return resolution;
    }
}
