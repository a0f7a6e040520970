/* Stand-in for Google Play services' ResultCallback (obfuscated g), which cannot be had here. */
package com.google.android.gms.common.api;

public interface g<R> {
    /** The result. */
    void a(R result);
}
