/*
 * Shows the campaigns offered on one pager tab, keeps a stored record of started campaigns in step
 * with the server, and uploads the usage counted for them. The record is a JSON array kept as a
 * string in UserPrefs. Index 0 holds an array of campaign keys, and one entry per key follows in
 * the same order, so the key at position p belongs to the entry at p + 1. loadDeals,
 * syncStoredCampaigns, storeCampaign and uploadDataUsage each keep that pairing when they add or
 * remove items. When the tab becomes visible, usage is uploaded before the reload if
 * refreshPending is set, and otherwise the list is reloaded directly; onResume acts only on the
 * flag.
 */
package com.zentetec.earn;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.reciever.DataUsageCalculatorService;
import com.zentetec.earn.utils.AesEncryptor;
import com.zentetec.earn.utils.CampaignInfo;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.JsonArrayUtils;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.AlertDialogView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment3 extends CleanupFragment {

    /**
     * Same list instance the adapter renders, so clearing and refilling it in loadDeals and then
     * calling notifyDataSetChanged updates the rows.
     */
    private ArrayList<JSONObject> deals;
    private DealsAdapter dealsAdapter;
    private RecyclerView dealsList;
    /**
     * Static flag: when true, the next onResume or visibility call clears it and uploads usage
     * with a reload afterwards. It is cleared before the upload, so only one of those two paths
     * does the upload.
     */
    public static boolean refreshPending = false;
    private DisplayImageOptions imageOptions;
    private UserPrefs prefs;
    private CardView messageCard;
    private TextView messageText;
    /**
     * Lets the not-on-mobile-data prompt appear at most once for each created view; onCreateView
     * sets it and the first prompt shown clears it.
     */
    public boolean mobileDataPromptPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_deals, null);

        prefs = new UserPrefs(getActivity());

        // Shared by every row's icon load: the header logo shows while loading and on failure,
        // images are cached in memory and on disk, and each fades in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageOnFail(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Cleared for a fresh view, so the first visibility call takes the plain loadDeals path
        // and not the upload-and-reload path.
        refreshPending = false;

        messageCard = (CardView) view.findViewById(R.id.msgCV);
        messageText = (TextView) view.findViewById(R.id.msgTV);
        dealsList = (RecyclerView) view.findViewById(R.id.dealsRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Adds, changes and removals each animate over one second.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setChangeDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        dealsList.setItemAnimator(itemAnimator);

        dealsList.setLayoutManager(layoutManager);
        // Two appcompat dimension values are reused as list padding: the first as top padding, the
        // second on the left and right, with none at the bottom.
        final int paddingTop = (int) getResources().getDimension(R.dimen.abc_action_bar_overflow_padding_end_material);
        int paddingLeft = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
        dealsList.setPadding(paddingLeft, paddingTop, paddingLeft, 0);
        this.deals = new ArrayList<JSONObject>();

        // The adapter receives the deals list itself, not a copy.
        dealsAdapter = new DealsAdapter(this.deals);
        dealsList.setAdapter(dealsAdapter);
        // Sends any stored usage at once without a reload; the list is filled by the first
        // visibility call instead.
        uploadDataUsage(false);
        mobileDataPromptPending = true;
        return view;
    }

    /**
     * Fetches the campaign list with the user's credentials, marks each campaign as installed or
     * not, and reconciles the stored record against it before refreshing the rows. The progress
     * dialog shown here is hidden at the end of the handler on every path except the early return
     * when the fragment has no activity.
     */
    private void loadDeals() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        RequestSender rs = new RequestSender();
        ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        valuePairs.add(new BasicNameValuePair("token", prefs.getToken()));
        valuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));

        rs.postForm(getActivity(), prefs.getBaseUrl() + prefs.getDealsPath(),
                valuePairs, new ResponseHandler() {
                    @Override
                    public void onResult(String result) {
                        // The response can arrive after the fragment has left its activity; every
                        // later step needs the activity, so the handler stops here.
                        if (getActivity() == null) {
                            return;
                        }

                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result);
                                String status = response.getString("status");

                                // Status "1" is success, "2" an expired session, and any other
                                // value an error whose message the server supplies.
                                if (status.equals("1")) {
                                    JSONArray campaigns = response.getJSONArray("response");
                                    // Empties the shared list in place, so the adapter keeps the
                                    // same reference.
                                    deals.removeAll(deals);

                                    JSONArray uploadArray = new JSONArray(prefs.getUploadData());
                                    //if re store first array if length if not then re add array in upload array
                                    JSONArray pendindData;
                                    // A missing key array is created in memory so that index 0
                                    // holds it; it is saved by the setUploadData call after the
                                    // loop.
                                    if (uploadArray.length() > 0) {
                                        pendindData = uploadArray.getJSONArray(0);
                                    } else {
                                        pendindData = new JSONArray();
                                        uploadArray.put(pendindData);
                                    }

                                    for (int i = 0; i < campaigns.length(); i++) {
                                        JSONObject deal = campaigns.getJSONObject(i);

                                        String pkgName = deal.getString("packageName");

                                        // Every campaign is added either way; isInstalledCheck
                                        // only decides how the row looks and what a tap does.
                                        if (DeviceUtils.isPackageInstalled(pkgName, getActivity())) {
                                            deal.put("isInstalledCheck", true);
                                            deals.add(deal);
                                        } else {
                                            deal.put("isInstalledCheck", false);
                                            deals.add(deal);
                                        }

                                        String id = deal.getString("campaignKey");

                                        // A stored key whose campaign now reports start_camp 0 is
                                        // dropped along with its entry, e.g. a key at 2 and its
                                        // entry at 3. The returned key array replaces index 0
                                        // first, and that step is not affected by the later entry
                                        // removal.
                                        if (JsonArrayUtils.indexOf(id, pendindData) != -1) {
                                            if(deal.optInt("start_camp") == 0) {
                                                int positionToRemove = JsonArrayUtils.indexOf(id, pendindData);

                                                pendindData = JsonArrayUtils.removeAt(positionToRemove, pendindData);
                                                uploadArray.put(0, pendindData);
                                                uploadArray = JsonArrayUtils.removeAt(positionToRemove + 1, uploadArray);
                                            }
                                        } else {
                                            // A campaign the server reports as started but that is
                                            // not yet stored is added to the record.
                                            if (deal.optInt("start_camp") == 1) {
                                                storeCampaign(deal, id);
                                                // storeCampaign saved its own copy; reload it so the
                                                // removals below keep the added campaign.
                                                uploadArray = new JSONArray(prefs.getUploadData());
                                                pendindData = uploadArray.getJSONArray(0);
                                            }
                                        }
                                    }

                                    // Saves the removals made in the loop above before the sync
                                    // reloads the upload data from preferences.
                                    prefs.setUploadData(uploadArray.toString());
                                    syncStoredCampaigns(campaigns);

                                    // With no campaigns in the response, the list is hidden and an
                                    // explanatory card is shown in its place.
                                    if (deals.size() == 0) {
                                        messageCard.setVisibility(View.VISIBLE);
                                        messageText.setText("Your device do not contain applications on which we are providing free data. Please visit 'NEW' tab to get those application installed.");
                                        dealsList.setVisibility(View.GONE);
                                    } else {
                                        messageCard.setVisibility(View.GONE);
                                        dealsList.setVisibility(View.VISIBLE);
                                    }

                                    dealsAdapter.notifyDataSetChanged();
                                } else if (status.equals("2")) {
                                    DialogHelper.showSessionExpired(getActivity());
                                } else {
                                    // On an error status the server's message shows both in a
                                    // dialog and on the card, which replaces the list.
                                    String message = response.optString("message");
                                    DialogHelper.showMessage(getActivity(), message, true);
                                    messageCard.setVisibility(View.VISIBLE);
                                    messageText.setText(response.optString("message"));
                                    dealsList.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                // A JSON error or a missing field lands here after any changes
                                // made so far, such as the emptied list; the dialog is still
                                // hidden below.
                                Logger.logError(e.getMessage());
                            }
                        } else {
                            // A null result is treated as no connection.
                            DialogHelper.showNoInternet(getActivity());
                        }

                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                    }
                });
    }

    /**
     * Drops a stored campaign whose key no longer appears anywhere in the response text. The test
     * is a substring search over the whole response, so a key found inside any other value also
     * counts as present. The loop stops at the first missing key, so at most one key and its entry
     * go per call. For example, if keys a and b are both gone, only a is removed now and b on a
     * later load.
     */
    private void syncStoredCampaigns(JSONArray campaigns) throws JSONException {
        //Sync stored campaign data with the server response
        JSONArray uploadArray = new JSONArray(prefs.getUploadData());
        JSONArray pendindData;
        if (uploadArray.length() > 0) {
            pendindData = uploadArray.getJSONArray(0);
        } else {
            pendindData = new JSONArray();
            uploadArray.put(pendindData);
        }
        // Always true by this point, because the branch above puts an array at index 0.
        if (uploadArray.length() > 0) {
            JSONArray data = uploadArray.getJSONArray(0);
            for (int j = 0; j < data.length(); j++) {
                String objectId = data.optString(j);
                if (!campaigns.toString().contains(objectId)) {
                    int positionToRemove = JsonArrayUtils.indexOf(objectId, pendindData);
                    pendindData = JsonArrayUtils.removeAt(positionToRemove, pendindData);
                    uploadArray.put(0, pendindData);
                    uploadArray = JsonArrayUtils.removeAt(positionToRemove + 1, uploadArray);
                    break;
                }
            }
            prefs.setUploadData(uploadArray.toString());
        }
    }

    /**
     * Asks the server to start the campaign for this deal. On success it stores the campaign,
     * starts usage tracking when on mobile data, and opens the deal's app.
     */
    private void startCampaign(final String campaignId, final JSONObject deal) {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        RequestSender rs = new RequestSender();
        ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        valuePairs.add(new BasicNameValuePair("token", prefs.getToken()));
        valuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));
        valuePairs.add(new BasicNameValuePair("campId", campaignId));

        rs.postForm(getActivity(), prefs.getBaseUrl() + prefs.getStartCampaignPath(),
                valuePairs, new ResponseHandler() {
                    @Override
                    public void onResult(String result) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result);
                                String status = response.getString("status");

                                if (status.equals("1")) {

                                    // Adds the key and a zeroed entry to the record, unless the
                                    // key is already there.
                                    storeCampaign(deal, campaignId);

                                    //track data usage only while on mobile data
                                    if (DeviceUtils.isNetworkConnected(getActivity())) {
                                        // offMobileData is a static flag on
                                        // DataUsageCalculatorService. It is cleared, and the
                                        // service started, only when the active network is mobile;
                                        // in every other case it is set, including when there is
                                        // no connection.
                                        if (DeviceUtils.networkType == ConnectivityManager.TYPE_MOBILE) {
                                            DataUsageCalculatorService.offMobileData = false;
                                            Intent dataServiceIntent = new Intent(getActivity(), DataUsageCalculatorService.class);
                                            getActivity().startService(dataServiceIntent);
                                        } else {
                                            DataUsageCalculatorService.offMobileData = true;
                                        }
                                    } else {
                                        DataUsageCalculatorService.offMobileData = true;
                                    }

                                    // Find the intent that is associated with the package name
                                    PackageManager pm = getActivity().getPackageManager();
                                    Intent packageIntent = pm.getLaunchIntentForPackage(deal.optString("packageName"));
                                    startActivity(packageIntent);

                                } else if (status.equals("2")) {
                                    DialogHelper.showSessionExpired(getActivity());
                                } else {
                                    // Any status other than 1 or 2 shows a generic error string
                                    // rather than the server's message.
                                    DialogHelper.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
                                }
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                        } else {
                            DialogHelper.showNoInternet(getActivity());
                        }

                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                    }
                });
    }

    /**
     * Adds a campaign to the stored record: its key goes to the index-0 array and a trimmed copy
     * of the deal becomes the new last entry, which keeps keys and entries in the same order. A
     * key already present changes nothing, though the record is still written back. Any exception
     * is swallowed, so a parse error before the final write leaves the saved record as it was.
     */
    private void storeCampaign(JSONObject deal, String id) {
        try {
            // Copies the deal through its JSON text, so removing fields below leaves the deal
            // shown in the list untouched.
            JSONObject data = new JSONObject(deal.toString());

            JSONArray uploadArray = new JSONArray(prefs.getUploadData());
            //if re store first array if length if not then re add array in upload array
            JSONArray pendindData;
            if (uploadArray.length() > 0) {
                pendindData = uploadArray.getJSONArray(0);
            } else {
                pendindData = new JSONArray();
                uploadArray.put(pendindData);
            }

            if (JsonArrayUtils.indexOf(id, pendindData) == -1) {
                pendindData.put(id);

                // Usage counters start at zero and isApp at 0; the image, size and start fields
                // are dropped from the stored entry.
                data.put("data", 0);
                data.put("last_data_count", 0);
                data.put("isApp", 0);
                data.remove("imageUrl");
                data.remove("data_size");
                data.remove("start_data");
                data.remove("start_camp");

                uploadArray.put(data);
            }

            prefs.setUploadData(uploadArray.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the per-campaign usage from the stored record, encrypted. On success it zeroes the
     * counters and drops entries marked isApp 1. With reloadAfterUpload true, loadDeals runs after
     * any response that arrives while the fragment has an activity, success or not.
     */
    private void uploadDataUsage(final boolean reloadAfterUpload) {
        // AesEncryptor takes the first 16 characters of each token, so shorter tokens end the
        // method before any request is made; no reload follows in that case either.
        if (prefs.getAuthToken().length() < 16 || prefs.getToken().length() < 16) {
            return;
        }

        RequestSender rs = new RequestSender();
        AesEncryptor ase = new AesEncryptor(prefs.getAuthToken().substring(0, 16), prefs.getToken().substring(0, 16));

        // Stays empty if the record can't be read, and an empty rArraydata is then posted.
        String temp = "";
        try {
            JSONArray uploadArray = new JSONArray(prefs.getUploadData());

            // drop the list of pending campaign ids, keep the per-campaign entries
            if (uploadArray.length() > 0) {
                uploadArray = JsonArrayUtils.removeAt(0, uploadArray);
            }

            // Divides each stored count by 1,024,000 and formats it with at most two decimals,
            // e.g. 1,536,000 becomes "1.5" and 2,048,000 becomes "2". Only this parsed copy
            // changes; the saved record keeps the raw counts.
            for (int j = 0; j < uploadArray.length(); j++) {
                JSONObject jsonObject = uploadArray.getJSONObject(j);
                float value = jsonObject.optLong("data", 0) / (1024F * 1000F);
                DecimalFormat decim = new DecimalFormat("##.##");
                jsonObject.put("data", decim.format(value));
            }

            temp = uploadArray.toString().trim();
            temp = ase.encrypt(temp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        valuePairs.add(new BasicNameValuePair("token", prefs.getToken()));
        valuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));
        valuePairs.add(new BasicNameValuePair("rArraydata", temp.trim()));

        rs.postForm(getActivity(),
                prefs.getBaseUrl() + prefs.getUploadDataPath(),
                valuePairs, new ResponseHandler() {
                    @Override
                    public void onResult(String result) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (result != null) {
                            try {
                                JSONObject response = new JSONObject(result);
                                String status = response.getString("status");

                                if (status.equals("1")) {
                                    try {
                                        // Rereads the saved record rather than reusing the
                                        // payload, so it holds the raw values and the index-0 key
                                        // array.
                                        JSONArray uploadArray = new JSONArray(prefs.getUploadData());

                                        JSONArray dataArray = new JSONArray();
                                        JSONArray pendindData = new JSONArray();
                                        // An empty record gets no index-0 array here and is saved
                                        // as an empty array; the methods that read it later add
                                        // the array again.
                                        if (uploadArray.length() > 0) {
                                            pendindData = uploadArray.getJSONArray(0);
                                            dataArray.put(pendindData);
                                        }

                                        // Walks the entries from index 1 and sets each one's data
                                        // to 0. For example, keys [a, b, c] with only b's entry at
                                        // isApp 1 end as [[a, c], a's entry, c's entry]. One entry
                                        // has been kept by the time b is reached, so b's key is
                                        // removed at index 1.
                                        for (int i = 1; i < uploadArray.length(); i++) {
                                            JSONObject storedCampaign = uploadArray.getJSONObject(i);
                                            storedCampaign.put("data", 0);
                                            if (storedCampaign.optInt("isApp") == 1) {
                                                // The entry is left out of dataArray; its key sits
                                                // after the keys of the entries kept so far.
                                                pendindData = JsonArrayUtils.removeAt(dataArray.length() - 1, pendindData);
                                                dataArray.put(0, pendindData);
                                            } else {
                                                dataArray.put(storedCampaign);
                                            }
                                        }
                                        // The record is replaced only when this success path
                                        // finishes; an exception leaves it as it was.
                                        prefs.setUploadData(dataArray.toString());
                                    } catch (Exception ex) {

                                    }
                                } else if (status.equals("2")) {
                                    // An expired session shows its dialog; any other status
                                    // changes nothing.
                                    DialogHelper.showSessionExpired(getActivity());
                                }
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }

                        } else {
                            DialogHelper.showNoInternet(getActivity());
                        }

                        ((MainFragmentActivity) getActivity()).hideProgressDialog();

                        if (reloadAfterUpload) {
                            loadDeals();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            refreshPending = false;
            uploadDataUsage(true);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (refreshPending) {
                refreshPending = false;
                uploadDataUsage(true);
            } else {
                loadDeals();
            }

            // The parent is cast to TabsFragment; the top page's other-offers view is hidden while
            // this tab shows.
            TabsFragment tf = (TabsFragment) getParentFragment();
            if (tf != null) {
                if (tf.topFragment != null) {
                    tf.topFragment.otherOffersView.setVisibility(View.GONE);
                }
            }

            // Redraws the rows at once from the current data while the reload is still in flight.
            dealsAdapter.notifyDataSetChanged();
            if (DeviceUtils.isNetworkConnected(getActivity())) {
                // The prompt appears only when connected over a non-mobile network, and only once
                // per view; with no connection it stays pending.
                if (DeviceUtils.networkType != ConnectivityManager.TYPE_MOBILE && mobileDataPromptPending) {
                    mobileDataPromptPending = false;
                    // showHtmlMessage's result is read as the dialog at item 0 and its two buttons
                    // at items 1 and 2.
                    ArrayList<Object> v = DialogHelper.showHtmlMessage(getActivity(), "You are currently not connected to the mobile data. Click Setting button to turn it on.");
                    final Dialog dialog = (Dialog) v.get(0);
                    Button ok = (Button) v.get(1);
                    Button cancel = (Button) v.get(2);
                    cancel.setVisibility(View.VISIBLE);

                    // The OK button is relabelled and opens the system settings screen.
                    ok.setText("Settings");
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    });


                    cancel.setText("Cancel");
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void release() {
    }

    /**
     * Renders the fragment's deals list. It keeps the passed list itself, so changes the fragment
     * makes show after notifyDataSetChanged.
     */
    class DealsAdapter extends RecyclerView.Adapter {
        ArrayList<JSONObject> items = new ArrayList<>();

        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDeal((DealViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDealHolder(parent, viewType);
        }

        /**
         * Sets a row's texts, progress and tap action from the deal's installed flag and
         * start_camp. An installed deal with start_camp 1 shows its progress bar, other installed
         * deals show the offer text, and uninstalled ones show the install prompt.
         */
        public void bindDeal(DealViewHolder holder, int position) {
            animateItem(holder.card, position);
            final JSONObject deal = items.get(position);
            // data_size is shown as it is with MB appended; a missing value gives just "MB".
            final String size = deal.optString("data_size") + "MB";
            holder.nameText.setText(deal.optString("appName").trim());
            holder.rewardText.setText("Get " + size);

            if (deal.optBoolean("isInstalledCheck")) {
                holder.installLayout.setVisibility(View.GONE);
                holder.triangleIcon.setVisibility(View.VISIBLE);

                if (deal.optInt("start_camp") == 1) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.rewardText.setVisibility(View.INVISIBLE);
                    // Progress is use_data over data_size as a percent, e.g. 25.5 of 100 gives
                    // 25.5 and a bar at 25. A missing use_data reads as NaN, which prints as NaN
                    // in the text and casts to 0; a data_size of 0 makes the percent infinite or
                    // NaN before the cast.
                    double used = deal.optDouble("use_data");
                    int maxData = deal.optInt("data_size");
                    holder.descriptionText.setText(used + "MB of " + size + " added");
                    double percent = used / maxData * 100.0;
                    holder.progressBar.setProgress((int) percent);
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.rewardText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText("Use " + size + " & Get " + size + " back");
                }
            } else {
                holder.installLayout.setVisibility(View.VISIBLE);
                holder.triangleIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.rewardText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText("Install & use to get " + size + " back");
            }

            // Uses the shared options, so the header logo shows until the icon loads or if loading
            // fails.
            ImageLoader.getInstance().displayImage(deal.optString("imageUrl"), holder.icon, imageOptions);
            holder.card.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tap reads the deal captured when this row was bound.
                    if (deal.optBoolean("isInstalledCheck")) {
                        if (deal.optInt("start_camp") == 1) {
                            // Same network rule as after starting a campaign: tracking starts only
                            // on mobile data.
                            if (DeviceUtils.isNetworkConnected(getActivity())) {
                                if (DeviceUtils.networkType == ConnectivityManager.TYPE_MOBILE) {
                                    DataUsageCalculatorService.offMobileData = false;

                                    Intent dataServiceIntent = new Intent(getActivity(), DataUsageCalculatorService.class);
                                    getActivity().startService(dataServiceIntent);
                                } else {
                                    DataUsageCalculatorService.offMobileData = true;
                                }
                            } else {
                                DataUsageCalculatorService.offMobileData = true;
                            }
                            // Find the intent that is associated with the package name
                            PackageManager pm = getActivity().getPackageManager();
                            Intent packageIntent = pm.getLaunchIntentForPackage(deal.optString("packageName"));
                            // null when the app has no launcher activity
                            if (packageIntent != null)
                                startActivity(packageIntent);
                        } else {
                            // Not started yet: confirming the offer asks the server to start the
                            // campaign, which then opens the app.
                            installDialog = DialogHelper.showOfferDialog(getActivity(), deal.optString("appName"), size,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            installDialog.dismiss();
                                            startCampaign(deal.optString("campaignKey"), deal);
                                        }
                                    });
                        }
                    } else {
                        // Not installed: opens the offer detail page for this campaign key and
                        // asks it to fetch the details.
                        CampaignInfo offer = new CampaignInfo();
                        offer.campaignId = deal.optString("campaignKey");
                        offer.needsDetails = true;

                        OfferDetailFragment offerDetail = new OfferDetailFragment();
                        offerDetail.offer = offer;
                        ((MainFragmentActivity) getActivity()).showFragment(offerDetail, true);
                    }
                }

            });
        }

        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        public DealViewHolder createDealHolder(ViewGroup parent, int viewType) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.custom_free_data, parent, false);
            return new DealViewHolder(itemView);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class DealViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            TextView descriptionText, rewardText, nameText, installLabel;
            ImageView icon, triangleIcon;
            CardView card;
            RelativeLayout installLayout;

            public DealViewHolder(View itemView) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.parentCV);
                icon = (ImageView) itemView.findViewById(R.id.appIconIV);
                descriptionText = (TextView) itemView.findViewById(R.id.appDescTV);
                rewardText = (TextView) itemView.findViewById(R.id.rewardData);
                nameText = (TextView) itemView.findViewById(R.id.appNameTV);
                progressBar = (ProgressBar) itemView.findViewById(R.id.dataProgress);
                installLabel = (TextView) itemView.findViewById(R.id.installTV);
                installLayout = (RelativeLayout) itemView.findViewById(R.id.installRL);
                triangleIcon = (ImageView) itemView.findViewById(R.id.triangleIV);
            }
        }

        /**
         * Holds the last offer dialog shown, so its confirm listener can dismiss it before
         * starting the campaign.
         */
        private AlertDialogView installDialog;
        int lastAnimatedPosition = 0;

        /**
         * Plays the scale-in animation only when a row binds beyond the furthest position animated
         * so far; binding a lower position lowers that mark without animating. For example,
         * binding 0, 1, 2 animates 1 and 2, since the mark starts at 0. Binding 1 again then sets
         * the mark to 1, so binding 2 afterwards animates it again.
         */
        private void animateItem(View viewToAnimate, int position) {
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
                animation.setDuration(400);
                viewToAnimate.startAnimation(animation);
                lastAnimatedPosition = position;
            } else if (position < lastAnimatedPosition) {
                lastAnimatedPosition = position;
            }
        }
    }
}
