/*
 * Stand-in for the Aarki SDK, which cannot be had here (a closed SDK): a(context, placementId, listener)
 * registers the app and calls the listener back with the outcome, OK here.
 */
package com.aarki;

import android.content.Context;

public class a_2 {

    /** Outcome of the registration. */
    public enum d {
        OK, AppNotRegistered
    }

    /** Called back with the registration's outcome. */
    public interface a_3 {
        void a(d reason);
    }

    public static void a(Context context, String placementId, a_3 listener) {
        listener.a(d.OK);
    }
}
