/* Stand-in for Google Play services' Plus (obfuscated d), which cannot be had here: Google+ is gone. */
package com.google.android.gms.plus;

public final class d {

    /** The Plus API. */
    public static final d c = new d();

    /** The People API. */
    public static final c_2 g = new c_2();

    private d() {
    }

    /** PlusOptions. */
    public static final class a_2 {

        /** A builder. */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            /** Builds. */
            public a_2 a() {
                return new a_2();
            }
        }
    }
}
