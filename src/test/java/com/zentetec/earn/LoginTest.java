package com.zentetec.earn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign in (J1) and what the main screen starts behind it (J22). */
public class LoginTest extends BackendTest {

    @Test
    public void signInShowsNameAndBalanceAndStartsBackgroundParts() throws Exception {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("in");
        shadowOf(phone).setNetworkOperator("40445");
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled with an empty last location, so the country has to come from the SIM.
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        MainFragmentActivity main = signIn("second@example.com");
        JSONObject user = backend.user(new UserPrefs(main).getUserId());
        // The balance is shown as the currency symbol, a space and the integer balance.
        assertEquals(user.getString("currency_symbol") + " " + user.getInt("balance"),
                ((TextView) main.findViewById(R.id.walletBalanceTV)).getText().toString());
        main.navigationMenu.toggleDrawer();
        // Up to 200 steps of 16 ms, each with computeScroll, let the drawer's animation finish;
        // the loop ends once it is open.
        for (int i = 0; i < 200 && !main.navigationMenu.isDrawerOpen(); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            ((DrawerLayout) main.findViewById(R.id.drawerLayout)).computeScroll();
        }
        assertEquals("Second", ((TextView) main.findViewById(R.id.nameTV)).getText().toString());
        // Behind the main screen: the country (from the SIM, as the location gives no address), device info, app check.
        assertEquals("in", new UserPrefs(main).getCountry());
        // Device details and installed apps reach the backend asynchronously after sign-in.
        waitUntil(() -> user.has("device") && user.has("installed_apps"));
        assertEquals("40445", user.getJSONObject("device").getString("network_operator"));
        signIn("second@example.com");
        // After a second sign-in the backend's record holds the country as "IN".
        assertEquals("IN", user.getString("country"));
    }

    @Test
    public void refusedSignInShowsServerMessage() throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account("blocked@example.com", "com.google"));
        LoginActivity login = startLogin("blocked@example.com");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog must show the catalogue's message stored for that email.
        assertEquals(backend.catalogue.getJSONObject("blocked_emails").getString("blocked@example.com"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noAccountShowsMessage() throws Exception {
        shadowOf(AccountManager.get(context)).removeAllAccounts();
        LoginActivity login = startLogin("first@example.com");
        // The toast is checked at once, with no wait, since no request is made without an account.
        assertEquals(login.getString(R.string.noaccount_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pendingVerificationGoesOnAfterPhoneCheck() throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account("verify@example.com", "com.google"));
        LoginActivity login = startLogin("verify@example.com");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog verify = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(login).getNextStartedActivity());
        // btChange in the verification dialog leads to an AlertDialog for the phone number.
        verify.findViewById(R.id.btChange).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog digits = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) digits.findViewById(android.R.id.custom)).getChildAt(0)).setText("+91 98765 43210");
        // The number is typed into the first child of the dialog's custom view before confirming.
        digits.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The number is stored as typed, spaces included, and a non-empty mobile code is kept too.
        assertEquals("+91 98765 43210", new UserPrefs(login).getMobileVerified());
        assertFalse(new UserPrefs(login).getMobileCode().isEmpty());
    }
}
