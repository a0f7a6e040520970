/* Stand-in for Twitter Kit's Callback (obfuscated e), which cannot be had here: Twitter cannot be reached. */
package com.twitter.sdk.android.core;

public abstract class e<T> {
    /** Success, with the result. */
    public abstract void a(k<T> result);

    /** Failure. */
    public abstract void a(r exception);
}
