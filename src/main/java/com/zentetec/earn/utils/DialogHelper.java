/*
 * Builds the app's modal dialogs on AlertDialogView, mostly by inflating custom_alert into the
 * dialog's content_frame, hiding the controls a message box does not need, and wiring the
 * remaining buttons. Every builder except showLogoutConfirm returns without showing anything when
 * the context is null or its activity is finishing. Phone verification is split across two calls:
 * showDigitsVerify saves the prefs, context and listener in static fields, and onDigitsVerified
 * later reads them to store the number and resume the waiting wallet action. The report dialog
 * posts its form through RequestSender and shows the server's answer with the message,
 * session-expired and no-internet dialogs defined here.
 */
package com.zentetec.earn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.av;
import com.zentetec.earn.LoginActivity;
import com.zentetec.earn.MainFragmentActivity;
import com.zentetec.earn.MyApplication;
import com.zentetec.earn.R;
import com.zentetec.earn.WalletPayoutManager;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.tasks.CallbackTrigger;
import com.zentetec.earn.view.AlertDialogView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DialogHelper {

    /**
     * Written only by showDigitsVerify and read only by onDigitsVerified; each showDigitsVerify
     * call replaces the values left by the previous one.
     */
    private static UserPrefs prefs;
    private static Context context;
    private static WalletPayoutManager listener;

    /**
     * Shows a non-cancelable warning whose single OK button logs the user out: it blanks the saved
     * email in the "Login" preferences, opens LoginActivity and finishes the current activity. The
     * context must be an Activity, because it is cast to one for the finishing check, the inflater
     * and finish().
     */
    public static void showSessionExpired(final Context context) {
        if (context != null && !((Activity) context).isFinishing()) {
            final AlertDialogView alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            // custom_alert is a password-change layout reused as a message box: the old-password
            // label carries the message, btChange becomes the OK button, and the new-password
            // label, both inputs and the cancel button are hidden below.
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            alert.setCancelable(false);
            alert.setTitle(context.getString(R.string.warning));
            TextView txt = (TextView) alertView.findViewById(R.id.tvoldpass);
            txt.setText(context.getString(R.string.session_expired_msg));
            txt.setGravity(Gravity.CENTER);
            ((LinearLayout) txt.getParent()).setGravity(Gravity.CENTER);
            ((TextView) alertView.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
            ((EditText) alertView.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
            ((EditText) alertView.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
            ((Button) alertView.findViewById(R.id.btCancel)).setVisibility(View.GONE);
            Button btChange = (Button) alertView.findViewById(R.id.btChange);
            // The spaces on both sides pad the short OK label so the button is drawn wider.
            btChange.setText("   " + context.getString(R.string.ok) + "   ");

            btChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences myPrefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // Blanking the stored email is the logout step; commit writes it
                    // synchronously, so the change is saved before LoginActivity starts and reads
                    // the preferences.
                    prefsEditor.putString("email", "");
                    prefsEditor.commit();

                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows a non-cancelable warning whose only button finishes the calling activity, so the user
     * leaves the screen instead of retrying on it.
     */
    public static void showNoInternet(final Context context) {
        if (context != null && !((Activity) context).isFinishing()) {
            final AlertDialogView alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            // Back cannot dismiss this dialog, so the user has to press OK, and pressing OK always
            // finishes the activity.
            alert.setCancelable(false);
            alert.setTitle(context.getString(R.string.warning));
            TextView txt = (TextView) alert.findViewById(R.id.tvoldpass);
            txt.setText(context.getString(R.string.internet_connection_msg));
            txt.setGravity(Gravity.CENTER);
            ((LinearLayout) txt.getParent()).setGravity(Gravity.CENTER);
            ((TextView) alert.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
            ((Button) alert.findViewById(R.id.btCancel)).setVisibility(View.GONE);
            Button btChange = (Button) alert.findViewById(R.id.btChange);
            btChange.setText("   " + context.getString(R.string.ok) + "   ");

            btChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Asks the user to verify a phone number, showing msg as the text. Cancel only closes the
     * dialog when a listener is given and also finishes the activity when it is null; Verify
     * closes the dialog and clicks a DigitsAuthButton configured with the application's auth
     * callback.
     */
    public static void showDigitsVerify(final Context context, final WalletPayoutManager listener, String msg) {
        if (context != null && !((Activity) context).isFinishing()) {
            UserPrefs prefs = new UserPrefs(context);
            final AlertDialogView alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            alert.setCancelable(false);
            alert.setTitle(context.getString(R.string.information));
            TextView txt = (TextView) alert.findViewById(R.id.tvoldpass);
            txt.setText(msg);
            txt.setGravity(Gravity.CENTER);
            ((LinearLayout) txt.getParent()).setGravity(Gravity.CENTER);
            ((TextView) alert.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
            // Saved statically because onDigitsVerified receives only the session and number, so
            // it needs these to store the result and resume the listener's action.
            DialogHelper.prefs = prefs;
            DialogHelper.context = context;
            DialogHelper.listener = listener;

            // This button is triggered from Verify with performClick instead of being tapped
            // directly, so its callback must be set before the dialog is shown.
            final DigitsAuthButton digitsButton = (DigitsAuthButton) alert.findViewById(R.id.digit_auth_button);
            MyApplication application = (MyApplication) context.getApplicationContext();
            // The callback comes from the application object, so every verify dialog uses the same
            // callback instance.
            digitsButton.setCallback(application.getAuthCallback());

            Button btCancel = (Button) alert.findViewById(R.id.btCancel);
            btCancel.setText(" " + context.getString(R.string.cancel) + " ");

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    // With no listener, cancelling also finishes the activity; with one, only the
                    // dialog closes and the user stays where they were.
                    if (listener == null) {
                        ((Activity) context).finish();
                    }
                }
            });

            Button btChange = (Button) alert.findViewById(R.id.btChange);
            btChange.setText(" " + context.getString(R.string.verify) + " ");

            btChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the auth button is clicked, so it is closed
                    // by the time the verification flow begins.
                    alert.dismiss();
                    digitsButton.performClick();
                }
            });
            alert.show();
        }
    }

    /**
     * Builds the offer dialog in code rather than from a layout: a title, the data-back promise,
     * usage instructions and a right-aligned OK button that runs the caller's listener. This
     * method never dismisses it, so the returned dialog lets the caller close it; the result is
     * null when the context is null or finishing.
     */
    public static AlertDialogView showOfferDialog(final Context context, String appName, String dataAmount, final View.OnClickListener listener) {
        AlertDialogView alert = null;
        if (context != null && !((Activity) context).isFinishing()) {

            // dimAmount is static, so this 0.8 value stays set on the class after this call
            // returns.
            AlertDialogView.dimAmount = 0.8F;
            alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            alert.setCancelable(true);
            alert.applyDefaults();
            // One toolbar-title text size serves as both the outer padding and the bottom margin
            // of each text row, so all spacing scales with that dimension.
            int spacing = (int) context.getResources().getDimension(R.dimen.abc_text_size_title_material_toolbar);

            LinearLayout outerLayout = new LinearLayout(context);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            // RIGHT gravity only moves the wrap-content OK button to the right edge; the text
            // views fill the width and are not shifted.
            outerLayout.setGravity(Gravity.RIGHT);
            outerLayout.setPadding(spacing, spacing, spacing, spacing);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(outerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView contentText1 = new TextView(context);
            contentText1.setText("Offer");
            contentText1.setTextColor(Color.BLACK);
            contentText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, 0, 0, spacing);

            TextView contentText2 = new TextView(context);
            // dataAmount is inserted as given, so callers pass it with its unit already included.
            contentText2.setText(String.format("We will give you %s of mobile data back for using %s app on 2G/3G/4G.", dataAmount, appName));
            contentText2.setTextColor(context.getResources().getColor(R.color.blue_shade3));
            contentText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, 0, 0, spacing);

            TextView contentText3 = new TextView(context);
            // For example, appName "Maps" gives "Go ahead and use the Maps app for 5 to 10 minutes
            // and then come back to see how much free mobile data you got."
            contentText3.setText(String.format("Go ahead and use the %s app for 5 to 10 minutes and then come back to see how much free mobile data you got.", appName));
            contentText3.setTextColor(context.getResources().getColor(R.color.gray_a));
            contentText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params3.setMargins(0, 0, 0, spacing);

            Button okButton = new Button(context);
            okButton.setText("OK");
            okButton.setTextColor(Color.DKGRAY);
            okButton.setEms(5);
            // The theme's selectableItemBackgroundBorderless drawable is resolved to a resource
            // id; if the attribute is unset the id is 0 and setBackgroundResource(0) leaves the
            // button with no background.
            TypedArray attributes = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
            okButton.setBackgroundResource(attributes.getResourceId(0, 0));
            attributes.recycle();

            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            okButton.setOnClickListener(listener);

            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The order of addView calls is the on-screen order from top to bottom: title, offer
            // text, instructions, OK.
            outerLayout.addView(contentText1, params1);
            outerLayout.addView(contentText2, params2);
            outerLayout.addView(contentText3, params3);
            outerLayout.addView(okButton, params4);

            alert.show();
        }
        return alert;
    }

    /**
     * Completes phone verification and relies on showDigitsVerify having run first, since it sets
     * the static prefs, context and listener used here. A non-blank userNumber becomes the saved
     * phone number and the session value is stored as the digits id; then a WalletPayoutManager
     * listener resumes its pending action, or, with no listener, a CallbackTrigger is started on
     * the saved context.
     */
    public static void onDigitsVerified(av session, String userNumber) {
        session.e();
        // A null or blank number leaves the stored phone number as it was; for example "  " trims
        // to length 0 and is skipped.
        if (userNumber != null && userNumber.trim().length() > 0)
            prefs.setPhoneNumber(userNumber);
        prefs.setDigitsId("" + session.e());

        if (listener != null) {
            // The class is compared exactly, so a subclass of WalletPayoutManager resumes nothing.
            if (listener.getClass() == WalletPayoutManager.class) {
                // Resume the action that was waiting for phone verification
                if (listener.pendingAction == 1) {
                    listener.submitRecharge();
                } else if (listener.pendingAction == 2) {
                    if (listener.selectedOffer != null)
                        listener.startPayout(listener.selectedOffer);
                } else if (listener.pendingAction == 3) {
                    if (listener.selectedOffer != null)
                        listener.redeemGiftCard(listener.selectedOffer);
                }
            }
        } else {
            // With no listener, a new CallbackTrigger is started on the context saved by the
            // latest showDigitsVerify call.
            CallbackTrigger trigger = new CallbackTrigger();
            trigger.start(context);
        }
    }

    /**
     * Shows msg in a non-cancelable dialog titled information when success is true and warning
     * otherwise; its OK button only dismisses it.
     */
    public static void showMessage(final Context context, String msg, boolean success) {
        if (context != null && !((Activity) context).isFinishing()) {
            final AlertDialogView alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            alert.setCancelable(false);
            if (success)
                alert.setTitle(context.getString(R.string.information));
            else
                alert.setTitle(context.getString(R.string.warning));

            TextView txt = (TextView) alert.findViewById(R.id.tvoldpass);
            txt.setText(msg);
            txt.setGravity(Gravity.CENTER);
            ((LinearLayout) txt.getParent()).setGravity(Gravity.CENTER);
            ((TextView) alert.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
            ((Button) alert.findViewById(R.id.btCancel)).setVisibility(View.GONE);
            Button btChange = (Button) alert.findViewById(R.id.btChange);
            btChange.setText("   " + context.getString(R.string.ok) + "   ");
            btChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows msg as HTML but sets no click handler on OK, and the dialog is non-cancelable, so the
     * caller must wire the returned OK button itself. The list holds the dialog, the OK button and
     * the hidden cancel button, in that order, or is null when nothing is shown.
     */
    public static ArrayList<Object> showHtmlMessage(final Context context, String msg) {
        ArrayList<Object> holder = null;
        if (context != null && !((Activity) context).isFinishing()) {
            final AlertDialogView alert = new AlertDialogView(context,
                    -2.0F, R.color.white, false);
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            alert.setCancelable(false);

            alert.setTitle(context.getString(R.string.information));
            TextView txt = (TextView) alert.findViewById(R.id.tvoldpass);
            // Html.fromHtml turns tags such as <b> into styled text, so msg is read as markup
            // rather than shown literally.
            txt.setText(Html.fromHtml(msg));
            txt.setGravity(Gravity.CENTER);
            ((LinearLayout) txt.getParent()).setGravity(Gravity.CENTER);
            ((TextView) alert.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
            ((EditText) alert.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
            Button btCancel = (Button) alert.findViewById(R.id.btCancel);
            btCancel.setVisibility(View.GONE);
            Button btChange = (Button) alert.findViewById(R.id.btChange);
            btChange.setText("   " + context.getString(R.string.ok) + "   ");
            alert.show();

            // The list is filled after show(), so the caller receives a dialog that is already
            // visible; index 0 is the dialog, 1 the OK button, 2 the cancel button.
            holder = new ArrayList<Object>();
            holder.add(alert);
            holder.add(btChange);
            holder.add(btCancel);
        }
        return holder;
    }

    /**
     * Lets the user report either a missing recharge or missing earnings for one history entry.
     * details must hold app_name, mojo and date for display and id for the request; the earnings
     * path also sends missing_date and missing_time from it, plus two toggle answers that it
     * writes into the caller's map.
     */
    public static void showReportDialog(final Context context, final LinkedHashMap<String, String> details, boolean missingRecharge) {
        if (context != null && !((Activity) context).isFinishing()) {

            final UserPrefs prefs = new UserPrefs(context);
            final AlertDialogView alert = new AlertDialogView(context,
                    0.65F, R.color.white, false);
            View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.report_frag, null);
            LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
            frameLayout.addView(alertView);
            alert.setCancelable(true);
            alert.setTitle(context.getString(R.string.report));
            alert.applyDefaults();

            TextView reportTitle = (TextView) alert.findViewById(R.id.reportTitle);
            TextView reportDesc = (TextView) alert.findViewById(R.id.report_desc);
            TextView cancelMojo = (TextView) alert.findViewById(R.id.cancelTV);
            TextView reportMojo = (TextView) alert.findViewById(R.id.reportTV);
            TextView appName = (TextView) alert.findViewById(R.id.nameTV);
            TextView mojo = (TextView) alert.findViewById(R.id.mojoTV);
            TextView date = (TextView) alert.findViewById(R.id.dateTV);
            final ToggleButton downloadedDevice = (ToggleButton) alert.findViewById(R.id.deviceDownloadedTB);
            final ToggleButton downloadMojo = (ToggleButton) alert.findViewById(R.id.mojoDownloadTB);
            TableRow row1 = (TableRow) alert.findViewById(R.id.deviceTR);
            TableRow row2 = (TableRow) alert.findViewById(R.id.mojoTR);
            // Copied into a final local because the report click listener below reads it and the
            // parameter is not final.
            final boolean isMissingRecharge = missingRecharge;

            // For a recharge, the two toggle rows are hidden, app_name is labelled as the phone
            // number and mojo as the amount; report_desc is set only on this path, so the earnings
            // path keeps whatever text the layout gives it.
            if (isMissingRecharge) {
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                reportTitle.setText(R.string.missing_recharge);
                appName.setText(context.getString(R.string.ph_num) + " :  " + details.get("app_name"));
                // Concatenating the Spanned result into a String keeps only its characters, so any
                // HTML in mojo shows as plain text.
                mojo.setText(context.getString(R.string.amount) + " :  " + Html.fromHtml(details.get("mojo")));
                date.setText(context.getString(R.string.date) + " :  " + details.get("date"));
                reportDesc.setText(R.string.report_recharge_msg);
            } else {
                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                reportTitle.setText(R.string.missing_mojo);
                appName.setText(context.getString(R.string.name) + " :  " + details.get("app_name"));
                mojo.setText(context.getString(R.string.mojos) + " :  " + Html.fromHtml(details.get("mojo")));
                date.setText(context.getString(R.string.date) + " :  " + details.get("date"));
            }

            cancelMojo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            reportMojo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMissingRecharge) {
                        // A recharge report sends only the entry id, to the report-recharge path.
                        reportMissingById(context, prefs, details.get("id"));
                    } else {
                        // The toggles are stored as "1" or "0" in the caller's map, which is
                        // changed in place and then read by reportMissingDetails.
                        details.put("app_ever", "" + (downloadedDevice.isChecked() ? 1 : 0));
                        details.put("app_before", "" + (downloadMojo.isChecked() ? 1 : 0));
                        reportMissingDetails(context, prefs, details);
                    }
                    // The dialog closes as soon as the request is sent; the outcome arrives later
                    // as a separate message dialog.
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Asks for logout confirmation: OK performs the same logout as the session-expired dialog and
     * Cancel only dismisses. This builder does not check the context, so the caller must pass a
     * running Activity.
     */
    public static void showLogoutConfirm(final Context context) {
        final AlertDialogView alert = new AlertDialogView(context,
                -2.0F, R.color.white, false);
        View alertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
        LinearLayout frameLayout = (LinearLayout) alert.findViewById(R.id.content_frame);
        frameLayout.addView(alertView);
        alert.setTitle(context.getString(R.string.warning));
        TextView txt = (TextView) alert.findViewById(R.id.tvoldpass);
        ((TextView) alert.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
        txt.setText(context.getString(R.string.want_logout_msg));
        ((EditText) alert.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
        ((EditText) alert.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
        Button btChange = (Button) alert.findViewById(R.id.btChange);
        Button btCancel = (Button) alert.findViewById(R.id.btCancel);
        btCancel.setText(context.getString(R.string.cancel));
        btChange.setText("  " + context.getString(R.string.ok) + "  ");

        btChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences myPrefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                prefsEditor.putString("email", "");
                prefsEditor.commit();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();
                alert.dismiss();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Posts the user's id, both tokens and the entry id as a form to the base URL plus the
     * report-recharge path, with a progress dialog shown until the reply arrives. The context must
     * be a MainFragmentActivity, since it is cast to one to show and hide progress.
     */
    private static void reportMissingById(final Context context, final UserPrefs prefs, String id) {
        ((MainFragmentActivity) context).showProgressDialog();
        final ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("userId", prefs.getUserId()));
        postParams.add(new BasicNameValuePair("token", prefs.getToken()));
        postParams.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        postParams.add(new BasicNameValuePair("id", id));
        // The result handler shows the outcome: status "1" or any other value shows the server
        // message (as information or as a warning), "2" means the session has expired, and a null
        // result is treated as no connection.
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onResult(String result) {
                if (context != null) {
                    Logger.logInfo(result);
                    // A reply that cannot be read shows the server error; the progress dialog
                    // below is hidden either way.
                    if (result != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            // A reply without a status field makes getString throw, which lands in
                            // the catch and shows the server error.
                            String status = jsonObj.getString("status");
                            if (status.equals("1")) {
                                // optString gives an empty string when the message field is
                                // absent, so the dialog then shows no text.
                                showMessage(context, jsonObj.optString("message"), true);
                            } else if (status.equals("2")) {
                                DialogHelper.showSessionExpired(context);
                            } else {
                                showMessage(context, jsonObj.optString("message"), false);
                            }
                        } catch (Exception e) {
                            showMessage(context, context.getString(R.string.server_error), false);
                        }
                    } else {
                        showNoInternet(context);
                    }
                    ((MainFragmentActivity) context).hideProgressDialog();
                }
            }
        };

        RequestSender requestSender = new RequestSender();
        // The URL is the plain concatenation of base URL and path, so no separator is added
        // between them.
        requestSender.postForm(context, prefs.getBaseUrl() + prefs.getReportRechargePath(), postParams, handler);
    }

    /**
     * Sends the full missing-earnings report: the user's id and tokens plus id, app_name, mojo,
     * missing_date, missing_time and the app_ever and app_before flags written by
     * showReportDialog, posted to the report-missing path. The context must be a
     * MainFragmentActivity, and the reply is handled the same way as in reportMissingById.
     */
    private static void reportMissingDetails(final Context context, final UserPrefs prefs, LinkedHashMap<String, String> details) {
        ((MainFragmentActivity) context).showProgressDialog();
        final ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("userId", prefs.getUserId()));
        postParams.add(new BasicNameValuePair("token", prefs.getToken()));
        postParams.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        postParams.add(new BasicNameValuePair("id", details.get("id")));
        postParams.add(new BasicNameValuePair("app_name", details.get("app_name")));
        postParams.add(new BasicNameValuePair("mojo", details.get("mojo")));
        postParams.add(new BasicNameValuePair("missing_date", details.get("missing_date")));
        postParams.add(new BasicNameValuePair("missing_time", details.get("missing_time")));
        postParams.add(new BasicNameValuePair("app_ever", details.get("app_ever")));
        postParams.add(new BasicNameValuePair("app_before", details.get("app_before")));

        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onResult(String result) {
                if (context != null) {
                    Logger.logInfo(result);
                    // A null reply shows the no-internet dialog; in both cases the progress dialog
                    // is hidden after the outcome dialog is shown.
                    if (result != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            String status = jsonObj.getString("status");
                            if (status.equals("1")) {
                                showMessage(context, jsonObj.optString("message"), true);
                            } else if (status.equals("2")) {
                                DialogHelper.showSessionExpired(context);
                            } else {
                                showMessage(context, jsonObj.optString("message"), false);
                            }
                        } catch (Exception e) {
                            showMessage(context, context.getString(R.string.server_error), false);
                        }
                    } else {
                        showNoInternet(context);
                    }
                    ((MainFragmentActivity) context).hideProgressDialog();
                }
            }
        };

        RequestSender requestSender = new RequestSender();
        // The base URL and the report-missing path are joined without a separator being added.
        requestSender.postForm(context, prefs.getBaseUrl() + prefs.getReportMissingPath(), postParams, handler);
    }
}
