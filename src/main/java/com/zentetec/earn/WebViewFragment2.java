/*
 * Shows the home URL from UserPrefs in a WebView that fills the fragment and keeps link navigation
 * inside it. While resumed it sets two static flags on MainFragmentActivity, which lets the
 * activity route back presses to handleBackPress. Pausing clears the flags and hides the progress
 * dialog. The dialog is shown when the view is built and then follows page progress through
 * ProgressChromeClient.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.UserPrefs;

public class WebViewFragment2 extends CleanupFragment {

    WebView webView;
    UserPrefs session;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());


        session = new UserPrefs(getActivity());

        webView.loadUrl(UserPrefs.getHomeUrl());

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps navigation in this
                // WebView instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });
        ProgressChromeClient client = new ProgressChromeClient();
        webView.setWebChromeClient(client);

        ((MainFragmentActivity)getActivity()).showProgressDialog();
        return webView;
    }


    public boolean handleBackPress(){
        // Returns true when it stepped back in the page history, and false when there is none, so
        // the caller can handle the press itself.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        MainFragmentActivity.hasBackStackHandler = true;
        MainFragmentActivity.webViewFragment2Resumed = true;
    }


    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.hasBackStackHandler = false;
        MainFragmentActivity.webViewFragment2Resumed = false;
        release();
    }
    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A detached fragment has no activity to show or hide the dialog on, so only the
            // default handling runs.
            if(getActivity() == null){
                super.onProgressChanged(view, newProgress);
                return;
            }
            // Below 98 the dialog is shown, above 98 it is hidden, and exactly 98 leaves it as it
            // is; for example, 40 shows it and 100 hides it.
            if (newProgress < 98){
               ((MainFragmentActivity)getActivity()).showProgressDialog();
            }
            else if ( newProgress > 98){
                ((MainFragmentActivity)getActivity()).hideProgressDialog();
            }
            super.onProgressChanged(view, newProgress);

        }
    }

    @Override
    public void release() {
        try {
            ((MainFragmentActivity)getActivity()).hideProgressDialog();
        } catch (Exception e) {

        }
    }
}
