/* Stand-in for Twitter Kit's Result (obfuscated k), which cannot be had here: Twitter cannot be reached. */
package com.twitter.sdk.android.core;

public class k<T> {
    /** The data. */
    public final T a;

    public k(T data) {
        a = data;
    }
}
