/*
 * Builds one TextView tab per page of a ViewPager's adapter inside a horizontal LinearLayout held
 * by this scroll view, and keeps the selection and scroll position in step with the pager. Taps
 * flow from a tab to the pager through setCurrentItem. Page changes flow back through an added
 * page-change listener to selectTab.
 */
package com.zentetec.earn.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetec.earn.R;

/**
 * A row of tabs named by the pager's page titles; the tab of the current page is selected and a
 * tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private LinearLayout tabsContainer;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the tab row to the strip's width when the tabs are narrower than
        // it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Existing tabs are removed first, so a repeated call rebuilds the row instead of
        // appending to it.
        tabsContainer.removeAllViews();
        // The pager must already have its adapter set before this call.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // This final copy lets each click listener capture its own tab's index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 0, 24, 0);
            tab.setTextColor(getResources().getColor(R.color.app_text_color));
            tab.setBackgroundResource(R.drawable.main_row_bg);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the row equally. For example, three tabs on a 480-pixel
            // strip get 160 pixels each.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The current page is marked now, because the listener fires only on later page changes.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for an index outside the row, and scrolling is then skipped.
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }
}
