/*
 * Stand-in for the Facebook SDK's AccessToken, which cannot be had here: Facebook's servers cannot be reached.
 * The current token is the Facebook sign-in kept on this device by the stand-in sign-in screen.
 */
package com.facebook;

import social.NetworkScreen;

public final class AccessToken {

    final String name;

    private AccessToken(String name) {
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        // This token holds only the signed-in name, unlike the SDK's, which carries the token
        // string and user id.
        String name = FacebookSdk.context == null ? null : NetworkScreen.signedIn(FacebookSdk.context, "Facebook");
        return name == null ? null : new AccessToken(name);
    }
}
