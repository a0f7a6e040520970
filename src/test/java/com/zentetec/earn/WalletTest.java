/*
 * Drives the wallet dialogs of the main screen under Robolectric. A test signs in, opens the
 * recharge dialog from the wallet row, fills it and taps, then waits for a message dialog with the
 * expected text and taps its OK before checking the server's user record. JUnit makes a new
 * instance per test, so the fields holding the screen, the record and the payouts dialog start
 * fresh each time. offline() repoints the saved base URL mid-test so that the next request fails.
 */
package com.zentetec.earn;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet, recharge and payouts (J13, J15, J16) from the title bar's wallet row, against the stand-in. */
public class WalletTest extends BackendTest {

    private MainFragmentActivity main;
    /**
     * This is the same JSONObject the backend keeps in its user map, so changes the server makes
     * show up here without another lookup.
     */
    private JSONObject user;
    /**
     * Set by the first tapPayout and reused after that, because later message dialogs replace it
     * as the latest dialog.
     */
    private Dialog payouts;

    /** Signs in; with a password, signs in again once the stand-in holds it, so the app knows one is set. */
    private void signInWith(String password) throws Exception {
        // An Indian SIM, as the stand-in's users have: the country found behind the main screen goes with the next sign-in.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        main = signIn("first@example.com");
        user = backend.user(new UserPrefs(main).getUserId());
        if (password != null) {
            user.put("password", password);
            main = signIn("first@example.com");
        }
    }

    private Dialog openRecharge() {
        main.findViewById(R.id.walletTR).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void recharge(String mobile, String amount, String password) {
        Dialog dialog = openRecharge();
        ((EditText) dialog.findViewById(R.id.mobileNumET)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.amountET)).setText(amount);
        ((EditText) dialog.findViewById(R.id.mojoPasswordET)).setText(password);
        dialog.findViewById(R.id.rechargeTV).performClick();
    }

