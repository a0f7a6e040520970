/*
 * Stand-in screen for the social networks' own sign-in and share screens (Facebook, Twitter, Google+), which
 * cannot be had here: their apps and servers cannot be reached. It shows what the app handed it, and answers
 * as those screens do: OK with the result, or cancelled. A sign-in asks for the name the user goes by on the
 * network and keeps it as that network's session on this device, as the networks' SDKs keep theirs.
 */
package social;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetworkScreen extends Activity {

    public static final String EXTRA_NETWORK = "network";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_HANDED = "handed";
    public static final String EXTRA_SIGN_IN = "sign_in";
    public static final String EXTRA_NAME = "name";

    public static Intent intent(Context context, String network, String action, String handed, boolean signIn) {
        return new Intent(context, NetworkScreen.class).putExtra(EXTRA_NETWORK, network)
                .putExtra(EXTRA_ACTION, action).putExtra(EXTRA_HANDED, handed).putExtra(EXTRA_SIGN_IN, signIn);
    }

    /** The name signed in on the network on this device, or null before a sign-in. */
    public static String signedIn(Context context, String network) {
        return context.getSharedPreferences("social_stand_in", Context.MODE_PRIVATE).getString(network, null);
    }

    public static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String network = getIntent().getStringExtra(EXTRA_NETWORK);
        final boolean signIn = getIntent().getBooleanExtra(EXTRA_SIGN_IN, false);
        setTitle(network);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(32, 32, 32, 32);
        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        text.setText(network + ": " + getIntent().getStringExtra(EXTRA_ACTION) + " (stand-in)\n\n"
                + getIntent().getStringExtra(EXTRA_HANDED));
        layout.addView(text);
        final EditText nameField = new EditText(this);
        nameField.setHint("Your name on " + network);
        nameField.setTextColor(Color.BLACK);
        nameField.setVisibility(signIn ? View.VISIBLE : View.GONE);
        layout.addView(nameField);
        Button ok = new Button(this);
        ok.setText(getIntent().getStringExtra(EXTRA_ACTION));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                if (signIn) {
                    getSharedPreferences("social_stand_in", MODE_PRIVATE).edit().putString(network, name).commit();
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_NAME, name));
                finish();
            }
        });
        layout.addView(ok);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
