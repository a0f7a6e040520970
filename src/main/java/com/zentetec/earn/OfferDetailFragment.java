/*
 * Shows one reward offer, held in the public offer field, and runs the install task for it.
 * onCreateView binds the views and builds the base instruction HTML. onResume reads the task
 * status saved in UserPrefs and either prompts about a running task, shows an in-review notice, or
 * stops a leftover service and leaves; otherwise it fills the views from offer, and for retention
 * offers or those flagged needsDetails it fetches fuller details. A tap on the install view leads
 * to startInstall, which saves the task into prefs, posts a start report on a background thread,
 * starts MyService and opens the tracking URL or market page. Cancelling a running task marks it
 * "fail", and reportStatus posts that status and clears the saved task.
 */
package com.zentetec.earn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CampaignInfo;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.utils.WebLauncher;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfferDetailFragment extends CleanupFragment{
	private ImageView appImageView;
	private TextView appNameView;
	private TextView installView;
	private TextView appDescView;
	private TextView appAmountView;
	private TextView detailedInstructionView;
	private TextView rewardView;
	private LinearLayout daysOffersLayout;
	private UserPrefs prefs;
	private ImageLoader imageLoader;
	/**
	 * Read by every display path; fetchOfferDetails overwrites its fields in place, and when it is
	 * null onResume leaves the screen instead of filling views.
	 */
	public CampaignInfo offer;
	/**
	 * Latest dialog opened by onResume or startInstall, kept so onPause can dismiss it.
	 */
	private Dialog dialog;
	String placeholder = new String();
	private LinearLayout parentLayout;
	/**
	 * Base step list built in onCreateView; fetchOfferDetails and reportStatus redisplay it, the
	 * former optionally with extra details appended.
	 */
	private String instructionsHtml;
	/**
	 * Set only when startInstall starts MyService; when it is null, stop paths fall back to
	 * MyService.runningIntent.
	 */
	public Intent serviceIntent = null;
	/**
	 * True when the currency name is "mojo" in any case or empty; chooses "<amount> <mojos>"
	 * labels over "<currency> <amount>", so currency "Coins" and reward "5" give "Coins 5".
	 */
	private boolean isMojo;
	private DisplayImageOptions imageOptions;
	/**
	 * With non-blank dialogText the install only starts from the dialog's OK button; otherwise it
	 * starts only once appDescView has text, so a tap before details are shown does nothing.
	 */
	OnClickListener installClickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			if (offer.dialogText!=null&&!offer.dialogText.trim().equals("")) {
				// The returned list is read by position: dialog at 0, OK button at 1, cancel
				// button at 2.
				final ArrayList<Object> list = DialogHelper.showHtmlMessage(getActivity(), offer.dialogText);
				final Dialog alertDialog = (Dialog) list.get(0);
				Button okButton = (Button) list.get(1);
				Button cancelButton = (Button) list.get(2);
				cancelButton.setVisibility(View.VISIBLE);
				okButton.setText(R.string.ok);
				cancelButton.setText(R.string.cancel);
				okButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The install starts before the dismiss, and the dialog closes either way.
						startInstall();
						alertDialog.dismiss();
					}
				});
				
				cancelButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						
					}
				});
			}else if(appDescView.getText().length()>0){
				// The view stays disabled for 5000 ms, so repeated taps in that window are
				// ignored.
				view.setEnabled(false);
				view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(view != null)
						view.setEnabled(true);
					}
				}, 5 * 1000);
				((MainFragmentActivity) getActivity()).showProgressDialog();
				startInstall();
			}
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.offer_desc_frag, null);
		((MainFragmentActivity)getActivity()).hideBottomBar();
		// Markup is used because the text goes through Html.fromHtml; the app name comes from
		// resources.
		instructionsHtml = "1. Click the button to be redirected to download the app.<br>"
			+"2. Install and open the app.<br>"
			+"3. Return to <b>" + getString(R.string.app_name) + "</b> to get credit for installing the app.";
		((MainFragmentActivity)getActivity()).bottomBarHelper.reset();
		prefs = new UserPrefs(getActivity());
		// Computed once per view creation, so a later currency change only shows after the view is
		// rebuilt.
		isMojo = prefs.getCurrencyName().equalsIgnoreCase("mojo")
				|| prefs.getCurrencyName().equals("");
		// The header logo shows while loading and on failure; images are cached in memory and on
		// disk and fade in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.mojologo_header).showImageOnFail(R.drawable.mojologo_header)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
		
		rewardView = (TextView) view.findViewById(R.id.appRewardTV);
		
		appImageView = (ImageView) view.findViewById(R.id.appImageIV);
		installView = (TextView) view.findViewById(R.id.installTV);
		installView.setOnClickListener(installClickListener);
		daysOffersLayout = (LinearLayout) view.findViewById(R.id.daysOffersLL);
		appAmountView = (TextView)view.findViewById(R.id.appAmountTV);
		appNameView = (TextView) view.findViewById(R.id.appNameTV);
		appDescView = (TextView) view.findViewById(R.id.appDescTV);
		imageLoader = ImageLoader.getInstance();
		detailedInstructionView = (TextView)view.findViewById(R.id.detailedInstructionTV);
		parentLayout = (LinearLayout)view.findViewById(R.id.parentLL);
		detailedInstructionView.setText(Html.fromHtml(instructionsHtml));
		
		// Removing a list from itself empties the shared static cachedItems each time this view is
		// created.
		UserPrefs.cachedItems.removeAll(UserPrefs.cachedItems);
		int navBarHeight=((MainFragmentActivity)getActivity()).getActionBarHeight();
		// Pads the bottom of the content by the action bar height.
		parentLayout.setPadding(0, 0, 0, navBarHeight);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity)getActivity()).hideBottomBar();
		// Three cases: "start" prompts about the running task and skips filling views; "complete"
		// or "fail" shows the in-review notice and still fills views; any other status stops a
		// leftover service and leaves the screen.
		if(prefs.getTaskStatus().equals("start")){
			final ArrayList<Object> list = DialogHelper.showHtmlMessage(getActivity(), getString(R.string.complete_current_task));
			final Dialog alertDialog = (Dialog) list.get(0);
			dialog = alertDialog;
			Button okButton = (Button) list.get(1);
			Button cancelButton = (Button) list.get(2);
			cancelButton.setText(getString(R.string.cancel_task));
			okButton.setText(getString(R.string.ok));
			cancelButton.setVisibility(View.VISIBLE);
			// OK stops the service but leaves the status at "start", so the prompt returns on the
			// next resume.
			okButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// This fragment's own intent is preferred; runningIntent covers a service this
					// instance did not start.
					if(serviceIntent!=null)
						getActivity().stopService(serviceIntent);
					else if(MyService.runningIntent!=null)
						getActivity().stopService(MyService.runningIntent);
					alertDialog.dismiss();
				}
		});
			
			cancelButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					if(serviceIntent!=null)
						getActivity().stopService(serviceIntent);
					else if(MyService.runningIntent!=null)
						getActivity().stopService(MyService.runningIntent);
					// The status must be "fail" before reportStatus, which sends
					// prefs.getTaskStatus() as the status value.
					prefs.setTaskStatus("fail");
					reportStatus();
				}
		});
		}else{
		if(prefs.getTaskStatus().equals("complete")||prefs.getTaskStatus().equals("fail")){
			final ArrayList<Object> list = DialogHelper.showHtmlMessage(getActivity(), getString(R.string.task_completed_inreview));
			final Dialog alertDialog = (Dialog) list.get(0);
			dialog = alertDialog;
			Button okButton = (Button) list.get(1);
			okButton.setText(getString(R.string.ok));
			// Not cancelable, so the only way out is OK, which clears the status.
			alertDialog.setCancelable(false);
			okButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Clearing the status stops this notice from reappearing; the screen is left
					// by popping the back stack, or by showing TabsFragment when the stack is
					// empty.
					prefs.setTaskStatus("");
					if (((MainFragmentActivity) getActivity())
							.getSupportFragmentManager()
							.getBackStackEntryCount() > 0) {
						getActivity().onBackPressed();
						
					} else
						((MainFragmentActivity) getActivity()).showFragment(
								new TabsFragment(), false);
					alertDialog.dismiss();
				}
		});
			
		}else{
			// The early returns skip filling the views, since the screen is being left.
			if(serviceIntent!=null){
				getActivity().stopService(serviceIntent);
				getActivity().onBackPressed();
				
				return;
			}else if(MyService.runningIntent!=null){
				getActivity().stopService(MyService.runningIntent);
				getActivity().onBackPressed();
				return;
			}
				
		}
		if(offer==null){
			if (((MainFragmentActivity) getActivity())
					.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().onBackPressed();
				
			} else
				((MainFragmentActivity) getActivity()).showFragment(
						new TabsFragment(), false);
		}else{
		
		// The fetch is asynchronous: the views are filled now from the current offer and filled
		// again when the response arrives.
		if(offer.retention||offer.needsDetails)
			fetchOfferDetails();
		appDescView.setText(offer.appDesc);		
		// With isMojo and totalReward "50" this reads "<install_open_get> 50 <mojos>".
		installView.setText(Html.fromHtml(getString(R.string.install_open_get)+" "+
				(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)));
		
		appNameView.setText(offer.appName.trim());
		imageLoader.displayImage(offer.imageUrl, appImageView,imageOptions);
		rewardView.setText(Html.fromHtml(isMojo?offer.reward+" "+"Mojo":prefs.getCurrencyName()+" "+offer.reward));
		// "1" appends the file size, e.g. "<earn> 50 <mojos> & 12MB"; any other value omits it.
		if(offer.appInstallData.equals("1"))
			appAmountView.setText(Html.fromHtml(getString(R.string.earn)+" "+
					(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)+" & "+offer.fileSize));
		else
			appAmountView.setText(Html.fromHtml(getString(R.string.earn)+" "+(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)));
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the latest dialog from staying open across the pause.
		if(dialog!=null&&dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * An installed package only gets a notice whose OK shows TabsFragment. Otherwise the task is
	 * recorded, reported and launched in that order, so MyService is running before the user
	 * leaves for the store or tracking page.
	 */
	private void startInstall() {
		
		if(offer!=null){
			if (DeviceUtils.isPackageInstalled(offer.packageName,getActivity())) 
			{
				ArrayList<Object> list = DialogHelper.showHtmlMessage(getActivity(), getString(R.string.already_app_installed));
				dialog = (Dialog) list.get(0);
				Button okButton = (Button) list.get(1);
				okButton.setText(getString(R.string.ok));
				okButton.setOnClickListener(new OnClickListener() {
				
					@Override
					public void onClick(View v) {
						((MainFragmentActivity) getActivity()).showFragment(
								new TabsFragment(), false);
					}
			});
			}else { 
			// Task details are saved only when no task is running, so a running task's package,
			// campaign and reward stay in prefs.
			if(!prefs.isTaskRunning()){
				prefs.setCurrentPackage(offer.packageName);
				prefs.setTaskTitle(offer.taskTitle);
				prefs.setTaskNote(offer.taskNote);
				prefs.setCategory(offer.category);
				prefs.setOfferType(offer.offerType);
				prefs.setCampaignId(offer.campaignId);
				// A null or non-numeric reward throws here, before any report, service start or
				// launch.
				prefs.setReward(Float.parseFloat(offer.reward));
			}
			// A new click id is made on every call, e.g. "42-abc-<millis>-<clone number>" for user
			// 42 and campaign abc.
			prefs.setClickId(prefs.getUserId() + "-" + offer.campaignId + "-"
					+ System.currentTimeMillis()+"-"+getString(R.string.mojo_clone_number));
	
			DeviceUtils.isNetworkConnected(getActivity());

				// Report the task start to the server in the background
				final Context context = getActivity();
				// Runs off the main thread because the HTTP call blocks; it uses the context
				// captured above, and any failure is only printed, so the install flow continues
				// regardless.
				new Thread(new Runnable() {

					@Override
					public void run() {
						TelephonyManager tm = (TelephonyManager) context.getSystemService(
								Context.TELEPHONY_SERVICE);
						String imei = tm.getDeviceId();
						
						String manufacturer = android.os.Build.MANUFACTURER;
						String model = android.os.Build.MODEL;
					    
					    String deviceIMEI, country;
						
						deviceIMEI = imei;
						// When the telephony device id is null, the Android secure ID is sent in
						// its place.
						if (deviceIMEI == null) {
							deviceIMEI = Settings.Secure.getString(context.getContentResolver(),
									Settings.Secure.ANDROID_ID);
						}
						

						// When the SIM country is empty, the locale's country is sent instead.
						country=tm.getSimCountryIso();
						if(country==""||country.length()==0){
							country=context.getResources().getConfiguration().locale.getCountry();
						}
						List<NameValuePair> nvp = new ArrayList<NameValuePair>();
						nvp.add(new BasicNameValuePair("deviceName", manufacturer));
						nvp.add(new BasicNameValuePair("deviceModel", model));
						nvp.add(new BasicNameValuePair("imei", deviceIMEI));
						nvp.add(new BasicNameValuePair("userId", prefs.getUserId()));
						// Read from prefs, so it is the running task's campaign when one was
						// already running, not necessarily this offer's.
						nvp.add(new BasicNameValuePair("campId", prefs.getCampaignId()));
						nvp.add(new BasicNameValuePair("location", country));
						nvp.add(new BasicNameValuePair("status", "start"));
						nvp.add(new BasicNameValuePair("token", prefs.getToken()));
						nvp.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
						nvp.add(new BasicNameValuePair("data_type", DeviceUtils.networkType+""));
						if(prefs.getClickId()!="")
						nvp.add(new BasicNameValuePair("uniqueId", prefs.getClickId()));
						
						try {
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(prefs.getBaseUrl() + prefs.getStartTaskPath());
							httppost.setEntity(new UrlEncodedFormEntity(nvp));

							HttpResponse response = httpclient.execute(httppost);
							HttpEntity resEntity = response.getEntity();
							// The body is read and discarded so the response is consumed before
							// the connection manager shuts down.
							EntityUtils.toString(resEntity);
							httpclient.getConnectionManager().shutdown();
							
						} catch (Exception e) {
							e.printStackTrace();
						}

						
					}
				}).start();
				// A non-empty tracking URL is opened instead of the market page.
				if (offer.clientTrackingUrl.length() > 0) {
					try {
						// //////START BACKGROUND SERVICE//////
						prefs.setServiceRunning(true);
						serviceIntent = new Intent(getActivity(), MyService.class);
						getActivity().startService(serviceIntent);
						// //////START BACKGROUND SERVICE//////
						String clientUrl = offer.clientTrackingUrl;
						// Both placeholder styles are replaced, so "...?sub={click_id}" and
						// "...?sub=[click_id]" both get the click id.
						clientUrl = clientUrl.replace("{click_id}",
								prefs.getClickId());
						clientUrl=clientUrl.replace("[click_id]",
								prefs.getClickId());
						Uri uri = Uri.parse(clientUrl);
						// A webLink of 1 hands the URL to an outside activity; any other value
						// opens it through WebLauncher.
						if(offer.webLink==1){
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							getActivity().startActivity(intent); 
						}else{
							WebLauncher.getInstance(getActivity()).openUrl(clientUrl);
						}
					} catch (Exception e) {
						// Any exception in this block, including one from startService, shows the
						// server-error toast; the service may already be running by then.
						Toast.makeText(getActivity(),
								getString(R.string.server_error), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// //////START BACKGROUND SERVICE//////
					prefs.setServiceRunning(true);
					serviceIntent = new Intent(getActivity(), MyService.class);
					getActivity().startService(serviceIntent);
					// //////START BACKGROUND SERVICE//////
					Uri uri = Uri.parse("market://details?id="
							+ prefs.getCurrentPackage());
					Intent intent = null;
					try {
						intent = new Intent(Intent.ACTION_VIEW, uri);
						getActivity().startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								getString(R.string.server_error), Toast.LENGTH_LONG)
								.show();
					}
				}
			
			}
		}

	}

	/**
	 * Hides the progress dialog; any exception, such as from a null activity, is ignored.
	 */
	@Override
	public void release() {
		try {
			((MainFragmentActivity)getActivity()).hideProgressDialog();
		}catch (Exception e) {
		}
		
	}
	/**
	 * Posts the session tokens, user id and this offer's campaign id. Status "2" shows the
	 * session-expired dialog, "1" refreshes offer and the views, and any other status changes
	 * nothing. A null or empty response shows the no-internet dialog.
	 */
	private void fetchOfferDetails() {
		if(getActivity()!=null)
		((MainFragmentActivity) getActivity()).showProgressDialog();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("token", prefs.getToken()));
		nvps.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
		nvps.add(new BasicNameValuePair("userId", prefs.getUserId()));
		nvps.add(new BasicNameValuePair("campId", offer.campaignId));

		new RequestSender().postForm(getActivity(), prefs.getBaseUrl()
				+ prefs.getOfferDetailsPath(), nvps, new ResponseHandler() {

			@Override
			public void onResult(String response) {
				 if(response!=null&&response.length()>=1){
					 try {

						JSONObject jObject = new JSONObject(response);
						
						
							// A missing "status", "detailed_inst" or "retention" key throws and
							// lands in the catch below, leaving offer and views unchanged.
							String status=jObject.getString("status");
							if(status.equals("2")){
								DialogHelper.showSessionExpired(getActivity());
							}else if(status.equals("1")){
								String detailedInstString = jObject
										.getString("detailed_inst");
								String retentionString = jObject
										.getString("retention");
								offer.packageName = jObject.optString("packageName");
								offer.clientTrackingUrl = jObject.optString("clientTrackingUrl");
								// An empty or non-numeric category throws here; fields assigned
								// above stay changed, while the rest and the views are not
								// updated.
								offer.category = Integer.parseInt(jObject.optString("category"));
								offer.campaignId = jObject.optString("campaignKey");
								offer.psUrl = jObject.optString("pSUrl");
								offer.shareText = jObject.optString("shareText");
								offer.retention = retentionString.equals("1");
								offer.retentionText = jObject.optString("retention_text");
								offer.dialogText = jObject.optString("dialogText");
								
									offer.appDesc=jObject.optString("appDesc");
								
								
								offer.totalReward = jObject.optString("totalReward");

								
									offer.appName=jObject.optString("appName");
								
								offer.imageUrl = jObject
										.optString("imageUrl");

								
									offer.reward=jObject.optString("reward");
								
								offer.fileSize = jObject.optString("fileSize").trim();
								offer.webLink = jObject.optInt("web_link");
								// Read with getString, so a missing key throws after all the
								// fields above are already assigned.
								offer.appInstallData=jObject.getString("app_install_data");

								// Extra details and day rows show only when the text is non-empty
								// and the offer is a retention offer; otherwise only the base
								// steps show.
								if(detailedInstString.length()>0 && offer.retention){

								// Replaces a literal backslash followed by n, not a newline, with
								// a line break.
								detailedInstString=detailedInstString.replace("\\n", "<br>");

								// The heading is added only when the text is non-blank after
								// trimming.
								detailedInstString=detailedInstString.trim().length()>0?"<br><br><big><b>"+getString(R.string.other_details)+"</b></big><br><br>"+detailedInstString:detailedInstString;
								detailedInstructionView.setText(Html.fromHtml(instructionsHtml+detailedInstString));
									JSONArray retentionArray = jObject.getJSONArray("retention_data");
									// One row is added per "retention_data" entry from its "day"
									// and "mojo" strings.
									for(int i=0;i<retentionArray.length();i++){
										JSONObject retentionDetail = retentionArray.getJSONObject(i);
										addRetentionRow(retentionDetail.getString("day"),
												retentionDetail.getString("mojo"));
									}
								}else{
									detailedInstructionView.setText(Html.fromHtml(instructionsHtml));
									
								}
								appDescView.setText(offer.appDesc);	
								installView.setText(Html.fromHtml(getString(R.string.install_open_get)+" "+
										(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)));
								
								appNameView.setText(offer.appName.trim());
								imageLoader.displayImage(offer.imageUrl, appImageView,imageOptions);
								rewardView.setText(Html.fromHtml(isMojo?offer.reward+" "+"Mojo":prefs.getCurrencyName()+" "+offer.reward));
								if(offer.appInstallData.equals("1"))
									appAmountView.setText(Html.fromHtml(getString(R.string.earn)+" "+
											(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)+" & "+offer.fileSize));
								else
									appAmountView.setText(Html.fromHtml(getString(R.string.earn)+" "+(isMojo?offer.totalReward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.totalReward)));
								
							
								
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				 }else{
					DialogHelper.showNoInternet(getActivity());
				 }
				 // Runs after every outcome, but only while the fragment is still attached.
				 if(getActivity()!=null)
				 ((MainFragmentActivity) getActivity()).hideProgressDialog();
			}
		});

	}
	/**
	 * Sends the saved status and reward and clears the running and service flags before any reply
	 * arrives, so even a failed request leaves no task marked running. The saved status and
	 * package are cleared only when a response comes back.
	 */
	private void reportStatus() {
		((MainFragmentActivity) getActivity()).showProgressDialog();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userId", prefs.getUserId()));
		nvps.add(new BasicNameValuePair("campId", prefs.getCampaignId()));
		nvps.add(new BasicNameValuePair("status", prefs.getTaskStatus()));
		nvps.add(new BasicNameValuePair("reward", prefs.getReward()+""));
		nvps.add(new BasicNameValuePair("token", prefs.getToken()));
		nvps.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
		prefs.setTaskRunning(false);
		prefs.setServiceRunning(false);
		new RequestSender().postForm(getActivity(), prefs.getBaseUrl()
				+ prefs.getReportStatusPath(), nvps, new ResponseHandler() {

					@Override
					public void onResult(String response) {
						if(response!=null){
							prefs.setTaskStatus("");
							prefs.setCurrentPackage("");
							prefs.setTaskRunning(false);
							prefs.setServiceRunning(false);
						}
						// Nothing on screen is touched once the fragment is detached.
						if(getActivity()==null)
							return;
						((MainFragmentActivity) getActivity()).hideProgressDialog();
						
						if(offer==null){
							getActivity().onBackPressed();
						}else{
							// An empty name means details never loaded, so they are fetched again.
							if(appNameView.getText().length()<=0)
								fetchOfferDetails();
							detailedInstructionView.setText(Html.fromHtml(instructionsHtml));
							// These labels use reward rather than totalReward and omit the file
							// size.
							installView.setText(Html.fromHtml(getString(R.string.install_get)+" " + 
									(isMojo?offer.reward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.reward)));
							appNameView.setText(offer.appName.trim());
							imageLoader.displayImage(offer.imageUrl, appImageView);
							rewardView.setText(Html.fromHtml(isMojo?offer.reward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.reward));
							appAmountView.setText(Html.fromHtml(getString(R.string.earn)+" "+
								(isMojo?offer.reward+" "+getString(R.string.mojos):prefs.getCurrencyName()+" "+offer.reward)));
						}
					}
				});
	}
	
	/**
	 * Builds one row: a 70-weight day label and a 30-weight centred amount in a 100-weight row,
	 * followed by a separator. Days "3" and amount "10" give "<try_app_for> 3 <days>" and "10
	 * <mojos>".
	 */
	private void addRetentionRow(String days,String mojo){
		LinearLayout retentionLayout = new LinearLayout(getActivity());
		retentionLayout.setOrientation(LinearLayout.HORIZONTAL);
		retentionLayout.setWeightSum(100);
		retentionLayout.setBackgroundResource(R.drawable.gray_white_bg);
		// Padding on all sides reuses a text-size dimension resource.
		int padding = (int) getResources().getDimension(R.dimen.abc_text_size_medium_material);
		retentionLayout.setPadding(padding, padding, padding, padding);
		
		TextView retentionDayTextView = new TextView(getActivity());
		retentionDayTextView.setText(getString(R.string.try_app_for)+" "+days+" "+getString(R.string.days));
		retentionDayTextView.setTextColor(Color.BLACK);

		retentionDayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		TextView retentionAmountTextView = new TextView(getActivity());
		retentionAmountTextView.setText(Html.fromHtml(isMojo ? mojo +" "+getString(R.string.mojos) : prefs.getCurrencyName() + " " + mojo));
		retentionAmountTextView.setTextColor(Color.BLACK);
		retentionAmountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		retentionAmountTextView.setGravity(Gravity.CENTER);
		
		
		LinearLayout.LayoutParams daysParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
		daysParams.weight=70;
		LinearLayout.LayoutParams moneyParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
		moneyParams.weight=30;
		
		retentionLayout.addView(retentionDayTextView,daysParams);
		retentionLayout.addView(retentionAmountTextView,moneyParams);
		
		View separator = new View(getActivity());
		separator.setBackgroundResource(R.color.gray_b);
		daysOffersLayout.addView(retentionLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The separator is 2 pixels high, since layout params take pixels.
		daysOffersLayout.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
	}
}
