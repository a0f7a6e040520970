/*
 * Stand-in for Google Play services' People API (obfuscated c_2), which cannot be had here: Google+ is gone.
 * The current person is the one signed in on this device; no circles are known, so the visible people are none.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class c_2 {

    /** LoadPeopleResult. */
    public interface a_2 {
        /** The status. */
        Status b();

        /** The person buffer. */
        PersonBuffer c();
    }

    /** The current person, or null when not connected. */
    public com.google.android.gms.plus.a.a.a_2 a(com.google.android.gms.common.api.c_2 client) {
        return client.d() ? new com.google.android.gms.plus.a.a.a_2(client.signedIn()) : null;
    }

    /** Loads the visible people. */
    public PendingResult<a_2> a(com.google.android.gms.common.api.c_2 client, String pageToken) {
        // Client and page token are ignored; always status 0, nobody.
        return new PendingResult<a_2>(new a_2() {
            @Override
            public Status b() {
                return new Status(0);
            }

            @Override
            public PersonBuffer c() {
                return new PersonBuffer();
            }
        });
    }
}
