/*
 * Stand-in for Twitter Kit's TwitterLoginButton, which cannot be had here: Twitter's sign-in cannot be reached.
 * A tap opens the stand-in sign-in screen for the Activity's result, which the app hands back to
 * onActivityResult; the callback then gets the session built from that sign-in, or a failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.e;
import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.u;

import social.NetworkScreen;

public class TwitterLoginButton extends Button {

    static final int AUTH_REQUEST_CODE = 140;

    private e<u> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(e<u> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Opens without a callback set; the real button throws IllegalStateException then.
        NetworkScreen.activityOf(getContext()).startActivityForResult(NetworkScreen.intent(getContext(), "Twitter",
                "Log in", "Log in to Twitter for " + getContext().getPackageName(), true), AUTH_REQUEST_CODE);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.a(new k<u>(new u(data.getStringExtra(NetworkScreen.EXTRA_NAME))));
        } else {
            callback.a(new r("Twitter login cancelled"));
        }
    }
}
