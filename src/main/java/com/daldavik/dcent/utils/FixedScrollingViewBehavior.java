/*
 * Measures a match-parent scrolling child of a CoordinatorLayout so that its height follows the
 * AppBarLayout among its dependencies. onMeasureChild uses findAppBarLayout to get the first
 * AppBarLayout. It builds an EXACTLY height spec only once that bar is laid out. In every other
 * case it returns false, which leaves the child to the parent's default measuring.
 */
package com.daldavik.dcent.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior{
    public FixedScrollingViewBehavior() {
        super();
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Only match-parent children are measured here
        if (child.getLayoutParams().height != CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            return false;
        }

        List<View> dependencies = parent.getDependencies(child);
        if (dependencies.isEmpty()) {
            // If we don't have any dependencies, return false
            return false;
        }

        AppBarLayout appBarLayout = findAppBarLayout(dependencies);
        if (appBarLayout == null || !ViewCompat.isLaidOut(appBarLayout)) {
            // If there is no laid-out AppBarLayout yet, return false
            return false;
        }

        // Copies fitsSystemWindows from the app bar so the child applies window insets the same
        // way.
        if (ViewCompat.getFitsSystemWindows(appBarLayout)) {
            ViewCompat.setFitsSystemWindows(child, true);
        }

        final int totalScrollRange = appBarLayout.getTotalScrollRange();

        // heightPadding is the parent height not taken by the app bar. Example: a 1000 px parent
        // with a 200 px bar gives 800. A 150 px scroll range with heightUsed 0 then gives min(150,
        // 1000) + 800 = 950 px for the child.
        final int heightPadding = parent.getHeight() - appBarLayout.getMeasuredHeight();

        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Math.min(totalScrollRange, parent.getHeight() - heightUsed)
                        + heightPadding, View.MeasureSpec.EXACTLY);

        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec,
                heightUsed);
        return true;
    }

    /**
     * Returns the first AppBarLayout in list order, or null when the list is empty or holds none.
     */
    private static AppBarLayout findAppBarLayout(List<View> views) {
        AppBarLayout appBarLayout = null;
        for (int i = 0, z = views.size(); i < z; i++) {
            View view = views.get(i);
            if (view instanceof AppBarLayout) {
                appBarLayout = (AppBarLayout) view;
                break;
            }
        }
        return appBarLayout;
    }
}
