/*
 * Stand-in for Twitter Kit's TwitterSession (obfuscated u), which cannot be had here: Twitter cannot be
 * reached. A session of the name given at the stand-in sign-in.
 */
package com.twitter.sdk.android.core;

public class u {

    final String userName;

    public u(String userName) {
        this.userName = userName;
    }

    /** The user id. */
    public long a() {
        return userName.hashCode();
    }
}
