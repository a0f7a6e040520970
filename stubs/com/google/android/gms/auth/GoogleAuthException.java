/* Stand-in for Google Play services' auth library, which cannot be had here: the error a token request ends in. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
