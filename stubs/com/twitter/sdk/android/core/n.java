/*
 * Stand-in for Twitter Kit's TwitterApiClient (obfuscated n), which cannot be had here: Twitter's API cannot be
 * reached. The session's user is answered with what the session knows: its name.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.a.i;

public class n {

    private final u session;

    public n(u session) {
        this.session = session;
    }

    /** The users service. */
    public Users c() {
        return new Users();
    }

    public class Users {
        public void show(final long userId, boolean includeEntities, boolean skipStatus, boolean includeEmail,
                         final e<i> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Other ids fail, though the real client fetches any user.
                    if (userId == session.a()) {
                        callback.a(new k<i>(new i(session.userName)));
                    } else {
                        callback.a(new r("No such user: " + userId));
                    }
                }
            });
        }
    }
}
