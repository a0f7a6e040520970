/*
 * Shows the page at url in an in-app WebView with JavaScript and DOM storage on, under the given
 * title, while the activity's bottom bar is hidden and deselected. Callers set url, title and
 * hideProgressEarly before the view is created; with no url the fragment backs out at once. The
 * activity's progress dialog is shown for each load and hidden by the progress callback, by a load
 * error, by going back or by release. Store links and non-http schemes go to other apps through
 * ACTION_VIEW. Two static flags on MainFragmentActivity are true only between onResume and
 * onPause.
 */
package com.zentetec.earn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.UserPrefs;

public class WebViewFragment extends CleanupFragment {

	WebView webView;
	UserPrefs appSession;
	/**
	 * Must be set before onCreateView; if it is null the fragment presses back instead of loading.
	 */
	public String url;
	public String title;
    /**
     * When true, the dialog hides once progress passes 58 rather than 98.
     */
    public boolean hideProgressEarly;

    @SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appSession = new UserPrefs(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview, null);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        ProgressChromeClient chromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(chromeClient);
		((MainFragmentActivity) getActivity()).bottomBarHelper.collapse();
		((MainFragmentActivity) getActivity()).bottomBarHelper.deselectAll();
		((MainFragmentActivity) getActivity()).showProgressDialog();
		if (url != null)
			webView.loadUrl(url);
		else
			getActivity().onBackPressed();
		return view;
	}

	/**
	 * Hides the dialog first, then steps back through the page history; returns false on the first
	 * page so the caller handles the back press.
	 */
	public boolean goBackIfPossible() {
		if(getActivity() != null)
			((MainFragmentActivity) getActivity()).hideProgressDialog();
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideBottomBar();
		getActivity().setTitle(title == null ? "" : title);
		// Cleared again in onPause, so they are true only while this fragment is resumed.
		MainFragmentActivity.hasBackStackHandler = true;
		MainFragmentActivity.webViewFragmentResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MainFragmentActivity.hasBackStackHandler = false;
		MainFragmentActivity.webViewFragmentResumed = false;
	}

	public class LinkWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Steps back from the failed page when there is history; the toast is shown in either
			// case.
			goBackIfPossible();
            if(getActivity() != null)
			    Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true with no activity blocks the load, since nothing could show the dialog
			// or start an intent.
			if(getActivity() == null) return true;

			// Store links and non-web schemes are handed to other apps
			if (url.contains("market://") || url.contains("://play.google.com")) {
				// If no app handles the link, startActivity throws and the toast shows, leaving
				// this page open; on success onBackPressed leaves the fragment.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					getActivity().onBackPressed();
				} catch (Exception ex) {
					Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
				}
			} else if (!url.startsWith("http")) {
				// Covers any scheme not starting with "http", such as tel: or mailto:; https URLs
				// start with "http" and load in place.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					getActivity().onBackPressed();
				} catch (Exception ex) {
					Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
				}
			} else {
                ((MainFragmentActivity) getActivity()).showProgressDialog();
				// Returning true below stops the WebView from loading by itself, so this call is
				// the only load and comes after the dialog is shown.
				view.loadUrl(url);
			}
			return true;
		}

	}

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // With hideProgressEarly true, progress 60 hides the dialog; otherwise it hides only
            // at 99 or 100. This runs many times per load, so the hide may repeat.
            if(hideProgressEarly && newProgress > 58) {
                if(getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
            } else if (newProgress > 98)  {
                if(getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void release() {
        // Any exception is swallowed, including the cast of a null activity after detach.
        try {
            if (webView != null)
                webView.stopLoading();
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception ignored) {
        }
    }

}
