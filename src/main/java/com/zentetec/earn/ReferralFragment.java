/*
 * Shows the user's referral statistics and share link, and lists every installed app that accepts
 * plain-text shares so the link can be sent straight to one of them. onCreateView resets the
 * static rewardsLoaded flag. onResume then either requests referral info from the server or, once
 * it has loaded, redraws from values stored in UserPrefs. The server response is written to
 * UserPrefs, and updateReferralViews reads everything back from there, so the screen always shows
 * the stored values. Share targets are queried on a background thread by loadShareTargets and
 * appended to the list that ShareTargetAdapter wraps.
 */
package com.zentetec.earn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReferralFragment extends com.zentetec.earn.utils.CleanupFragment {
    private UserPrefs userPrefs;
    private  ShareTargetAdapter shareAdapter;
    private  ArrayList<ResolveInfo> shareTargets;
    /**
     * Static, so one flag is shared by every instance. It is reset in onCreateView and set once a
     * non-blank response arrives. Later resumes of the same view then redraw from UserPrefs
     * without sending another request.
     */
    private static boolean rewardsLoaded;

    private TextView shareMessageText, friendsReferredText, earnedReferralText, inactiveFriendsText, referralUrlText;

    @Override
    public void release() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.referral_frag, null);
        userPrefs = new UserPrefs(getActivity());
        rewardsLoaded = false;

        LinearLayout contentLl = (LinearLayout)view.findViewById(R.id.parentLL);
        // Pads the bottom of the content by the host activity's action bar height.
        contentLl.setPadding(0, 0, 0, ((MainFragmentActivity)getActivity()).getActionBarHeight());
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new list and adapter are made for each view. The grid reads the same list object that
        // loadShareTargets fills later.
        shareTargets = new ArrayList<>();
        shareAdapter = new ShareTargetAdapter(shareTargets);

        shareMessageText = (TextView)view.findViewById(R.id.share_message);
        friendsReferredText = (TextView)view.findViewById(R.id.friendsReferred);
        earnedReferralText = (TextView)view.findViewById(R.id.earnedReferral);
        inactiveFriendsText = (TextView)view.findViewById(R.id.inactiveFriends);
        referralUrlText = (TextView)view.findViewById(R.id.referralUrlTV);

        GridView shareGrid = (GridView)view.findViewById(R.id.shareGrid);
        shareGrid.setAdapter(shareAdapter);

        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
                if (shareTargets != null) {
                    try {
                        // Builds an explicit ACTION_SEND to the tapped app's activity. Its text is
                        // the referral message string followed by the share link, with
                        // "<ReferralCode>" replaced by the stored code. Any failure, such as the
                        // activity no longer existing, is swallowed, so the tap simply does
                        // nothing.
                        ActivityInfo activity = shareTargets.get(row).activityInfo;
                        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK together with RESET_TASK_IF_NEEDED starts the chosen app in its
                        // own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.setComponent(name);

                        String referralLink = userPrefs.getShareLink().replace("<ReferralCode>", userPrefs.getReferralCode());
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referal_msg) + " " + referralLink);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });

        referralUrlText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the link exactly as displayed. Before updateReferralViews has run, that
                // is the layout's initial text.
                ClipData clip = ClipData.newPlainText("Referral Link", referralUrlText.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.referral_copied), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        loadShareTargets();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a view is created requests data from the server. Later resumes
        // reuse the stored values.
        if (rewardsLoaded) {
            updateReferralViews();
        } else {
            requestReferralInfo();
        }
        ((MainFragmentActivity)getActivity()).hideBottomBar();
    }

    private void loadShareTargets() {
        // queryIntentActivities runs off the main thread. The query uses the same action and MIME
        // type as the tap handler, so the listed apps are ones that can receive that share.
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents in the default
        // category.
        new AsyncTask<Void, Void, ArrayList<ResolveInfo>>() {
            protected ArrayList<ResolveInfo> doInBackground(Void... voids) {
                ArrayList<ResolveInfo> activities = null;
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    String referralLink = userPrefs.getShareLink().replace("<ReferralCode>", userPrefs.getReferralCode());
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, referralLink);
                    PackageManager packageManager = getActivity().getPackageManager();
                    activities = (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                } catch (Exception e) {
                }
                // Any error leaves activities null, and onPostExecute then adds nothing to the
                // grid.
                return activities;
            }

            protected void onPostExecute(ArrayList<ResolveInfo> res) {
                super.onPostExecute(res);
                if (res != null) {
                    // Appends to the adapter's list and refreshes the grid on the main thread.
                    shareTargets.addAll(res);
                    shareAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void requestReferralInfo() {
        // Returns quietly when detached, since the activity is needed for the progress dialog and
        // for the request.
        if(getActivity() == null) return;
        ((MainFragmentActivity)getActivity()).showProgressDialog();
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("userId", userPrefs.getUserId()));
        nvps.add(new BasicNameValuePair("token", userPrefs.getToken()));
        nvps.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
        nvps.add(new BasicNameValuePair("otherApp", getString(R.string.mojo_clone_number)));

        String url = userPrefs.getBaseUrl() + userPrefs.getReferralEndpoint();

        RequestSender requestSender = new RequestSender();
        requestSender.postForm(getActivity(), url, nvps, new ResponseHandler() {
            @Override
            public void onResult(String json) {
                if(getActivity() == null) return;
                // A null or blank response leaves rewardsLoaded false, so the next onResume
                // retries. Any non-blank body marks the data as loaded, even if it then fails to
                // parse.
                if(json != null && json.trim().length() >= 1) {
                    rewardsLoaded = true;
                    try {
                        JSONObject jObj = new JSONObject(json);
                        // Both "status" and "message" are required. If either is missing, the
                        // JSONException is swallowed and only the progress dialog is hidden.
                        String status = jObj.getString("status");
                        String msg = jObj.getString("message");
                        if(status.equals("2")) {
                            DialogHelper.showSessionExpired(getActivity());
                        } else if(status.equals("0")){
                            DialogHelper.showMessage(getActivity(), msg, false);
                        } else {
                            // Every status other than "0" and "2" takes this path. Each of the six
                            // fields must be present: a missing one stops the remaining writes and
                            // skips the view update.
                            userPrefs.setShareLink(jObj.getString("shareLink"));
                            userPrefs.setShareText(jObj.getString("shareText"));
                            userPrefs.setFriendReferred(jObj.getString("friendReferred"));
                            userPrefs.setEarnedReferrals(jObj.getString("earnedReferrals"));
                            userPrefs.setInactiveFriend(jObj.getString("inactiveFriend"));
                            userPrefs.setReferralReward(jObj.getString("referralReward"));

                            updateReferralViews();
                        }
                    } catch(Exception ignored) {}
                }
                ((MainFragmentActivity)getActivity()).hideProgressDialog();
            }
        });
    }

    private void updateReferralViews() {
        // Each value is rendered as HTML. The referral code is read from UserPrefs and is not part
        // of the server response handled above.
        shareMessageText.setText(Html.fromHtml(userPrefs.getShareText()));
        friendsReferredText.setText(Html.fromHtml(userPrefs.getFriendReferred()));
        earnedReferralText.setText(Html.fromHtml(userPrefs.getEarnedReferrals()));
        inactiveFriendsText.setText(Html.fromHtml(userPrefs.getInactiveFriend()));

        String referralLink = userPrefs.getShareLink().replace("<ReferralCode>", userPrefs.getReferralCode());
        referralUrlText.setText(referralLink);
    }

    class ShareTargetAdapter extends BaseAdapter {
        private ArrayList<ResolveInfo> targets;

        public ShareTargetAdapter(ArrayList<ResolveInfo> targets) {
            this.targets = targets;
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int i) {
            return getTarget(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the click handler works from the row position instead.
            return 0;
        }

        public ResolveInfo getTarget(int pos) {
            return targets.get(pos);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ShareTargetHolder holder;
            ResolveInfo target = getTarget(i);

            // Holder reuse: a vertical container with an icon and a 12 sp black label is built
            // only when no recycled view is passed in. Its holder is stored as the view's tag for
            // later calls.
            if(view == null) {
                holder = new ShareTargetHolder();

                int p = (int)getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
                LinearLayout container = new LinearLayout(getActivity());
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);
                container.setPadding(p, p, p, p);
                view = container;

                holder.icon = new ImageView(getActivity());
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.icon.setAdjustViewBounds(true);

                holder.label = new TextView(getActivity());
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.label.setTextColor(Color.BLACK);
                holder.label.setGravity(Gravity.CENTER);

                container.addView(holder.icon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(holder.label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                view.setTag(holder);
            } else {
                holder = (ShareTargetHolder) view.getTag();
            }

            // The icon and label are loaded from the package manager on each bind, so a recycled
            // row shows the target now at this position.
            holder.icon.setImageDrawable(target.activityInfo.loadIcon(getActivity().getPackageManager()));
            holder.label.setText(target.activityInfo.loadLabel(getActivity().getPackageManager()));
            return view;
        }

        class ShareTargetHolder {
            ImageView icon;
            TextView label;
        }
    }
}