    /** Waits for the latest dialog to show this message, then taps its OK. */
    private void answer(String message) throws Exception {
        // The reply arrives on another thread, so the latest dialog is polled until its tvoldpass
        // text equals the message exactly; any other text keeps the wait going.
        waitUntil(() -> {
            TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass);
            return text != null && text.getText().toString().equals(message);
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
    }

    /** Points the app at a port where nothing answers, as with no network. */
    private void offline() {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("base_url", "http://127.0.0.1:1/").commit();
    }

    private boolean loading() {
        // Scans every dialog shown so far rather than only the latest, since a message dialog may
        // sit on top of a progress dialog that is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Opens the other payouts and taps the amount on the row of the gift card with this name. */
    private void tapPayout(String card, String amount) throws Exception {
        if (payouts == null) {
            openRecharge().findViewById(R.id.otherPayoutsTV).performClick();
            payouts = ShadowDialog.getLatestDialog();
        }
        LinearLayout rows = (LinearLayout) payouts.findViewById(R.id.giftcardParentLL);
        // Rows appear only after the gift card list arrives; each poll advances the main looper by
        // 50 ms so that work queued on the main thread can run.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return rows.getChildCount() > 0;
        });
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            ViewGroup pager = (ViewGroup) row.findViewById(R.id.payoutPager);
            // The name check sits in the loop condition, so a row for another card ends the loop
            // at p = 0. For example, with card Movie coupon, an Amazon gift card row has no pages
            // scanned.
            for (int p = 0; card.equals(((TextView) row.findViewById(R.id.giftcardNameTV)).getText().toString())
                    && p < pager.getChildCount(); p++) {
                // Each pager child wraps one page. The page's first child shows the amount, for
                // example Rs 20 for amount 20, and the page itself takes the click.
                ViewGroup page = (ViewGroup) ((ViewGroup) pager.getChildAt(p)).getChildAt(0);
                if (((TextView) page.getChildAt(0)).getText().toString().equals("Rs " + amount)) {
                    page.performClick();
                }
            }
        }
    }

    @Test
    public void rechargeWithTheRightPasswordLowersTheBalanceAndIsListed() throws Exception {
        signInWith("secret");
        recharge("9876543210", "20", "secret");
        answer("Recharge of 20 to 9876543210 is successful.");
        // The record starts at 50, as the refused recharge in the next test also shows; 50 minus
        // 20 leaves 30, which the wallet row then shows as Rs 30.
        assertEquals(30, user.getDouble("balance"), 0);
        assertEquals("Rs 30", ((TextView) main.findViewById(R.id.walletBalanceTV)).getText().toString());
        assertEquals("9876543210", user.getJSONArray("recharges").getJSONObject(0).getString("app_name"));
    }

    @Test
    public void tooLittleBalanceShowsTheMessage() throws Exception {
        signInWith(null);
        recharge("9876543210", "500", "");
        answer("You do not have enough balance.");
        assertEquals(50, user.getDouble("balance"), 0);
    }

    @Test
    public void anInternationalRechargeWhoseAmountsFailedToLoadAsksForAnAmount() throws Exception {
        signInWith(null);
        // The changed country goes with the next sign-in, where the server keeps US as the user's
        // country, so the login answer marks recharges as international.
        new UserPrefs(main).setCountry("US");
        main = signIn("first@example.com");
        Dialog dialog = openRecharge();
        Spinner operators = (Spinner) dialog.findViewById(R.id.operatorSP);
        // Operators load asynchronously; a count above 1 means that entries beyond the first have
        // arrived.
        waitUntil(() -> operators.getCount() > 1);
        ((EditText) dialog.findViewById(R.id.intMobileNumET)).setText("5551234567");
        // The network goes away after the operators have loaded but before one is picked, so the
        // request for that operator's amounts is the one that fails.
        offline();
        operators.setSelection(1);
        answer(main.getString(R.string.internet_connection_msg));
        dialog.findViewById(R.id.rechargeTV).performClick();
        assertEquals(main.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
    }

    @Test
    public void aRefusedGoogleTokenHidesTheLoadingAndAsksForAnAccountAgain() throws Exception {
        signInWith(null);
        new UserPrefs(main).setPayoutVerificationType("1");
        // The loop makes two passes. If the first refusal left the flow stuck, the second tap
        // would start no picker, getNextStartedActivityForResult would give null, and the test
        // would fail at that point.
        for (int tap = 0; tap < 2; tap++) {
            recharge("9876543210", "20", "");
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gone@example.com"));
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void couponOtpWrongIsRefusedThenRightGivesTheCoupon() throws Exception {
        signInWith(null);
        for (int attempt = 0; attempt < 2; attempt++) {
            tapPayout("Movie coupon", "20");
            ((EditText) payouts.findViewById(R.id.etoldPass)).setText("9876543210");
            payouts.findViewById(R.id.btChange).performClick();
            answer("An OTP has been sent to 9876543210.");
            String otp = user.getJSONObject("otp").getString("otp");
            ((EditText) payouts.findViewById(R.id.etnewPass)).setText(attempt == 0 ? (otp.startsWith("0") ? "1" : "0") + otp.substring(1) : otp);
            payouts.findViewById(R.id.btChange).performClick();
            if (attempt == 0) {
                answer("The OTP is wrong. Please try again.");
                assertEquals(50, user.getDouble("balance"), 0);
            }
        }
        // The code joins MOVIE, the user id and 1; for user 1001 that is MOVIE10011.
        answer("Your coupon code is MOVIE" + user.getString("userId") + "1. It has also been sent to 9876543210.");
        assertEquals(30, user.getDouble("balance"), 0);
        assertEquals("9876543210", new UserPrefs(main).getPayoutMobile());
    }

    @Test
    public void anOtpCheckWithNoNetworkHidesTheLoading() throws Exception {
        signInWith(null);
        tapPayout("Movie coupon", "20");
        ((EditText) payouts.findViewById(R.id.etoldPass)).setText("9876543210");
        payouts.findViewById(R.id.btChange).performClick();
        answer("An OTP has been sent to 9876543210.");
        ((EditText) payouts.findViewById(R.id.etnewPass)).setText("123456");
        offline();
        payouts.findViewById(R.id.btChange).performClick();
        answer(main.getString(R.string.internet_connection_msg));
        assertFalse(loading());
    }

    @Test
    public void aPayoutNeedingVerificationGoesOnAfterThePhoneIsVerified() throws Exception {
        signInWith(null);
        tapPayout("Amazon gift card", "45");
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        answer("Please verify your mobile number to get this payout.");

        tapPayout("Amazon gift card", "45");
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        AlertDialog digits = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(digits).getView()).setText("9876543210");
        digits.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the payout resumes at its confirmation
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        // 50 minus the 45 gift card leaves 5; the payout completes on another thread, so this line
        // polls for the new balance.
        waitUntil(() -> user.getDouble("balance") == 5);
        assertTrue(user.getBoolean("mobile_verified"));
        assertEquals("Amazon gift card of Rs 45", user.getJSONArray("recharges").getJSONObject(0).getString("mojo_amount"));
    }
}
