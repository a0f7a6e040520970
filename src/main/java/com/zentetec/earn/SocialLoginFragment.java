/*
 * A fragment that lists social sharing tasks fetched from the server for the current socialType
 * and rewards the user for sharing them on Facebook, Twitter or Google+. onResume calls loadTasks,
 * which refills the shared UserPrefs.tasks list behind the row adapter. Each row's buttons start a
 * sign-in or a share according to the static actionType. The outcome comes back through the
 * Facebook ShareDialog callback or through onActivityResult request codes, and a successful share
 * ends in claimShareReward. Sign-in callbacks post the user's profile through submitSocialProfile,
 * while itemId, shareUrl, shareTitle and the sign-in flags carry a task's data from the click to
 * these later callbacks.
 */
package com.zentetec.earn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.SocialTask;
import com.zentetec.earn.utils.UserPrefs;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The a(...) overloads at the end of the class implement these three interfaces:
 * buildGoogleApiClient registers this fragment for the first two, and a(Bundle) passes it as the
 * callback for the people request.
 */
public class SocialLoginFragment  extends CleanupFragment implements
		com.google.android.gms.common.api.c_2.b_2, com.google.android.gms.common.api.c_2.c_3 , com.google.android.gms.common.api.g<com.google.android.gms.plus.c_2.a_2> {

	private TextView emptyView;
	/**
	 * Id of the task whose button was last clicked; claimShareReward sends it as "id", so it must
	 * be set before a share result arrives.
	 */
	private String itemId;
	/**
	 * Never assigned in this class; it picks each row's share path (1 Facebook link, 2 Twitter, 3
	 * Google+, 4 direct claim) and which sign-in button a row shows.
	 */
	public static int actionType;
	/**
	 * Never assigned in this class; sent as "type" when loading tasks and as "socialType" with
	 * profiles and claims, and a null or empty value makes onResume pop back.
	 */
	public static String socialType;
	private ListView listView;
	private SocialRowAdapter adapter;
	private TwitterLoginButton twitterLoginButton;
	UserPrefs session;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Static copies of the clicked task's share data, read later by shareWithGooglePlus, which
	 * runs on another thread or after a sign-in result.
	 */
	private static String shareUrl;
	private static String shareTitle;
	/**
	 * Pending intent taken from the latest connection failure that was accepted;
	 * resolveSignInError launches it, and when it is null that method shows an error dialog
	 * instead.
	 */
	private PendingIntent signInIntent;
	/**
	 * Takes the values 0, 1 and 2: it is set to 2 just before the resolution intent starts, which
	 * makes a(ConnectionResult) ignore failures, and set to 1 after a successful resolution or a
	 * failed send, which makes the next failure launch resolution again.
	 */
	private int signInProgress;
	/**
	 * Error code from the latest accepted connection failure; createErrorDialog uses it to choose
	 * the dialog it builds.
	 */
	private int connectionErrorCode;
	private com.google.android.gms.common.api.c_2 googleApiClient;
	/**
	 * Set when a row starts Google sign-in; a(Bundle) submits the profile once and clears it, and
	 * a RESULT_OK under request code 5533 also clears it and starts the share.
	 */
	private boolean pendingSignIn = false;
	/**
	 * Builds the whole layout in code: a grey RelativeLayout holding the task list and a hidden
	 * empty-state text. The adapter wraps the shared UserPrefs.tasks list itself, so loadTasks
	 * only changes that list and then calls notifyDataSetChanged.
	 */
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = new RelativeLayout(getActivity());
		view.setBackgroundColor(getResources().getColor(R.color.light_grey));
		listView = new ListView(getActivity());
		session = new UserPrefs(getActivity());
		listView.setCacheColorHint(0);
		adapter = new SocialRowAdapter(getActivity(),
				UserPrefs.tasks);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(getResources()
				.getColor(R.color.light_grey));
		listView.setCacheColorHint(0);
		// A transparent divider whose height equals the list padding leaves even gaps between
		// rows; the bottom padding is 0 so the last row reaches the edge.
		listView.setDivider(getActivity().getResources().getDrawable(android.R.color.transparent));
		listView.setDividerHeight((int)getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material));
		listView.setSelector(android.R.color.transparent);
		listView.setPadding((int)getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), (int)getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), (int)getResources().getDimension(R.dimen.abc_action_bar_icon_vertical_padding_material), 0);
		view.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT));
		view.addView(listView, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT));
		emptyView = new TextView(getActivity());

		emptyView.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(getResources().getColor(
				R.color.app_text_color));
		// Stays hidden until loadTasks finds the task list empty after a response.
		emptyView.setVisibility(View.GONE);
		view.addView(emptyView);
		// Restores the sign-in state saved under "sign_in_progress"; without a saved state the
		// field keeps its default of 0.
		if (savedInstanceState != null) {
			signInProgress = savedInstanceState.getInt("sign_in_progress",
					0);
		}
		// The client is rebuilt with each view; onStart, which the fragment lifecycle runs after
		// onCreateView, calls b() on it, so it must exist by then.
		googleApiClient = buildGoogleApiClient();

		// Only the "facebook" type creates the CallbackManager and ShareDialog; for other types
		// callbackManager stays null, so rows skip registering the login callback and
		// onActivityResult skips forwarding to it.
		if (socialType != null) {
			if (socialType.equals("facebook")) {
				setupFacebookShare();
			}
		}
		return view;
	}

	@Override
	public void onPause() {
		// Hides any progress dialog left open by a click or a request when the fragment leaves the
		// screen.
		super.onPause();
		((MainFragmentActivity)getActivity()).hideProgressDialog();
	}

	/**
	 * Tasks are reloaded on every resume, which includes returning from a share or sign-in
	 * activity.
	 */
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) this.getActivity()).hideBottomBar();
		// Without a social type there is nothing to load, so the fragment pops itself off the back
		// stack when at least one entry is on it.
		if (socialType != null && !socialType.equals("")) {
			loadTasks();
		}
		else {
			MainFragmentActivity activity = (MainFragmentActivity) this.getActivity();
			if(activity.getSupportFragmentManager().getBackStackEntryCount() >= 1)
				activity.popBackFragment();
		}
		// Redraws at once from the list as it stands; the request callback redraws again once new
		// data arrives.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Posts userId, type, token and auth_token to the tasks path and shows the progress dialog
	 * until the response is handled.
	 */
	private void loadTasks() {
		((MainFragmentActivity)getActivity()).showProgressDialog();
		// Removing every element of the list from itself empties it, so old rows are gone even
		// when the request fails.
		UserPrefs.tasks.removeAll(UserPrefs.tasks);

		ArrayList<NameValuePair> specs = new ArrayList<NameValuePair>();
		specs.add(new BasicNameValuePair("userId", session.getUserId()));
		specs.add(new BasicNameValuePair("type", socialType));
		specs.add(new BasicNameValuePair("token", session.getToken()));
		specs.add(new BasicNameValuePair("auth_token",
				session.getAuthToken()));
		new RequestSender().postForm(getActivity(),
						(session.getBaseUrl() + session.getTasksPath()),
						specs, new ResponseHandler() {
							public void onResult(String response) {
								// A null response is treated as no connection; an exception thrown
								// while showing that dialog is only printed.
								if (response == null) {
									try {
										DialogHelper
												.showNoInternet(getActivity());

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									ResponseParser parser = new ResponseParser();
									// The response can arrive after the fragment has been
									// detached, and then nothing is parsed or shown.
									if(getActivity()!= null ){
										parser.parseSocialTasks(getActivity(),
												response);

										// Status "2" shows the session-expired dialog; status "1"
										// and every other status only redraw the list.
										if (parser.status.equals("2")) {
											DialogHelper
													.showSessionExpired(getActivity());
										} else if (parser.status.equals("1")) {
											adapter.notifyDataSetChanged();
										} else {
											adapter.notifyDataSetChanged();
										}

										// The empty message depends only on the list size after
										// parsing, so it also appears after a session-expired
										// reply that left the list empty.
										if (UserPrefs.tasks.size() <= 0) {
											emptyView
													.setText(getString(R.string.notask_available));
											emptyView
													.setVisibility(View.VISIBLE);
										} else {
											emptyView
													.setVisibility(View.GONE);
										}
									}
								}
								// The progress dialog is hidden whatever the outcome, as long as
								// an activity is still attached.
								if (getActivity() != null)
									((MainFragmentActivity)getActivity()).hideProgressDialog();

							}
						});

	}

	/**
	 * Binds each SocialTask to a recycled row through a RowHolder kept in the view tag; because
	 * rows are reused, getView sets every text, visibility and listener again on each call.
	 */
	class SocialRowAdapter extends ArrayAdapter<SocialTask> {
		/**
		 * Icons are cached in memory and on disk, follow EXIF orientation and fade in over 300 ms.
		 */
		private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();

		public SocialRowAdapter(Context context, ArrayList<SocialTask> tasks) {
			super(context, R.layout.list_row_social_layout, tasks);
		}

		/**
		 * Each row offers one path for its task: a Google or Facebook sign-in button when that
		 * service is not signed in, or the share button, whose click is dispatched on actionType.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// The session is recreated for each row so the currency name read below is current.
			session = new UserPrefs(SocialLoginFragment.this.getActivity());
			final SocialTask task = getItem(position);
			final RowHolder rowHolder;
			if (convertView == null) {
				rowHolder = new RowHolder();
				LayoutInflater inflater = (LayoutInflater) SocialLoginFragment.this.getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_row_social_layout,
						parent, false);
				rowHolder.titleView = (TextView) convertView
						.findViewById(R.id.tvApp);
				rowHolder.rewardView = (TextView) convertView
						.findViewById(R.id.tvreward);
				rowHolder.detailsView = (TextView) convertView
						.findViewById(R.id.tvDetails);
				rowHolder.selectButton = (TextView) convertView
						.findViewById(R.id.btSelect);
				rowHolder.iconView = (ImageView) convertView
						.findViewById(R.id.row_icon);
				rowHolder.difficultyView = (TextView) convertView.findViewById(R.id.tvDifficulty);
				rowHolder.difficultyView.setVisibility(View.GONE);
				rowHolder.googleButton = (SignInButton) convertView.findViewById(R.id.sign_in_button);
				rowHolder.facebookButton = (LoginButton) convertView.findViewById(R.id.login_button);
				rowHolder.twitterLoginView = (TwitterLoginButton) convertView.findViewById(R.id.twitter_login_button);
				convertView.setTag(rowHolder);
			} else {
				rowHolder = (RowHolder) convertView.getTag();
			}
			// The difficulty text is hidden on every bind, not only when the row is first
			// inflated.
			rowHolder.difficultyView.setVisibility(View.GONE);
			rowHolder.titleView.setText(task.name);
			rowHolder.detailsView.setText(task.details);
			rowHolder.selectButton.setText(getString(R.string.share_txt));
			// A currency name that is set and is not "mojo" (compared ignoring case) is shown
			// before the reward as HTML text, e.g. "Points" and "10" give "Points 10"; otherwise a
			// coin icon sits left of the bare reward.
			if (!session.getCurrencyName().equalsIgnoreCase("mojo")
					&& !session.getCurrencyName().equals("")) {
				rowHolder.rewardView.setText(Html.fromHtml(session
						.getCurrencyName() + " " + task.reward));
			} else {
				rowHolder.rewardView.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.menu_coin), null,
						null, null);
				rowHolder.rewardView.setText(task.reward);
			}

			// actionType 3 with d() false on the client shows the Google button, actionType 1 with
			// no current Facebook access token shows the Facebook button, and every other case
			// hides all sign-in buttons and shows the share button.
			try {
				if(actionType == 3 && !googleApiClient.d()){
					rowHolder.googleButton.setVisibility(View.VISIBLE);
					rowHolder.selectButton.setVisibility(View.GONE);
				}else if(actionType == 1 && AccessToken.getCurrentAccessToken() == null){
					rowHolder.facebookButton.setVisibility(View.VISIBLE);
					rowHolder.selectButton.setVisibility(View.GONE);
				}
				else{
					rowHolder.googleButton.setVisibility(View.GONE);
					rowHolder.facebookButton.setVisibility(View.GONE);
					rowHolder.twitterLoginView.setVisibility(View.GONE);
					rowHolder.selectButton.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The click listener disables the Facebook button and shows progress for 5000 ms, then
			// enables it again and hides progress if an activity is still attached.
			rowHolder.facebookButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rowHolder.facebookButton.setEnabled(false);
					((MainFragmentActivity) getActivity()).showProgressDialog();
					rowHolder.selectButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							rowHolder.facebookButton.setEnabled(true);
							if (getActivity() != null)
								((MainFragmentActivity) getActivity()).hideProgressDialog();
						}
					}, 5000);
				}
				
			});
			// The login callback can only be registered after setupFacebookShare has created
			// callbackManager.
			if(callbackManager != null)
				rowHolder.facebookButton.registerCallback(callbackManager, facebookCallback);
			
			// The click listener locks the Google button for 5000 ms; when e() on the client is
			// true it only shows a toast, and when d() is false it stores the task's share data
			// and id, sets pendingSignIn and calls resolveSignInError.
			rowHolder.googleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rowHolder.googleButton.setEnabled(false);
					((MainFragmentActivity) getActivity()).showProgressDialog();
					rowHolder.selectButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							rowHolder.googleButton.setEnabled(true);
							if (getActivity() != null)
								((MainFragmentActivity) getActivity()).hideProgressDialog();
						}
					}, 5000);
					// When d() is true and e() is false, the click does nothing past the timed
					// lock.
					if (googleApiClient.e()) {
						Toast.makeText(getContext(),
								getString(R.string.connecting_google_plus_msg),
								Toast.LENGTH_LONG).show();
					} else if(!googleApiClient.d()){
						shareTitle = task.shareTitle;
						shareUrl = task.shareUrl;
						itemId = task.id + "";
						pendingSignIn = true;
						rowHolder.googleButton.setEnabled(false);
						rowHolder.googleButton.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								rowHolder.googleButton.setEnabled(true);
								
							}
						}, 5000);
						resolveSignInError();
					}
				}
			});
			
			// In the a(k) overload a client is built from sessionResult.a and a request is made
			// through c().show; the nested a(k) handler submits the returned fields as a profile,
			// and the tweet composer then starts at once under request code 141.
			rowHolder.twitterLoginView.setCallback(new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.u>() {
				@Override
				public void a(com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.u> sessionResult) {

					com.twitter.sdk.android.core.n twitterApiClient = new com.twitter.sdk.android.core.n(sessionResult.a);
					twitterApiClient.c()
							.show(sessionResult.a.a(), false, false, false, new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.a.i>() {

								@Override
								public void a(com.twitter.sdk.android.core.r exception) {
								}

								@Override
								public void a(final com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.a.i> authData) {
									// These values are passed in submitSocialProfile's order of
									// name, dob, email, friend count, gender and location, with
									// dob and gender left empty.
									String name = authData.a.z.d;
									String email = authData.a.z.a;
									String friendCount = ""
											+ authData.a.z.b;
									String location = authData.a.z.c;

									submitSocialProfile(name,
											"", email, friendCount,
											"", location);
								}
							});
					// The composer intent is built from the task's title and URL; a
					// MalformedURLException from an invalid shareUrl is only printed, and then
					// nothing is started.
					try {
						Intent shareIntent = new com.twitter.sdk.android.tweetcomposer.o.a_2(
								SocialLoginFragment.this.getActivity()).a(
								task.shareTitle).a(
								new URL(task.shareUrl)).a();
						SocialLoginFragment.this.startActivityForResult(shareIntent, 141);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}

				@Override
				public void a(com.twitter.sdk.android.core.r exception) {
				}
			});

			// The share button is disabled and progress shown for 5000 ms; itemId is then set and
			// the click is dispatched on actionType.
			rowHolder.selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rowHolder.selectButton.setEnabled(false);
					((MainFragmentActivity) SocialLoginFragment.this.getActivity()).showProgressDialog();
					rowHolder.selectButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// For actionType 1 and 2 the delayed task leaves progress showing;
							// claimShareReward, onPause or release hides it later.
							if(actionType != 2 && actionType != 1 && SocialLoginFragment.this.getActivity() != null)
								((MainFragmentActivity) SocialLoginFragment.this.getActivity()).hideProgressDialog();
							rowHolder.selectButton.setEnabled(true);
						}
					}, 5000);
					// Stored before dispatch so a later claim sends this task's id, e.g. task 42
					// yields "42".
					itemId = task.id + "";
					switch (actionType) {
					case 2: {
						
						// The chosen Twitter button is kept so onActivityResult can forward
						// results to it; performClick starts that button's login, whose callback
						// above opens the composer.
						twitterLoginButton = rowHolder.twitterLoginView;
						rowHolder.twitterLoginView.performClick();
						
						break;
					}
					// Shares a fixed link through the ShareDialog, whose success callback claims
					// the reward; exceptions are only printed.
					case 1: {
						try {
							shareLink();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					// The title and URL are copied first because shareWithGooglePlus reads them
					// from static fields; it runs on a new thread because it downloads over HTTP,
					// and Android throws when networking is done on the main thread.
					case 3: {
						shareTitle = task.shareTitle;
						shareUrl = task.shareUrl;
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								shareWithGooglePlus();
							}
						}).start();
						
						break;
					}
					// Claims the reward at once, with no share step.
					case 4: {
						claimShareReward();
						break;
					}
					default:
						break;
					}

				}

			});

			// An icon is loaded only for a URL that is not blank after trimming.
			if (rowHolder.iconView != null && task.iconUrl != null
					&& task.iconUrl.trim().length() > 0) {
				ImageLoader.getInstance().displayImage(task.iconUrl, rowHolder.iconView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// After loading, the view's bounds follow the bitmap's aspect ratio.
						rowHolder.iconView.setAdjustViewBounds(true);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
					}
				});
			}
			return convertView;

		}

		private class RowHolder {
			TextView titleView;
			TextView rewardView;
			TextView selectButton;
			TextView difficultyView;
			TextView detailsView;
			ImageView iconView;
			SignInButton googleButton;
			LoginButton facebookButton;
			TwitterLoginButton twitterLoginView;
		}
	}

	/**
	 * Arguments are read by position: 0 full name, 1 dob, 2 email, 3 friend count, 4 gender, 5
	 * location; fewer than six throws ArrayIndexOutOfBoundsException. The Facebook callback passes
	 * (name, birthday, email, "", gender, ""), and the server's reply is ignored.
	 */
	private void submitSocialProfile(String... profileParams){

		ArrayList<NameValuePair> specs = new ArrayList<NameValuePair>();
		specs.add(new BasicNameValuePair("userId", session.getUserId()));
		specs.add(new BasicNameValuePair("socialType", socialType));
		specs.add(new BasicNameValuePair("fullName", profileParams[0]));
		specs.add(new BasicNameValuePair("email", profileParams[2]));
		specs.add(new BasicNameValuePair("friendsCount", profileParams[3]));
		specs.add(new BasicNameValuePair("gender", profileParams[4]));
		specs.add(new BasicNameValuePair("location", profileParams[5]));
		specs.add(new BasicNameValuePair("dob", profileParams[1]));
		specs.add(new BasicNameValuePair("token", session.getToken()));
		specs.add(new BasicNameValuePair("auth_token",
				session.getAuthToken()));
		new RequestSender().postForm(getActivity(),
						(session.getBaseUrl() + session.getProfilePath()),
						specs, new ResponseHandler() {
							public void onResult(String response) {
							}
						});
	}

	@Override
	public void release() {
		try{
			((MainFragmentActivity)getActivity()).hideProgressDialog();
		}catch(Exception e){
			
		}
	}

	/**
	 * The SDK is initialized before the CallbackManager is created; that manager serves both the
	 * ShareDialog and the rows' LoginButtons, and activity results reach it through
	 * onActivityResult.
	 */
	private void setupFacebookShare() {
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		shareDialog = new ShareDialog(getActivity());

		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				handleShareResult(result);
			}

			@Override
			public void onCancel() {

				Toast.makeText(getActivity(),
						"Facebook sharing cancelled.",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(FacebookException error) {
				Toast.makeText(getActivity(),
						"Sharing on Facebook failed. Try Again",
						Toast.LENGTH_SHORT).show();
				
			}

			private void handleShareResult(Sharer.Result result) {
				SocialLoginFragment.this.claimShareReward();
			}
		});
	}

	/**
	 * The shared content is fixed (app name, a store URL and a description) and does not use the
	 * task's shareUrl; the outcome reaches the callbacks set in setupFacebookShare.
	 */
	private void shareLink() {
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentTitle(getString(R.string.app_name))
		.setContentUrl(
				Uri.parse("https://play.google.com/store/apps/details?id=com.example.rewardly"))
				.setContentDescription(
						"Earn recharges on the go.")
						.build();
		shareDialog.show(content);

	}

	/**
	 * After a Facebook login succeeds, a Graph "me" request fetches the profile fields and posts
	 * them through submitSocialProfile; cancel and error only show a toast.
	 */
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {


		@Override
		public void onSuccess(LoginResult result) {
			handleLogin(result);
		}

		private void handleLogin(LoginResult result) {
			GraphRequest request = GraphRequest.newMeRequest(
					result.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object,
								GraphResponse response) {
							// optString returns an empty string for a missing field, so a field
							// the user did not grant is sent as empty.
							final String name = object.optString("name");
							final String email = object.optString("email");
							final String gender = object
									.optString("gender");
							final String birthdayStr = object
									.optString("birthday");
							final String friendCount = "";
							String location = "";

							submitSocialProfile(name, birthdayStr, email, friendCount,
									gender, location);
						}
					});

			// Without the "fields" parameter the me request would not name the fields read in
			// onCompleted.
			Bundle params = new Bundle();
			params.putString("fields", "id,name,email,gender, birthday");
			request.setParameters(params);
			// The request runs asynchronously, and the profile is submitted later from
			// onCompleted.
			request.executeAsync();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getActivity(), "Facebook login cancelled",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException e) {
			Toast.makeText(getActivity(), "Facebook login failed. Try Again",
					Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * Codes 141 (Twitter composer) and 5534 (Google+ share) claim the reward only on RESULT_OK,
	 * and 5533 handles Google sign-in. After the switch every result, whatever its code, is also
	 * passed to the Twitter button and the Facebook CallbackManager when they exist.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// tweet composer
		case 141: {
			// Any result other than RESULT_OK, including a cancel, only shows a failure toast.
			if (resultCode == Activity.RESULT_OK) {
				claimShareReward();
			}
			else {
				Toast.makeText(getActivity(),
						getString(R.string.sharing_failed), Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
		// Google+ share
		case 5534: {
			if (resultCode == Activity.RESULT_OK) {
				claimShareReward();
			}
			else {
				Toast.makeText(getActivity(),
						getString(R.string.msg_not_posted), Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Google sign-in resolution
		case 5533:
			// Success sets signInProgress to 1 so a later connection failure reopens resolution; a
			// failure resets it to 0.
			if (resultCode == Activity.RESULT_OK) {
				signInProgress = 1;

				// A sign-in started from a row then goes straight to the share, on a background
				// thread because shareWithGooglePlus downloads the image.
				if(pendingSignIn){
					pendingSignIn = false;
					(new Thread(new Runnable() {
						public void run() {
							shareWithGooglePlus();
						}
					})).start();
				}
			} else {
				signInProgress = 0;
			}
			// When e() is false, pendingSignIn is set again and b() is called, so a(Bundle) will
			// submit the profile.
			if(!googleApiClient.e()){
				pendingSignIn = true;
				googleApiClient.b();
			}
			break;
		}
		// The Twitter button is set only after a Twitter share click, so results arriving before
		// that skip this step.
		if(twitterLoginButton!= null)
			twitterLoginButton.onActivityResult(requestCode, resultCode, data);
		if(callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts userId, socialType, the current itemId, token and auth_token to the share-reward path,
	 * then acts on the JSON reply; a null reply shows the no-connection dialog, and progress is
	 * hidden in every case while attached.
	 */
	public void claimShareReward() {
		((MainFragmentActivity)getActivity()).showProgressDialog();
		final ArrayList<NameValuePair> specs = new ArrayList<NameValuePair>();
		specs.add(new BasicNameValuePair("userId", session.getUserId()));
		specs.add(new BasicNameValuePair("socialType", socialType));
		specs.add(new BasicNameValuePair("id", itemId));
		specs.add(new BasicNameValuePair("token", session.getToken()));
		specs.add(new BasicNameValuePair("auth_token",
				session.getAuthToken()));

		new RequestSender().postForm(getActivity(),
						(session.getBaseUrl() + session.getShareRewardPath()),
						specs, new ResponseHandler() {

							@Override
							public void onResult(String response) {
								if (response != null) {
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(response);
										// Status "2" means session expired; "0" shows the message,
										// or the app name when the message is empty; any other
										// status shows a share dialog when a link is present and a
										// plain message when it is not.
										if (jsonObject.getString("status")
												.equals("2")) {
											DialogHelper
													.showSessionExpired(getActivity());
										} else {
											String message = jsonObject
													.getString("message");
											// getString throws when "status" or "message" is
											// missing; the catch below prints it, and no dialog is
											// shown.
											if (jsonObject.getString("status")
													.equals("0")) {
												if (message.equals(""))
													message = getString(R.string.app_name);
												DialogHelper.showMessage(
														getActivity(), message,
														true);
											} else {
												// With status "1", message "", link "L" and text
												// "T", the message becomes a fixed prefix plus
												// share_txt and "L", the dialog shows it followed by
												// a newline and "L", and the share body is "T\nL".
												if (!jsonObject.optString(
														"link").equals("")) {
													String link = jsonObject
															.getString("link");
													final String text = jsonObject
															.getString("text");
													final String shareBody = text
															+ "\n"
															+ link;
													if (message.equals(""))
														message = "Rewardly "
														+ getString(R.string.share_txt)
														+ ": "
														+ link;
													// The result is read as [Dialog, yes Button, no
													// Button]; when it is null nothing more is shown.
													final ArrayList<Object> alertObjects = DialogHelper
															.showHtmlMessage(
																	getActivity(),
																	message + "\n" + link);
													if (alertObjects != null) {

														final Dialog alertDialog = (Dialog) alertObjects
																.get(0);

														Button yesButton = (Button) alertObjects
																.get(1);
														Button noButton = (Button) alertObjects
																.get(2);
														yesButton
														.setVisibility(View.VISIBLE);
														yesButton
														.setText(getString(R.string.share_txt));
														noButton.setVisibility(View.VISIBLE);
														noButton.setText(getString(R.string.cancel));

														yesButton
														.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																// Sends the reward text and link as plain text to
																// any app that handles ACTION_SEND, with a fixed
																// subject.
																Intent sharingIntent = new Intent(
																		Intent.ACTION_SEND);
																sharingIntent
																.setType("text/plain");

																sharingIntent
																.putExtra(
																		Intent.EXTRA_TEXT,
																		shareBody);
																sharingIntent
																.putExtra(
																		Intent.EXTRA_SUBJECT,
																		"Rewardly");
																startActivity(sharingIntent);
																alertDialog
																.dismiss();
															}
														});

														noButton.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(
																	View view) {
																alertDialog
																.dismiss();
															}
														});

													}
												} else {
													DialogHelper
													.showMessage(
															getActivity(),
															message, true);
												}
											}
										}

									} catch (Exception e) {
										// JSON errors are only printed, and the progress dialog
										// below is still hidden.
										e.printStackTrace();
									}
								} else {
									DialogHelper
									.showNoInternet(getActivity());
								}
								if (getActivity() != null)
									((MainFragmentActivity)getActivity()).hideProgressDialog();

							}
						});
	}
	
	/**
	 * b() is called on the client at every start; onStop below calls c() when d() or e() is true.
	 */
	@Override
	public void onStart() {
		super.onStart();
		googleApiClient.b();
	}
	
	/**
	 * c() is skipped when both d() and e() return false.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (googleApiClient.d() || googleApiClient.e()) {
			googleApiClient.c();
		}
	}
	
	/**
	 * The builder registers this fragment for both callback interfaces and adds plus.d.c with the
	 * options from plus.d.a_2.a().a(); b() returns the finished client.
	 */
	private com.google.android.gms.common.api.c_2 buildGoogleApiClient() {
		return new com.google.android.gms.common.api.c_2.a_2(getActivity())
		.a((com.google.android.gms.common.api.c_2.b_2) this)
		.a((com.google.android.gms.common.api.c_2.c_3) this)
		.a(com.google.android.gms.plus.d.c,
				com.google.android.gms.plus.d.a_2.a().a())
				.b();
	}
	
	/**
	 * Downloads the image at shareUrl into attachment.jpeg on external storage, then starts a
	 * Google+ share under request code 5534: with the image when the file has data, with text only
	 * when it does not, and with the URL as text if building the image intent throws. Both callers
	 * run it off the main thread.
	 */
	public void shareWithGooglePlus() {

		Uri uri = null;
		File file = null;
		FileOutputStream fout = null;
		InputStream in = null;
		HttpURLConnection c = null;
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			// Any earlier file is deleted and an empty one created, so a download that fails after
			// this point leaves a 0-byte file and the text-only path is taken.
			file = new File(sdCard, "attachment.jpeg");
			if (file.exists())
				file.delete();
			file.createNewFile();
			fout = new FileOutputStream(file);
			URL u = new URL(shareUrl.trim());
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Copies in 1 KB chunks until read returns -1 at end of stream, or 0.
			while ((len1 = in.read(buffer)) > 0) {
				fout.write(buffer, 0, len1);
			}
			// Closing here flushes the file before its length is checked; the second close in
			// finally has no effect on a stream that is already closed.
			fout.close();
			uri = Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) fout.close();
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null) c.disconnect();
		}

		try {
			if(shareTitle == null)
				shareTitle = "Rewardly";
			getActivity().getContentResolver();
			// file is still null when an exception came before it was created, e.g. when the
			// external storage directory cannot be used.
			if (file == null || file.length() <= 0) {
				Intent shareIntent = new com.google.android.gms.plus.e.a_2(
						getActivity()).a("text/plain")
						.a((CharSequence) shareTitle).a();
				startActivityForResult(shareIntent,
						5534);
			} else {
				// An exception from building or starting the image intent falls back to a
				// text-only intent that carries shareUrl.
				try {
					com.google.android.gms.plus.e.a_2 intentBuilder = new com.google.android.gms.plus.e.a_2(
							getActivity());
					intentBuilder.a((CharSequence) shareTitle);
					intentBuilder.b(uri);
					intentBuilder.a("image/jpg");
					startActivityForResult(intentBuilder.a(),
							5534);
				} catch (Exception e) {
					e.printStackTrace();
					com.google.android.gms.plus.e.a_2 intentBuilder = new com.google.android.gms.plus.e.a_2(
							getActivity());
					intentBuilder.a((CharSequence) shareTitle);
					intentBuilder.c(Uri.parse(shareUrl));
					intentBuilder.a("text/plain");
					startActivityForResult(intentBuilder.a(),
							5534);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The failure message is posted to the list view so it is shown on the UI thread,
			// since this method runs on a worker thread.
			listView.post(new Runnable() {
				public void run() {
					DialogHelper.showMessage(getActivity(),
							getString(R.string.sharing_failed), true);
				}
			});

		}
	}

	/**
	 * Reads the person from plus.d.g.a on the client, taking f() as the name and e() as the friend
	 * count, then starts a people request with this fragment as its callback. When a row sign-in
	 * is pending, it submits that name and count as a profile with every other field empty;
	 * signInProgress always ends at 0.
	 */
	@Override
	public void a(Bundle bundle) {
		Log.i("SocialShare", "onConnected");
		int friendCount = 0;
		String name = "";
		com.google.android.gms.plus.a.a.a_2 currentUser;
		// When plus.d.g.a returns null, the name stays "" and the count stays 0.
		if (com.google.android.gms.plus.d.g.a(googleApiClient) != null) {
			currentUser = com.google.android.gms.plus.d.g.a(googleApiClient);
			name = currentUser.f();
			friendCount = currentUser.e();

		}

		// The result of this request arrives in a(peopleResult) below.
		com.google.android.gms.plus.d.g.a(googleApiClient, null).a(this);

		// Clearing the flag first means a second callback does not submit the profile again.
		if(pendingSignIn){
			pendingSignIn = false;
			submitSocialProfile(name, "", "", ""+friendCount, "", "");
			
		}
		signInProgress = 0;
	}

	

	/**
	 * Logs c() from the result; unless signInProgress is 2, it keeps d() as the sign-in intent and
	 * c() as the error code.
	 */
	@Override
	public void a(ConnectionResult result) {
		Log.i("SocialShare",
				"onConnectionFailed: ConnectionResult.getErrorCode() = "
						+ result.c());

		// While a resolution activity is open (state 2), further failures are ignored so a second
		// one is not launched.
		if (signInProgress != 2) {
			signInIntent = result.d();
			connectionErrorCode = result.c();

			if (signInProgress == 1) {
				resolveSignInError();
			}
		}
	}
	
	/**
	 * Launches the saved intent from the activity with request code 5533, setting state 2 first;
	 * if sending fails it sets state 1 and calls b() again, so the next failure retries
	 * resolution.
	 */
	private void resolveSignInError() {
		if (signInIntent != null) {
			try {
				signInProgress = 2;
				getActivity().startIntentSenderForResult(signInIntent.getIntentSender(), 5533,
						null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.i("SocialShare", "Sign in intent could not be sent: "
						+ e.getLocalizedMessage());
				signInProgress = 1;
				googleApiClient.b();
			}
		} else {
			// With no intent saved yet, e.g. a click before any failure callback, the error dialog
			// built from connectionErrorCode is shown.
			createErrorDialog(0).show();
		}
	}
	    
	@Override
	public void a(com.google.android.gms.plus.c_2.a_2 peopleResult) {
		if (peopleResult.b().f() == 0) {
			peopleResult.c().c();
		} else {
			Log.e("SocialShare",
					"Error requesting visible circles: " + peopleResult.b());
		}
	}

	/**
	 * The handler's only action is to call b() on the client again.
	 */
	@Override
	public void a(int cause) {
		googleApiClient.b();
		
	}
	
	/**
	 * Id 0 builds a dialog from connectionErrorCode, and any other id returns a blank Dialog.
	 */
	private Dialog createErrorDialog(int dialogID) {
		Dialog alert = null;
			switch (dialogID) {
			case 0:
				// A recoverable code gets the Play services dialog under request code 5533, whose
				// cancel resets the state to 0; any other code gets an alert whose close button
				// logs the code and resets the state to 0.
				if (GooglePlayServicesUtil.isUserRecoverableError(connectionErrorCode)) {
					alert = GooglePlayServicesUtil.getErrorDialog(
						connectionErrorCode,
						getActivity(),
						5533,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Log.e("SocialShare",
										"Google Play services resolution cancelled");
								signInProgress = 0;
					}});
				}
				else {
					alert = new AlertDialog.Builder(getActivity())
					.setMessage("Google Play services is not available.  This application will close.")
					.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.e("SocialShare",
									"Google Play services error could not be resolved: "
											+ connectionErrorCode);
							signInProgress = 0;
						}
					}).create();
				}
				break;
			// No caller in this class passes any id other than 0.
			default:
				alert = new Dialog(getActivity());
			}
		return alert;
	}
}
