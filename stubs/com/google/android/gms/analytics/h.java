/*
 * Stand-in for Google Analytics' HitBuilders (obfuscated as h, its EventBuilder as a_2, in the app's build),
 * which cannot be had here: Google Play services do not run on this host. The builder makes the hit's
 * field map from what it is given.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class h {

    public static class a_2 {

        private final Map<String, String> hit = new HashMap<String, String>();

        public a_2() {
            hit.put("&t", "event");
        }

        /** setCategory(category). */
        public a_2 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** setAction(action). */
        public a_2 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** setLabel(label). */
        public a_2 c(String label) {
            hit.put("&el", label);
            return this;
        }

        /** setValue(value). */
        public a_2 a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** build(). */
        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
