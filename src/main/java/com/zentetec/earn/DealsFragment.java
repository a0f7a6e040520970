/*
 * Shows the gift card offers as swipeable pages. The payout offer list is fetched the first time
 * the tab becomes visible while UserPrefs.allGiftCards is empty, and the reply goes to
 * ResponseParser together with the activity-wide WalletPayoutManager. The pager lists only cards
 * whose first offer pays out as "giftcard". Each page gets its card, the shared manager and its
 * position.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.Offer;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The gift card tab: the payout offers' cards that pay out as "giftcard", loaded as WalletPayoutManager loads
 * them, one GiftPagerFragment page each, claimed through the activity's WalletPayoutManager.
 */
public class DealsFragment extends CleanupFragment {

    private ViewPager pager;
    private GiftPagerAdapter pagerAdapter;
    private WalletPayoutManager manager;
    private UserPrefs prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gift_cards, null);
        prefs = new UserPrefs(getActivity());

        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        // Created lazily and kept on the activity, so this tab and the bottom bar's wallet item
        // share one manager. setContext points it at the current activity each time the view is
        // built.
        if (activity.payoutManager == null)
            activity.payoutManager = new WalletPayoutManager();
        manager = activity.payoutManager;
        manager.setContext(activity);

        pager = (ViewPager) view.findViewById(R.id.giftPager);
        pagerAdapter = new GiftPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        return view;
    }

    /**
     * Posts the user id and tokens to the payout offers path behind a blocking progress dialog.
     * Status "2" means the session expired, "1" refreshes the pager, and anything else shows the
     * stored server message; the dialog closes in every case.
     */
    private void loadGiftCards() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        // Makes sure the manager's collections exist before the parser is given the manager.
        if (manager.countryCodes == null)
            manager.countryCodes = new LinkedHashMap<String, String>();
        if (manager.giftCards == null)
            manager.giftCards = new ArrayList<LinkedHashMap<String, Object>>();
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("userId", prefs.getUserId()));
        requestParams.add(new BasicNameValuePair("token", prefs.getToken()));
        requestParams.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        new RequestSender().postForm(getActivity(), prefs.getBaseUrl() + prefs.getPayoutOffersPath(),
                requestParams, new ResponseHandler() {
                    @Override
                    public void onResult(String result) {
                        // The reply can arrive after the fragment was detached, and with no
                        // activity there is nothing to update or show.
                        if (getActivity() == null) return;
                        // A null result is treated as no connection.
                        if (result == null) {
                            DialogHelper.showNoInternet(getActivity());
                        } else {
                            ResponseParser responseParser = new ResponseParser();
                            responseParser.parsePayoutOffers(getActivity(), result, manager);
                            if (responseParser.status.equals("2")) {
                                DialogHelper.showSessionExpired(getActivity());
                            } else if (responseParser.status.equals("1")) {
                                pagerAdapter.notifyDataSetChanged();
                            } else {
                                DialogHelper.showMessage(getActivity(), prefs.getMessage(), false);
                            }
                        }
                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                    }
                });
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // Loads only while the shared list is empty, so coming back to this tab reuses the
            // cards already held.
            if (UserPrefs.allGiftCards.size() == 0)
                loadGiftCards();
            TabsFragment parent = (TabsFragment) getParentFragment();
            // The other-offers label belongs to the offer list tab and is hidden while this tab
            // shows.
            if (parent != null && parent.topFragment != null)
                parent.topFragment.otherOffersView.setVisibility(View.GONE);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void release() {

    }

    class GiftPagerAdapter extends FragmentStatePagerAdapter {

        public GiftPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The position indexes the filtered list, not allGiftCards, and is passed on as a
            // string.
            return GiftPagerFragment.newInstance(giftCards().get(position), manager, String.valueOf(position));
        }

        @Override
        public int getCount() {
            // getItem and getCount each rebuild the same filter, so their positions line up as
            // long as allGiftCards is unchanged between the calls.
            return giftCards().size();
        }

        /** The cards of UserPrefs.allGiftCards whose offers pay out as "giftcard" (the others are wallet payouts). */
        private ArrayList<LinkedHashMap<String, Object>> giftCards() {
            ArrayList<LinkedHashMap<String, Object>> cards = new ArrayList<LinkedHashMap<String, Object>>();
            // Only the first offer of each card decides. For example, cards whose first offers pay
            // "giftcard", "wallet", "giftcard" give pages 0 and 1, for cards 0 and 2.
            for (LinkedHashMap<String, Object> card : UserPrefs.allGiftCards)
                if (((ArrayList<Offer>) card.get("value")).get(0).payMode.equals("giftcard"))
                    cards.add(card);
            return cards;
        }
    }
}
