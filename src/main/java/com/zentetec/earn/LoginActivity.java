/*
 * Login screen that lets the user pick one of the device's Google account emails from a spinner
 * and sends it to the server. onStart fills the spinner, checks connectivity and attaches the
 * sign-in listener. The listener stores the chosen email in the "Login" preferences and builds
 * params with the email, installation id and device id. It then calls submitLogin, which clears
 * stored data, adds the referrer and country, and posts the form. The response handler opens
 * MainFragmentActivity, shows a mobile-verification dialog, or shows a failure message and resets
 * the button.
 */
package com.zentetec.earn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.FontHelper;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.ProviderIds;
import com.zentetec.earn.utils.ReferrerReceiver;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;
import com.parse.ParseInstallation;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends ActionBarActivity {
	private Spinner emailSpinner;
	private SharedPreferences loginPrefs;
	private Editor prefsEditor;
	/**
	 * Created by the click listener and then extended by submitLogin, so submitLogin needs the
	 * listener to have run first.
	 */
	private ArrayList<NameValuePair> params;
	/**
	 * Static, so it outlives this activity and changes only when a later launch carries a "campId"
	 * extra.
	 */
	public static String campId;
	private ActionProcessButton signInButton;
	private UserPrefs userPrefs;
	private com.google.android.gms.analytics.g analytics;
	private com.google.android.gms.analytics.k analyticsTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		Bundle bn = getIntent().getExtras();
		if (bn != null) {
			if (bn.containsKey("campId")) {
				// A campaign launch also sets the static loadHomeFirst flag on
				// MainFragmentActivity. Neither value is reset here when the extra is absent.
				MainFragmentActivity.loadHomeFirst = true;
				campId = bn.getString("campId");
			}
		}
		signInButton = (ActionProcessButton) findViewById(R.id.btSignin);
		FontHelper.applyButtonFont(signInButton, this);
		if (Countly.sharedInstance().isInitialized()) {
			Countly.sharedInstance().events().recordEvent(getString(R.string.app_name) + "-Login-" + getString(R.string.mojo_clone_number), 1);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Index into names, advanced by hand inside the for-each loop. It is local, so each
		// onStart fills names from position 0.
		int i = 0;
		if (Countly.sharedInstance().isInitialized()) {
			Countly.sharedInstance().onStart(this);
		}
		new ProviderIds(this);
		userPrefs = new UserPrefs(this);
		loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);

		emailSpinner = (Spinner) findViewById(R.id.SpEmail);
		try {
			// The lookup sits in a try, so any exception while listing accounts leaves the spinner
			// without an adapter instead of ending onStart early.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			int size = accounts.length;
			String[] names = new String[size];
			for (Account account : accounts) {
				names[i] = account.name;
				Log.e("LOGGER", " EMAIL " + account.name);
				i++;
			}
			// With no accounts an empty adapter is still set. The spinner then has no selected
			// item, and a sign-in tap shows the no-account message.
			if (names.length <= 0) {
				Toast.makeText(this, "Please signin to your google account from settings.", Toast.LENGTH_LONG).show();
			}
			EmailAdapter adapter = new EmailAdapter(LoginActivity.this, names);
			emailSpinner.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shows the dialog only. onStart carries on and the sign-in button stays usable.
		if (!isNetworkAvailable()) {
			try {
				DialogHelper.showNoInternet(LoginActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		signInButton.setOnClickListener(signInClickListener);
		analytics = com.google.android.gms.analytics.g.a(this);
		analytics.a(1800);

		analyticsTracker = analytics.a(getResources().getString(R.string.ga_trackingId));

		analyticsTracker.a(true);
		analyticsTracker.c(true);
		analyticsTracker.b(true);
		analyticsTracker.a(new com.google.android.gms.analytics.h.a_2().a("HOME").b("HOME").a(0L).c("HOME").a());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared paused flag of MainFragmentActivity whenever this screen comes to the
		// front.
		if (MainFragmentActivity.isPaused) {
			MainFragmentActivity.isPaused = false;
		}
		userPrefs = new UserPrefs(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// analytics is assigned in onStart, so this line relies on onStart having run before
		// onStop.
		analytics.b(this);
		if (Countly.sharedInstance().isInitialized()) {
			Countly.sharedInstance().onStop();
		}
	}

	OnClickListener signInClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Disabled first to block repeat taps. Each branch that sends no request enables it
			// again, and the response handler enables it when the server answers.
			signInButton.setEnabled(false);

			if (emailSpinner.getSelectedItem() != null) {
				if (!emailSpinner.getSelectedItem().toString().equals("")) {

					loginPrefs = getSharedPreferences("Login", Context.MODE_PRIVATE);

					prefsEditor = loginPrefs.edit();

					prefsEditor.putString("email", emailSpinner.getSelectedItem().toString());
					// commit writes the email synchronously, before the request is built.
					prefsEditor.commit();
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = tm.getDeviceId();
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", emailSpinner.getSelectedItem().toString()));
					// The "" + concatenation turns a null installation id into the text "null"
					// rather than a null value.
					params.add(new BasicNameValuePair("parseid", "" + ParseInstallation.getCurrentInstallation().getInstallationId()));
					params.add(new BasicNameValuePair("imeiNo", deviceId));
					Logger.logInfo(ParseInstallation.getCurrentInstallation().getInstallationId());
					submitLogin();

				} else {
					signInButton.setEnabled(true);

				}
			} else {
				signInButton.setEnabled(true);
				Toast.makeText(LoginActivity.this, getString(R.string.noaccount_msg), Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * Make a login request
	 */
	private void submitLogin() {

		// Progress 50 shows the button mid-way. Every response path sets it to 100.
		signInButton.setProgress(50);
		SharedPreferences settings = getSharedPreferences("MojoData", Context.MODE_PRIVATE);

		// Wipes all "MojoData" preferences and the static user lists before each login. userPrefs
		// is then rebuilt so it reads the cleared state.
		settings.edit().clear().commit();
		UserPrefs.clearLists();
		userPrefs = new UserPrefs(this);

		params.add(new BasicNameValuePair("referralUser", ReferrerReceiver.getReferrer(this)));

		params.add(new BasicNameValuePair("additional_country", userPrefs.getCountry()));

		// Posts through postFormWithTokenRefresh with both the token-refresh URL and the login
		// URL. The handler receives the raw response text, or null.
		new RequestSender().postFormWithTokenRefresh(this, userPrefs.getBaseUrl() + userPrefs.getTokenRefreshPath(), userPrefs.getBaseUrl() + userPrefs.getLoginPath(),
				params, new ResponseHandler() {

					@Override
					public void onResult(String json) {
						try {
							// Re-enabled before parsing, so the button is tappable again whatever
							// the outcome.
							if (signInButton != null)
								signInButton.setEnabled(true);
							ResponseParser rp = new ResponseParser();
							if (json != null) {
								// On a false result, the message shown is read back from
								// userPrefs.getLoginMessage.
								if (rp.parseLogin(json, LoginActivity.this)) {
									ReferrerReceiver.onLoginSuccess(LoginActivity.this);

									// With verification pending, the user stays on this screen
									// under the verification dialog. Otherwise
									// MainFragmentActivity opens and this activity finishes.
									if (userPrefs.isMobileVerificationPending()) {
										DialogHelper.showDigitsVerify(LoginActivity.this, null,
												getString(R.string.mobile_verificaton_signup_msg));

									}
									else{
									Intent mainIntent = new Intent(LoginActivity.this, MainFragmentActivity.class);
									startActivity(mainIntent);
									finish();
									}
									signInButton.setProgress(100);

								} else {
									DialogHelper.showMessage(LoginActivity.this, userPrefs.getLoginMessage(), true);

									signInButton.setProgress(100);
									signInButton.setText(getString(R.string.signin));

								}
							} else {
								// A null response is treated as lost connectivity.
								try {
									DialogHelper.showNoInternet(LoginActivity.this);
									signInButton.setProgress(100);
									signInButton.setText(getString(R.string.signin));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							signInButton.setProgress(100);
							signInButton.setText(getString(R.string.signin));
						}
					}
				});

	}

	/**
	 * Spinner adapter over a fixed array of account emails, indexed by position.
	 */
	private class EmailAdapter extends BaseAdapter {

		String[] emails;

		public EmailAdapter(Context context, String[] emails) {
			this.emails = emails;
		}

		@Override
		public int getCount() {
			return emails.length;
		}

		@Override
		public Object getItem(int position) {
			return getEmail(position);
		}

		public String getEmail(int position) {
			return emails[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so entries are told apart by position only.
			return 0;
		}

		@Override
		public View getDropDownView(int position, View convertView,
									ViewGroup parent) {
			// Dropdown rows keep the default text colour and gravity. getView below forces black,
			// centred text for the collapsed spinner.
			View dropDownView = getLayoutInflater().inflate(
					android.R.layout.simple_spinner_dropdown_item, null);
			String email = getEmail(position);
			TextView dropdownText = (TextView) dropDownView
					.findViewById(android.R.id.text1);
			dropdownText.setPadding(7, 7, 7, 7);
			dropdownText.setText(email);
			return dropDownView;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			View spinnerView = getLayoutInflater().inflate(
					android.R.layout.simple_spinner_dropdown_item, null);
			String email = getEmail(i);
			TextView spinnerText = (TextView) spinnerView
					.findViewById(android.R.id.text1);
			spinnerText.setPadding(7, 7, 7, 7);
			spinnerText.setTextColor(Color.BLACK);
			spinnerText.setGravity(Gravity.CENTER_HORIZONTAL);
			spinnerText.setText(email);
			return spinnerView;
		}
	}

	/**
	 * Returns true when any network whose type name is WIFI, MOBILE or Cellular (compared
	 * case-insensitively) reports connected. Networks of any other type name are not counted.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifiConnected = false;
		boolean mobileConnected = false;
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnected()) wifiConnected = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) if (ni.isConnected()) mobileConnected = true;
			if (ni.getTypeName().equalsIgnoreCase("Cellular")) if (ni.isConnected()) mobileConnected = true;
		}
		return wifiConnected || mobileConnected;
	}

}
