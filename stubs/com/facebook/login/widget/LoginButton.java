/*
 * Stand-in for the Facebook SDK's LoginButton, which cannot be had here: Facebook's login cannot be reached.
 * A tap calls the app's own click listener, as the real button does, then opens the stand-in sign-in screen
 * for the Activity's result; the registered callback gets the session built from that sign-in.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import social.NetworkScreen;

public class LoginButton extends Button {

    static final int LOGIN_REQUEST_CODE = 64206;

    private OnClickListener externalListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
                // This always opens sign-in; the SDK's button offers to log out instead when a
                // token exists.
                NetworkScreen.activityOf(getContext()).startActivityForResult(NetworkScreen.intent(getContext(),
                        "Facebook", "Log in", "Log in to Facebook for " + getContext().getPackageName(), true),
                        LOGIN_REQUEST_CODE);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
