package com.zentetec.earn.utils;

import android.content.Context;

import com.zentetec.earn.MainFragmentActivity;
import com.zentetec.earn.OfferWebFragment;

/**
 * Opens an offer's tracking link inside the app: the link runs in an OfferWebFragment with its
 * timeout on, which hands the store link it leads to over to the store and leaves, or gives up
 * when the page stops loading.
 */
public class WebLauncher {
    private final Context context;

    private WebLauncher(Context context) {
        this.context = context;
    }

    public static WebLauncher getInstance(Context context) {
        // Each call makes a new instance, so no state is shared between launches.
        return new WebLauncher(context);
    }

    public void openUrl(String url) {
        OfferWebFragment fragment = new OfferWebFragment();
        fragment.customUrl = url;
        fragment.useCustomUrl = true;
        // With the timeout on, the fragment gives up when the page stops loading instead of
        // staying open.
        fragment.timeoutEnabled = true;
        ((MainFragmentActivity) context).showFragment(fragment, true);
    }
}
