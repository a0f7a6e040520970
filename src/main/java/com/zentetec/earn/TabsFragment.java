package com.zentetec.earn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.UserPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the main ViewPager, building one tab for each stored tab entry whose id is from one to
 * maxTabs.
 */
public class TabsFragment extends CleanupFragment {

    public static ViewPager pager;
    public TabPagerAdapter pagerAdapter;
    public TaskFragment topFragment;
    public int currentPage;
    private UserPrefs prefs;
    public ArrayList<String> tabNames;
    private JSONArray shownTabs;
    private int maxTabs = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.front_page, null);
        prefs = new UserPrefs(getActivity());
        pager = (ViewPager) view.findViewById(R.id.pager);
        tabNames = new ArrayList<>();
        shownTabs = new JSONArray();

        try {
            JSONArray tabs = new JSONArray(prefs.getTabs());
            for (int i = 0;i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                // Tab ids outside one to maxTabs are skipped here; getItem reads the kept entries,
                // so each tab shows the page of its own id.
                int id = Integer.parseInt(tab.getString("id"));
                if(id >= 1 && id <= maxTabs) {
                    tabNames.add(tab.optString("name"));
                    shownTabs.put(tab);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the stored tab list can't be parsed, falls back to the two default tabs alone.
            tabNames.clear();
            shownTabs = new JSONArray();
            tabNames.add("NEW");
            tabNames.add("IN PROGRESS");
        }

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabNames);
        pager.setAdapter(pagerAdapter);

        pager.setOffscreenPageLimit(maxTabs);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);

        // currentPage is used only when it is no greater than the page count; otherwise the count
        // itself is passed, which ViewPager clamps to the last page.
        pager.setCurrentItem(pagerAdapter.getCount() >= currentPage ? currentPage : pagerAdapter.getCount());

        // Keeps up to six pages on each side alive so the deals fragments keep their state between
        // tab switches.
        pager.setOffscreenPageLimit(maxTabs);
        ((MainFragmentActivity) getActivity()).tabStrip.setViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).showBottomBar(true, true);

        if (topFragment != null) {
            topFragment.otherOffersView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The static pager must not keep this view, and its activity, once the view is gone.
        if (pager == getView().findViewById(R.id.pager))
            pager = null;
        super.onDestroyView();
    }

    @Override
    public void release() {

    }

    @Override
    public void onDetach() {
        try {
            // Clear the child fragment manager through reflection
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titles;

        public TabPagerAdapter(FragmentManager fragmentManager, ArrayList<String> titles) {
            super(fragmentManager);
            this.titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // pick the page by the id of the stored tab entry shown at this position
                switch (shownTabs.getJSONObject(position).getString("id")) {
                    case "1":
                        topFragment = new TaskFragment();
                        return topFragment;
                    case "2":
                        return new InProgressFragment();
                    case "3":
                        return new DealsFragment2();
                    case "4":
                        return new DealsFragment4();
                    case "5":
                        return new DealsFragment();
                    case "6":
                        return new DealsFragment3();
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // When the stored tabs can't be read, none is kept: positions 0 and 1 have pages,
                // matching the default tab names.
                switch (position) {
                    case 0:
                        topFragment = new TaskFragment();
                        return topFragment;
                    case 1:
                        return new InProgressFragment();
                    default:
                        break;
                }
            }
            return null;
        }

    }
}
