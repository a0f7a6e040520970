/*
 * Stand-in for Google Play services' GoogleApiClient (obfuscated c_2), which cannot be had here: Google Play
 * services are absent. Connecting succeeds once a Google+ sign-in is kept on this device; before that it fails
 * with "sign-in required" and a resolution that opens the stand-in sign-in screen. Callbacks come on the main
 * thread, as the real ones do.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import social.NetworkScreen;

public class c_2 {

    /** ConnectionCallbacks. */
    public interface b_2 {
        /** Connected. */
        void a(Bundle connectionHint);

        /** Connection suspended. */
        void a(int cause);
    }

    /** OnConnectionFailedListener. */
    public interface c_3 {
        void a(ConnectionResult result);
    }

    /** Builder. */
    public static class a_2 {

        private final c_2 client;

        public a_2(Context context) {
            client = new c_2(context);
        }

        public a_2 a(b_2 callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public a_2 a(c_3 listener) {
            client.failedListener = listener;
            return this;
        }

        /** Adds an API with its options. */
        public a_2 a(Object api, Object options) {
            // The API and options are ignored; every client acts the same.
            return this;
        }

        /** Builds. */
        public c_2 b() {
            return client;
        }
    }

    private final Context context;
    private b_2 callbacks;
    private c_3 failedListener;
    private boolean connected;
    private boolean connecting;

    private c_2(Context context) {
        this.context = context;
    }

    /** The name signed in to Google+ on this device, or null. */
    public String signedIn() {
        return NetworkScreen.signedIn(context, "Google+");
    }

    /** Connects. */
    public void b() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (signedIn() != null) {
                    connected = true;
                    callbacks.a((Bundle) null);
                } else {
                    PendingIntent resolution = PendingIntent.getActivity(context, 0,
                            NetworkScreen.intent(context, "Google+", "Sign in",
                                    "Sign in to Google+ for " + context.getPackageName(), true),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    failedListener.a(new ConnectionResult(4, resolution));
                }
            }
        });
    }

    /** Disconnects. */
    public void c() {
        // Unlike the real client, a connect already posted still runs and connects.
        connected = false;
    }

    /** Is connected. */
    public boolean d() {
        return connected;
    }

    /** Is connecting. */
    public boolean e() {
        return connecting;
    }
}
