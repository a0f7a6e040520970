/*
 * Stand-in for the Facebook SDK's ShareDialog, which cannot be had here: Facebook cannot be reached. It opens
 * the stand-in share screen with the content for the Activity's result; the registered callback gets the
 * share done, or cancelled.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import social.NetworkScreen;

public class ShareDialog {

    static final int SHARE_REQUEST_CODE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(SHARE_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // Any result but OK counts as cancel; onError is never called.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(NetworkScreen.intent(activity, "Facebook", "Share", content.toString(), false),
                SHARE_REQUEST_CODE);
    }
}
