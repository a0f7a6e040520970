/*
 * Runs the app's payout screens: a wallet or data balance dialog, data plan redemption, a mobile
 * recharge dialog in three layouts (Acharya, international and normal), and an other-payouts
 * dialog with gift cards and products filtered by country. Every public entry point
 * (showDataPlans, showWalletDialog, showRechargeDialog, showOtherPayouts, setContext) stores the
 * Context and creates a UserPrefs first, because the form fields, adapters and requests below read
 * those shared fields. A payout click records pendingAction and selectedOffer, calls
 * OfferClaimer.checkVerification with this manager, and goes on only when it returns 0. Payout
 * bodies are built into the shared requestParams field before submitPayout, sendOtp, submitOtp or
 * submitMrupeeOtp post them. Replies are routed by a status string: "1" success, "2" expired
 * session, "3" a verification reset; coupon payouts move between a mobile/password step and an OTP
 * step through the otpSent flag.
 */
package com.zentetec.earn;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.aa;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.FontHelper;
import com.zentetec.earn.utils.GoogleSignIn;
import com.zentetec.earn.utils.LoginPrompt;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.MessageHelper;
import com.zentetec.earn.utils.Offer;
import com.zentetec.earn.utils.OfferClaimer;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.AlertDialogView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages payout flows for various payout options.
 */
public class WalletPayoutManager implements View.OnClickListener {

	/**
	 * Fixed labels; of these, selectAnyLabel is read here, as the name of the placeholder operator
	 * that loadOperators puts at position 0 of the operator list.
	 */
	public final String countryLabel = "Country";
	public final String rechargesType = "recharges";
	public final String selectAnyLabel = "Select Any";
	public final String giftsType = "gifts";

	private Spinner operatorSpinner;// Dropdown listing recharge operators

	private EditText passwordField;// It will contain Wallet password
	private EditText mobileField;// Mobile number
	private EditText amountField;// Recharge Amount
	/**
	 * After loadOperators, index 0 holds the "Select Any" placeholder, so a spinner position maps
	 * straight to a list index and position 0 means no operator is chosen.
	 */
	private ArrayList<Operator> operators;// List of recharge operators
	private OperatorAdapter operatorAdapter;// Adapter to provide data to operatorSpinner
	/**
	 * The same ArrayList instance is handed to valueAdapter, so every removeAll or add on it must
	 * be followed by notifyDataSetChanged for the spinner to match.
	 */
	private ArrayList<RechargeValue> rechargeValues;// List of recharge values
	private RechargeValueAdapter valueAdapter;// Adapter to provide data to acharyaCircleSpinner
	/**
	 * In the international layout this spinner lists recharge values instead of circles, and
	 * submitRecharge uses its position as the index into rechargeValues.
	 */
	private Spinner acharyaCircleSpinner; // Circle of Acharya
	// Dropdown for operators
	private Spinner acharyaOperatorSpinner;
	/**
	 * Its entries come from countryNames, which loadCountries refills from the keys of
	 * countryCodes.
	 */
	private Spinner countrySpinner;
	// country list
	private ArrayList<String> countryNames;
	/**
	 * Shared request body for payouts: each payout button replaces it with a new list and then
	 * calls a submit method, which posts whatever the field holds at that moment, so it must be
	 * filled before the call.
	 */
	private ArrayList<NameValuePair> requestParams;
	/**
	 * Set next to pendingAction before OfferClaimer.checkVerification is called, so the offer
	 * being paid out can be reached through this manager, which is passed to that check.
	 */
	public Offer selectedOffer;
	public GoogleSignIn accountAuth; // For Google account sign in
	/**
	 * Values set in this class: 1 for a recharge from onClick, 2 for an offer picked in a payout
	 * pager, 3 for a product offer picked in the offer dialog.
	 */
	public int pendingAction = 0; // Records last action requiring account verification
	public String selectedCountry;
	/**
	 * Cast to Activity and to MainFragmentActivity across the class, so it must be that activity;
	 * response handlers check it for null before they touch the UI.
	 */
	private Context context;
	private UserPrefs userSession;
	private LoginPrompt loginPrompt;
	// Views related to segregation of types of offers
	public ArrayList<LinkedHashMap<String, Object>> filteredGiftCards;
	private RecyclerView productList;
	private TextView productsTab;
	private TextView giftcardTab;
	private LinearLayout productContainer;
	private LinearLayout giftcardContainer;
	/**
	 * Lets the first country selection run the filter even without login; once it is cleared, a
	 * logged-out user's selection is reset to 0 and the login prompt is shown.
	 */
	private boolean firstLoad = true;
	private ArrayAdapter<String> countryAdapter;
	/**
	 * Feeds productList from filteredGiftCards.
	 */
	private GiftCardAdapter giftAdapter;
	// Country names (keys) offered in the country spinner
	public LinkedHashMap<String, String> countryCodes;
	// International recharges
	private TextView countryCodeLabel;// country code eg. +1 -> USA
	private EditText intMobileField;// international mobile field.
	private TableRow intNumberRow;// Row containing international mobile fields
	/**
	 * Shown in both the Acharya and the international layouts; in the international one it holds
	 * the recharge value spinner, with amountLabel reading "amount".
	 */
	private TableRow acharyaCircleRow;
	private TableRow amountRow;
	private TextView amountLabel;// Label amount/circle
	/** Views related to verification of payouts **/
	public TextView dialogTitle; // Title for verification otp
	public TableRow verifyRow; // Table Row containing otp verification views
	public EditText oldPassField; // Normally mobile number is entered In this
	public EditText newPassField; // otp is usually entered in this field
	/**
	 * While false, setupOtpFlow asks for mobile and password and Submit calls sendOtp; while true,
	 * it asks for the received code and Submit calls submitOtp or submitMrupeeOtp. sendOtp sets it
	 * on status "1"; the OK button of an OTP result dialog clears it.
	 */
	private boolean otpSent; // flag : True when otp has been sent to User
	public TextView oldPassLabel;
	public TextView newPassLabel;
	public TextView mobileLabel;
	/**
	 * Copied from oldPassField when the OTP is requested, sent with the code in the second step,
	 * and saved as the payout mobile when verification returns status "1".
	 */
	private String otpMobile; // Contains mobile number for which OTP is sent by user
	public Button changeButton; // Button to enter otp for verification
	public Button cancelButton; // Button to cancel verification

	// Handle Click Actions for Mobile Recharge
	@Override
	public void onClick(final View v) {
		// Prevent fast multi-clicks
		v.setEnabled(false);
		// Re-enables the view after 3000 ms, so further taps in those 3 seconds are ignored; the
		// view stays disabled for that time even when validation below returns early.
		v.postDelayed(new Runnable() {
			public void run() {
				if (v != null)
					v.setEnabled(true);
			}
		}, 3000);
		// Only the contact icon and the recharge button reach this switch: otherPayoutsTV is first
		// given this listener, but setupRechargeView replaces it with its own listener at the end.
		switch (v.getId()) {
		// Select phone number from contacts
		case R.id.pickContactIV:
			try {
				// Request code 1003 matches the branch in handleActivityResult that reads the
				// picked number; a failure to start the picker, such as no app to handle it, shows
				// the no-data message instead.
				Intent i = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
				i.setType(Phone.CONTENT_TYPE);
				((Activity) context).startActivityForResult(i, 1003);
			} catch (Exception e) {
				MessageHelper.showError(context, v, context.getString(R.string.no_data_found));
			}
			break;
		// Perform Recharge
		case R.id.rechargeTV:
			// Recharge runs when the user is logged in or login was skipped; otherwise only the
			// login prompt opens.
			if (userSession.isLoggedIn() || MainFragmentActivity.skipLogin) {
				// International recharge
				if (userSession.isInternationalRecharge()) {
					// International numbers only need to be non-empty; their length is limited to
					// 10 by loadOperators when the prefix is "+91".
					if (intMobileField.getText().length() == 0) {
						MessageHelper.showError(context, v, context.getString(R.string.enter_valid_number));
						return;
					}
					// Position 0 is the "Select Any" placeholder, which has an empty id.
					if (operatorSpinner.getSelectedItemPosition() == 0) {
						MessageHelper.showError(context, v, context.getString(R.string.select_valid_operator));
						return;
					}
					// The amounts load after an operator is picked; until they have, none can be chosen.
					if (rechargeValues.isEmpty()) {
						MessageHelper.showError(context, v, context.getString(R.string.enter_valid_amount));
						return;
					}
				}
				// Single Recharge
				else {
					// This branch also covers the Acharya layout: the local number must be exactly
					// 10 characters, and the amount field must be non-empty.
					if (mobileField.getText().length() != 10) {
						MessageHelper.showError(context, v, context.getString(R.string.enter_valid_number));
						return;
					}
					if (!(amountField.getText().length() > 0)) {
						MessageHelper.showError(context, v, context.getString(R.string.enter_valid_amount));
						return;
					}
				}
				// A password is demanded only when the user has set one; otherwise submitRecharge
				// sends an empty password.
				if (userSession.isPasswordSet()) {
					if (!(passwordField.getText().length() > 0)) {
						MessageHelper.showError(context, v, context.getString(R.string.enter_valid_password));
						return;
					}
				}

				// Marks a recharge as the pending action before verification is checked; a result
				// of 0 submits at once, and any other result skips submission here.
				pendingAction = 1;

				int r = OfferClaimer.checkVerification(context, userSession, WalletPayoutManager.this);

				if (r == 0) {
					submitRecharge();
				}
			} else {
				loginPrompt.show(true);
			}
			break;
		default:
			break;
		}
	}

	public ArrayList<LinkedHashMap<String, Object>> giftCards; // List of gift Card offers from server
	public DisplayImageOptions imageOptions;// Options for image loading

	/**
	 * Data plans appear only when the server answers status "1"; fetchDataPlans builds and shows
	 * the dialog itself.
	 */
	public void showDataPlans(final MainFragmentActivity activity) {
		context = activity;
		userSession = new UserPrefs(activity);
		fetchDataPlans(activity);
	}

