/*
 * Stand-in for the Woobi offer wall SDK, which cannot be had here (a closed SDK): a(context, listener) is its
 * set-up, a(context, appId, clientId) opens the wall, here the stand-in offer-wall screen showing what it was
 * handed.
 */
package com.woobi;

import android.content.Context;

import offerwall.OfferWallActivity;

public class u {

    public static void a(Context context, Object listener) {
    }

    public static void a(Context context, String appId, String clientId) {
        OfferWallActivity.open(context, "Woobi", "App id: " + appId + "\nUser: " + clientId);
    }
}
