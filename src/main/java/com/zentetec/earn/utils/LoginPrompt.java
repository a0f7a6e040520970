/*
 * Builds a sign-in prompt out of the shared custom_alert layout placed inside an AlertDialogView.
 * The layout's password-change parts are hidden, its first label carries the prompt text, and its
 * two buttons become Cancel and Sign in. The constructor only keeps the context, and show builds a
 * fresh dialog on every call.
 */
package com.zentetec.earn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetec.earn.LoginActivity;
import com.zentetec.earn.R;
import com.zentetec.earn.view.AlertDialogView;

/**
 * Asks a user who has not signed in to sign in before an action that needs an account.
 */
public class LoginPrompt {

    private Context context;

    public LoginPrompt(Context context) {
        this.context = context;
    }

    /** Shows the prompt; Sign in opens LoginActivity, Cancel (or back, when cancelable) closes it. */
    public void show(boolean cancelable) {
        final AlertDialogView alert = new AlertDialogView(context, -2.0F, R.color.white, false);
        // The context is cast to Activity to reach its inflater, so a LoginPrompt made from a
        // context that is not an Activity throws ClassCastException here.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
        ((LinearLayout) alert.findViewById(R.id.content_frame)).addView(view);
        alert.setCancelable(cancelable);
        alert.setTitle(context.getString(R.string.information));
        TextView text = (TextView) view.findViewById(R.id.tvoldpass);
        text.setText(context.getString(R.string.login_prompt_msg));
        text.setGravity(Gravity.CENTER);
        // The layout is a password-change form; hiding the second label and both fields leaves
        // only the message and the two buttons.
        view.findViewById(R.id.tvnewpass).setVisibility(View.GONE);
        view.findViewById(R.id.etoldPass).setVisibility(View.GONE);
        view.findViewById(R.id.etnewPass).setVisibility(View.GONE);
        Button cancel = (Button) view.findViewById(R.id.btCancel);
        cancel.setText(context.getString(R.string.cancel));
        // alert is final so that both click listeners can dismiss the same dialog.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        Button signIn = (Button) view.findViewById(R.id.btChange);
        signIn.setText(context.getString(R.string.signin));
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before LoginActivity starts, so it does not stay open on
                // this screen behind the sign-in screen.
                alert.dismiss();
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        });
        alert.show();
    }
}
