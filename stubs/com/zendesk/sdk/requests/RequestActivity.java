/*
 * Stand-in for the Zendesk SDK's RequestActivity (request history), which cannot be had here: the help desk
 * cannot be reached. It lists the requests sent from the stand-in new request screen under the current
 * identity, kept in memory while the app runs.
 */
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.List;

public class RequestActivity extends Activity {

    private static final List<String[]> requests = new ArrayList<>();

    public static synchronized void add(Identity identity, String subject, String description) {
        requests.add(new String[]{String.valueOf(identity), subject, description});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("My requests");
        StringBuilder list = new StringBuilder();
        synchronized (RequestActivity.class) {
            for (String[] request : requests) {
                if (request[0].equals(String.valueOf(ZendeskConfig.INSTANCE.getIdentity()))) {
                    list.append("\n\n").append(request[1]).append("\n").append(request[2]);
                }
            }
        }
        TextView text = new TextView(this);
        text.setBackgroundColor(Color.WHITE);
        text.setTextColor(Color.BLACK);
        text.setPadding(32, 32, 32, 32);
        text.setText("My requests (stand-in)\n\n" + ZendeskConfig.INSTANCE.describe()
                + (list.length() == 0 ? "\n\nNo requests yet." : list));
        setContentView(text);
    }
}
