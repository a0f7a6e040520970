/*
 * Lists the offer pages held in UserPrefs.offerPages in an expandable recycler view and opens the
 * page the user picks. onResume chooses one of three paths: a special-campaign request, a fresh
 * offers request through loadOffers, or reuse of the cached pages. loadOffers posts a form, lets
 * ResponseParser fill the shared static lists, refreshes the adapter, and then either opens the
 * page matching pendingPageType or schedules the list's a(0) call. openOffer reports the page
 * label to the server and, by page type, shows a web fragment or starts a third-party SDK. A label
 * in the activity layout fades out near the end of the list and scrolls the list toward the end
 * when tapped.
 */
package com.zentetec.earn;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CampaignInfo;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.PageInfo;
import com.zentetec.earn.utils.ProviderIds;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The two third-party callback interfaces are served by the two single-letter a methods below,
 * which get the results of the SDK calls made in openOffer for type 20.
 */
public class TaskFragment extends CleanupFragment implements View.OnClickListener, com.nativex.monetization.g.h,
        com.nativex.monetization.g.j {
    /**
     * Static, so another screen can set it before this fragment loads; -1 means none. Only the
     * next successful loadOffers uses it, and that call resets it to -1 whether or not a page
     * matched.
     */
    public static int pendingPageType = -1;
    public ExpandableRecyclerView offersList;
    public TextView otherOffersView;
    private LinearLayoutManager layoutManager;
    private TaskListAdapter adapter;
    private UserPrefs session;
    /**
     * Recomputed on every scroll event and read only by the scroll listener.
     */
    private int totalItemCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_frag, null);

        session = new UserPrefs(getActivity());

        offersList = (ExpandableRecyclerView) view.findViewById(R.id.list1);
        layoutManager = new LinearLayoutManager(getActivity());
        offersList.setLayoutManager(layoutManager);
        // The adapter gets the same static lists that ResponseParser fills, so new data shows up
        // only after notifyDataSetChanged.
        adapter = new TaskListAdapter(TaskFragment.this, UserPrefs.offerPages, UserPrefs.offerItems);
        offersList.setExpandableAdapter(adapter);

        // The label is looked up in the activity, not in the inflated view, so the activity layout
        // must already hold otherOffersTV; if it does not, the null result fails in
        // hideOtherOffers on the next line.
        otherOffersView = (TextView) getActivity().findViewById(R.id.otherOffersTV);
        // The label is not hidden at once: it fades over 500 ms if it is visible.
        hideOtherOffers();
        otherOffersView.setOnClickListener(this);

        setupScrollListener();

        // Nested scrolling on RecyclerView needs API 21 or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            offersList.setNestedScrollingEnabled(true);
            // The cast requires the list's parent in task_frag to be a LinearLayout; any other
            // parent throws ClassCastException here.
            LinearLayout.LayoutParams listLayout = (LinearLayout.LayoutParams) offersList.getLayoutParams();
            listLayout.setMargins(0, 0, 0, 8);
        }
        return view;
    }

    private void setupScrollListener() {
        offersList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The total counts every page plus the extra rows added for the last clicked
                // position, so the test below works in list positions.
                totalItemCount = computeTotalCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (firstVisibleItem == 0) {
                    showOtherOffers();
                } else if ((totalItemCount - firstVisibleItem) < (lastVisibleItem - firstVisibleItem) + UserPrefs.offerPages.size()) {
                    hideOtherOffers();
                } else {
                    showOtherOffers();
                }
            }
        });
    }

    private int computeTotalCount() {
        int count = UserPrefs.offerPages.size();

        // A negative lastClickedPosition adds nothing, so the count is just the number of pages.
        if (adapter.lastClickedPosition >= 0) {
            count += adapter.a(adapter.lastClickedPosition);
        }

        return count;
    }

    public void hideOtherOffers() {
        // A label already gone or fading is left as it is, so scrolling does not restart the fade.
        Animation running = otherOffersView.getAnimation();
        if (otherOffersView.getVisibility() != View.VISIBLE || (running != null && !running.hasEnded()))
            return;
        // The view stays VISIBLE and clickable for the full 500 ms and becomes GONE only in
        // onAnimationEnd.
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                otherOffersView.setVisibility(View.GONE);
            }
        });
        otherOffersView.startAnimation(fadeOut);
    }

    public void showOtherOffers() {
        // A fade still running is cancelled first, so it cannot hide the label when it ends.
        otherOffersView.clearAnimation();
        otherOffersView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.otherOffersTV:
                // This is the same count the scroll listener uses, so the smooth scroll runs to
                // the end of the list as this class counts it.
                int count = computeTotalCount();

                offersList.smoothScrollToPosition(count);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are swallowed, so a detached fragment (null activity) or a host of another
        // type does not crash onPause.
        try {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception e) {
        }
    }

    /**
     * The fragment must be attached to a MainFragmentActivity, because the first line casts
     * getActivity() without a check.
     */
    private void loadOffers() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        ArrayList<NameValuePair> data = new ArrayList<>();

        data.add(new BasicNameValuePair("userId", session.getUserId()));

        data.add(new BasicNameValuePair("token", session.getToken()));
        data.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
        // The loaded flag is cleared before the request, so it stays false if the request fails.
        session.setOffersLoaded(false);

        new RequestSender().postForm(getActivity(), session.getBaseUrl() + session.getOffersPath(), data, new ResponseHandler() {

            @Override
            public void onResult(String s) {
                boolean loadSliderOffer = true;
                // If the fragment was detached before the reply arrived, the reply is dropped and
                // no UI is touched.
                if (getActivity() != null) {
                    // A null reply is taken as a network failure and shown as a no-internet
                    // dialog.
                    if (s == null) {
                        try {
                            DialogHelper.showNoInternet(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ResponseParser parser = new ResponseParser();

                        if (s != null) {
                            if (getActivity() != null) {
                                parser.parseOffers(s, getActivity());
                                // Status "2" means the session expired. Status "0" shows the
                                // message that parsing left in the session. Any other status is
                                // handled as success.
                                if (parser.status.equals("2")) {
                                    DialogHelper.showSessionExpired(getActivity());
                                } else if (parser.status.equals("0")) {
                                    DialogHelper.showMessage(getActivity(), session.getMessage(), false);
                                } else {
                                    adapter.notifyDataSetChanged();

                                    // pending offer
                                    if (pendingPageType >= 0) {
                                        loadSliderOffer = true;
                                        int pos = 0;
                                        for (PageInfo p : UserPrefs.offerPages) {
                                            if (pendingPageType == p.getType()) {
                                                openOffer(UserPrefs.offerPages, pos);
                                                loadSliderOffer = false;
                                                break;
                                            }
                                            pos++;
                                        }
                                        pendingPageType = -1;
                                    }
                                    // no pending offer was opened
                                    if (loadSliderOffer) {
                                        // Runs only when no pending page was opened. After 1.5 s
                                        // the list's a(0) is called and the label is made visible.
                                        offersList.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                offersList.a(0);
                                                otherOffersView.setVisibility(View.VISIBLE);
                                            }
                                        }, 1500);
                                    }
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
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Emptying the cached pages makes the size check below send a fresh request.
        if (pendingPageType > 0) {
            // clear current offers
            UserPrefs.offerPages.removeAll(UserPrefs.offerPages);
        }

        if (adapter != null)
            adapter.reset();

        // The static flag is used once: it is cleared before the campaign request, so later
        // resumes fall through to the offer checks.
        if (MainFragmentActivity.loadHomeFirst) {
            MainFragmentActivity.loadHomeFirst = false;

            loadSpecialCamp();
        } else if (UserPrefs.offerPages == null) {
            loadOffers();
        } else if (UserPrefs.offerPages != null && UserPrefs.offerPages.size() == 0) {
            loadOffers();
        } else {
            // With cached pages no request is made. The label is shown only when the static pager
            // exists and is on its first page.
            offersList.a(0);
            if (TabsFragment.pager != null && TabsFragment.pager.getCurrentItem() == 0)
                otherOffersView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike loadOffers, this request shows no progress dialog.
     */
    private void loadSpecialCamp() {
        ArrayList<NameValuePair> data = new ArrayList<>();

        // The user id goes under the key "ciruserId" here, while the other requests in this class
        // use "userId".
        data.add(new BasicNameValuePair("ciruserId", session.getUserId()));
        data.add(new BasicNameValuePair("campId", LoginActivity.campId));
        data.add(new BasicNameValuePair("token", session.getToken()));
        data.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
        new RequestSender().postForm(getActivity(), session.getBaseUrl() + "mojo/special_camp.json", data, new ResponseHandler() {

            @Override
            public void onResult(String s) {
                ResponseParser parser = new ResponseParser();
                if (getActivity() != null) {
                    // The result code picks the outcome: 1 opens the campaign detail, 0 shows the
                    // server message, and any other value reports the task as already done.
                    int res = parser.parseSpecialCamp(s, getActivity());
                    if (res == 1) {
                        // The offer is built from campaign fields that parseSpecialCamp left in
                        // the session and in the static UserPrefs lists, so this must run after
                        // the parse.
                        CampaignInfo offer = new CampaignInfo();
                        offer.appName = session.getCampName();
                        offer.appDesc = session.getCampDescription();
                        // Concatenating with "" turns the points value into the string that the
                        // reward field holds.
                        offer.reward = "" + session.getCampPoints();
                        offer.imageUrl = session.getCampIconUrl();
                        offer.clientTrackingUrl = session.getCampUrl();
                        offer.steps = UserPrefs.specialCampSteps;
                        offer.images = UserPrefs.specialCampImages;
                        offer.terms = UserPrefs.specialCampTerms;
                        offer.isSpecialCamp = true;
                        // The campaign key lets the detail screen fetch the rest of the offer
                        // (package, rewards) and report the task under it.
                        offer.campaignId = LoginActivity.campId;
                        offer.needsDetails = true;

                        OfferDetailFragment fragment = new OfferDetailFragment();
                        fragment.offer = offer;
                        ((MainFragmentActivity) getActivity()).showFragment(fragment, true);
                    } else if (res == 0) {
                        Toast.makeText(getActivity(), session.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.sorry_task_already_completed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void openOffer(final ArrayList<PageInfo> offers, final int index) {

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        // need to hide in case no offer opens
        offersList.setEnabled(false);
        offersList.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    // After 5 s the dialog is closed and the list enabled again for every type
                    // except 13. For type 13 both stay as they are here and are cleared only by
                    // other paths such as onPause or release.
                    if (offers.get(index).getType() != 13) {
                        // hide progress view
                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        // enable offer click
                        offersList.setEnabled(true);
                    }
                }
            }
        }, 5000);

        MainFragmentActivity activity = ((MainFragmentActivity) getActivity());
        // The label is reported before the switch, so it is sent even for types the switch does
        // not handle. The reply is ignored.
        reportOfferType(offers.get(index).label);
        ProviderIds ids = new ProviderIds(getActivity());

        // Types 6, 13 and 21 open a web fragment with the bottom bar hidden. Types 4 and 23 go to
        // activity methods. Types 11, 17, 19 and 20 call SDKs. Any other type only reports the
        // label and shows the dialog for 5 s.
        switch (offers.get(index).getType()) {
            case 6: {
                OfferWebFragment webFragment = new OfferWebFragment();
                activity.hideBottomBar();
                activity.showFragment(webFragment, true);
                break;
            }
            case 13:
                OfferWebFragment fragment = new OfferWebFragment();
                // With user id 42 and a clone-number string of 7, the URL is the web offers base
                // followed by 42-7.
                fragment.customUrl = session.getWebOffersUrl() + session.getUserId() + "-"
                        + getActivity().getString(R.string.mojo_clone_number);
                fragment.useCustomUrl = true;
                activity.hideBottomBar();
                activity.showFragment(fragment, true);
                break;
            case 21:
                fragment = new OfferWebFragment();
                fragment.customUrl = session.getAltWebOffersUrl() + session.getUserId() + "-"
                        + getActivity().getString(R.string.mojo_clone_number);
                fragment.useCustomUrl = true;
                // Type 21 differs from type 13 only in its base URL and in setting backToStart.
                fragment.backToStart = true;
                activity.hideBottomBar();
                activity.showFragment(fragment, true);
                break;
            case 19:
                com.woobi.u.a(getActivity(), null);
                // The SDK gets its app id and the same user-id-dash-clone-number string that the
                // web offers use.
                com.woobi.u.a(getActivity(), ids.getWoobiAppId(),
                        session.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number));
                break;
            case 4:
                activity.showFyberOffers();
                activity.showFyberRewardVideo();
                break;
            case 23:
                activity.showFyberOffers();
                activity.showFyberOfferWall();
                break;
            case 11:
                activity.showAarkiOffers();
                // init aarki
                com.aarki.a_2.a(getActivity(), ids.getAarkiPlacementId(), new com.aarki.a_2.a_3() {

                    @Override
                    public void a(com.aarki.a_2.d reason) {
                        if (reason == com.aarki.a_2.d.OK)
                            ;
                        else if (reason == com.aarki.a_2.d.AppNotRegistered)
                            ;
                    }
                });
                break;
            case 17:
                ly.persona.sdk.a_2.a(getActivity().getApplicationContext(), ids.getPersonaAppId(),
                        session.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number));
                ly.persona.sdk.a_2.h();
                break;
            case 20:

                // This fragment is passed as the listener, so the a(boolean, boolean, String)
                // method below receives the result of this call.
                com.nativex.monetization.b_2.a(getActivity().getApplicationContext(), ids.getNativeXAppId(),
                        session.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number), this);
                break;
            default:
                break;
        }
    }

    @Override
    public void a(boolean success, final boolean isPrefetch, final String placement) {
        if (getActivity() != null) {
            if (success) {
                com.nativex.monetization.b_2.b(getActivity(), com.nativex.monetization.f.d.Main_Menu_Screen, this);
            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Server busy, Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void a(com.nativex.monetization.f.a_2 event, com.nativex.monetization.i.a_2 adInfo, String placement) {
        switch (event) {
            case FETCHED:
                if (getActivity() != null)
                    com.nativex.monetization.b_2.a(getActivity(), com.nativex.monetization.f.d.Main_Menu_Screen, this);
                break;
            case NO_AD:
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "No ad to show.", Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                if (getActivity() != null)
                    Toast.makeText(getActivity(), placement, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the page label to the server without waiting for the result; the handler does nothing
     * with the reply.
     */
    private void reportOfferType(String offerType) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair("userId", session.getUserId()));
        data.add(new BasicNameValuePair("type", offerType));
        data.add(new BasicNameValuePair("token", session.getToken()));
        data.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
        new RequestSender().postForm(getActivity(),
                session.getBaseUrl() + session.getReportOfferTypePath(), data,
                new ResponseHandler() {

                    @Override
                    public void onResult(String s) {
                    }
                });
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible && otherOffersView != null) {
            otherOffersView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        try {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
            ImageLoader.getInstance().stop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // The image loader is stopped again here, so its loading also ends when release was not
        // called.
        super.onDestroy();

        try {
            ImageLoader.getInstance().stop();
        } catch (Exception exc) {
        }
    }

}
