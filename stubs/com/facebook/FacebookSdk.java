/*
 * Stand-in for the Facebook SDK's FacebookSdk, which cannot be had here: Facebook's servers cannot be reached.
 * It keeps the application context, as the real one does, for the session kept on this device.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static Context context;

    public static void sdkInitialize(Context applicationContext) {
        // Only keeps the context as given; the SDK also reads the app id and sets itself up.
        context = applicationContext;
    }
}
