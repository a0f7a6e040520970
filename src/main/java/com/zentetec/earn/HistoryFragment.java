/*
 * Hosts the three History tabs. It marks the bottom bar's History item and clears the cached
 * history so the tab pages fetch again. It then wires a ViewPager of three HistoryListFragment
 * pages to a tab strip that lives in the activity's layout. Each page learns which list to show
 * only through its "position" argument, which must match the title order built in setupPager. The
 * fragment also listens to the pager and keeps the last scroll state, so only selections made
 * while idle are logged.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HistoryFragment extends CleanupFragment implements ViewPager.OnPageChangeListener{
    private ViewPager pager;
    private MainFragmentActivity activity;
    int scrollState = -1;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history_fragment, null);

        // Kept in a field because setupPager and onResume use it later; onCreateView always runs
        // before onResume, so it is set by then.
        activity = (MainFragmentActivity)getActivity();
        activity.bottomBarHelper.reset();
        activity.bottomBarHelper.select(R.id.bottomHistoryTV);

        activity.bottomBarHelper.show();

        // History shows the current rows each time it opens: earnings reload as flagged, recharges as
        // their cache is empty.
        HistoryListFragment.needsRefresh = true;
        UserPrefs.rechargeList.clear();
        setupPager(v);

        return v;
    }

    private void setupPager(View v) {
        pager = (ViewPager)v.findViewById(R.id.pager);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));
        // Title order fixes each page's meaning: index 0 is earnings, 1 recharges and 2 data,
        // matching the switch in getItem.
        ArrayList<String> pagerItems = new ArrayList<String>();
        pagerItems.add("EARNINGS");
        pagerItems.add("RECHARGES");
        pagerItems.add("EARNED DATA");
        // The child fragment manager makes the pages belong to this fragment, so they go away with
        // it.
        HistoryPagerAdapter pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager(), pagerItems);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // The strip is looked up in the activity's view, not in this fragment's layout, and is
        // stored on the activity as secondTabStrip.
        activity.secondTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.historyTabs);

        activity.secondTabStrip.setViewPager(pager);
    }

    class  HistoryPagerAdapter extends FragmentPagerAdapter{
        private ArrayList<String> titles;

        public HistoryPagerAdapter(FragmentManager fm, ArrayList<String> pagerItems) {
            super(fm);
            titles = pagerItems;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles.get(position);

        }
        @Override
        public int getCount() {
            return titles.size();
        }

        /**
         * FragmentPagerAdapter calls this only when the child manager has no fragment for the page
         * yet. getCount is 3, so positions run 0 to 2 and the null default is not reached.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    HistoryListFragment listFragment = new HistoryListFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 0);
                    listFragment.setArguments(args);
                    fragment = listFragment;
                    break;
                case 1:
                    HistoryListFragment rechargeFragment = new HistoryListFragment();
                    Bundle args2 = new Bundle();
                    args2.putInt("position", 1);
                    rechargeFragment.setArguments(args2);
                    fragment = rechargeFragment;
                    break;
                case 2:
                    HistoryListFragment dataFragment = new HistoryListFragment();
                    Bundle args3 = new Bundle();
                    args3.putInt("position", 2);
                    dataFragment.setArguments(args3);
                    fragment = dataFragment;
                    break;
            }

            return fragment;
        }


    }
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * This only logs when the pager is idle. setupPager registers this fragment as a listener on
     * the pager.
     */
    @Override
    public void onPageSelected(int i) {
        // only log page changes made while the pager is idle
        if(scrollState == ViewPager.SCROLL_STATE_IDLE){
            // scrollState starts at -1, which matches none of the ViewPager states, so nothing is
            // logged until the pager has reported a state change.
            switch (i) {
                case 0:
                    Logger.logInfo("HistoryFrag 0");
                    break;
                case 1:
                    Logger.logInfo("HistoryFrag 1");
                    break;
                case 2:
                    Logger.logInfo("HistoryFrag 2");
                    break;
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Remembered for onPageSelected, which reads it when the next selection arrives.
        scrollState = i;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity)getActivity()).hideBottomBar();

        // Makes the activity's tab strip visible again on every resume.
        activity.secondTabStrip.setVisibility(View.VISIBLE);
    }

    @Override
    public void release() {
        // getActivity() is null once the fragment is detached, so the cast call throws; the catch
        // lets release run at any point in the lifecycle.
        try {
            ((MainFragmentActivity)getActivity()).hideProgressDialog();
        } catch (Exception e) {

        }
    }
}
