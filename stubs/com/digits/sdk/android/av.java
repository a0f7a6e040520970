/*
 * Stand-in for Digits' DigitsSession (obfuscated as av in the app's build), which cannot be had here: the
 * Digits service is gone. A session is built from the phone number the user gave.
 */
package com.digits.sdk.android;

/**
 * Digits' session also carries an auth token; this one holds only the id and the number.
 */
public class av {

    final long id;
    final String phoneNumber;

    av(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    /** getId(). */
    public long e() {
        return id;
    }
}
