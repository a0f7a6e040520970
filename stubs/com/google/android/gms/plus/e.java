/*
 * Stand-in for Google Play services' PlusShare (obfuscated e), which cannot be had here: Google+ is gone. The
 * builder's intent opens the stand-in share screen with the post's text, image and link.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import social.NetworkScreen;

public class e {

    /** Builder. */
    public static class a_2 {

        private final Context context;
        private String type;
        private CharSequence text;
        private Uri stream;
        private Uri contentUrl;

        public a_2(Context context) {
            this.context = context;
        }

        /** Type. */
        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        /** Text. */
        public a_2 a(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Adds a stream. */
        public a_2 b(Uri stream) {
            // A second call replaces the stream; the real builder adds another.
            this.stream = stream;
            return this;
        }

        /** Content URL. */
        public a_2 c(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** The intent. */
        public Intent a() {
            return NetworkScreen.intent(context, "Google+", "Share", text + "\n" + type
                    + (stream != null ? "\n" + stream : "") + (contentUrl != null ? "\n" + contentUrl : ""), false);
        }
    }
}
