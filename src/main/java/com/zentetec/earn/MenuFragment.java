/*
 * Navigation drawer content holding task, payout, history, support and about rows, a profile
 * header, a logout icon and a coupon field. setUpDrawer must be given the DrawerLayout before
 * toggleDrawer and isDrawerOpen can act. Until then drawerLayout is null and both do nothing or
 * return false. Row taps go through onClick, which moves the highlight and calls onRowSelected to
 * show a fragment or the payout dialogs. Opening the drawer refreshes the profile picture, email
 * and name from UserPrefs. submitCoupon shows a progress dialog that both its handler and release
 * hide.
 */
package com.zentetec.earn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.DrawerHelper;
import com.zentetec.earn.utils.FontHelper;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MenuFragment extends CleanupFragment implements OnClickListener {
	private DrawerLayout drawerLayout;
	private View drawerView;
	private ActionBarDrawerToggle drawerToggle;
	private TextView taskRow;
	private TextView payoutRow;
	private TextView historyRow;
	private TextView supportRow;
	private TextView aboutRow;
	private EditText couponField;
	private TextView emailView;
	private TextView nameView;
	private ImageView profileImage;
	private DisplayImageOptions imageOptions;
	/**
	 * Created in onCreateView. The coupon submit and the drawer callbacks read it, so they depend
	 * on the view having been created.
	 */
	UserPrefs userPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list, null);
		userPrefs = new UserPrefs(getActivity());
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		profileImage = (ImageView) view.findViewById(R.id.ivProfile);
		// Both loading and failure show the bundled profile_pic. Loaded images are cached in
		// memory and on disk and fade in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.profile_pic)
				.showImageOnFail(R.drawable.profile_pic)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		TextView copyright = (TextView) view.findViewById(R.id.copyright);
		copyright.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a fixed web page with whatever app handles ACTION_VIEW.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://earnapp.example/"));
				startActivity(myIntent);
			}
		});
		taskRow = (TextView) view.findViewById(R.id.row_task);
		payoutRow = (TextView) view.findViewById(R.id.row_payout);
		historyRow = (TextView) view.findViewById(R.id.row_history);
		supportRow = (TextView) view.findViewById(R.id.row_support);
		aboutRow = (TextView) view.findViewById(R.id.row_about);
		emailView = (TextView) view.findViewById(R.id.emailId);
		nameView = (TextView) view.findViewById(R.id.nameTV);
		RelativeLayout profileRL = (RelativeLayout) view
				.findViewById(R.id.userDetailsRL);
		profileRL.setOnClickListener(profileClickListener);
		ImageView logoutView = (ImageView) view.findViewById(R.id.logoutIV);
		logoutView.setOnClickListener(logoutClickListener);

		// The task row starts highlighted as the default section.
		taskRow.setSelected(true);
		taskRow.setOnClickListener(this);
		payoutRow.setOnClickListener(this);
		historyRow.setOnClickListener(this);
		supportRow.setOnClickListener(this);
		aboutRow.setOnClickListener(this);
		FontHelper.applyTextFont(taskRow, this.getActivity());
		FontHelper.applyTextFont(payoutRow, this.getActivity());
		FontHelper.applyTextFont(historyRow, this.getActivity());
		FontHelper.applyTextFont(supportRow, this.getActivity());
		FontHelper.applyTextFont(aboutRow, this.getActivity());

		couponField = (EditText) view.findViewById(R.id.couponET);
		TextView couponButton = (TextView) view.findViewById(R.id.couponEnter);
		FontHelper.applyTextFont(couponButton, this.getActivity());
		FontHelper.applyTextFont(couponField, this.getActivity());
		FontHelper.applyCopyrightFont((TextView) view.findViewById(R.id.copyright),
				this.getActivity());
		couponButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty string is refused, so a code made only of spaces is still
				// sent.
				if (!couponField.getText().toString().equals(""))
					submitCoupon();
				else
					Toast.makeText(getActivity(), getString(R.string.no_coupon_msg), Toast.LENGTH_LONG).show();
			}
		});

	}

	public void setUpDrawer(int drawerId, DrawerLayout layout) {
		// When the fragment is not attached nothing is set up, and drawerLayout stays null.
		if (getActivity() != null) {
			drawerView = getActivity().findViewById(drawerId);
			drawerLayout = layout;
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
					GravityCompat.START);

			drawerToggle = new ActionBarDrawerToggle(getActivity(),
					drawerLayout, R.string.app_name, R.string.app_name) {

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);

					// Drawer callbacks can arrive after the fragment is detached, when
					// getActivity() would return null.
					if (MenuFragment.this.isAdded()) {
						getActivity().supportInvalidateOptionsMenu();

						DrawerHelper.onDrawerStateChanged(getActivity());
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					if (MenuFragment.this.isAdded()) {
						getActivity().supportInvalidateOptionsMenu();

						DrawerHelper.onDrawerStateChanged(getActivity());

						if (profileImage != null) {
							// Loads the stored profile URL only when it is not blank. Otherwise it
							// falls back to the bundled placeholder.
							if (userPrefs.getProfileImageUrl() != null
									&& userPrefs.getProfileImageUrl().trim().length() > 0
									&& !userPrefs.getProfileImageUrl().equals("")) {
								ImageLoader.getInstance()
										.displayImage(userPrefs.getProfileImageUrl(),
												profileImage, imageOptions);
							} else {
								profileImage.setImageResource(R.drawable.profile_pic);
							}
						}
						emailView.setText(userPrefs.getEmail());
						nameView.setText(userPrefs.getUserName());
					}
				}
			};

			// Posted so syncState runs after the current layout pass rather than during setup.
			drawerLayout.post(new Runnable() {
				@Override
				public void run() {
					drawerToggle.syncState();
				}
			});

			// setDrawerListener replaces any earlier listener, so calling setUpDrawer again swaps
			// in the new toggle.
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	public void toggleDrawer() {
		if (drawerLayout != null && drawerView != null) {
			if (isDrawerOpen())
				drawerLayout.closeDrawer(drawerView);
			else
				drawerLayout.openDrawer(drawerView);
		}
	}

	public boolean isDrawerOpen() {
		// Returns false before setUpDrawer has given a layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	@Override
	public void onClick(View v) {
		// Clearing every row before selecting the tapped one keeps at most one row highlighted.
		clearRowSelection();
		v.setSelected(true);
		onRowSelected(v.getId());
	}

	public void onRowSelected(int viewId) {
		if (getActivity() != null) {
			switch (viewId) {
			case R.id.row_task:
				TabsFragment tabs = new TabsFragment();
				// Page 0 is set before showing, so the tabs always open on the first page.
				tabs.currentPage = 0;
				((MainFragmentActivity) getActivity()).showFragment(tabs, true);
				break;
			case R.id.row_payout:
				// Closes the drawer without replacing the fragment. The payout manager is created
				// on the activity the first time and reused after that. hasEnoughBalance picks the
				// recharge dialog or the wallet dialog.
				toggleDrawer();
				MainFragmentActivity main = (MainFragmentActivity) getActivity();
				if (main.payoutManager == null)
					main.payoutManager = new WalletPayoutManager();
				if (main.hasEnoughBalance())
					main.payoutManager.showRechargeDialog(main, null);
				else
					main.payoutManager.showWalletDialog(main, false);
				break;
			case R.id.row_history:
				((MainFragmentActivity) getActivity()).showFragment(
						new HistoryFragment(), true);
				break;
			case R.id.row_support:
				((MainFragmentActivity) getActivity()).showFragment(
						new HelpFragment(), true);
				break;
			case R.id.row_about:
				((MainFragmentActivity) getActivity()).showFragment(
						new AboutFragment(), true);
				break;
			}
		}
	}

	/**
	 * Guarded by getActivity. The row fields are only assigned in onViewCreated.
	 */
	private void clearRowSelection() {
		if (getActivity() != null) {
			taskRow.setSelected(false);
			payoutRow.setSelected(false);
			historyRow.setSelected(false);
			supportRow.setSelected(false);
			aboutRow.setSelected(false);
		}
	}

	/**
	 * The progress dialog is shown before the request. The handler hides it only if the fragment
	 * is still attached.
	 */
	private void submitCoupon() {
		((MainFragmentActivity) getActivity())
				.showProgressDialog();

		String couponCode = couponField.getText().toString();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userPrefs.getUserId()));
		params.add(new BasicNameValuePair("code", couponCode));
		params.add(new BasicNameValuePair("token", userPrefs.getToken()));
		params.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));

		new RequestSender().postForm(getActivity(), userPrefs.getBaseUrl()
				+ userPrefs.getCouponPath(), params, new ResponseHandler() {

			@Override
			public void onResult(String json) {
				if (getActivity() != null) {
					if (json != null) {
						String jsonstatus = "";
						String jsonMessage = "";
						try {
							JSONObject obj = new JSONObject(json);
							jsonstatus = obj.optString("status");
							jsonMessage = obj.optString("message");
							// A trimmed status of "2" means the session expired. Any other status
							// only shows the message, and only when it is non-empty. Unparseable
							// JSON and a null response both show the no-internet dialog.
							if (jsonstatus.trim().equals("2")) {
								DialogHelper.showSessionExpired(getActivity());
							} else if (!jsonMessage.equals("")) {
								Toast.makeText(getActivity(),
										jsonMessage,
										Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							DialogHelper.showNoInternet(getActivity());
						}
					} else {
						DialogHelper.showNoInternet(getActivity());
					}
				}
				// The field is cleared after every response, whether or not the fragment is still
				// attached.
				couponField.setText("");
				if (getActivity() != null) {
					((MainFragmentActivity) getActivity())
							.hideProgressDialog();
				}
			}
		});
	}

	OnClickListener logoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogHelper.showLogoutConfirm(getActivity());

		}
	};
	OnClickListener profileClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((MainFragmentActivity) getActivity()).showFragment(
					new ProfileSettingsFragment(), true);
			// The profile screen matches no row, so all highlights are cleared.
			clearRowSelection();

		}
	};

	@Override
	public void release() {
		try {
			((MainFragmentActivity) getActivity())
					.hideProgressDialog();
		} catch (Exception e) {
		}
	}
}
