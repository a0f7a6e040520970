/*
 * Stand-in for the Persona.ly offer wall SDK, which cannot be had here (a closed SDK): a(context, appId, userId)
 * sets it up, h() opens the wall, here the stand-in offer-wall screen showing what it was handed.
 */
package ly.persona.sdk;

import android.content.Context;

import offerwall.OfferWallActivity;

public class a_2 {

    private static Context context;
    private static String appId;
    private static String userId;

    public static void a(Context context, String appId, String userId) {
        a_2.context = context;
        a_2.appId = appId;
        a_2.userId = userId;
    }

    public static void h() {
        OfferWallActivity.open(context, "Persona", "App id: " + appId + "\nUser: " + userId);
    }
}
