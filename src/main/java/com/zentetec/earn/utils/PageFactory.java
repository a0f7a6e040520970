/*
 * Maps a numeric page type to a new fragment for the main activity, using a single shared
 * instance. Callers must call setPageType, and for type 13 set url, before createPage. The switch
 * reads both values at that point. Several types share a fragment class and differ only in the tab
 * they open.
 */
package com.zentetec.earn.utils;

import com.zentetec.earn.HelpFragment;
import com.zentetec.earn.HistoryFragment;
import com.zentetec.earn.MainFragmentActivity;
import com.zentetec.earn.ProfileSettingsFragment;
import com.zentetec.earn.TabsFragment;
import com.zentetec.earn.TaskFragment;

public class PageFactory {
    /**
     * Read only by page type 13, which takes the text after the last "/" as an offer page number.
     */
    public String url = "";

    private PageFactory(){
    }

    private static PageFactory instance = new PageFactory();
    public static PageFactory getInstance(){
        return instance;
    }


    public CleanupFragment createPage(MainFragmentActivity activity){
        CleanupFragment fragment = null;

        // Any type without a case, such as 0 or 6, leaves the fragment null, so callers receive
        // null.
        switch (pageType){
            case 1:
            case 2:
                fragment = new TabsFragment();
                break;

            case 3:
                TabsFragment f = new TabsFragment();
                f.currentPage = 2;
                fragment = f;
                break;

            case 4:
                fragment = new ProfileSettingsFragment();
                break;

            case 5:
                fragment = new HistoryFragment();
                break;

            case 7:
            case 8:
            case 9:
                fragment = new HelpFragment();
                break;

            case 10:
            case 11:
            case 12:
                fragment = new HistoryFragment();
                break;

            case 13:
                // For example, a url ending in "/7" sets the pending page type to 7. A trailing
                // "/" produces an empty suffix, which becomes -1. A non-numeric suffix makes
                // parseInt throw a NumberFormatException.
                String offerPageType = url.substring(url.lastIndexOf("/")+1);
                if(offerPageType.equals("")) offerPageType = "-1";
                // This is stored in a static field before the fragment exists, so the new
                // TaskFragment has to pick it up from there.
                TaskFragment.pendingPageType = Integer.parseInt(offerPageType);
                fragment = new TaskFragment();
                break;

            case 14:
                TabsFragment f1 = new TabsFragment();
				f1.currentPage = 3;
                fragment = f1;
                break;

            case 15:
            case 16:
                TabsFragment f2 = new TabsFragment();
                f2.currentPage = 1;
                fragment = f2;
                break;

            case 17:
                fragment = new ProfileSettingsFragment();
                break;
        }

        return fragment;
    }

    /**
     * Defaults to 0, which has no case, so createPage returns null until a type is set.
     */
    private int pageType;
    public void setPageType(int pageType){
        this.pageType = pageType;
    }

}
