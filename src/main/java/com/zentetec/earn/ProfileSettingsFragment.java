/*
 * Shows and edits the signed-in user's profile settings: name, age, photo, password, secure mode,
 * referral code and payout email. refreshViews copies the stored values from UserPrefs into the
 * views on every resume and after a successful update. Each edit action first fills the shared
 * requestParams field with a new form list and then calls one sender method, which posts that list
 * to the base URL from UserPrefs plus an endpoint path. Every response callback except the
 * password-reset one treats status "2" as an expired session; the callbacks otherwise store
 * results in UserPrefs and report them with toasts or dialogs. Photo changes start a camera or
 * gallery activity with request codes 10 and 11, and onActivityResult uploads the returned file
 * path.
 */
package com.zentetec.earn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.MessageHelper;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.AlertDialogView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainFragmentActivity: onCreateView and release cast getActivity() to
 * it, and the progress dialog, action-bar height and bottom bar are all reached through it. Also
 * registered as the bottom bar's click listener in onResume.
 */
public class ProfileSettingsFragment extends CleanupFragment implements
		OnClickListener {

	private ImageView profileImage;
	/**
	 * Scratch form body shared by every request. Each action replaces it with a new list just
	 * before calling a sender method, and that method hands the current list to postForm, so the
	 * list must be filled before the call.
	 */
	private ArrayList<NameValuePair> requestParams;
	/**
	 * Built in onViewCreated and used by refreshViews and showPhotoDialog. It shows the default
	 * profile drawable while loading, for an empty URL and on failure, and it caches in memory and
	 * on disk.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Created in onCreateView; updateReferrer replaces it with a fresh instance built from the
	 * activity when its response arrives.
	 */
	private UserPrefs userPrefs;
	/**
	 * Read-only views. Each one is filled from UserPrefs by refreshViews; nameView and ageView
	 * change places with the matching EditText while that field is in edit mode.
	 */
	private TextView nameView, ageView, emailView, phoneView, dataUsageView,
			countryView;
	/**
	 * Only one of each text/edit pair is visible at a time; MessageHelper.swapViews switches
	 * between them, and saveEditedFields uses the visibility of these fields to tell which edits
	 * are still open.
	 */
	private EditText ageEdit, nameEdit;
	/**
	 * Cached here because the response callbacks need the activity to show and hide the progress
	 * dialog.
	 */
	private MainFragmentActivity mainActivity;
	/**
	 * Set to true when a camera or gallery result arrives.
	 */
	private boolean pictureChanged;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated without a parent, so its root layout params are not taken from
		// the container.
		View view = inflater.inflate(R.layout.setting_fragment, null);
		userPrefs = new UserPrefs(getActivity());

		mainActivity = (MainFragmentActivity) getActivity();
		LinearLayout parentLL = (LinearLayout) view.findViewById(R.id.parentLL);
		// Bottom padding equal to the action bar height keeps the end of the list clear of the bar
		// at the bottom of the screen.
		parentLL.setPadding(0, 0, 0, ((MainFragmentActivity) getActivity())
				.getActionBarHeight());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// These options are kept in a field so that the profile image on the page and the one in
		// the photo dialog use the same placeholders and fade-in.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.profile).showImageForEmptyUri(R.drawable.profile).showImageOnFail(R.drawable.profile).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

		nameEdit = (EditText) view.findViewById(R.id.nameET);
		ageEdit = (EditText) view.findViewById(R.id.ageET);

		profileImage = (ImageView) view.findViewById(R.id.userIV);

		nameView = (TextView) view.findViewById(R.id.nameTV);
		ageView = (TextView) view.findViewById(R.id.ageTV);
		emailView = (TextView) view.findViewById(R.id.emailTV);
		phoneView = (TextView) view.findViewById(R.id.phoneNumTV);
		dataUsageView = (TextView) view.findViewById(R.id.dataUsageTV);
		countryView = (TextView) view.findViewById(R.id.countryTV);

		// Every tappable row and the photo are routed to this fragment's onClick, which dispatches
		// on the view id.
		profileImage.setOnClickListener(this);

		TableRow passwordTR = (TableRow) view.findViewById(R.id.passwordTR);
		passwordTR.setOnClickListener(this);

		FrameLayout nameEnableFL = (FrameLayout) view
				.findViewById(R.id.nameFL);

		nameEnableFL.setOnClickListener(this);
		TableRow ageEnableTR = (TableRow) view
				.findViewById(R.id.ageTR);
		ageEnableTR.setOnClickListener(this);

		TextView referrerTV = (TextView) view.findViewById(R.id.referrerTV);
		referrerTV.setOnClickListener(this);

		TableRow secureTR = (TableRow) view.findViewById(R.id.secureModeTR);
		secureTR.setOnClickListener(this);

		TableRow paypalTR = (TableRow) view.findViewById(R.id.paypalSettingTR);
		paypalTR.setOnClickListener(this);

		// Enter in an edit field submits the change and closes edit mode
		OnKeyListener keyListener = new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				boolean handled = false;
				// Only ACTION_DOWN of Enter is consumed. Other keys, and the key-up event, return
				// false, so the EditText keeps its normal handling for them.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {

						// This saves any field still visible, the focused one among them, once, and
						// closes edit mode.
						saveEditedFields();
						handled = true;
					}
				}
				return handled;
			}
		};

		nameEdit.setOnKeyListener(keyListener);
		ageEdit.setOnKeyListener(keyListener);
	}

	@Override
	public void onResume() {

		super.onResume();
		// The flag and the bottom-bar calls are state on the host activity; this screen hides the
		// bar and takes over its listener each time it resumes.
		mainActivity.offersLoaded = true;
		mainActivity.hideBottomBar();
		mainActivity.bottomBarHelper.setListener(this);
		mainActivity.bottomBarHelper.clear();
		mainActivity.bottomBarHelper.refresh();

		// Re-reads every value from UserPrefs, so changes saved elsewhere while the fragment was
		// paused appear on return.
		refreshViews();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.userIV: {

			showPhotoDialog();
			break;
		}
		case R.id.passwordTR: {

			showPasswordDialog();
			break;
		}
		case R.id.nameFL: {

			// When the name field is closed, saveEditedFields runs first so that an open age edit
			// is saved and closed; only then does the name switch into edit mode. If the order
			// were swapped, saveEditedFields would see the name field visible and close it again
			// at once.
			if (nameEdit.getVisibility() == View.GONE) {

				saveEditedFields();

				MessageHelper.swapViews(nameView, nameEdit);
			} else {
				// A second tap while editing saves the name and leaves edit mode, just like
				// pressing Enter.
				saveEditedFields();

			}
			break;
		}

		case R.id.ageTR: {
			// Same toggle as the name row. Opening age edit mode first saves and closes any open
			// name edit.
			if (ageEdit.getVisibility() == View.GONE) {
				saveEditedFields();

				MessageHelper.swapViews(ageView, ageEdit);
			} else {
				saveEditedFields();

			}

			break;
		}

		case R.id.referrerTV: {

			showReferralDialog();
			break;
		}

		case R.id.secureModeTR: {
			showSecureModeDialog();
			break;
		}

		case R.id.paypalSettingTR: {
			showPaypalDialog();
			break;

		}
		default: {
		}

		}
	}

	// Request code 10: camera capture, 11: gallery pick
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 10 is the camera request started in showPhotoPickerDialog. The capture was told to
		// write to getCameraImagePath, so the same path is read back here rather than from data.
		// Only OK and CANCELED are handled; any other result code does nothing.
		if (requestCode == 10) {
			if (resultCode == getActivity().RESULT_OK) {
				pictureChanged = true;
				String path = userPrefs.getCameraImagePath();

				uploadPhoto(path);
			} else if (resultCode == getActivity().RESULT_CANCELED) {

				Toast.makeText(getActivity(),
						getString(R.string.something_wrong_msg),
						Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == 11) {
			if (resultCode == getActivity().RESULT_OK) {
				if (data != null) {

					pictureChanged = true;
					Uri selectedImage = data.getData();
					// The DATA column holds a file path for the picked media-store item;
					// uploadPhoto needs a path, not the content URI.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					// A provider may give no cursor or no row for the picked image: nothing to upload.
					String picturePath = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							picturePath = cursor.getString(columnIndex);
						}
						cursor.close();
					}
					if (picturePath == null) {
						Toast.makeText(getActivity(),
								getString(R.string.something_wrong_msg),
								Toast.LENGTH_LONG).show();
					} else {
						uploadPhoto(picturePath);
					}

				}
			}
		}
	}

	/**
	 * Closes every open edit field, age first and then name, saving each one before hiding its
	 * EditText. Edit mode closes even when saveAge or saveName refuses empty input; the text view
	 * still shows the stored value because nothing was written.
	 */
	private void saveEditedFields() {

		if (ageEdit.getVisibility() == View.VISIBLE) {

			saveAge();

			MessageHelper.swapViews(ageEdit, ageView);

			// The keyboard is hidden after each swap, so it also goes away when both fields were
			// open.
			DeviceUtils.hideKeyboard(getActivity());
		}

		if (nameEdit.getVisibility() == View.VISIBLE) {

			saveName();

			MessageHelper.swapViews(nameEdit, nameView);

			DeviceUtils.hideKeyboard(getActivity());
		}

	}

	@Override
	public void release() {

		if (getActivity() != null) {
			((MainFragmentActivity) getActivity()).hideProgressDialog();
		}
	}

	private void saveAge() {
		// Blank or whitespace-only input only shows a toast; no request is built.
		if (ageEdit.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.fields_compulsary_msg),
					Toast.LENGTH_LONG).show();
		} else {
			String age = ageEdit.getText().toString().trim();
			// Nothing is sent when the trimmed value matches the stored age; for example, stored
			// "25" and typed " 25 " trim to the same string, so no request is made. The stored age
			// is changed only in updateAge's callback, after the server returns status "1".
			if (!userPrefs.getAge().equals(age)) {
				requestParams = new ArrayList<NameValuePair>();
				requestParams
						.add(new BasicNameValuePair("userId", userPrefs
								.getUserId()));
				requestParams.add(new BasicNameValuePair("age", age));
				requestParams.add(new BasicNameValuePair("token", userPrefs
						.getToken()));
				requestParams.add(new BasicNameValuePair("auth_token",
						userPrefs.getAuthToken()));
				// The age is passed to the callback as well, so it can be written into UserPrefs
				// once the server accepts it.
				updateAge(age);

			}
		}
	}

	private void saveName() {

		if (nameEdit.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.fields_compulsary_msg),
					Toast.LENGTH_LONG).show();
		} else {
			String userName = nameEdit.getText().toString().trim();
			// As with age, the trimmed name is compared to the stored one and an unchanged name
			// sends no request; the stored name is updated in updateName's callback only on status
			// "1".
			if (!userPrefs.getUserName().equals(userName)) {
				requestParams = new ArrayList<NameValuePair>();
				requestParams
						.add(new BasicNameValuePair("userId", userPrefs
								.getUserId()));
				requestParams.add(new BasicNameValuePair("userName", userName));
				requestParams.add(new BasicNameValuePair("token", userPrefs
						.getToken()));
				requestParams.add(new BasicNameValuePair("auth_token",
						userPrefs.getAuthToken()));
				updateName(userName);

			}

		}
	}

	/**
	 * Builds the referral dialog in code: a row with the user's referral code and a share icon,
	 * plus an add-referrer button. The change button from custom_alert is hidden and its cancel
	 * button becomes Close.
	 */
	private void showReferralDialog() {

		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.referral_details));
		final LinearLayout dialogsLL = (LinearLayout) dialog
				.findViewById(R.id.dialogs);
		// The layout's own contents of the dialogs container are removed, so only the views added
		// below appear in it.
		dialogsLL.removeAllViews();
		final Button cancel = (Button) dialog.findViewById(R.id.btCancel);
		final Button change = (Button) dialog.findViewById(R.id.btChange);
		cancel.setText("   " + getString(R.string.close) + "   ");
		cancel.setEms(5);

		change.setVisibility(View.GONE);

		LinearLayout referrerCodeLL = new LinearLayout(getActivity());
		referrerCodeLL.setGravity(Gravity.CENTER);
		referrerCodeLL.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvReferrerCode = new TextView(getActivity());
		tvReferrerCode.setText(getString(R.string.referral_code));
		tvReferrerCode.setTextColor(Color.BLACK);
		ViewGroup.LayoutParams lpwwlleft = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tvReferrerCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
				.getDimension(
						R.dimen.abc_action_bar_default_padding_material));

		// Both dimensions are read in pixels from AppCompat resources and cast to int. They serve
		// as padding and margins for the code box, share icon and add button, so these stay in
		// proportion with the action bar.
		int actionBarSubtitleBottomPadding = (int) getResources()
				.getDimension(
						R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		int defaultPadding = (int) getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material);

		TextView tvReferrer = new TextView(getActivity());
		tvReferrer.setText(userPrefs.getReferralCode());

		tvReferrer.setPadding(defaultPadding, actionBarSubtitleBottomPadding,
				defaultPadding, actionBarSubtitleBottomPadding);
		tvReferrer.setTextColor(Color.BLACK);
		tvReferrer.setBackgroundResource(android.R.drawable.editbox_background_normal);
		ViewGroup.LayoutParams lpww = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tvReferrer.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
				.getDimension(
						R.dimen.abc_action_bar_default_padding_material));

		ImageView refererBtn = new ImageView(getActivity());
		refererBtn.setImageResource(R.drawable.share);
		refererBtn.setAdjustViewBounds(true);

		refererBtn.setPadding(actionBarSubtitleBottomPadding,
				actionBarSubtitleBottomPadding, actionBarSubtitleBottomPadding,
				actionBarSubtitleBottomPadding);
		refererBtn.setBackgroundResource(R.drawable.selector_transparent_grey);
		LinearLayout.LayoutParams lpwwl = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpwwl.setMargins(actionBarSubtitleBottomPadding, 0, 0, 0);

		// The share icon shares the referral link, as the referral screen does.
		refererBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.referal_msg) + " "
						+ userPrefs.getShareLink().replace("<ReferralCode>", userPrefs.getReferralCode()));
				startActivity(Intent.createChooser(share, getString(R.string.share_txt)));
			}
		});

		referrerCodeLL.addView(tvReferrerCode, lpwwlleft);
		referrerCodeLL.addView(tvReferrer, lpww);
		referrerCodeLL.addView(refererBtn, lpwwl);
		final TextView addReferrerButton = new TextView(getActivity());

		// This id lets the shared listener below route taps on this view to showAddReferrerDialog.
		// The listener belongs to this dialog only, so the settings row with the same id is not
		// affected.
		addReferrerButton.setId(R.id.referrerTV);
		addReferrerButton.setText(R.string.add_referer);
		addReferrerButton.setTextColor(Color.WHITE);
		addReferrerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
				.getDimension(
						R.dimen.abc_action_bar_default_padding_material));
		addReferrerButton.setBackgroundResource(R.drawable.setting_bg);
		addReferrerButton.setEms(7);
		addReferrerButton.setGravity(Gravity.CENTER);
		addReferrerButton.setPadding(actionBarSubtitleBottomPadding,
				actionBarSubtitleBottomPadding, actionBarSubtitleBottomPadding,
				actionBarSubtitleBottomPadding);
		LinearLayout.LayoutParams lpww2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpww2.setMargins(0, defaultPadding, 0, 0);
		lpww2.gravity = Gravity.CENTER_HORIZONTAL;

		dialogsLL.addView(referrerCodeLL, lpwwlleft);
		dialogsLL.addView(addReferrerButton, lpww2);

		// The dialog is shown before the listeners are attached. Both steps run on the UI thread
		// in this same call, so no tap can be handled in between.
		dialog.show();

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btCancel: {
					dialog.dismiss();
					break;
				}

				case R.id.referrerTV: {

					showAddReferrerDialog();
					dialog.dismiss();
					break;
				}
				default: {
				}
				}

			}
		};

		cancel.setOnClickListener(listener);

		// Once a referrer has been added, the button shows an "added" label on dark grey and gets
		// no click listener, so tapping it does nothing.
		if (userPrefs.isReferrerAdded()) {
			addReferrerButton.setText(getString(R.string.referer_added));
			addReferrerButton.setBackgroundColor(Color.DKGRAY);
		} else {
			addReferrerButton.setOnClickListener(listener);
		}
	}

	/**
	 * Reuses custom_alert's password layout: the new-password label and field are hidden, and the
	 * old-password pair is relabelled to take a referrer code. The code field uses a phone-style
	 * input type.
	 */
	private void showAddReferrerDialog() {
		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		final View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);

		dialog.setTitle(getString(R.string.add_referer));

		TextView textNewPass = (TextView) dialog.findViewById(R.id.tvnewpass);
		textNewPass.setVisibility(View.GONE);
		final EditText editNewPass = (EditText) dialog
				.findViewById(R.id.etnewPass);
		editNewPass.setVisibility(View.GONE);

		TextView textOld = (TextView) dialog.findViewById(R.id.tvoldpass);
		textOld.setText(getString(R.string.enter_referer_code));
		final EditText referrerEdit = (EditText) dialog
				.findViewById(R.id.etoldPass);
		referrerEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		referrerEdit.setText("");

		final Button add = (Button) dialog.findViewById(R.id.btChange);
		add.setText(getString(R.string.add));
		final Button cancel = (Button) dialog.findViewById(R.id.btCancel);

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The Add button is disabled against a second tap, and turned back on after an
				// empty submission so the user can try again.
				add.setEnabled(false);

				// The code is not trimmed, so a single space counts as input and is sent as
				// entered.
				if (referrerEdit.getText().toString().equals("")) {
					Toast.makeText(getActivity(),
							getString(R.string.fields_compulsary_msg),
							Toast.LENGTH_LONG).show();
					add.setEnabled(true);

				} else {
					requestParams = new ArrayList<NameValuePair>();
					requestParams.add(new BasicNameValuePair("userId",
							userPrefs.getUserId()));
					requestParams.add(new BasicNameValuePair("referral",
							referrerEdit.getText().toString()));
					requestParams.add(new BasicNameValuePair("token", userPrefs
							.getToken()));
					requestParams.add(new BasicNameValuePair("auth_token",
							userPrefs.getAuthToken()));

					// The dialog closes right after the request is sent; updateReferrer reports
					// the result with a toast.
					updateReferrer();
					dialog.dismiss();
				}

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Reuses the password_change layout. Its old-password field holds the payout email, prefilled
	 * from UserPrefs, and its new-password field holds the account password.
	 */
	private void showPaypalDialog() {
		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		final View dView = getActivity().getLayoutInflater().inflate(
				R.layout.password_change, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);

		dialog.setTitle(getString(R.string.paypal_details));

		final EditText emailEdit = (EditText) dialog
				.findViewById(R.id.etoldPass);
		final EditText passwordEdit = (EditText) dialog
				.findViewById(R.id.etnewPass);
		final TextView password = ((TextView) dialog
				.findViewById(R.id.tvnewpass));
		final TextView email = ((TextView) dialog.findViewById(R.id.tvoldpass));
		email.setText(getString(R.string.paypal_email));
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordEdit.setText("");
		emailEdit.setText(userPrefs.getPayoutEmail());
		((TextView) dialog.findViewById(R.id.tvnewpass))
				.setText(getString(R.string.mojo_password));

		final Button submit = (Button) dialog.findViewById(R.id.btChange);
		final Button cancel = (Button) dialog.findViewById(R.id.btCancel);

		submit.setText(getString(R.string.submit));

		// The password field is only needed while secure mode is on
		if (!userPrefs.isSecureMode()) {
			password.setVisibility(View.GONE);
			passwordEdit.setVisibility(View.GONE);
		}

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// This endpoint gets "user_id" where the other requests here send "userId". The
				// password value is always included and is empty when the password row is hidden.
				requestParams = new ArrayList<NameValuePair>();
				requestParams.add(new BasicNameValuePair("user_id", userPrefs
						.getUserId()));
				requestParams.add(new BasicNameValuePair("paypalEmail",
						emailEdit.getText().toString()));
				requestParams.add(new BasicNameValuePair("password",
						passwordEdit.getText().toString()));
				requestParams.add(new BasicNameValuePair("token", userPrefs
						.getToken()));
				requestParams.add(new BasicNameValuePair("auth_token",
						userPrefs.getAuthToken()));

				// The typed email goes to updatePaypalEmail so that its callback can store it, but
				// only on status "1".
				String newPaypal = emailEdit.getText().toString();
				updatePaypalEmail(newPaypal);

				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Asks for the old password only when UserPrefs says a password is already set; otherwise the
	 * old-password label, field and forgot link are hidden, so only a new password is asked for.
	 */
	private void showPasswordDialog() {

		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);
		dialog.setTitle(getString(R.string.change_password));
		final EditText oldPassword = (EditText) dialog
				.findViewById(R.id.etoldPass);
		final EditText newPassword = (EditText) dialog
				.findViewById(R.id.etnewPass);
		final Button btChange = (Button) dialog.findViewById(R.id.btChange);
		final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		final TextView tvForgot = (TextView) dialog
				.findViewById(R.id.tvForgotPwd);

		if (userPrefs.isPasswordSet()) {
			dialog.findViewById(R.id.tvoldpass)
					.setVisibility(View.VISIBLE);
			oldPassword.setVisibility(View.VISIBLE);
			tvForgot.setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.tvoldpass)
					.setVisibility(View.GONE);
			oldPassword.setVisibility(View.GONE);
			tvForgot.setVisibility(View.GONE);
		}

		tvForgot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The inner dialog variable below shadows the outer one; from here on, dismiss
				// calls close the reset confirmation, whose elements come back from the helper in
				// a list: the dialog at index 0, then OK and Cancel buttons.
				ArrayList<Object> args = DialogHelper.showHtmlMessage(
						getActivity(), getString(R.string.reset_password));

				final Button ok = (Button) args.get(1);
				final Button cancel = (Button) args.get(2);
				final Dialog dialog = (Dialog) args.get(0);
				cancel.setVisibility(View.VISIBLE);

				cancel.setText(getString(R.string.cancel));

				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						SharedPreferences prefsLogin = getActivity()
								.getSharedPreferences("Login",
										Context.MODE_PRIVATE);
						// The reset request uses the email saved under key "email" in the "Login"
						// preferences; if none is saved, an empty string is sent.
						String userEmail = prefsLogin.getString("email", "");

						requestParams = new ArrayList<NameValuePair>();
						requestParams.add(new BasicNameValuePair("email",
								userEmail));
						requestParams.add(new BasicNameValuePair("token",
								userPrefs.getToken()));
						requestParams.add(new BasicNameValuePair("auth_token",
								userPrefs.getAuthToken()));

						requestPasswordReset();
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});

		btChange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toast appears only when both fields are empty. If either one holds text, the
				// request is sent and the dialog closes.
				if (oldPassword.getText().toString().equals("")
						&& newPassword.getText().toString().equals("")) {
					Toast.makeText(getActivity(),
							getString(R.string.fields_compulsary_msg),
							Toast.LENGTH_LONG).show();

				} else {
					requestParams = new ArrayList<NameValuePair>();
					requestParams.add(new BasicNameValuePair("userId",
							userPrefs.getUserId()));
					requestParams.add(new BasicNameValuePair("oPass",
							oldPassword.getText().toString()));
					requestParams.add(new BasicNameValuePair("newPass",
							newPassword.getText().toString()));
					requestParams.add(new BasicNameValuePair("token", userPrefs
							.getToken()));
					requestParams.add(new BasicNameValuePair("auth_token",
							userPrefs.getAuthToken()));

					changePassword();
					dialog.dismiss();
				}
			}
		});

		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Previews the current profile image from its stored URL. Change closes this dialog and opens
	 * the camera/gallery picker; Cancel just closes it.
	 */
	private void showPhotoDialog() {
		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.display_image));

		// Hides the password-entry area of custom_alert so that only the image and the two buttons
		// are visible.
		dialog.findViewById(R.id.dialogs)
				.setVisibility(View.GONE);

		ImageView profileView = (ImageView) dialog.findViewById(R.id.userDPIV);
		final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setText("   " + getString(R.string.cancel) + "   ");
		btCancel.setEms(5);
		final Button btChange = (Button) dialog.findViewById(R.id.btChange);
		btChange.setText("   " + getString(R.string.change) + "   ");
		btChange.setEms(5);

		profileView.setVisibility(View.VISIBLE);

		ImageLoader.getInstance().displayImage(userPrefs.getProfileImageUrl(), profileView, imageOptions);

		dialog.show();

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btCancel: {
					dialog.dismiss();
					break;
				}
				case R.id.btChange: {
					dialog.dismiss();
					showPhotoPickerDialog();
					break;
				}
				default: {
				}
				}
			}
		};

		btCancel.setOnClickListener(listener);
		btChange.setOnClickListener(listener);
	}

	/**
	 * Reduces custom_alert to its camera and gallery buttons by hiding the password fields and the
	 * normal buttons. Each choice starts an activity with the request code that onActivityResult
	 * expects and then closes the dialog.
	 */
	private void showPhotoPickerDialog() {
		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);

		dialog.setTitle(getString(R.string.update_picture));

		dialog.findViewById(R.id.etoldPass)
				.setVisibility(View.GONE);

		dialog.findViewById(R.id.etnewPass)
				.setVisibility(View.GONE);

		dialog.findViewById(R.id.tvoldpass)
				.setVisibility(View.GONE);

		dialog.findViewById(R.id.tvnewpass)
				.setVisibility(View.GONE);

		dialog.findViewById(R.id.btChange).setVisibility(View.GONE);

		dialog.findViewById(R.id.btCancel).setVisibility(View.GONE);

		dialog.show();

		Button btCam = (Button) dialog.findViewById(R.id.btCam);
		Button btGal = (Button) dialog.findViewById(R.id.btGal);

		btCam.setVisibility(View.VISIBLE);
		btGal.setVisibility(View.VISIBLE);

		btCam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The same prefs path is read back in onActivityResult for code 10, so the two
				// places must keep using one value.
				String path = userPrefs.getCameraImagePath();

				File file = new File(path);
				Uri outputFileUri = Uri.fromFile(file);

				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						outputFileUri);

				startActivityForResult(takePictureIntent, 10);
				dialog.dismiss();
			}
		});

		btGal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// ACTION_PICK on the external images URI returns a content URI; onActivityResult
				// turns it into a file path through the media store.
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, 11);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The message depends on whether secure mode is currently on, but OK always leads to
	 * showSetPasswordDialog, which decides what to send.
	 */
	private void showSecureModeDialog() {
		String message;
		if (userPrefs.isSecureMode()) {
			message = getString(R.string.stop_secure_mode);
		} else {
			message = getString(R.string.start_secure_mode);
		}

		ArrayList<Object> dialogElements = DialogHelper.showHtmlMessage(
				getActivity(), message);

		// The helper returns its elements in a list with the dialog at index 0 and the two buttons
		// at 1 and 2; this method only sets the title and listeners and does not call show()
		// itself.
		final Dialog dialog = (Dialog) dialogElements.get(0);
		final Button ok = (Button) dialogElements.get(1);
		final Button cancel = (Button) dialogElements.get(2);

		ok.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);

		TextView dialogTitle = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		dialogTitle.setText(getString(R.string.secure_mode));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				showSetPasswordDialog();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// Builds the password dialog first, then shows a confirmation; the
	// confirmation either clears the password directly or opens the dialog
	private void showSetPasswordDialog() {

		final AlertDialogView dialog = new AlertDialogView(getActivity(),
				-2.0F, R.color.white, false);
		View dView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);

		LinearLayout frame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		frame.addView(dView);
		dialog.setTitle(getString(R.string.secure_application));

		dialog.findViewById(R.id.tvoldpass)
				.setVisibility(View.GONE);
		dialog.findViewById(R.id.etoldPass)
				.setVisibility(View.GONE);

		final EditText newPass = (EditText) dialog
				.findViewById(R.id.etnewPass);
		((TextView) dialog.findViewById(R.id.tvnewpass))
				.setText(getString(R.string.enter_password));

		final Button btSet = (Button) dialog.findViewById(R.id.btChange);
		final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);

		btSet.setText(getString(R.string.set));

		btSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty password only shows a toast and leaves the dialog open. The activity
				// check keeps getString and the Toast from running after detachment.
				if (newPass.getText().toString().equals("")) {

					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}

				} else {
					requestParams = new ArrayList<NameValuePair>();
					requestParams.add(new BasicNameValuePair("userId",
							userPrefs.getUserId()));
					requestParams.add(new BasicNameValuePair("password", newPass
							.getText().toString()));
					requestParams.add(new BasicNameValuePair("token", userPrefs
							.getToken()));
					requestParams.add(new BasicNameValuePair("auth_token",
							userPrefs.getAuthToken()));
					// The non-empty password goes to the secure-mode endpoint; that callback then
					// reloads the profile so the stored flags match the server.
					setSecurePassword();
					dialog.dismiss();
				}
			}
		});

		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The confirmation wording follows the current secure-mode flag.
		String message;
		if (userPrefs.isSecureMode()) {
			message = getString(R.string.remove_password_msg);
		} else {
			message = getString(R.string.secure_password_msg);
		}

		ArrayList<Object> dialogElements = DialogHelper.showHtmlMessage(
				getActivity(), message);

		final Dialog confirmDialog = (Dialog) dialogElements.get(0);
		final Button ok = (Button) dialogElements.get(1);
		final Button cancel = (Button) dialogElements.get(2);

		cancel.setVisibility(View.VISIBLE);

		cancel.setText(getString(R.string.cancel));
		ok.setText(getString(R.string.ok));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// When a password is set but secure mode is off, OK posts an empty password
				// straight away without opening the password dialog. In every other case, OK shows
				// the password dialog built above, so the user can enter one.
				if (userPrefs.isPasswordSet() && !userPrefs.isSecureMode()) {

					requestParams = new ArrayList<NameValuePair>();
					requestParams.add(new BasicNameValuePair("userId",
							userPrefs.getUserId()));
					requestParams.add(new BasicNameValuePair("password", ""));
					requestParams.add(new BasicNameValuePair("token", userPrefs
							.getToken()));
					requestParams.add(new BasicNameValuePair("auth_token",
							userPrefs.getAuthToken()));
					setSecurePassword();
				} else {
					dialog.show();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the whole profile again; the parser gets the response and the activity, and
	 * refreshViews then rereads UserPrefs. Called after a secure-mode change so that the views and
	 * flags follow the server.
	 */
	private void reloadProfile() {
		requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("userId", userPrefs.getUserId()));
		requestParams.add(new BasicNameValuePair("token", userPrefs.getToken()));
		requestParams
				.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
		mainActivity.showProgressDialog();
		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs.getBaseUrl()
				+ userPrefs.getProfileEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response != null) {
					ResponseParser parser = new ResponseParser();

					// If the fragment has detached, the response is dropped and neither the parser
					// nor the views are touched.
					if (getActivity() != null) {
						parser.parseProfile(response, getActivity());

						mainActivity.hideProgressDialog();

						// The parser's status field decides the outcome: "2" means the session has
						// expired, and any other value refreshes the views.
						if (parser.status.equals("2")) {
							DialogHelper.showSessionExpired(getActivity());
						} else {

							refreshViews();
						}
					}
				} else {

					// Null stands for a failed request. Exceptions from the helper, such as a
					// detached activity giving a null context, are caught and printed.
					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}
		});
	}

	private void updateReferrer() {

		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getUpdateProfileEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {
				if (response != null) {
					// A fresh UserPrefs is built here from the activity, and the field then holds
					// that instance.
					userPrefs = new UserPrefs(getActivity());
					JSONObject jo;
					String status = "";
					// A missing key reads as empty; bad JSON leaves status empty and shows the
					// something-wrong message.
					try {
						jo = new JSONObject(response);

						userPrefs.setMessage(jo
								.optString("message"));
						// The referrer counts as added only when "referal_updated" is exactly "1";
						// any other value or a missing key stores false.
						userPrefs.setReferrerAdded(jo
								.optString("referal_updated").equals("1"));

						status = jo.optString("status");
					} catch (Exception e) {
						userPrefs.setMessage(getString(R.string.something_wrong_msg));
					}

					// Status "2" means the session has expired. Any other status, including the
					// empty one left by bad JSON, shows the stored message as a toast.
					if (status.equals("2")) {

						DialogHelper.showSessionExpired(getActivity());

					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									userPrefs.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {

					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}
		});
	}

	private void updateAge(final String age) {

		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getUpdateProfileEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response != null) {
					// If the body is not JSON, jo stays empty, so status and message both read as
					// empty strings. The stored message then becomes empty and the toast shows no
					// text.
					JSONObject jo = new JSONObject();
					try {
						jo = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = jo.optString("status");
					userPrefs.setMessage(jo
							.optString("message"));

					if (status.equals("2")) {

						DialogHelper.showSessionExpired(getActivity());

					} else {

						// Only status "1" writes the new age to UserPrefs and redraws; any other
						// status leaves the stored age, and the view, unchanged.
						if (status.equals("1")) {

							userPrefs.setAge(age);
							refreshViews();
						}

						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									userPrefs.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {

					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			};

		});

	}

	private void updateName(final String userName) {
		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getUpdateProfileEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response != null) {
					// Same handling as updateAge: unparseable JSON gives empty status and message,
					// and only status "1" stores the name and refreshes.
					JSONObject jo = new JSONObject();
					try {
						jo = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = jo.optString("status");
					userPrefs.setMessage(jo
							.optString("message"));

					if (status.equals("2")) {

						DialogHelper.showSessionExpired(getActivity());

					} else {

						if (status.equals("1")) {
							userPrefs.setUserName(userName);
							refreshViews();
						}

						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									userPrefs.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {

					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}
		});
	}

	private void updatePaypalEmail(final String newPaypal) {

		// The progress dialog is hidden at the end of the callback on every path, after the null,
		// session or message branch has run.
		mainActivity.showProgressDialog();
		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getPaypalEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response == null) {
					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {
					ResponseParser parser = new ResponseParser();
					parser.parsePaypalUpdate(response, getActivity());
					if (parser.status.equals("2")) {

						DialogHelper.showSessionExpired(getActivity());
					} else {

						// The message comes from UserPrefs, which this method does not write; it
						// shows whatever parsePaypalUpdate or an earlier call left there. The
						// element at index 1 closes the dialog.
						ArrayList<Object> args = DialogHelper
								.showHtmlMessage(getActivity(),
										userPrefs
												.getMessage());

						final Dialog dialog = (Dialog) args.get(0);
						Button btCancel = (Button) args.get(1);

						btCancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						// The payout email is stored only when the server returns status "1", so
						// the next PayPal dialog prefills the accepted address.
						if (parser.status.equals("1")) {
							userPrefs.setPayoutEmail(newPaypal);
						}
					}

				}
				mainActivity.hideProgressDialog();
			}
		});
	}

	private void changePassword() {

		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getChangePasswordEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response == null) {
					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {
					ResponseParser parser = new ResponseParser();
					// The response is parsed only while the fragment is attached; a detached
					// fragment ignores it.
					if (getActivity() != null) {
						parser.parseResponse(response, getActivity());
						// A password set or changed is one the next change and the wallet ask for
						if (parser.status.equals("1")) userPrefs.setPasswordSet(true);

						if (parser.status.equals("2")) {

							DialogHelper.showSessionExpired(getActivity());
						} else {
							if (getActivity() != null) {
								Toast.makeText(getActivity(),
										userPrefs
												.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			}
		});
	}

	private void requestPasswordReset() {

		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs
				.getBaseUrl()
				+ userPrefs.getForgotPasswordEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {
				ResponseParser parser = new ResponseParser();
				if (response == null) {
					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {
					// The result is reported only as a toast of the stored message; this callback
					// has no session-expired branch.
					parser.parseForgotPassword(response, getActivity());

					if (getActivity() != null) {

						Toast.makeText(getActivity(),
								userPrefs
										.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}

			}
		});
	}

	/**
	 * Uploads the local file at path. The progress dialog shown here is hidden at the end of the
	 * callback on every path.
	 */
	private void uploadPhoto(String path) {
		mainActivity.showProgressDialog();
		RequestSender sender = new RequestSender();
		sender.uploadImage(getActivity(), path,
				new ResponseHandler() {

					@Override
					public void onResult(String response) {
						if (response != null) {
							ResponseParser parser = new ResponseParser();
							if (getActivity() != null) {
								parser.parseResponse(response, getActivity());

								// Status "2" is the expired session and "0" shows the stored
								// message in a dialog. Any other status is taken as success, and
								// refreshViews reloads the image from the stored URL.
								if (parser.status.equals("2")) {

									DialogHelper.showSessionExpired(getActivity());
								} else if (parser.status.equals("0")) {
									DialogHelper
											.showMessage(getActivity(),
													userPrefs
															.getMessage(),
													false);

								} else {
									refreshViews();
								}

							}

						} else {
							try {
								DialogHelper
										.showMessage(getActivity(),
												"Upload was unsuccessful. Please try again.",
												true);
							} catch (Exception e) {

								e.printStackTrace();
							}
						}
						mainActivity.hideProgressDialog();

					}
				});
	}

	private void setSecurePassword() {
		mainActivity.showProgressDialog();
		RequestSender sender = new RequestSender();
		sender.postForm(getActivity(), userPrefs.getBaseUrl()
				+ userPrefs.getSecureModeEndpoint(), requestParams, new ResponseHandler() {

			@Override
			public void onResult(String response) {

				if (response != null) {
					JSONObject jo = new JSONObject();
					try {
						jo = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// As in updateAge, a body that is not JSON reads as empty status and message.
					String status = jo.optString("status");
					userPrefs.setMessage(jo
							.optString("message"));

					if (status.equals("2")) {

						DialogHelper.showSessionExpired(getActivity());

					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									userPrefs
											.getMessage(),
									Toast.LENGTH_LONG).show();
						}
						// For every status except "2", the profile is fetched again, so the
						// secure-mode and password flags shown come from the server and not from
						// the request just sent.
						reloadProfile();
					}
				} else {

					try {
						DialogHelper.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mainActivity.hideProgressDialog();

			}
		});
	}

	/**
	 * Copies every stored value into the page, and into the edit fields, so that opening edit mode
	 * starts from the saved text. It needs onViewCreated to have run first, for the views and
	 * imageOptions.
	 */
	private void refreshViews() {
		nameView.setText(userPrefs.getUserName());
		nameEdit.setText(userPrefs.getUserName());
		ageView.setText(userPrefs.getAge());
		ageEdit.setText(userPrefs.getAge());
		dataUsageView.setText(userPrefs.getDataUsage());
		emailView.setText(userPrefs.getEmail());
		// The phone row shows the value of getMobileVerified.
		phoneView.setText(userPrefs.getMobileVerified());
		ImageLoader.getInstance().displayImage(userPrefs.getProfileImageUrl(), profileImage,
				imageOptions);
		// Fall back to the raw country code when no display name is known
		String localeCountry = new Locale("", userPrefs.getCountry())
				.getDisplayCountry().trim();
		String country;
		// A code such as "FR" gives a display name like "France" in an English locale; when the
		// lookup yields an empty name, the stored code is shown as it is.
		if (localeCountry.equals("")) {
			country = userPrefs.getCountry();

		} else {
			country = localeCountry;
		}

		countryView.setText(country);

	}

}
