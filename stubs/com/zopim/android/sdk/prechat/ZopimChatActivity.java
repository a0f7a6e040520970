/*
 * Stand-in for the Zopim chat SDK's ZopimChatActivity, which cannot be had here: no chat agent can be reached.
 * It shows the visitor the app set and the department of the session it was started with.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;

public class ZopimChatActivity extends Activity {

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        context.startActivity(new Intent(context, ZopimChatActivity.class)
                .putExtra("department", config.getDepartment()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Live chat");
        TextView text = new TextView(this);
        text.setBackgroundColor(Color.WHITE);
        text.setTextColor(Color.BLACK);
        text.setPadding(32, 32, 32, 32);
        text.setText("Live chat (stand-in: no chat agent can be reached here)\n\nDepartment: "
                + getIntent().getStringExtra("department") + "\nVisitor:\n" + ZopimChat.getVisitorInfo());
        setContentView(text);
    }
}
