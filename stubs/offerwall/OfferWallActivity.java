/*
 * Stand-in screen for the offer walls (Woobi, Persona, NativeX, and the Fyber and Aarki walls MainFragmentActivity
 * opens), which cannot be had here: their SDKs show third-party offer lists this project cannot reach. This screen
 * shows which wall was opened and what the app handed it (app id, user, placement).
 */
package offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity {

    public static final String EXTRA_WALL = "wall";
    public static final String EXTRA_HANDED = "handed";

    public static void open(Context context, String wall, String handed) {
        Intent intent = new Intent(context, OfferWallActivity.class);
        intent.putExtra(EXTRA_WALL, wall);
        intent.putExtra(EXTRA_HANDED, handed);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_WALL));
        TextView text = new TextView(this);
        text.setBackgroundColor(Color.WHITE);
        text.setTextColor(Color.BLACK);
        text.setPadding(32, 32, 32, 32);
        text.setText(getIntent().getStringExtra(EXTRA_WALL) + " offer wall (stand-in)\n\n"
                + getIntent().getStringExtra(EXTRA_HANDED));
        setContentView(text);
    }
}
