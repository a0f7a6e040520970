/* Stand-in for Google Play services' Person (obfuscated a.a.a_2), which cannot be had here: Google+ is gone. */
package com.google.android.gms.plus.a.a;

public class a_2 {

    private final String displayName;

    public a_2(String displayName) {
        this.displayName = displayName;
    }

    /** The circled-by count: no circles are known here. */
    public int e() {
        return 0;
    }

    /** The display name. */
    public String f() {
        return displayName;
    }
}
