/*
 * Stand-in for Twitter Kit's TweetComposer (obfuscated o), which cannot be had here: Twitter cannot be reached.
 * The builder's intent opens the stand-in share screen with the tweet's text and link.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

import social.NetworkScreen;

public class o {

    /** Builder. */
    public static class a_2 {

        private final Context context;
        private String text;
        private URL url;

        public a_2(Context context) {
            this.context = context;
        }

        /** Text. */
        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        /** URL. */
        public a_2 a(URL url) {
            this.url = url;
            return this;
        }

        /** The intent. */
        public Intent a() {
            return NetworkScreen.intent(context, "Twitter", "Tweet", text + "\n" + url, false);
        }
    }
}
