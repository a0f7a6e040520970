/*
 * Feeds an expandable list of offer groups and their offers, and acts on taps in both. Groups come
 * from the PageInfo list, and each group's children are looked up in childrenByGroup by the
 * group's type, so groups sharing a type share one child list. Tapping a group of type 1, 16 or 18
 * toggles its highlight, while other types go to TaskFragment.openOffer. Tapping an offer opens
 * social login (type 18) or the offer detail screen (type 1); other types start a task: it is
 * stored in UserPrefs, reported on a background thread, and its tracking or store link is opened.
 * selectedPosition holds the highlighted group, -1 meaning none.
 */
package com.zentetec.earn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CampaignInfo;
import com.zentetec.earn.utils.ExtraOffer;
import com.zentetec.earn.utils.PageInfo;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.utils.WebLauncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TaskListAdapter extends ExpandableRecyclerView.ExpandableAdapter {

    private Context context;
    private ArrayList<PageInfo> groups;
    /**
     * Keyed by PageInfo type, not by group position; each value holds ExtraOffer items for type 18
     * and CampaignInfo items otherwise.
     */
    private LinkedHashMap<Integer, ArrayList<?>> childrenByGroup;
    private UserPrefs session;
    private TaskFragment listFragment;
    /**
     * -1 means no group is highlighted.
     */
    private int selectedPosition = -1;
    /**
     * Set on each group tap that passes the offersList check, whatever the group type.
     */
    public int lastClickedPosition;

    // The untyped adapter callbacks forward to the typed row methods below
    @Override
    protected ExpandableRecyclerView.c_2 a(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    protected void a(ExpandableRecyclerView.c_2 holder, int position) {
        bindGroupRow((TaskViewHolder) holder, position);
    }

    @Override
    protected void a(ExpandableRecyclerView.c_2 holder, int groupPosition, int position) {
        bindChildRow((TaskViewHolder) holder, groupPosition, position);
    }

    protected TaskViewHolder createRow(ViewGroup parent, int viewType) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row;

        // View type 0 gets the group layout with the views bindGroupRow uses; any other value gets
        // the offer row layout that bindChildRow fills.
        if (viewType == 0) {
            row = inflater.inflate(R.layout.task_row_layout, parent, false);
        } else {
            row = inflater.inflate(R.layout.list_row_layout2, parent, false);
        }

        return new TaskViewHolder(row, viewType);
    }

    @Override
    protected int b(int depth) {
        return 0;
    }

    @Override
    protected int a(int depth, int position) {
        return 1;
    }

    /**
     * Gives the size of the child list stored for the group's type, and 0 for an out-of-range
     * position or a type with no list. With groups of types 1 and 16 and a map holding five items
     * under 1, this returns 5 for 0 and 0 for 1 or 2.
     */
    @Override
    public int a(int groupPosition) {
        if(groups.size() > groupPosition && groupPosition >= 0) {
            int type = groups.get(groupPosition).getType();
            if (childrenByGroup.containsKey(type))
                return childrenByGroup.get(type).size();
        }

        return 0;
    }

    /**
     * Returns null instead of throwing when the position is past the end of the child list or the
     * type has no list; bindChildRow then binds nothing.
     */
    public Object getChildItem(int groupPosition, int position) {
        Object object = null;
        if (a() > groupPosition) {
            PageInfo group = getGroupItem(groupPosition);
            int type = group.getType();
            if (childrenByGroup.containsKey(type) && childrenByGroup.get(type).size() > position)
                object = childrenByGroup.get(type).get(position);
        }
        return object;
    }

    private DisplayImageOptions options;

    public TaskListAdapter(TaskFragment listFragment,
                           ArrayList<PageInfo> groups,
                           LinkedHashMap<Integer, ArrayList<?>> childrenByGroup) {
        // The fragment must be attached at this point, because context is later cast to Activity
        // and MainFragmentActivity.
        this.context = listFragment.getActivity();
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.listFragment = listFragment;

        this.session = new UserPrefs(context);
        this.lastClickedPosition = 0;
        // The field starts at -1, but construction sets 0, so the first group is drawn highlighted
        // until a tap changes it.
        this.selectedPosition = 0;

        // The header logo shows while loading and on failure; images are cached in memory and on
        // disk and fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageOnFail(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    /**
     * Collapses the expanded group and goes back to the constructor's state, in which the first
     * group counts as the selected one.
     */
    public void reset() {
        // offersList.b is only given a real index, never -1.
        if (selectedPosition >= 0)
            listFragment.offersList.b(selectedPosition);
        this.lastClickedPosition = 0;
        this.selectedPosition = 0;
    }

    protected void bindChildRow(TaskViewHolder holder, int groupPosition, int position) {
        if (this.groups.size() > groupPosition) {
            PageInfo group = this.groups.get(groupPosition);
            final int type = group.getType();

            CampaignInfo campaign = null;
            ExtraOffer extra;

            Object child = getChildItem(groupPosition, position);

            if (child != null) {
                extra = null;
                // Type 18 children are cast to ExtraOffer and all others to CampaignInfo; a child
                // of the other class makes the cast throw.
                if (type == 18) {
                    extra = (ExtraOffer) child;
                } else {
                    campaign = (CampaignInfo) child;
                }

                // Empty defaults give an ExtraOffer row an empty details text and payout.
                String appName = "", paymentText = "", details = "", iconUrl = "";
                if (campaign != null) {
                    appName = campaign.appName;
                    paymentText = campaign.payoutText;
                    details = campaign.details;
                    iconUrl = campaign.imageUrl;

                    // Made visible again because a recycled row may have been hidden by an earlier
                    // ExtraOffer bind.
                    holder.rewardText.setVisibility(View.VISIBLE);
                    holder.appNameText.setVisibility(View.VISIBLE);

                    // The bonus line appears only when bonusItem is not blank and bonusFlag is
                    // exactly "1"; a bonusItem of "50 coins" gives "GET 50 coins FREE".
                    if (campaign.bonusItem.trim().length() > 0 && campaign.bonusFlag.equals("1")) {
                        holder.dataText.setVisibility(View.VISIBLE);
                        String text = "GET " + campaign.bonusItem + " FREE";
                        holder.dataText.setText(text);
                    } else
                        holder.dataText.setVisibility(View.GONE);


                    if (campaign.retention) {
                        holder.retentionText.setVisibility(View.VISIBLE);
                        holder.retentionText.setText(campaign.retentionText);
                    } else
                        holder.retentionText.setVisibility(View.GONE);

                    // The padded open label appears only for the campaign whose task is stored
                    // with status "start"; every other campaign gets the install label.
                    if (session.getTaskStatus().equals("start") && session.getCampaignId().equals(campaign.campaignId))
                        holder.selectButton.setText(" " + context.getString(R.string.open) + " ");
                    else
                        holder.selectButton.setText(context.getString(R.string.install_open));


                    // Type 16 comes last so that it overrides the retention line and button text
                    // set above.
                    if (type == 16) {
                        holder.retentionText.setVisibility(View.GONE);
                        holder.selectButton.setText(context.getString(R.string.open));
                    }
                } else if (extra != null) {
                    appName = extra.title;
                    paymentText = "";
                    iconUrl = extra.iconUrl;
                    holder.selectButton.setText(context.getString(R.string.open));
                    holder.retentionText.setVisibility(View.GONE);

                    holder.rewardText.setVisibility(View.GONE);
                    holder.appNameText.setVisibility(View.GONE);
                    holder.dataText.setVisibility(View.GONE);
                }

                if(appName == null)
                    appName = "";
                // detailsText receives the trimmed app name and appNameText the details string.
                holder.detailsText.setText(appName.trim());
                holder.appNameText.setText(details);
                // The coin icon with a bare payout is used for an empty currency name or the
                // default name in any letter case; any other name is prefixed and parsed as HTML,
                // so "Points" with payout "10" shows "Points 10".
                if (session.getCurrencyName().equalsIgnoreCase("mojo") || session.getCurrencyName().equals("")) {
                    holder.rewardText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                    holder.rewardText.setText(paymentText);
                } else {
                    holder.rewardText.setText(Html.fromHtml(session.getCurrencyName() + " " + paymentText));
                }

                final CampaignInfo clickCampaign = campaign;
                final ExtraOffer clickExtra = extra;

                holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String packageName = (clickCampaign != null) ? clickCampaign.packageName : "";
                        // The group label is reported on every offer tap before any branch runs,
                        // even when the running-task check then refuses the tap.
                        postType(groups.get(groupPosition).label);

                        if (type == 18) {
                            // Maps socialType 1 to 4 onto network names; for any other value,
                            // SocialLoginFragment.socialType keeps whatever an earlier click set,
                            // while actionType still takes the new value.
                            switch (clickExtra.socialType) {
                                case 1:
                                    SocialLoginFragment.socialType = "facebook";
                                    break;
                                case 2:
                                    SocialLoginFragment.socialType = "twitter";
                                    break;
                                case 3:
                                    SocialLoginFragment.socialType = "gplus";
                                    break;
                                case 4:
                                    SocialLoginFragment.socialType = "share";
                                    break;
                                default:
                                    break;
                            }

                            SocialLoginFragment.actionType = clickExtra.socialType;
                            ((MainFragmentActivity) context).showFragment(new SocialLoginFragment(), true);
                        } else if (session.isTaskRunning() && !packageName.equals(session.getCurrentPackage()))
                            Toast.makeText(context, context.getString(R.string.complete_current_task), Toast.LENGTH_LONG).show();
                        else {
                            if (type == 1) {
                                OfferDetailFragment nextFragment = new OfferDetailFragment();
                                nextFragment.offer = clickCampaign;
                                ((MainFragmentActivity) context).showFragment(nextFragment, true);
                            } else {
                                // The click id joins user id, campaign id, current milliseconds
                                // and a string resource with dashes, so user "42" and campaign "7"
                                // give "42-7-" followed by the time and the resource text.
                                String clickId = session.getUserId() + "-" + clickCampaign.campaignId
                                        + "-" + System.currentTimeMillis() + "-"
                                        + context.getString(R.string.mojo_clone_number);
                                session.setClickId(clickId);

                                // Task fields are written only when no task is running, so a tap
                                // on the running task's package keeps its stored task but still
                                // gets a new click id.
                                if (!session.isTaskRunning()) {
                                    session.setCurrentPackage(clickCampaign.packageName);
                                    session.setTaskTitle(clickCampaign.taskTitle);
                                    session.setTaskNote(clickCampaign.taskNote);
                                    session.setCampaignId(clickCampaign.campaignId);
                                    // Throws NumberFormatException if reward is not numeric,
                                    // and that happens after the click id has already been stored.
                                    session.setReward(Float.parseFloat(clickCampaign.reward));
                                }

                                // Reports the started task together with device details
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TelephonyManager tManager = (TelephonyManager) context
                                                .getSystemService(Context.TELEPHONY_SERVICE);

                                        // When the device id is null, ANDROID_ID is sent under the
                                        // imei key instead.
                                        String deviceId = tManager.getDeviceId();
                                        String manufacturer = android.os.Build.MANUFACTURER;
                                        String model = android.os.Build.MODEL;

                                        String imei = deviceId != null ? deviceId : Settings.Secure.getString(
                                                context.getContentResolver(),
                                                Settings.Secure.ANDROID_ID);

                                        // An empty SIM country falls back to the country of the
                                        // current locale.
                                        String location = tManager.getSimCountryIso();
                                        if (location == "" || location.length() == 0) {
                                            location = context
                                                    .getResources()
                                                    .getConfiguration().locale.getCountry();
                                        }

                                        ArrayList<NameValuePair> info = new ArrayList<NameValuePair>();

                                        info.add(new BasicNameValuePair("deviceName", manufacturer));
                                        info.add(new BasicNameValuePair("deviceModel", model));
                                        info.add(new BasicNameValuePair("imei", imei));
                                        info.add(new BasicNameValuePair("userId", session.getUserId()));
                                        info.add(new BasicNameValuePair("campId", session.getCampaignId()));
                                        info.add(new BasicNameValuePair("location", location));
                                        info.add(new BasicNameValuePair("status", session.getTaskStatus()));
                                        info.add(new BasicNameValuePair("token", session.getToken()));
                                        info.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
                                        // uniqueId is only sent when a non-empty click id is
                                        // stored.
                                        if (!session.getClickId().equals(""))
                                            info.add(new BasicNameValuePair("uniqueId", session.getClickId()));

                                        try {
                                            HttpClient httpClient = new DefaultHttpClient();
                                            HttpPost httpPost = new HttpPost(session.getBaseUrl() + session.getStartTaskPath());
                                            httpPost.setEntity(new UrlEncodedFormEntity(info));
                                            HttpResponse response = httpClient.execute(httpPost);
                                            HttpEntity resEntity = response.getEntity();
                                            // The response body is read and discarded; failures
                                            // are only printed, and nothing is retried.
                                            EntityUtils.toString(resEntity);
                                            httpClient.getConnectionManager().shutdown();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                                thread.start();

                                if (clickCampaign.clientTrackingUrl.length() > 0) {
                                    try {
                                        // Both placeholder styles are replaced, so
                                        // "...?c={click_id}" and "...?c=[click_id]" both become
                                        // "...?c=" followed by the stored click id.
                                        String url = clickCampaign.clientTrackingUrl.replace("{click_id}", session.getClickId())
                                                .replace("[click_id]", session.getClickId());
                                        Uri offer_link = Uri.parse(url);

                                        // webLink 1 hands the link to an external app; every
                                        // other value opens it in the in-app web launcher.
                                        if (clickCampaign.webLink == 1) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, offer_link);
                                            context.startActivity(intent);
                                        } else {
                                            WebLauncher.getInstance(context).openUrl(url);
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Without a tracking URL the store page of the session's
                                    // current package opens; the running-task check makes that
                                    // package this campaign's own.
                                    Uri app_ref = Uri.parse("market://details?id=" + session.getCurrentPackage());

                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, app_ref);
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });

                // Only offer rows have rowIcon, and blank or null URLs load nothing.
                if ((holder.rowIcon != null) && (iconUrl != null) && iconUrl.trim().length() > 0)
                    ImageLoader.getInstance().displayImage(iconUrl, holder.rowIcon, options);
            }
        }
    }

    public PageInfo getGroupItem(int groupPos) {
        return groups.size() > groupPos ? groups.get(groupPos) : null;
    }

    @Override
    public int a() {
        return groups.size();
    }

    @Override
    public long c(int groupPosition) {
        return 0;
    }

    /**
     * Highlights the row whose index equals selectedPosition, and passes group.getTitle() to
     * ImageLoader as the image address for the group icon.
     */
    protected void bindGroupRow(TaskViewHolder holder, final int position) {
        final PageInfo group = getGroupItem(position);

        if (group != null) {
            if (selectedPosition == position) {
                holder.dummyLayout.setSelected(true);
                holder.arrowIcon.setSelected(true);
            } else {
                holder.dummyLayout.setSelected(false);
                holder.arrowIcon.setSelected(false);
            }

            holder.descText.setText(group.subtitle);
            ImageLoader.getInstance().displayImage(group.getTitle(), holder.offerwallIcon, options);

            holder.taskRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole tap is ignored unless offersList.a() returns true.
                    if (listFragment.offersList.a()) {
                        // The type is read from UserPrefs.offerPages, not from this adapter's
                        // groups, so the two lists must line up position by position.
                        int type = UserPrefs.offerPages.get(position).getType();

                        // Types 1, 16 and 18 toggle a highlight in place; every other type opens
                        // its offer through the fragment.
                        if (type == 1 || type == 16 || type == 18) {
                            // A missing item list only adds a toast; the highlight still toggles.
                            if (!UserPrefs.offerItems.containsKey(type))
                                Toast.makeText(context, context.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();

                            RelativeLayout parent = (RelativeLayout) view;
                            // Any current selection, this row included, goes to offersList.b
                            // before the toggle.
                            if (selectedPosition >= 0) {
                                listFragment.offersList.b(selectedPosition);
                                notifyDataSetChanged();
                            }

                            // notifyDataSetChanged rebinds later, so isSelected still shows the
                            // state from the last bind. For example, with group 2 selected, a tap
                            // clears it and sets -1; a second tap calls offersList.a(2) and
                            // selects 2 again.
                            if (holder.dummyLayout.isSelected()) {
                                holder.dummyLayout.setSelected(false);
                                holder.arrowIcon.setSelected(false);
                                // The tapped view is taskRowLayout, and its second child carries
                                // the same selected state as dummyLayout.
                                parent.getChildAt(1).setSelected(false);
                                selectedPosition = -1;
                            } else {
                                listFragment.offersList.a(position);
                                notifyDataSetChanged();

                                holder.dummyLayout.setSelected(true);
                                parent.getChildAt(1).setSelected(true);
                                selectedPosition = position;
                            }
                        } else {
                            // A different earlier selection goes to offersList.b; the tapped
                            // position becomes selected without being passed to offersList.a.
                            if (selectedPosition >= 0 && selectedPosition != position) {
                                listFragment.offersList.b(selectedPosition);
                            }

                            listFragment.openOffer(UserPrefs.offerPages, position);
                            selectedPosition = position;
                        }

                        lastClickedPosition = position;
                    }
                }
            });
        }
    }

    /**
     * Posts the user id, the given label as type, and both tokens to the offer-type report path;
     * the server's reply is ignored.
     */
    private void postType(String actionType) {
        final ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("userId", session.getUserId()));
        postData.add(new BasicNameValuePair("type", actionType));
        postData.add(new BasicNameValuePair("token", session.getToken()));
        postData.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        RequestSender sender = new RequestSender();
        sender.postForm(context, session.getBaseUrl() + session.getReportOfferTypePath(),
                postData, new ResponseHandler() {
                    @Override
                    public void onResult(String content) {

                    }
                });
    }

    /**
     * Only the views for its view type are looked up and the rest stay null, so group binding may
     * touch only the first five fields and offer binding only the other eight.
     */
    public static class TaskViewHolder extends ExpandableRecyclerView.c_2 {
        RelativeLayout taskRowLayout;
        RelativeLayout dummyLayout;
        ImageView offerwallIcon;
        ImageView arrowIcon;
        TextView descText;
        TextView rewardText;
        TextView dataText;
        TextView detailsText;
        TextView selectButton;
        ImageView rowIcon;
        TextView appNameText;
        TextView retentionText;
        LinearLayout parentLayout;

        public TaskViewHolder(View row, int viewType) {
            super(row);

            if (viewType == 0) {
                taskRowLayout = (RelativeLayout) row.findViewById(R.id.taskRowRL);
                dummyLayout = (RelativeLayout) row.findViewById(R.id.dummyRL);
                offerwallIcon = (ImageView) row.findViewById(R.id.offerwallIV);
                arrowIcon = (ImageView) row.findViewById(R.id.arrowIV);
                descText = (TextView) row.findViewById(R.id.descTV);

            } else {
                rewardText = (TextView) row.findViewById(R.id.tvreward);
                dataText = (TextView) row.findViewById(R.id.dataTV);
                detailsText = (TextView) row.findViewById(R.id.tvDetails);
                selectButton = (TextView) row.findViewById(R.id.btSelect);
                rowIcon = (ImageView) row.findViewById(R.id.row_icon);
                appNameText = (TextView) row.findViewById(R.id.tvApp);
                retentionText = (TextView) row.findViewById(R.id.retentionTV);
                parentLayout = (LinearLayout) row.findViewById(R.id.parentLL);
            }
        }
    }
}