	/**
	 * Adds one row per plan: the MB amount, the price, and a redeem link only when the plan fits
	 * the data balance. With a balance of "150", a 200 MB plan is greyed with its link hidden,
	 * while a 100 MB plan gets a link that calls redeemDataPlan with the plan id and this dialog,
	 * so a success can close it.
	 */
	private void addDataPlanRow(final MainFragmentActivity activity, LinearLayout parent, final JSONObject dataPlan,
			final Dialog dialog) {
		// inflate new layout from xml
		View holder = activity.getLayoutInflater().inflate(R.layout.custom_data_plan_row, null);

		// An empty or missing "data_in_mb" counts as 0 MB; a non-numeric value throws, and the
		// inner catch in fetchDataPlans then stops the remaining rows and the dialog.
		int dataPlanValue = dataPlan.optString("data_in_mb").equals("") ? 0 : Integer.parseInt(dataPlan
				.optString("data_in_mb"));
		// The stored data balance must be an integer string here, or Integer.parseInt throws.
		int dataAvailable = Integer.parseInt(userSession.getDataBalance());

		TextView dataTV = (TextView) holder.findViewById(R.id.dataTV);
		TextView amountTV = (TextView) holder.findViewById(R.id.amountTV);
		TextView redeemTV = (TextView) holder.findViewById(R.id.redeemTV);

		dataTV.setText(dataPlanValue + " MB");

		String dataAmount = dataPlan.optString("data_price");
		// A "mojo" or empty currency symbol shows the coin icon beside the bare price; any other
		// symbol is put in front of the price and rendered as HTML.
		if (userSession.getCurrencySymbol().equalsIgnoreCase("mojo") || userSession.getCurrencySymbol().equals("")) {
			amountTV.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.menu_coin),
					null, null, null);
			amountTV.setText(dataAmount);
		} else {
			amountTV.setText(Html.fromHtml(userSession.getCurrencySymbol() + " " + dataAmount));
		}

		// INVISIBLE keeps the link's space, so disabled rows stay aligned with redeemable ones.
		if (dataPlanValue > dataAvailable) {
			redeemTV.setVisibility(View.INVISIBLE);
			dataTV.setTextColor(activity.getResources().getColor(R.color.gray_d));
			amountTV.setTextColor(activity.getResources().getColor(R.color.gray_d));
		} else {
			redeemTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					redeemDataPlan(activity, dataPlan.optString("id"), dialog);
				}
			});
		}
		parent.addView(holder);
	}

	/**
	 * Posts the session ids to the data plans path and builds the plan dialog from the reply; the
	 * progress dialog is hidden at the end for every reply that reaches the handler.
	 */
	private void fetchDataPlans(final MainFragmentActivity activity) {
		activity.showProgressDialog();

		RequestSender httpSender = new RequestSender();
		final UserPrefs userSession = new UserPrefs(activity);
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
		requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
		requestParams.add(new BasicNameValuePair("userId", userSession.getUserId()));
		httpSender.postForm(activity, userSession.getBaseUrl() + userSession.getDataPlansPath(), requestParams,
				new ResponseHandler() {

			@Override
			public void onResult(String result) {
				if (activity != null) {
					if (result != null) {
						JSONObject responseJO;
						try {
							responseJO = new JSONObject(result);
							String status = responseJO.getString("status");
							// On success all plans are collected first, so a malformed entry fails
							// before any view is built.
							if (status.equals("1")) {
								try {
									JSONArray dataPlanJA = responseJO.optJSONArray("response");
									ArrayList<JSONObject> dataPlans = new ArrayList<JSONObject>();
									// If "response" is missing, optJSONArray returns null and this
									// loop throws. The inner catch then logs it, so no dialog
									// appears and the progress dialog is closed further down.
									for (int i = 0; i < dataPlanJA.length(); i++) {
										dataPlans.add(dataPlanJA.getJSONObject(i));
									}
									// Reuses wallet_layout inside the dialog but hides the
									// exclamation icon and the recharge button and shows the data
									// plan list in their place.
									AlertDialogView dialog = new AlertDialogView(activity, 0.78F, R.color.white, true);
									View view = activity.getLayoutInflater().inflate(R.layout.wallet_layout, null);
									LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.content_frame);
									parent.addView(view);
									dialog.findViewById(R.id.exlamatoryIV).setVisibility(View.GONE);
									dialog.findViewById(R.id.rechargeBtnRL).setVisibility(View.GONE);
									// Reads the context field, which showDataPlans set to this
									// same activity.
									dialog.setTitle(context.getString(R.string.data));
									((TextView) view.findViewById(R.id.amountTV)).setText(userSession.getDataBalance()
											+ " MB");

									TextView messageTV = (TextView) view.findViewById(R.id.walletMsgTV);
									messageTV.setLineSpacing(2, 1);
									messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
									messageTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
									messageTV
											.setText("Your data is converted in Rupees here. Once converted it will show in your wallet. You can recharge your number with any amount.");

									LinearLayout dataPlanLL = (LinearLayout) dialog.findViewById(R.id.dataPlanLL);
									dataPlanLL.setVisibility(View.VISIBLE);

									for (int i = 0; i < dataPlans.size(); i++) {
										addDataPlanRow(activity, dataPlanLL, dataPlans.get(i), dialog);
									}

									// Hidden here before the dialog shows and again after the
									// branch; hiding twice has no further effect.
									activity.hideProgressDialog();
									dialog.show();
								} catch (Exception e) {
									Logger.logError(e.getMessage());
								}
							} else if (status.equals("2")) {
								DialogHelper.showSessionExpired(activity);
							} else {
								DialogHelper.showMessage(activity, responseJO.getString("message"), true);
							}
						} catch (Exception e) {
							Logger.logError(e.getMessage());
						}
					} else {
						// A null result means no reply came back, so the no-internet dialog is
						// shown.
						DialogHelper.showNoInternet(activity);
					}
					activity.hideProgressDialog();
				}
			}
		});
	}

	/**
	 * Sends the plan id with the session ids; on status "1" it stores the new main balance and
	 * total data, refreshes the balance text, closes the plan dialog and shows a toast. On any
	 * other reply the plan dialog stays open.
	 */
	private void redeemDataPlan(final MainFragmentActivity activity, String dataPlanId, final Dialog dialog) {
		activity.showProgressDialog();

		RequestSender httpSender = new RequestSender();
		final UserPrefs userSession = new UserPrefs(activity);
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
		requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
		requestParams.add(new BasicNameValuePair("userId", userSession.getUserId()));
		requestParams.add(new BasicNameValuePair("plan_id", dataPlanId));
		httpSender.postForm(activity, userSession.getBaseUrl() + userSession.getRedeemDataPath(), requestParams,
				new ResponseHandler() {

			@Override
			public void onResult(String result) {
				if (activity != null) {
					if (result != null) {
						try {
							JSONObject responseJO = new JSONObject(result);
							String status = responseJO.getString("status");
							if (status.equals("1")) {
								// Update balance
								userSession.setMainBalance(responseJO.optString("main_balance"));
								userSession.setTotalData(responseJO.optString("total_data"));
								activity.updateBalanceText();

								activity.hideProgressDialog();
								dialog.dismiss();
								Toast.makeText(activity,
										"Congratulations you have successfully redeemed data to your main balance.",
										Toast.LENGTH_LONG).show();
							} else if (status.equals("2")) {
								DialogHelper.showSessionExpired(activity);
							} else {
								DialogHelper.showMessage(activity, responseJO.getString("message"), true);
							}
						} catch (Exception e) {
							Logger.logError(e.getMessage());
						}
					} else {
						DialogHelper.showNoInternet(activity);
					}
					activity.hideProgressDialog();
				}
			}
		});
	}

	/**
	 * Shows the balance dialog
	 * 
	 * @param context
	 * @param showData
	 *            Denotes Balance Dialog false -dialog for Main Wallet, True-Data Balance
	 */
	public void showWalletDialog(Context context, final boolean showData) {
		// The dialog is shown before userSession is refreshed, and nothing in between reads the
		// session.
		this.context = context;
		final AlertDialogView dialog = new AlertDialogView(context, -2.0F, R.color.white, true);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.wallet_layout, null);
		LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.content_frame);

		parent.addView(view);
		dialog.show();

		// Refreshes the session, the login prompt and the sign-in helper so later clicks and
		// handleActivityResult work against this context.
		userSession = new UserPrefs(context);
		loginPrompt = new LoginPrompt(context);
		accountAuth = GoogleSignIn.attach(this);

		TextView amountTV = (TextView) dialog.findViewById(R.id.amountTV);
		TextView rechargeTV = (TextView) dialog.findViewById(R.id.rechargeTV);
		TextView walletMsgTV = (TextView) dialog.findViewById(R.id.walletMsgTV);
		// showData true shows the data balance in MB. false shows the wallet balance, which is
		// rendered as HTML.
		if (showData) { // True for Click in Data Redeem
			dialog.setTitle(this.context.getString(R.string.data));
			amountTV.setText(userSession.getDataBalance() + " MB");
			walletMsgTV.setText("You must have minimum 100 MB to redeem data balance to your wallet.");
		} else {
			dialog.setTitle(this.context.getString(R.string.wallet));
			// The wallet balance string is rendered as HTML, while the data balance is plain text
			// with " MB" added.
			amountTV.setText(Html.fromHtml(userSession.getWalletBalance()));
			walletMsgTV.setText("You need to have a minimum balance of Rs " + userSession.getMinRechargeAmount()
					+ " in your wallet to recharge.");
		}

		// In this dialog the recharge button only closes it; the recharge form lives in
		// showRechargeDialog.
		rechargeTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		FontHelper.applyBalanceFont(amountTV, this.context);
	}

	/**
	 * Inflates recharge_layout into a shown dialog, refreshes the session helpers, then
	 * setupRechargeView binds the fields and chooses the layout.
	 */
	public void showRechargeDialog(Context context, String operator) {
		this.context = context;
		AlertDialogView dialog = new AlertDialogView(context, -2.0F, R.color.white, true);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.recharge_layout, null);
		LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.content_frame);

		parent.addView(view);
		dialog.show();

		userSession = new UserPrefs(context);
		loginPrompt = new LoginPrompt(context);
		accountAuth = GoogleSignIn.attach(this);
		/** Load views for Recharge **/
		setupRechargeView(view, dialog);
	}

	/**
	 * Must run before any recharge click, because onClick and submitRecharge read the fields bound
	 * here.
	 */
	private void setupRechargeView(View view, final Dialog dialog) {
		// Set Dialog Title
		dialog.setTitle("Recharge<br><br><big>" + userSession.getWalletBalance() + "</big>");
		// This option will appear only when password is set
		if (userSession.isPasswordSet())
			view.findViewById(R.id.passwordTR).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.passwordTR).setVisibility(View.GONE);
		// Bind Listeners
		view.findViewById(R.id.rechargeTV).setOnClickListener(this);
		// Overwritten by the listener set at the end of this method.
		view.findViewById(R.id.otherPayoutsTV).setOnClickListener(this);
		view.findViewById(R.id.pickContactIV).setOnClickListener(this);
		// Find Components
		passwordField = (EditText) view.findViewById(R.id.mojoPasswordET);
		mobileField = (EditText) view.findViewById(R.id.mobileNumET);
		amountField = (EditText) view.findViewById(R.id.amountET);
		operatorSpinner = (Spinner) view.findViewById(R.id.operatorSP);
		acharyaCircleSpinner = (Spinner) view.findViewById(R.id.acharyaCircleSP);
		acharyaOperatorSpinner = (Spinner) view.findViewById(R.id.acharyaOperatorSP);
		acharyaCircleRow = (TableRow) view.findViewById(R.id.acharyaCircleTR);
		amountLabel = (TextView) view.findViewById(R.id.circleTV);
		amountRow = (TableRow) view.findViewById(R.id.amountTR);
		intNumberRow = (TableRow) view.findViewById(R.id.intNumberTR);
		countryCodeLabel = (TextView) view.findViewById(R.id.intCountryCodeTV);
		intMobileField = (EditText) view.findViewById(R.id.intMobileNumET);
		// configure lists and adapters
		rechargeValues = new ArrayList<WalletPayoutManager.RechargeValue>();
		operators = new ArrayList<WalletPayoutManager.Operator>();
		operatorAdapter = new OperatorAdapter(operators);
		valueAdapter = new RechargeValueAdapter(rechargeValues);
		// configure views for International Recharge
		if (userSession.isAcharyaRecharge()) {
			acharyaCircleRow.setVisibility(View.VISIBLE);
			acharyaOperatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
			operatorSpinner.setVisibility(View.GONE);
			intNumberRow.setVisibility(View.GONE);
		} else if (userSession.isInternationalRecharge()) {
			setupInternationalLayout();
		} else {
			intNumberRow.setVisibility(View.GONE);
			acharyaCircleRow.setVisibility(View.GONE);
			acharyaOperatorSpinner.setVisibility(View.GONE);
			operatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
		}
		// Finally Binding Listeners
		view.findViewById(R.id.otherPayoutsTV).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showOtherPayouts(context);
			}
		});
	}

	// Sets up views for International Recharge
	private void setupInternationalLayout() {
		amountLabel.setText(context.getString(R.string.amount));
		acharyaCircleRow.setVisibility(View.VISIBLE);
		operatorSpinner.setVisibility(View.VISIBLE);
		amountRow.setVisibility(View.GONE);
		acharyaOperatorSpinner.setVisibility(View.GONE);
		mobileField.setVisibility(View.GONE);
		intNumberRow.setVisibility(View.VISIBLE);
		operatorSpinner.setAdapter(operatorAdapter);
		acharyaCircleSpinner.setAdapter(valueAdapter);
		// Load Recharge values from server when an operator is selected
		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Position 0 is the placeholder. Choosing a real operator clears the old values
				// first, so the empty-list check in onClick blocks a recharge until
				// loadRechargeValues has filled the new ones.
				if (position > 0) {
					rechargeValues.removeAll(rechargeValues);
					valueAdapter.notifyDataSetChanged();
					loadRechargeValues();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// if operator list if not downloaded then download it.
		if (operators != null) {
			if (operators.size() == 0) {
				loadOperators();
			}
		}

	}

	// Shows the dialog with other payout options
	public void showOtherPayouts(Context context) {

		this.context = context;
		AlertDialogView dialog = new AlertDialogView(context, 0.6F, R.color.gray_e, true);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.other_payout_layout, null);
		LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.content_frame);
		parent.addView(view);

		dialog.expand();
		dialog.show();

		userSession = new UserPrefs(context);
		loginPrompt = new LoginPrompt(context);
		accountAuth = GoogleSignIn.attach(this);
		/** Load views for Other Payouts **/
		setupOtherPayoutsView(view);
	}

	// Sets up the manager for payouts started outside its own dialogs (the gift card tab)
	public void setContext(Context context) {
		// Inflates nothing, so view fields such as verifyRow and dialogTitle stay as an earlier
		// other-payouts dialog left them, if any.
		this.context = context;
		userSession = new UserPrefs(context);
		loginPrompt = new LoginPrompt(context);
		accountAuth = GoogleSignIn.attach(this);
	}

	/**
	 * Binds the verification views and the gift card and product lists, then requests the payout
	 * offers that fill the country spinner.
	 */
	private void setupOtherPayoutsView(View view) {

		// Binds the views that the coupon branch of startPayout and setupOtpFlow use.
		initPasswordViews(view);

		// initialise Views for showing products and giftcards
		giftcardTab = (TextView) view.findViewById(R.id.giftcardTV);
		productsTab = (TextView) view.findViewById(R.id.productsTV);
		giftcardContainer = (LinearLayout) view.findViewById(R.id.giftcardParentLL);
		productContainer = (LinearLayout) view.findViewById(R.id.productParentLL);
		productList = (RecyclerView) view.findViewById(R.id.productRV);
		LinearLayoutManager llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		productList.setLayoutManager(llm);

		// The filtered gift cards correspond to the list filtered according to selected country.
		giftCards = new ArrayList<LinkedHashMap<String, Object>>();
		filteredGiftCards = new ArrayList<LinkedHashMap<String, Object>>();
		countryCodes = new LinkedHashMap<String, String>();
		// The adapter holds filteredGiftCards itself, so filterProducts updates it in place.
		giftAdapter = new GiftCardAdapter(filteredGiftCards);
		productList.setAdapter(giftAdapter);

		// initialise spinner for selecting country
		countrySpinner = (Spinner) view.findViewById(R.id.countrySp);
		countryNames = new ArrayList<String>();
		// countryNames is mutated in place by loadCountries, followed by notifyDataSetChanged on
		// this adapter.
		countryAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countryNames);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(countrySelectListener);

		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// A disabled tab marks the active one; the tab and country listeners test isEnabled() to
		// know which list to refilter. The gift card tab starts active.
		giftcardTab.setEnabled(false);
		giftcardTab.setOnClickListener(tabClickListener);
		productsTab.setOnClickListener(tabClickListener);
		// giftCards was emptied just above, so this condition holds and the offers are requested
		// on every setup.
		if (giftCards.size() <= 0 || UserPrefs.allGiftCards.size() <= 0) {
			loadCountries();
		}

	}

	/**
	 * Prepares the mobile field as a phone input of at most 10 characters and hides the second
	 * field until setupOtpFlow shows it.
	 */
	private void initPasswordViews(View view) {

		dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
		verifyRow = (TableRow) view.findViewById(R.id.verifyTR);
		mobileLabel = (TextView) view.findViewById(R.id.mobileTV);
		oldPassLabel = (TextView) view.findViewById(R.id.tvoldpass);
		oldPassLabel.setGravity(Gravity.CENTER);
		((LinearLayout) oldPassLabel.getParent()).setGravity(Gravity.CENTER);
		oldPassField = (EditText) view.findViewById(R.id.etoldPass);
		oldPassField.setInputType(InputType.TYPE_CLASS_PHONE);
		oldPassField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) }); // set max char to 10
		newPassLabel = (TextView) view.findViewById(R.id.tvnewpass);
		newPassLabel.setVisibility(View.GONE);
		newPassField = (EditText) view.findViewById(R.id.etnewPass);
		newPassField.setVisibility(View.GONE);
		newPassField.setInputType(InputType.TYPE_CLASS_TEXT);
		cancelButton = (Button) view.findViewById(R.id.btCancel);
		changeButton = (Button) view.findViewById(R.id.btChange);
		// Button texts are replaced with Submit and Cancel.
		changeButton.setText(context.getString(R.string.submit));
		cancelButton.setText(context.getString(R.string.cancel));

	}

	// Shows the mobile number / OTP verification views for a coupon payout
	private void setupOtpFlow(final Offer selectedOffer) {

		verifyRow.setVisibility(View.VISIBLE);
		mobileLabel.setVisibility(View.GONE);
		// Clears both fields so input from an earlier attempt does not carry over.
		newPassField.setText("");
		oldPassField.setText("");
		if (!otpSent) {
			newPassLabel.setText(context.getString(R.string.mojo_password));
			oldPassField.setHint(context.getString(R.string.ten_digit_mob));
			newPassField.setHint(context.getString(R.string.mojo_password));
			newPassField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			// Pre-fills the saved payout mobile.
			oldPassField.setText(userSession.getPayoutMobile());
			oldPassField.setVisibility(View.VISIBLE);
			oldPassLabel.setVisibility(View.VISIBLE);
			newPassField.setVisibility(View.VISIBLE);
			newPassLabel.setVisibility(View.VISIBLE);
			// A non-empty saved number that is still in the field gets the "enter mobile number"
			// label; with none saved, the label shows the OTP message.
			if (oldPassField.getText().toString().equals(userSession.getPayoutMobile())
					&& oldPassField.getText().toString().length() > 0) {
				oldPassLabel.setText(context.getString(R.string.enter_mobile_number));
			} else {
				oldPassLabel.setText(context.getString(R.string.enter_otp_msg));
			}
			// Keeps the label in step with edits: text equal to the saved number shows the mobile
			// label, and any other text shows the OTP message. Each call in this step adds another
			// watcher that does the same.
			oldPassField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (oldPassField.getText().toString().equals(userSession.getPayoutMobile())) {
						oldPassLabel.setText(context.getString(R.string.enter_mobile_number));
					} else {
						oldPassLabel.setText(context.getString(R.string.enter_otp_msg));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// With no password set, the field is hidden and filled so the non-empty check on
			// Submit still passes; that value is then sent as the password.
			if (!userSession.isPasswordSet()) {
				newPassField.setVisibility(View.GONE); // make new pass to invisible
				newPassField.setText("1"); // placeholder value when no password is set
				newPassLabel.setVisibility(View.GONE);
			}
		} else { // OTP has been sent: ask for the received code
			newPassLabel.setText(context.getString(R.string.enter_recieved_otp));
			// Shows the number the OTP was sent to, taken from otpMobile.
			mobileLabel.setText(context.getString(R.string.mobile_hash) + otpMobile);
			newPassField.setHint(context.getString(R.string.six_digit_otp));
			newPassField.setInputType(InputType.TYPE_CLASS_TEXT);
			newPassField.setVisibility(View.VISIBLE);
			newPassLabel.setVisibility(View.VISIBLE);
			mobileLabel.setVisibility(View.VISIBLE);
			oldPassField.setVisibility(View.GONE);
			oldPassLabel.setVisibility(View.GONE);
		}

		changeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// OTP step: the code must be non-empty and is sent with otpMobile and the offer
				// id; the "mrupee" pay mode goes to submitMrupeeOtp, and every other mode to
				// submitOtp.
				if (otpSent) {
					if (!newPassField.getText().toString().equals("")) {
						requestParams = new ArrayList<NameValuePair>();
						requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
						requestParams.add(new BasicNameValuePair("mobile", otpMobile));
						requestParams.add(new BasicNameValuePair("otp", newPassField.getText().toString()));
						requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
						requestParams.add(new BasicNameValuePair("goalId", selectedOffer.id + ""));
						requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
						requestParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
						requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession.getEmailVerifyCode()));
						requestParams.add(new BasicNameValuePair("mobile_verified", userSession.getMobileVerified()));
						requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
						if (selectedOffer.payMode.equals("mrupee")) {
							submitMrupeeOtp();
						} else {
							submitOtp();
						}
					} else {
						Toast.makeText(context, context.getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// Request step: both fields must be filled. otpMobile is saved before the
					// request so the OTP step sends the same number.
					if (!newPassField.getText().toString().equals("") && !oldPassField.getText().toString().equals("")) {
						otpMobile = oldPassField.getText().toString();
						requestParams = new ArrayList<NameValuePair>();
						requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
						requestParams.add(new BasicNameValuePair("pay_mode", selectedOffer.payMode));
						requestParams.add(new BasicNameValuePair("mobile", oldPassField.getText().toString()));
						requestParams.add(new BasicNameValuePair("password", newPassField.getText().toString()));
						requestParams.add(new BasicNameValuePair("goalId", selectedOffer.id + ""));
						requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
						requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
						requestParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
						requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession.getEmailVerifyCode()));
						requestParams.add(new BasicNameValuePair("mobile_verified", userSession.getMobileVerified()));
						requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
						// sendOtp posts this body to the payout path.
						sendOtp(selectedOffer);
					} else {
						Toast.makeText(context, context.getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
		// Cancel only hides the row and leaves otpSent as it is, so the next coupon payout starts
		// at the same step.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyRow.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Adds a row with the payout values of one gift card.
	 */
	private void addGiftCardRow(LinkedHashMap<String, Object> map) {

		ArrayList<Offer> payoutOffers = (ArrayList<Offer>) map.get("value");
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_giftcard_row, null);
		ViewPager pager = (ViewPager) view.findViewById(R.id.payoutPager);
		// Spaces the pager pages by the action bar padding dimension.
		pager.setPageMargin((int) context.getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));
		PayoutPagerAdapter pagerAdapter = new PayoutPagerAdapter(payoutOffers);
		pager.setAdapter(pagerAdapter);
		TextView giftcardName = (TextView) view.findViewById(R.id.giftcardNameTV);
		ImageView giftcardIcon = (ImageView) view.findViewById(R.id.giftcardImgIV);
		ImageLoader.getInstance().displayImage((String) map.get("imgUrl"), giftcardIcon, imageOptions);
		giftcardName.setText(Html.fromHtml((String) map.get("name")));
		giftcardContainer.addView(view);

	}

	// This method is called when user clicks on PAYOUT button for offers section.
	public void startPayout(final Offer selectedOffer) {

		if (context != null) {
			((MainFragmentActivity) context).hideProgressDialog();
			if (userSession.getMainBalance() >= selectedOffer.amount) {
				if (selectedOffer.payMode.equals("paypal")) {
					// Paypal Payout Mode
					final AlertDialogView paypalDialog = new AlertDialogView(context, -2.0F, R.color.white, false);
					View paypalView = ((Activity) context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout parent2 = (LinearLayout) paypalDialog.findViewById(R.id.content_frame);
					parent2.addView(paypalView);
					paypalDialog.setTitle(context.getString(R.string.payment_details));
					final EditText payPalEmailField = (EditText) paypalDialog.findViewById(R.id.etoldPass);
					final EditText payoutPasswordField = (EditText) paypalDialog.findViewById(R.id.etnewPass);
					final TextView payoutPasswordTV = (TextView) paypalDialog.findViewById(R.id.tvnewpass);
					TextView payPalEmailTV = (TextView) paypalDialog.findViewById(R.id.tvoldpass);
					payPalEmailTV.setText(context.getString(R.string.paypal_email));
					payPalEmailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					payoutPasswordField.setText("");
					payPalEmailField.setText(userSession.getPayoutEmail());
					payoutPasswordTV.setText(context.getString(R.string.mojo_password));
					Button changeBtn = (Button) paypalDialog.findViewById(R.id.btChange);
					Button cancelBtn = (Button) paypalDialog.findViewById(R.id.btCancel);
					changeBtn.setText(context.getString(R.string.payout));
					// With no password set, the password row is hidden and the empty string set
					// above is sent as the password.
					if (!userSession.isPasswordSet()) {
						payoutPasswordTV.setVisibility(View.GONE);
						payoutPasswordField.setVisibility(View.GONE);
					}
					changeBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {
							// Payment Mode selected is PAYPAL
							requestParams = new ArrayList<NameValuePair>();
							requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
							requestParams.add(new BasicNameValuePair("pay_mode", selectedOffer.payMode));
							requestParams.add(new BasicNameValuePair("paypal_email", payPalEmailField.getText()
									.toString()));
							requestParams.add(new BasicNameValuePair("password", payoutPasswordField.getText()
									.toString()));
							requestParams.add(new BasicNameValuePair("goalType", selectedOffer.goalType));
							requestParams.add(new BasicNameValuePair("goalId", "" + selectedOffer.id));
							requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
							requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
							requestParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
							requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession
									.getEmailVerifyCode()));
							requestParams.add(new BasicNameValuePair("mobile_verified", userSession
									.getMobileVerified()));
							requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
							submitPayout();
							paypalDialog.dismiss(); // Dismiss open dialog
						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {
							paypalDialog.dismiss(); // Dismiss open dialog
						}
					});
					paypalDialog.show();
				}
				// Paytm Payout Mode
				else if (selectedOffer.goalType.equals("Paytm")) {

					final AlertDialogView paypalDialog = new AlertDialogView(context, -2.0F, R.color.white, false);
					View paypalView = ((Activity) context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout parent2 = (LinearLayout) paypalDialog.findViewById(R.id.content_frame);
					parent2.addView(paypalView);
					paypalDialog.setTitle(context.getString(R.string.payment_details));
					final EditText payPalEmailField = (EditText) paypalDialog.findViewById(R.id.etoldPass);
					payPalEmailField.setVisibility(View.GONE);
					paypalDialog.findViewById(R.id.paytmSpl).setVisibility(View.VISIBLE);
					final EditText paytmEmailField = (EditText) paypalDialog.findViewById(R.id.etoldPassPaytm);
					final EditText payoutPasswordField = (EditText) paypalDialog.findViewById(R.id.etnewPass);
					final TextView payoutPasswordTV = (TextView) paypalDialog.findViewById(R.id.tvnewpass);
					TextView payPalEmailTV = (TextView) paypalDialog.findViewById(R.id.tvoldpass);
					payPalEmailTV.setText(context.getString(R.string.paytm_email));
					paytmEmailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					payoutPasswordField.setText("");
					paytmEmailField.setText(userSession.getPayoutEmail());
					payoutPasswordTV.setText(context.getString(R.string.mojo_password));
					Button continueBtn = (Button) paypalDialog.findViewById(R.id.btChange);
					Button cancelBtn = (Button) paypalDialog.findViewById(R.id.btCancel);
					continueBtn.setText(context.getString(R.string.payout));

					if (!userSession.isPasswordSet()) {
						payoutPasswordTV.setVisibility(View.GONE);
						payoutPasswordField.setVisibility(View.GONE);
					}

					final TextView numberTV = (TextView) paypalDialog.findViewById(R.id.numberTV);
					// Shows numberTV while the entry is all digits; StringUtils.isNumeric is false
					// for empty text, so clearing the field hides it.
					paytmEmailField.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

							if (StringUtils.isNumeric(s))
								numberTV.setVisibility(View.VISIBLE);
							else
								numberTV.setVisibility(View.GONE);

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});

					continueBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {
							requestParams = new ArrayList<NameValuePair>();
							requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
							requestParams.add(new BasicNameValuePair("pay_mode", "paytm"));
							requestParams.add(new BasicNameValuePair("paypal_email", paytmEmailField.getText()
									.toString()));
							requestParams.add(new BasicNameValuePair("password", payoutPasswordField.getText()
									.toString()));
							requestParams.add(new BasicNameValuePair("goalType", selectedOffer.goalType));
							requestParams.add(new BasicNameValuePair("goalId", "" + selectedOffer.id));
							requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
							requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
							requestParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
							requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession
									.getEmailVerifyCode()));

							requestParams.add(new BasicNameValuePair("mobile_verified", userSession
									.getMobileVerified()));
							requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
							submitPayout();
							paypalDialog.dismiss(); // Dismiss open dialog
						}
					});

					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {
							paypalDialog.dismiss(); // Dismiss open dialog
						}
					});
					paypalDialog.show();

				}
				// Giftcard Payout Mode
				else if (selectedOffer.payMode.equals("giftcard")) {
					final AlertDialogView paypalDialog = new AlertDialogView(context, -2.0F, R.color.white, false);
					View paypalView = ((Activity) context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout parent2 = (LinearLayout) paypalDialog.findViewById(R.id.content_frame);
					parent2.addView(paypalView);
					paypalDialog.setTitle(context.getString(R.string.payment_details));
					EditText payPalEmailField = (EditText) paypalDialog.findViewById(R.id.etoldPass);
					payPalEmailField.setVisibility(View.GONE);
					TextView payPalEmailTV = (TextView) paypalDialog.findViewById(R.id.tvoldpass);
					payPalEmailTV.setVisibility(View.GONE);
					final EditText payoutPasswordField = (EditText) paypalDialog.findViewById(R.id.etnewPass);
					final TextView payoutPasswordTV = (TextView) paypalDialog.findViewById(R.id.tvnewpass);
					payoutPasswordTV.setText(context.getString(R.string.enter_mojo_password));
					Button changeBtn = (Button) paypalDialog.findViewById(R.id.btChange);
					Button cancelBtn = (Button) paypalDialog.findViewById(R.id.btCancel);
					changeBtn.setText(context.getString(R.string.payout));
					changeBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {

							if (!payoutPasswordField.getText().toString().equals("")) {
								requestParams = new ArrayList<NameValuePair>();
								requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
								requestParams.add(new BasicNameValuePair("pay_mode", selectedOffer.payMode));
								requestParams.add(new BasicNameValuePair("goalType", selectedOffer.goalType));
								requestParams.add(new BasicNameValuePair("password", payoutPasswordField.getText()
										.toString()));
								requestParams.add(new BasicNameValuePair("goalId", "" + selectedOffer.id));
								requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
								requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
								requestParams.add(new BasicNameValuePair("emailVerified", userSession
										.getEmailVerified()));
								requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession
										.getEmailVerifyCode()));
								requestParams.add(new BasicNameValuePair("mobile_verified", userSession
										.getMobileVerified()));
								requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
								submitPayout();
								paypalDialog.dismiss(); // Dismiss open dialog
							} else {
								Toast.makeText(context, context.getString(R.string.enter_valid_password),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paypalView) {
							paypalDialog.dismiss(); // Dismiss open dialog
						}
					});
					if (userSession.isPasswordSet())
						paypalDialog.show();
					else {
						TextView dialogTitle = (TextView) paypalDialog.findViewById(R.id.dialogTitle);
						dialogTitle.setText(context.getString(R.string.information));
						payoutPasswordTV.setText(context.getString(R.string.want_payout));
						payoutPasswordField.setText("1");
						payoutPasswordField.setVisibility(View.GONE);
						paypalDialog.show();
					}
				}
				// Coupon Payout Mode
				else if (selectedOffer.payMode.equals("coupon")) {

					dialogTitle.setText(context.getString(R.string.coupon_payout));
					setupOtpFlow(selectedOffer);

				} else {
					DialogHelper.showMessage(context,
							context.getString(R.string.update_app_avail_service_msg), true);
				}
			} else {
				DialogHelper.showMessage(context, context.getString(R.string.sufficient_mojo_msg), false);
			}
		}
	}

	/**
	 * Fetches payout offers from server and refreshes the country list.
	 */
	private void loadCountries() {
		final UserPrefs userSession = new UserPrefs(context);
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("userId", userSession.getUserId()));
		requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
		requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getPayoutOffersPath(),
				requestParams, new ResponseHandler() {

					@Override
					public void onResult(String result) {
						// Checks the manager's context field, which a later entry point may have
						// replaced.
						if (WalletPayoutManager.this.context != null) {
							if (result == null) {
								DialogHelper.showNoInternet(WalletPayoutManager.this.context);
							} else {
								ResponseParser responseParser = new ResponseParser();
								responseParser.parsePayoutOffers(WalletPayoutManager.this.context, result,
										WalletPayoutManager.this);
								if (responseParser.status.equals("2")) {
									DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
								} else if (responseParser.status.equals("1")) {
									// Refills the list in place because countryAdapter holds it;
									// the spinner's selection then reaches countrySelectListener,
									// which filters the active tab.
									countryNames.removeAll(countryNames);
									countryNames.addAll(countryCodes.keySet());
									countryAdapter.notifyDataSetChanged();
								} else {
									DialogHelper.showMessage(context, userSession.getMessage(), false);
								}
							}
						}
					}
				});
	}

	/**
	 * Filters gift card offers for the selected country and rebuilds the gift card rows.
	 */
	private void refreshGiftCards() {
		UserPrefs.shownGiftCards.removeAll(UserPrefs.shownGiftCards);

		for (LinkedHashMap<String, Object> map : UserPrefs.allGiftCards) {
			if (map.get("country").equals(countrySpinner.getSelectedItem().toString())
					|| map.get("country").equals("Global")) {
				if (!((ArrayList<Offer>) map.get("value")).get(0).excludedCountries.contains(countrySpinner
						.getSelectedItem().toString()))
					UserPrefs.shownGiftCards.add(map);
			}
		}
		// Old rows are removed before the kept cards are added again, so rows are not duplicated.
		if (giftcardContainer != null) {
			if (giftcardContainer.getChildCount() > 0) {
				giftcardContainer.removeAllViews();
				giftcardContainer.refreshDrawableState();
			}
		}

		for (LinkedHashMap<String, Object> map : UserPrefs.shownGiftCards) {
			addGiftCardRow(map);
		}
	}

	/**
	 * Applies the same country and exclusion rules to giftCards, writing into filteredGiftCards,
	 * which giftAdapter shows. When giftCards is empty the product list's adapter is removed.
	 */
	private void filterProducts() {

		if (giftCards.size() <= 0) {
			productList.setAdapter(null);
		} else {
			filteredGiftCards.removeAll(filteredGiftCards);
			for (LinkedHashMap<String, Object> map : giftCards) {
				if (map.get("country").equals(countrySpinner.getSelectedItem()) || map.get("country").equals("Global")) {
					if (!((ArrayList<Offer>) map.get("value")).get(0).excludedCountries
							.contains(countrySpinner.getSelectedItem().toString()))
						filteredGiftCards.add(map);
				}
			}
			giftAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads every form field whatever the layout, then picks the operator, circle, amount and
	 * number by layout and posts one recharge body. Skipped when no context is set.
	 */
	public void submitRecharge() {

		if (context != null) {
			((MainFragmentActivity) context).showProgressDialog();

			String pass = passwordField.getText().toString();
			String amount = amountField.getText().toString();
			String mobile = mobileField.getText().toString();
			String countryCode = countryCodeLabel.getText().toString();
			String intNumber = intMobileField.getText().toString();

			int operatorPos = 0;
			int circlePos = 0;
			// variables to form complete recharge number.
			String operatorCode, circleCode, currencyCode;
			// check which views are being displayed
			if (userSession.isAcharyaRecharge()) { // for Acharya
				operatorPos = acharyaOperatorSpinner.getSelectedItemPosition();
				circlePos = acharyaCircleSpinner.getSelectedItemPosition();
			} else if (userSession.isInternationalRecharge()) { // for International
				operatorPos = operatorSpinner.getSelectedItemPosition();
				circlePos = acharyaCircleSpinner.getSelectedItemPosition();
			} else { // for normal recharge
				operatorPos = operatorSpinner.getSelectedItemPosition();
			}
			// set password variable to blank string for recharge operation
			if (userSession.isPasswordSet()) {
				if (pass == null)
					pass = "";
			} else
				pass = "";
			if (userSession.isAcharyaRecharge()) {// If Acharya recharge
				// Acharya codes are looked up by spinner position in the string arrays, so each
				// array must line up with its spinner's entries.
				operatorCode = context.getResources().getStringArray(R.array.acharya_operator_code)[operatorPos];
				circleCode = context.getResources().getStringArray(R.array.acharya_circle_code)[circlePos];
				mobile = mobile == null ? "" : mobile;
				currencyCode = "";
			} else if (userSession.isInternationalRecharge()) {// if international recharge
				// International: the operator id comes from the operator list at the spinner
				// position, and the number is the shown prefix followed by the typed number, e.g.
				// prefix "+1" and "5551234" give "+15551234".
				operatorCode = operators.get(operatorPos).id;
				circleCode = "";
				// The amount comes from the chosen recharge value rather than the amount field. The
				// click check rejects an empty value list before this runs.
				amount = rechargeValues.get(circlePos).value;
				currencyCode = rechargeValues.get(circlePos).currency;
				mobile = (countryCode == null ? "" : countryCode) + (intNumber == null ? "" : intNumber);
			} else {// Normal Recharges
				// Normal: the operator code is read from operator_code at the spinner position,
				// with no circle or currency.
				operatorCode = context.getResources().getStringArray(R.array.operator_code)[operatorPos];
				circleCode = "";
				currencyCode = "";
				mobile = mobile == null ? "" : mobile;

			}

			ArrayList<NameValuePair> rechargeParams = new ArrayList<NameValuePair>();
			rechargeParams.add(new BasicNameValuePair("pay_mode", "recharge"));
			rechargeParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
			rechargeParams.add(new BasicNameValuePair("password", pass));
			rechargeParams.add(new BasicNameValuePair("mobile", mobile));
			rechargeParams.add(new BasicNameValuePair("amount", amount));
			rechargeParams.add(new BasicNameValuePair("currency_code", currencyCode));
			rechargeParams.add(new BasicNameValuePair("operator", operatorCode));
			rechargeParams.add(new BasicNameValuePair("circle", circleCode));
			rechargeParams.add(new BasicNameValuePair("token", userSession.getToken()));
			rechargeParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
			rechargeParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
			rechargeParams.add(new BasicNameValuePair("mailVerifedCode", userSession.getEmailVerifyCode()));
			rechargeParams.add(new BasicNameValuePair("mobile_verified", userSession.getMobileVerified()));
			rechargeParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));

			// Status "2" shows session expired; "0" shows the message and stores the verification
			// type; "3" does the same and then clears the Google account name for type "1"; any
			// other status shows the message, and "1" also stores the type and the new balance.
			new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getRechargePath(),
					rechargeParams, new ResponseHandler() {

						@Override
						public void onResult(String result) {

							if (WalletPayoutManager.this.context != null) {
								if (result == null) {
									try {
										DialogHelper.showNoInternet(WalletPayoutManager.this.context);
									} catch (Exception nuee) {
										nuee.printStackTrace();
									}
								} else {

									try {
										JSONObject rechargeJsonobj = new JSONObject(result);
										String msg = rechargeJsonobj.optString("message");
										String status = rechargeJsonobj.optString("status");
										if (status.equals("2")) {
											DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
										} else if (status.equals("0")) {
											DialogHelper.showMessage(WalletPayoutManager.this.context, msg, false);
											userSession.setPayoutVerificationType(rechargeJsonobj
													.optString("payoutVerificationType"));
										} else if (status.equals("3")) {
											DialogHelper.showMessage(WalletPayoutManager.this.context, msg, true);
											userSession.setPayoutVerificationType(rechargeJsonobj
													.optString("payoutVerificationType"));
											if (userSession.getPayoutVerificationType().equals("1")) { // Google account
												accountAuth.accountName = null;
											} else if (userSession.getPayoutVerificationType().equals("2")) { // Digits
												aa.f().c();
											}
										} else {
											DialogHelper.showMessage(WalletPayoutManager.this.context, msg, true);
											if (status.equals("1")) {
												userSession.setPayoutVerificationType(rechargeJsonobj
														.optString("payoutVerificationType"));
												// The new main balance comes from the reply's
												// "amount" field, not from the amount that was sent.
												userSession.setMainBalance(rechargeJsonobj.getString("amount"));
												((MainFragmentActivity) WalletPayoutManager.this.context).updateBalanceText();
											}
										}

									} catch (Exception e) {

									}

								}
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
							}
						}
					});

		}

	}

	/**
	 * Posts the session ids to the operators path. On status "1" the reply's prefix is shown
	 * beside the international number, and with status "ok" inside "operator_data.response" the
	 * operator list is rebuilt with the placeholder first.
	 */
	private void loadOperators() {

		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("userId", userSession.getUserId()));
		requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
		requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getOperatorsPath(),
				requestParams, new ResponseHandler() {

					@Override
					public void onResult(String result) {

						if (WalletPayoutManager.this.context != null) {
							if (result == null) {
								try {
									DialogHelper.showNoInternet(WalletPayoutManager.this.context);
								} catch (Exception nuee) {
									nuee.printStackTrace();
								}
							} else {

								try {
									JSONObject rechargeJsonobj = new JSONObject(result);
									String msg = rechargeJsonobj.optString("message");
									String status = rechargeJsonobj.optString("status");
									if (status.equals("2")) {
										DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
									} else if (status.equals("0")) {
										DialogHelper.showMessage(WalletPayoutManager.this.context, msg, false);
									} else if (status.equals("1")) {

										String countryCode = rechargeJsonobj.optString("prefix");
										countryCodeLabel.setText(countryCode);
										// For the "+91" prefix the international number is limited
										// to 10 characters.
										if (countryCode.equals("+91")) {
											intMobileField
													.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
										}
										JSONObject mobileOperators = rechargeJsonobj.getJSONObject("operator_data")
												.getJSONObject("response");
										if (mobileOperators.getString("status").equalsIgnoreCase("ok")) {
											JSONArray operatorList = mobileOperators.getJSONArray("operators");
											operators.removeAll(operators);
											// Old recharge values are cleared with the operators,
											// since they belong to the previous operator list.
											rechargeValues.removeAll(rechargeValues);
											Operator firstOp = new WalletPayoutManager.Operator();
											firstOp.name = selectAnyLabel;
											operators.add(firstOp);
											// Each operator needs "id", "name", "country_id" and
											// "check_mobile_accepted"; getString throws on a
											// missing key, which ends the loop.
											for (int i = 0; i < operatorList.length(); i++) {
												JSONObject operator = operatorList.getJSONObject(i);
												Operator opHolder = new WalletPayoutManager.Operator();
												opHolder.id = operator.getString("id");
												opHolder.name = operator.getString("name");
												opHolder.countryId = operator.getString("country_id");
												opHolder.checkMobile = operator.getString("check_mobile_accepted");
												operators.add(opHolder);
											}
											operatorAdapter.notifyDataSetChanged();
											valueAdapter.notifyDataSetChanged(); // reset currency view
										} else {
											Toast.makeText(context,
													"Currently recharge service is not available.", Toast.LENGTH_LONG)
													.show();
										}

									}

								} catch (Exception e) {

								}

							}
						}
					}
				});

	}

	/** Load Recharge values for an operator **/
	private void loadRechargeValues() {

		((MainFragmentActivity) context).showProgressDialog();
		int operatorPos = operatorSpinner.getSelectedItemPosition();
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("userId", userSession.getUserId()));
		requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
		requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
		requestParams.add(new BasicNameValuePair("operator_id", operators.get(operatorPos).id));

		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getRechargeValuesPath(),
				requestParams, new ResponseHandler() {

					@Override
					public void onResult(String result) {

						if (WalletPayoutManager.this.context != null) {
							if (result == null) {
								try {
									DialogHelper.showNoInternet(WalletPayoutManager.this.context);
								} catch (Exception nuee) {
									nuee.printStackTrace();
								}
							} else {
								try {
									JSONObject rechargeJsonobj = new JSONObject(result);
									String msg = rechargeJsonobj.optString("message");
									String status = rechargeJsonobj.optString("status");
									if (status.equals("2")) {
										DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
									} else if (status.equals("0")) {
										DialogHelper.showMessage(WalletPayoutManager.this.context, msg, false);
									} else if (status.equals("1")) {

										JSONObject valuesResponse = rechargeJsonobj.getJSONObject("recharge_value")
												.getJSONObject("response");
										if (valuesResponse.getString("status").equalsIgnoreCase("ok")) {
											JSONArray valueList = valuesResponse.getJSONArray("values");
											// Replaces the list: each entry's value is shown in
											// the spinner and sent as the amount, and its currency
											// is sent as currency_code.
											rechargeValues.removeAll(rechargeValues);
											for (int i = 0; i < valueList.length(); i++) {
												JSONObject valueJO = valueList.getJSONObject(i);
												RechargeValue value = new RechargeValue();
												value.operatorId = valueJO.getString("operator_id");
												value.checkMobileAccepted = valueJO
														.getString("check_mobile_accepted");
												value.currency = valueJO.getString("operator_currency");
												value.value = valueJO.getString("operator_value");
												rechargeValues.add(value);
											}
											valueAdapter.notifyDataSetChanged(); // reset currency view
										} else {
											Toast.makeText(context,
													"Currently recharge service is not available.", Toast.LENGTH_LONG)
													.show();
										}

									}

								} catch (Exception e) {

								}

							}
							((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
						}
					}
				});

	}

	/**
	 * Request code 1000 stores the picked account name and signs in with it; 1001 and 1002 pass a
	 * successful result to accountAuth; 1003 fills the number from the contact picked in onClick.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				accountAuth.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				accountAuth.signIn(context);
				userSession.setAccountName(accountAuth.accountName);
				((MainFragmentActivity) context).showProgressDialog();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(context, "You must pick an account", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1001 || requestCode == 1002) {
			if (resultCode == Activity.RESULT_OK) {
				accountAuth.onAuthResult(resultCode, data);
			}
		} else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
			// loadInBackground runs the query on the calling thread and returns the cursor
			// directly.
			Uri contactData = data.getData();
			String[] cols = { Phone.NUMBER };

			CursorLoader loader = new CursorLoader(context, contactData, cols, null, null, null);
			Cursor c = loader.loadInBackground();
			// An empty cursor means nothing was picked, so it is closed and nothing is filled in.
			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			int phoneIndex = c.getColumnIndex(Phone.NUMBER);
			String phoneNumber = c.getString(phoneIndex);
			c.close();
			// International numbers are formatted with the shown prefix; local ones with an empty
			// prefix.
			if (userSession.isInternationalRecharge()) {
				intMobileField.setText(MessageHelper.formatNumber(phoneNumber, countryCodeLabel.getText().toString()));
			} else
				mobileField.setText(MessageHelper.formatNumber(phoneNumber, ""));

		}

	}

	/**
	 * Posts requestParams as the caller left it to the payout path, refreshes the balance text for
	 * any parsed reply, and then shows session expired for "2", the message plus a verification
	 * reset for "3", or an HTML message with an OK button for other statuses.
	 */
	private void submitPayout() {

		// The progress dialog is shown only when a context is set; the request is posted either
		// way.
		if (context != null) {
			((MainFragmentActivity) context).showProgressDialog();
		}

		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getPayoutPath(), requestParams,
				new ResponseHandler() {

					@Override
					public void onResult(String result) {
						if (WalletPayoutManager.this.context != null) {
							if (result == null) {
								try {
									DialogHelper.showNoInternet(WalletPayoutManager.this.context);
								} catch (Exception nuee) {
									nuee.printStackTrace();
								}
							} else {
								ResponseParser responseParser = new ResponseParser();
								responseParser.parseStatus(result, WalletPayoutManager.this.context);
								((MainFragmentActivity) WalletPayoutManager.this.context).updateBalanceText();
								if (responseParser.status.equals("2")) {
									DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
								} else if (responseParser.status.equals("3")) {
									DialogHelper.showMessage(WalletPayoutManager.this.context,
											userSession.getMessage(), true);
									if (userSession.getPayoutVerificationType().equals("1")) { // Google account
										accountAuth.accountName = null;
									} else if (userSession.getPayoutVerificationType().equals("2")) { // Digits
										aa.f().c();
									}
								} else {
									final ArrayList<Object> viewList = DialogHelper.showHtmlMessage(
											WalletPayoutManager.this.context, userSession.getMessage());
									final Dialog dialog = (Dialog) viewList.get(0);
									Button okBtn = (Button) viewList.get(1);
									okBtn.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
								}
							}
							((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
						}
					}
				});

	}

	/**
	 * Sends the code to the OTP path used for the "mrupee" pay mode. Any parsed reply hides
	 * verifyRow; otpSent is cleared and, on status "1", the number is saved only when OK is
	 * tapped, so after "2" or "3" the next coupon payout resumes at the OTP step.
	 */
	private void submitMrupeeOtp() {

		((MainFragmentActivity) context).showProgressDialog();

		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getMrupeeOtpPath(),
				requestParams, new ResponseHandler() {

					@Override
					public void onResult(String result) {
						if (result == null) {
							try {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showNoInternet(WalletPayoutManager.this.context);
							} catch (Exception nuee) {
								nuee.printStackTrace();
							}
						} else {
							final ResponseParser responseParser = new ResponseParser();
							responseParser.parseStatus(result, WalletPayoutManager.this.context);
							((MainFragmentActivity) WalletPayoutManager.this.context).updateBalanceText();
							verifyRow.setVisibility(View.GONE);
							if (responseParser.status.equals("2")) {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
							} else if (responseParser.status.equals("3")) {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showMessage(WalletPayoutManager.this.context, userSession
										.getMessage(), true);
								if (userSession.getPayoutVerificationType().equals("1")) { // Google account
									accountAuth.accountName = null;
								} else if (userSession.getPayoutVerificationType().equals("2")) {
									aa.f().c(); // Digits
								}
							} else {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								final ArrayList<Object> viewList = DialogHelper.showHtmlMessage(
										WalletPayoutManager.this.context, userSession.getMessage());
								final Dialog dialog = (Dialog) viewList.get(0);
								Button okBtn = (Button) viewList.get(1);
								okBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (responseParser.status.equals("1")) {
											userSession.setPayoutMobile(otpMobile); // Store the verified number
										}
										otpSent = false;
										dialog.dismiss();
									}
								});
							}
						}
					}
				});

	}

	/**
	 * Same flow as submitMrupeeOtp but against the verify-OTP path, and a null reply is handled
	 * only while the context is still set.
	 */
	private void submitOtp() {

		((MainFragmentActivity) context).showProgressDialog();

		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getVerifyOtpPath(),
				requestParams, new ResponseHandler() {

					@Override
					public void onResult(String result) {
						if (result == null) {
							if (WalletPayoutManager.this.context != null) {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showNoInternet(WalletPayoutManager.this.context);
							}
						} else {
							final ResponseParser responseParser = new ResponseParser();
							responseParser.parseStatus(result, WalletPayoutManager.this.context);
							((MainFragmentActivity) WalletPayoutManager.this.context).updateBalanceText();
							verifyRow.setVisibility(View.GONE);
							if (responseParser.status.equals("2")) {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
							} else if (responseParser.status.equals("3")) {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								DialogHelper.showMessage(WalletPayoutManager.this.context, userSession
										.getMessage(), true);
								if (userSession.getPayoutVerificationType().equals("1")) { // Google account
									accountAuth.accountName = null;
								} else if (userSession.getPayoutVerificationType().equals("2")) {
									aa.f().c(); // Digits
								}
							} else {
								((MainFragmentActivity) WalletPayoutManager.this.context).hideProgressDialog();
								final ArrayList<Object> viewList = DialogHelper.showHtmlMessage(
										WalletPayoutManager.this.context, userSession.getMessage());
								final Dialog dialog = (Dialog) viewList.get(0);
								Button okBtn = (Button) viewList.get(1);
								okBtn.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (responseParser.status.equals("1")) {
											userSession.setPayoutMobile(otpMobile); // Store the verified number
										}
										otpSent = false;
										dialog.dismiss();
									}
								});
							}
						}
					}
				});

	}

	/**
	 * Requests an OTP by posting the mobile and password body to the payout path. Status "1" sets
	 * otpSent; "3" shows the message and resets verification; every status except "2" and "3"
	 * shows an HTML message whose OK button, once otpSent is set, calls setupOtpFlow again to show
	 * the OTP step.
	 */
	private void sendOtp(final Offer selectedOffer) {

		((MainFragmentActivity) context).showProgressDialog();

		new RequestSender().postForm(context, userSession.getBaseUrl() + userSession.getPayoutPath(), requestParams,
				new ResponseHandler() {

					@Override
					public void onResult(String result) {

						if (result == null) {
							try {
								DialogHelper.showNoInternet(WalletPayoutManager.this.context);
							} catch (Exception nuee) {
								nuee.printStackTrace();
							}
						} else {

							final ResponseParser responseParser = new ResponseParser();
							responseParser.parseStatus(result, WalletPayoutManager.this.context);
							// verifyRow is hidden on any parsed reply and returns only through
							// setupOtpFlow.
							verifyRow.setVisibility(View.GONE);
							if (responseParser.status.equals("2")) {
								DialogHelper.showSessionExpired(WalletPayoutManager.this.context);
							} else {
								if (responseParser.status.equals("1")) {
									otpSent = true;
								} else if (responseParser.status.equals("3")) {
									DialogHelper.showMessage(WalletPayoutManager.this.context, userSession
											.getMessage(), true);
									if (userSession.getPayoutVerificationType().equals("1")) { // Google account
										accountAuth.accountName = null;
									} else if (userSession.getPayoutVerificationType().equals("2")) {
										aa.f().c(); // Digits
									}
								}
								if (!responseParser.status.equals("3")) {
									final ArrayList<Object> viewList = DialogHelper.showHtmlMessage(
											WalletPayoutManager.this.context, userSession.getMessage());
									final Dialog dialog = (Dialog) viewList.get(0);
									Button okBtn = (Button) viewList.get(1);
									okBtn.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											if (otpSent) {
												setupOtpFlow(selectedOffer);
											}
											dialog.dismiss();
										}
									});
								}
							}
						}
						((MainFragmentActivity) context).hideProgressDialog();
					}
				});

	}

	// Handles click actions for Product and Gift Cards
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.giftcardTV) {
				giftcardTab.setEnabled(false);
				productsTab.setEnabled(true);
				giftcardContainer.setVisibility(View.VISIBLE);
				productContainer.setVisibility(View.GONE);
				refreshGiftCards();

			} else if (v.getId() == R.id.productsTV) {
				giftcardTab.setEnabled(true);
				productsTab.setEnabled(false);
				giftcardContainer.setVisibility(View.GONE);
				productContainer.setVisibility(View.VISIBLE);
				filterProducts();
			}
		}
	};

	// Handles OnItemSelected calls for selecting country
	OnItemSelectedListener countrySelectListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if (userSession.isLoggedIn() || MainFragmentActivity.skipLogin || firstLoad) {
				firstLoad = false;
				if (!giftcardTab.isEnabled())
					refreshGiftCards();
				else if (!productsTab.isEnabled()) {
					selectedCountry = countrySpinner.getSelectedItem().toString();
					filterProducts();
				}
			} else {
				countrySpinner.setSelection(0);
				loginPrompt.show(true);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * One operator from the operators reply, kept as strings; the empty defaults give the
	 * placeholder entry an id of "".
	 */
	class Operator {
		String id = "";
		String name = "";
		String countryId = "";
		String checkMobile = "";

	}

	/**
	 * One recharge amount for an operator: value is the amount shown and sent, currency the code
	 * sent with it.
	 */
	class RechargeValue {
		String operatorId = "";
		String checkMobileAccepted = "";
		String currency = "";
		String value = "";
	}

	/**
	 * Spinner adapter over the shared operator list; every row has item id 0.
	 */
	class OperatorAdapter extends BaseAdapter {

		private ArrayList<Operator> operators;

		public OperatorAdapter(ArrayList<Operator> operators) {

			this.operators = operators;

		}

		@Override
		public Object getItem(int pos) {
			return getOperator(pos);
		}

		@Override
		public int getCount() {
			return operators.size();
		}

		public Operator getOperator(int position) {
			return operators.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {

			// The dropdown inflates a new row for every position and shows the operator name.
			View row = ((Activity) context).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item,
					null);
			Operator operator = getOperator(position);
			TextView tv1 = (TextView) row.findViewById(android.R.id.text1);
			tv1.setPadding(7, 7, 7, 7);
			tv1.setText(operator.name);
			return row;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds the name only when it inflates a new view; a view passed in is returned as it
			// is.
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_spinner, null);
				Operator operator = getOperator(position);
				TextView tv1 = (TextView) convertView.findViewById(R.id.text1);
				tv1.setPadding(7, 7, 7, 7);
				tv1.setText(operator.name);
			}
			return convertView;

		}
	}

	/**
	 * Spinner adapter over the shared recharge value list, showing each value string.
	 */
	class RechargeValueAdapter extends BaseAdapter {

		private ArrayList<RechargeValue> values;

		public RechargeValueAdapter(ArrayList<RechargeValue> values) {

			this.values = values;

		}

		@Override
		public Object getItem(int pos) {
			return getValue(pos);
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public RechargeValue getValue(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			// The dropdown inflates a new row for every position.
			View row = ((Activity) context).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item,
					null);
			RechargeValue value = getValue(position);
			TextView tv1 = (TextView) row.findViewById(android.R.id.text1);
			tv1.setPadding(7, 7, 7, 7);
			tv1.setText(value.value);
			return row;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Binds text only when it inflates a new view; a view passed in is returned as it is.
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_spinner, null);
				RechargeValue value = getValue(position);
				TextView tv1 = (TextView) convertView.findViewById(R.id.text1);
				tv1.setPadding(7, 7, 7, 7);
				tv1.setText(value.value);
			}
			return convertView;
		}
	}

	// Adapter for the RecyclerView of product offers
	class GiftCardAdapter extends RecyclerView.Adapter<GiftCardViewHolder> {

		private ArrayList<LinkedHashMap<String, Object>> offers;

		public GiftCardAdapter(ArrayList<LinkedHashMap<String, Object>> data) {

			offers = data;
			// Sets the manager's shared imageOptions, which addGiftCardRow also uses.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
		}

		@Override
		public void onBindViewHolder(GiftCardViewHolder arg0, int arg1) {
			bindOffer(arg0, arg1);
		}

		@Override
		public GiftCardViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
			return createOffer(arg0, arg1);
		}

		/**
		 * Tapping the icon opens the offer dialog for this card; the text is the first offer's
		 * goal type as HTML, and the image loads only for a non-blank url.
		 */
		public void bindOffer(GiftCardViewHolder vh, int position) {
			final LinkedHashMap<String, Object> offerMap = offers.get(position);
			vh.icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showOfferDialog((ArrayList<Offer>) offerMap.get("value"), offerMap);
				}
			});
			vh.description.setText(Html
					.fromHtml(((ArrayList<Offer>) offerMap.get("value")).get(0).goalType));
			String imgUrl = (String) offerMap.get("imgUrl");
			if (imgUrl != null && imgUrl.trim().length() > 0)
				ImageLoader.getInstance().displayImage(imgUrl, vh.icon, imageOptions);
		}

		@Override
		public int getItemCount() {
			return offers.size();
		}

		public GiftCardViewHolder createOffer(ViewGroup vg, int pos) {
			// Inflated with the parent but not attached, as RecyclerView attaches the holder's
			// view itself.
			View v = ((Activity) context).getLayoutInflater().inflate(R.layout.gift_pager_row, vg, false);
			return new GiftCardViewHolder(v);
		}

		/**
		 * Reuses settings_dialog with three of its rows hidden and the offer row shown. The first
		 * choice uses offer 0, the second offer 1 when the list has at least two; each marks
		 * pendingAction 3, stores selectedOffer and calls redeemGiftCard when verification returns
		 * 0. The dialog closes on either tap.
		 */
		private void showOfferDialog(final ArrayList<Offer> payoutOffers, LinkedHashMap<String, Object> offerMap) {

			final AlertDialogView dialog = new AlertDialogView(context, -2.0F, R.color.white, false);
			View holder = ((Activity) context).getLayoutInflater().inflate(R.layout.settings_dialog, null);
			LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.content_frame);
			parent.addView(holder);
			dialog.findViewById(R.id.tvChangePassword).setVisibility(View.GONE);

			dialog.findViewById(R.id.tvChangeName).setVisibility(View.GONE);

			dialog.findViewById(R.id.tvSecurePayout).setVisibility(View.GONE);

			dialog.setTitle(context.getString(R.string.payout_options));
			final TextView descriptionTV = (TextView) dialog.findViewById(R.id.textTitle);
			final ImageView icon = (ImageView) dialog.findViewById(R.id.dialogIV);
			final TextView firstOfferTV = (TextView) dialog.findViewById(R.id.tvUpdateAge);
			final TextView secondOfferTV = (TextView) dialog.findViewById(R.id.tvUpdateReferer);

			TableRow tr = (TableRow) dialog.findViewById(R.id.tr);

			tr.setVisibility(View.VISIBLE);
			final UserPrefs userSession = new UserPrefs(context);
			firstOfferTV.setText(context.getString(R.string.get_this_free));
			secondOfferTV.setText(context.getString(R.string.fifty_off));
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Open the url of the offer
					try {
						// The icon opens the first offer's link; a bad link or no app to open it
						// is caught and the dialog stays open.
						String offerOpenUrl = payoutOffers.get(0).link;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(offerOpenUrl));
						context.startActivity(i);
						dialog.dismiss();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});

			String imgUrl = (String) offerMap.get("imgUrl");
			if (imgUrl != null && imgUrl.trim().length() > 0)
				ImageLoader.getInstance().displayImage(imgUrl, icon, imageOptions);
			descriptionTV.setText(Html.fromHtml(payoutOffers.get(0).description));

			/* first offer */
			firstOfferTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (payoutOffers.size() > 0) {
						final Offer selectedOffer = payoutOffers.get(0);
						// Prevent fast multi-clicks
						firstOfferTV.setEnabled(false);
						firstOfferTV.postDelayed(new Runnable() {
							public void run() {
								firstOfferTV.setEnabled(true);
							}
						}, 5000);

						pendingAction = 3;
						WalletPayoutManager.this.selectedOffer = selectedOffer;

						int r = OfferClaimer.checkVerification(context, userSession, WalletPayoutManager.this);

						if (r == 0) {
							redeemGiftCard(selectedOffer);
						}
					}
					dialog.dismiss();
				}
			});

			/* second offer */
			secondOfferTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View a) {

					if (payoutOffers.size() > 1) {
						final Offer selectedOffer = payoutOffers.get(1);
						// Prevent fast multi-clicks
						secondOfferTV.setEnabled(false);
						secondOfferTV.postDelayed(new Runnable() {
							public void run() {
								secondOfferTV.setEnabled(true);
							}
						}, 5000);
						pendingAction = 3;
						WalletPayoutManager.this.selectedOffer = selectedOffer;

						int r = OfferClaimer.checkVerification(context, userSession, WalletPayoutManager.this);

						if (r == 0) {
							redeemGiftCard(selectedOffer);
						}
					}
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Holds the offer icon and description views of one product row.
	 */
	static class GiftCardViewHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		TextView description;

		public GiftCardViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.offerIV);
			description = (TextView) itemView.findViewById(R.id.descTV);
		}
	}

	/**
	 * One page per payout offer, each a card with a centered amount label.
	 */
	class PayoutPagerAdapter extends PagerAdapter {

		private ArrayList<Offer> payoutItems;

		public PayoutPagerAdapter(ArrayList<Offer> payoutLists) {
			payoutItems = payoutLists;
		}

		@Override
		public int getCount() {
			return payoutItems.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes 0.3 of the pager width, so three pages fill 0.9 of it and part of a
			// fourth shows.
			return 0.3f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final Offer offer = payoutItems.get(position);
			CardView finalView = new CardView(context);
			LinearLayout parent = new LinearLayout(context);
			parent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textView.setSingleLine();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
					R.dimen.abc_text_size_eleven));
			textView.setCompoundDrawablePadding(8);
			// A "mojo" or empty symbol shows the coin icon and the bare amount; otherwise the
			// offer's currencyLabel comes before the amount, or, with no label, the session symbol
			// in big text, e.g. "$" and 5 give "<big>$</big> 5".
			if (userSession.getCurrencySymbol().equalsIgnoreCase("mojo") || userSession.getCurrencySymbol().equals("")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						WalletPayoutManager.this.context.getResources().getDrawable(R.drawable.menu_coin), null, null,
						null);
				textView.setText("" + offer.amount);
			} else {
				if (offer.currencyLabel.length() > 0) {
					textView.setText(Html.fromHtml(offer.currencyLabel + offer.amount));
				} else {
					textView.setText(Html.fromHtml("<big>" + userSession.getCurrencySymbol() + "</big> " + offer.amount));
				}
			}

			// auto-setting font type
			FontHelper.applyPriceFont(textView, context);

			parent.addView(textView);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			finalView.addView(parent, lp);
			parent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks an offer payout as pending and stores the offer, then starts the
					// payout at once when verification returns 0.
					pendingAction = 2;
					selectedOffer = offer; // offer selected to payout

					int r = OfferClaimer.checkVerification(context, userSession, WalletPayoutManager.this);

					if (r == 0) {
						startPayout(offer);
					}
				}
			});
			((ViewPager) container).addView(finalView, 0);
			return finalView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reads the page title as a position; a null or negative title maps to POSITION_NONE.
			String strTitle = ((GiftPagerFragment) object).getPageTitle();
			int position = (strTitle != null) ? Integer.parseInt(strTitle) : PagerAdapter.POSITION_NONE;// -2
			if (position < 0)
				position = PagerAdapter.POSITION_NONE;
			return position;
		}
	}

	/**
	 * Gift card payout for product offers: requires a main balance at least equal to the offer
	 * amount and the "giftcard" pay mode, otherwise shows the matching message. The dialog asks
	 * for the password, or becomes a confirmation with a hidden "1" password when none is set, and
	 * posts through submitPayout.
	 */
	public void redeemGiftCard(final Offer selectedOffer) {

		((MainFragmentActivity) context).hideProgressDialog();
		if (userSession.getMainBalance() >= selectedOffer.amount) {
			if (selectedOffer.payMode.equals("giftcard")) {
				final AlertDialogView paypalDialog = new AlertDialogView(context, -2.0F, R.color.white, false);
				View paypalView = ((Activity) context).getLayoutInflater().inflate(R.layout.password_change, null);
				LinearLayout parent2 = (LinearLayout) paypalDialog.findViewById(R.id.content_frame);
				parent2.addView(paypalView);
				paypalDialog.setTitle(context.getString(R.string.payment_details));
				EditText payPalEmailField = (EditText) paypalDialog.findViewById(R.id.etoldPass);
				payPalEmailField.setVisibility(View.GONE);
				TextView payPalEmailTV = (TextView) paypalDialog.findViewById(R.id.tvoldpass);
				payPalEmailTV.setVisibility(View.GONE);
				final EditText payoutPasswordField = (EditText) paypalDialog.findViewById(R.id.etnewPass);
				final TextView payoutPasswordTV = (TextView) paypalDialog.findViewById(R.id.tvnewpass);
				payoutPasswordTV.setText(context.getString(R.string.enter_mojo_password));
				Button changeBtn = (Button) paypalDialog.findViewById(R.id.btChange);
				Button cancelBtn = (Button) paypalDialog.findViewById(R.id.btCancel);
				changeBtn.setText(context.getString(R.string.payout));
				changeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View paypalView) {

						// An empty password shows a toast and keeps the dialog open.
						if (!payoutPasswordField.getText().toString().equals("")) {
							requestParams = new ArrayList<NameValuePair>();
							requestParams.add(new BasicNameValuePair("user_id", userSession.getUserId()));
							requestParams.add(new BasicNameValuePair("pay_mode", selectedOffer.payMode));
							requestParams.add(new BasicNameValuePair("goalType", selectedOffer.goalType));
							requestParams.add(new BasicNameValuePair("password", payoutPasswordField.getText()
									.toString()));
							requestParams.add(new BasicNameValuePair("goalId", "" + selectedOffer.id));
							requestParams.add(new BasicNameValuePair("token", userSession.getToken()));
							requestParams.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
							requestParams.add(new BasicNameValuePair("emailVerified", userSession.getEmailVerified()));
							requestParams.add(new BasicNameValuePair("mailVerifedCode", userSession
									.getEmailVerifyCode()));
							requestParams.add(new BasicNameValuePair("mobile_verified", userSession
									.getMobileVerified()));
							requestParams.add(new BasicNameValuePair("mobile_code", userSession.getMobileCode()));
							submitPayout();
							paypalDialog.dismiss(); // Dismiss open dialog
						} else {
							Toast.makeText(context, context.getString(R.string.enter_valid_password), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View paypalView) {
						paypalDialog.dismiss(); // Dismiss open dialog
					}
				});
				if (userSession.isPasswordSet())
					paypalDialog.show();
				else {
					TextView dialogTitle = (TextView) paypalDialog.findViewById(R.id.dialogTitle);
					dialogTitle.setText(context.getString(R.string.information));
					payoutPasswordTV.setText(context.getString(R.string.want_payout));
					payoutPasswordField.setText("1");
					payoutPasswordField.setVisibility(View.GONE);
					paypalDialog.show();
				}
			} else {
				DialogHelper.showMessage(context, context.getString(R.string.update_app_avail_service_msg), true);
			}
		} else {
			DialogHelper.showMessage(context, context.getString(R.string.sufficient_mojo_msg), false);
		}
	}
}
