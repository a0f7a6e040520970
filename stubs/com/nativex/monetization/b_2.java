/*
 * Stand-in for the NativeX monetization SDK, which cannot be had here (a closed SDK): a(context, appId, userId,
 * listener) opens a session and calls back its success; b(context, placement, listener) fetches the placement's
 * ad and calls back FETCHED; a(context, placement, listener) shows it, here the stand-in offer-wall screen
 * showing what it was handed.
 */
package com.nativex.monetization;

import android.content.Context;

import com.nativex.monetization.f.a_2;
import com.nativex.monetization.f.d;
import com.nativex.monetization.g.h;
import com.nativex.monetization.g.j;

import offerwall.OfferWallActivity;

public class b_2 {

    private static String appId;
    private static String userId;

    public static void a(Context context, String appId, String userId, h listener) {
        b_2.appId = appId;
        b_2.userId = userId;
        listener.a(true, false, null);
    }

    public static void b(Context context, d placement, j listener) {
        // Always FETCHED at once; NO_AD and ERROR never come here.
        listener.a(a_2.FETCHED, new com.nativex.monetization.i.a_2(), placement.name());
    }

    public static void a(Context context, d placement, j listener) {
        OfferWallActivity.open(context, "NativeX", "App id: " + appId + "\nUser: " + userId
                + "\nPlacement: " + placement.name());
    }
}
