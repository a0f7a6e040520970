/*
 * Stand-in for the Zendesk SDK's ContactZendeskActivity (new request), which cannot be had here: the help desk
 * cannot be reached. It shows the identity and the subject from the contact configuration; a request sent here
 * is kept in memory and listed by the stand-in request history.
 */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;

public class ContactZendeskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("New request");
        final String subject = ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(32, 32, 32, 32);
        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        text.setText("New request (stand-in)\n\n" + ZendeskConfig.INSTANCE.describe() + "\n\nSubject: " + subject);
        layout.addView(text);
        final EditText description = new EditText(this);
        description.setHint("How can we help you?");
        description.setTextColor(Color.BLACK);
        layout.addView(description);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestActivity.add(ZendeskConfig.INSTANCE.getIdentity(), subject, description.getText().toString());
                Toast.makeText(ContactZendeskActivity.this, "Request sent", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        layout.addView(send);
        setContentView(layout);
    }
}
