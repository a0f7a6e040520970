/*
 * Stand-in for Digits' DigitsAuthButton (Twitter Digits phone verification), which cannot be had here: the
 * Digits service is gone and no SMS can be sent. A tap with an active session reports it at once, as Digits
 * did; otherwise it asks for the phone number and reports a session built from that number.
 */
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DigitsAuthButton extends Button {

    private AuthCallback callback;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        aa.f().attach(context);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    private void authenticate() {
        av session = aa.f().activeSession();
        if (session != null) {
            callback.success(session, null);
            return;
        }
        final EditText numberField = new EditText(getContext());
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setHint("Phone number");
        new AlertDialog.Builder(getContext())
                .setTitle("Verify your phone number")
                .setView(numberField)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    // Unlike Digits, no SMS code is asked for: the session id is just the number's
                    // digits read as a long, not an id from Digits' server.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = numberField.getText().toString();
                        long id = 0;
                        for (char c : number.toCharArray()) {
                            if (Character.isDigit(c)) {
                                id = id * 10 + (c - '0');
                            }
                        }
                        av session = new av(id, number);
                        aa.f().setActiveSession(session);
                        callback.success(session, number);
                    }
                })
                .show();
    }
}
