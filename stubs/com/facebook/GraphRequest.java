/*
 * Stand-in for the Facebook SDK's GraphRequest, which cannot be had here: the Graph API cannot be reached.
 * The "me" request answers, on the main thread as the real one does, with what the token knows: the name
 * given at sign-in. Fields the stand-in cannot know are left out.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Ignored here: the answer always holds only "name", whatever fields the SDK would fetch.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new JSONObject(Collections.singletonMap("name", accessToken.name)),
                        new GraphResponse());
            }
        });
    }
}
