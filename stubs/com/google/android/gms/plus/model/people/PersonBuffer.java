/* Stand-in for Google Play services' PersonBuffer, which cannot be had here: Google+ is gone. It holds nobody. */
package com.google.android.gms.plus.model.people;

public class PersonBuffer {
    /** Releases the buffer. */
    public void c() {
    }
}
