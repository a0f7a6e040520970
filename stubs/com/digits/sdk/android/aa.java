/*
 * Stand-in for the Digits entry point (com.digits.sdk.android.Digits, obfuscated as aa in the app's build),
 * which cannot be had here: the Digits service is gone. It keeps the active session in the app's
 * preferences, as Digits did, so a later DigitsAuthButton tap reuses it until logout.
 */
package com.digits.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

public class aa {

    private static final aa instance = new aa();
    private SharedPreferences store;

    /** getInstance(). */
    public static aa f() {
        return instance;
    }

    /** logout(): forgets the active session, so the next verification asks for a number again. */
    public void c() {
        if (store != null) {
            store.edit().clear().commit();
        }
    }

    void attach(Context context) {
        store = context.getApplicationContext().getSharedPreferences("digits_session", Context.MODE_PRIVATE);
    }

    av activeSession() {
        if (store == null || !store.contains("id")) {
            return null;
        }
        return new av(store.getLong("id", 0), store.getString("phone", ""));
    }

    void setActiveSession(av session) {
        store.edit().putLong("id", session.id).putString("phone", session.phoneNumber).commit();
    }
}
