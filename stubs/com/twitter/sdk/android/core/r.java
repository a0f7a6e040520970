/* Stand-in for Twitter Kit's TwitterException (obfuscated r), which cannot be had here: Twitter cannot be reached. */
package com.twitter.sdk.android.core;

public class r extends RuntimeException {
    public r(String message) {
        super(message);
    }
}
