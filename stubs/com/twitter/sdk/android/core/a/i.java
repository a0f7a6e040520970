/*
 * Stand-in for Twitter Kit's User (obfuscated a.i), which cannot be had here: Twitter cannot be reached.
 * It holds what the stand-in knows of the user: the name; no email, followers or location.
 */
package com.twitter.sdk.android.core.a;

public class i {

    public final Profile z;

    public i(String name) {
        z = new Profile(name);
    }

    public static class Profile {
        /** Email. */
        public final String a = "";
        /** Followers count. */
        public final int b = 0;
        /** Location. */
        public final String c = "";
        /** Name. */
        public final String d;

        Profile(String name) {
            d = name;
        }
    }
}
