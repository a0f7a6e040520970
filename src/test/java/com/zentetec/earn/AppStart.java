/*
 * A Robolectric test that boots the app against a local backend server and dumps what appears on
 * screen. The settings, accounts and network names are prepared before the launcher activity is
 * built, so the login screen sees them from its first call. The show method lays the window out at
 * 480x800, prints its visible texts and those of any showing dialog, and saves a PNG. The backend
 * is stopped in finally, whether the run passes or throws.
 */
package com.zentetec.earn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;
import media.MediaProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the backend stand-in, then the manifest's launcher activity in Robolectric with the
 * base-URL and deals-feed settings pointed at the stand-in, the media-provider stand-in set up and two Google
 * accounts on the device. Prints the texts the screen shows and writes a PNG of it under target/. With
 * -Dapp.signin=EMAIL it then picks that account (added to the device when it is not one of the two), taps Sign in
 * and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the app.port system property, or 0 when the property is unset.
        Backend backend = Backend.start(Integer.getInteger("app.port", 0));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            // These settings are committed before any activity exists, so the first getBaseUrl and
            // getDealsFeedUrl calls already return the server's URLs.
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                    .putString("base_url", backend.baseUrl())
                    .putString("deals_feed_url", backend.baseUrl() + "deals_feed?aff_id=").commit();
            AccountManager accounts = AccountManager.get(context);
            shadowOf(accounts).addAccount(new Account("first@example.com", "com.google"));
            shadowOf(accounts).addAccount(new Account("second@example.com", "com.google"));
            String email = System.getProperty("app.signin");
            // This check adds the chosen account only when it is not one of the two already added,
            // so it never appears twice.
            if (email != null && !email.equals("first@example.com") && !email.equals("second@example.com")) {
                shadowOf(accounts).addAccount(new Account(email, "com.google"));
            }
            // Robolectric's networks have no type name, which LoginActivity's network check reads: name them.
            for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
                ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

            // The launcher activity is resolved from the manifest rather than named here, so this
            // stays valid if the launcher changes.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            show(login, "start");

            if (email != null) {
                Spinner spinner = (Spinner) login.findViewById(R.id.SpEmail);
                // Every matching entry is selected in turn, so the last match wins. If nothing
                // matches, the spinner keeps its default selection and the tap signs in with that.
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (email.equals(spinner.getItemAtPosition(i))) {
                        spinner.setSelection(i);
                    }
                }
                login.findViewById(R.id.btSignin).performClick();
                Intent next = null;
                // This polls for up to 15 seconds. Each pass idles the main looper so posted
                // callbacks run, checks whether an activity was started, and sleeps 20 ms so the
                // server and background threads can answer.
                for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper();
                    next = shadowOf(login).getNextStartedActivity();
                    Thread.sleep(20);
                }
                // When no activity starts, the login screen is captured again as "signin",
                // including any dialog it is showing.
                if (next == null) {
                    show(login, "signin");
                } else {
                    Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    // These 50 passes of idle plus 20 ms, about one second, give the main screen
                    // time to finish its loading callbacks before the capture.
                    for (int i = 0; i < 50; i++) {
                        ShadowLooper.idleMainLooper();
                        Thread.sleep(20);
                    }
                    show(main, "main");
                }
            }
        } finally {
            backend.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force a 480x800 layout whatever display Robolectric reports, so the
        // printed texts and the picture match.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // This is the last dialog created in the test. It is printed only if it is still showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== and the dialog over it:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target when it is
        // missing.
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children, so hidden texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
