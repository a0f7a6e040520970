/*
 * Stand-in for the Zendesk SDK's SupportActivity (the help centre), which cannot be had here: the help desk's
 * articles cannot be reached. It shows what the app handed the help desk and offers its contact button, which
 * opens the new request screen with the contact configuration, as the real one does.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class SupportActivity extends Activity {

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Knowledge base");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(32, 32, 32, 32);
        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        text.setText("Knowledge base (stand-in: the help desk's articles cannot be reached here)\n\n"
                + ZendeskConfig.INSTANCE.describe());
        layout.addView(text);
        Button contact = new Button(this);
        contact.setText("Contact us");
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SupportActivity.this, ContactZendeskActivity.class));
            }
        });
        layout.addView(contact);
        setContentView(layout);
    }
}
