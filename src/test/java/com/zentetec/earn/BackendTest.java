package com.zentetec.earn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import media.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the tests: a fresh backend stand-in per test, the base-URL and deals-feed settings pointed at
 * it, two Google accounts on the device, sign-in through LoginActivity as a user does, and waiting for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Allowed to throw, so JSON lookups inside a wait need no try/catch; an exception ends the
     * test at once instead of being retried.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    protected Backend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        // Each test gets its own backend, so user rows and catalogue changes made by one test
        // never reach the next.
        backend = Backend.start(0);
        context = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the authority "media", so the app's content URIs for it
        // resolve here.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // commit() rather than apply() writes synchronously, so the settings are in place before
        // any activity below reads them.
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("base_url", backend.baseUrl())
                .putString("deals_feed_url", backend.baseUrl() + "deals_feed?aff_id=").commit();
        AccountManager accounts = AccountManager.get(context);
        // Two accounts let tests sign in as either one; single tests add further addresses or
        // remove them all.
        shadowOf(accounts).addAccount(new Account("first@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("second@example.com", "com.google"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Picks the account in LoginActivity's spinner, taps Sign in and returns the main screen it opens. */
    protected MainFragmentActivity signIn(String email) throws Exception {
        LoginActivity login = startLogin(email);
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one found is kept here rather than
        // read a second time.
        waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainFragmentActivity.class.getName(), started[0].getComponent().getClassName());
        // setup() runs the whole lifecycle through resume and visible.
        return Robolectric.buildActivity(MainFragmentActivity.class, started[0]).setup().get();
    }

    /** LoginActivity with the account picked and Sign in tapped; the answer is still on its way. */
    protected LoginActivity startLogin(String email) {
        // Only created here, so the network names below are in place before start, resume and the
        // Sign in tap.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        // Robolectric's networks have no type name, which LoginActivity's network check reads: name them.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            // Any network that is not Wi-Fi is named MOBILE.
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        LoginActivity login = controller.start().postCreate(null).resume().visible().get();
        Spinner spinner = (Spinner) login.findViewById(R.id.SpEmail);
        // There is no break: with duplicate entries the last match is picked, and an address not
        // listed leaves the default selection, which is then signed in.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (email.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        login.findViewById(R.id.btSignin).performClick();
        return login;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected void waitUntil(Condition condition) throws Exception {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what the answers posted to the main thread before checking, so a condition that
            // holds on the last round still passes.
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            // Gives background threads time to deliver between rounds.
            Thread.sleep(10);
        }
    }
}
