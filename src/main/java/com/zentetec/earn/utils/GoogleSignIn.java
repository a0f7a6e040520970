package com.zentetec.earn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zentetec.earn.WalletPayoutManager;

/**
 * One shared instance. attach replaces the static owner whose pending action runs after sign-in.
 */
public class GoogleSignIn {
    private static GoogleSignIn instance = new GoogleSignIn();
    private static WalletPayoutManager owner;

    public String accountName;

    private Context context;

    private GoogleSignIn(){}

    public static GoogleSignIn attach(WalletPayoutManager owner){
        GoogleSignIn.owner = owner;
        return instance;
    }

    public void onAuthResult(int resultCode, Intent data){
        // A null Intent counts as an error even when the result code is RESULT_OK.
        if (data == null) {
            showMessage("Unknown error, click the button again");
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            createTokenTask(GoogleSignIn.this, accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showMessage("User rejected authorization.");
        } else {
            showMessage("Unknown error, click the button again");
        }
    }

    /**
     * context must be an Activity, because pickAccount, showMessage and showAuthError cast it. It
     * is stored before the null check, so a null call clears it.
     */
    public void signIn(Context context) {
        this.context = context;
        if(context == null) return;

        // This call only opens the picker; no token is requested on this path.
        if (accountName == null) { //if there is no pre-selected  account
            // Set an account manually
            pickAccount();
            return;
        }

        // If we have no network, inform the user
        if (!isNetworkAvailable()) {
            Toast.makeText(context,"No network connection available",Toast.LENGTH_SHORT).show();
            return;
        }

        // Get a token!!!
        createTokenTask(GoogleSignIn.this, accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
    }

    /**
     * This method is a hook for background threads and async tasks that need to provide the
     * user a response UI when an exception occurs.
     */
    //ERROR NOTIFICATIONS
    public void showAuthError(final Exception e) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();
                    // Both recovery paths reuse request code 1002, so their results reach the
                    // activity with the same code.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            (Activity) context,
                            1002);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    ((Activity)context).startActivityForResult(intent,
                            1002);
                }
            }
        });
    }

    /**
     * The instance is created in a static initializer, so this Handler binds to the Looper of the
     * thread that first loads the class.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            // Pending action 1 recharges, 2 starts a payout and 3 redeems a gift card; 2 and 3
            // also need a selected offer. Any other action still reports the message as handled.
            if(msg.what == 1 && owner != null){ //runs the action that was pending before authentication
                if(owner.pendingAction == 1){
                    owner.submitRecharge();
                }
                else if(owner.pendingAction == 2){
                    if(owner.selectedOffer != null){
                        owner.startPayout(owner.selectedOffer);
                    }
                }
                else if(owner.pendingAction == 3){
                    if(owner.selectedOffer != null){
                        owner.redeemGiftCard(owner.selectedOffer);
                    }
                }
            }
            else result = false;

            return result;
        }
    });

    private void pickAccount() {
        try {
            // Offers only Google accounts, with request code 1000. With false, the chooser appears
            // only when there is more than one account.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            ((Activity)context).startActivityForResult(intent, 1000);
        } catch (Exception e) {
            Toast.makeText(context, "Could not open the account picker", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Unlike DeviceUtils.isNetworkConnected, a network that is still connecting does not count
        // here.
        return ni != null && ni.isConnected();
    }

    public void showMessage(final String message){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every message is prefixed with "Message: ".
                Toast.makeText(context, "Message: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private BaseTokenTask createTokenTask(GoogleSignIn signIn, String accountName, String scope) {
        return new GoogleTokenTask(context, signIn, accountName, scope);
    }
}
