/*
 * Shows a web page inside the activity and can give up on it when loading stalls. onCreateView
 * loads customUrl or the default URL from UserPrefs, installs PageWebViewClient and
 * ProgressChromeClient, and shows the activity's progress dialog. With useCustomUrl and
 * timeoutEnabled set, TimeoutTask polls on a pool thread while a main-thread Handler clears
 * progressRecent 9000 ms after the last reset, and near-complete page progress postpones that
 * clearing. The public flags, customUrl and setPageTitle take effect only if set before the view
 * is created. onPause stops the watcher through timerRunning and onResume restarts it.
 */
package com.zentetec.earn;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.UserPrefs;

public class OfferWebFragment extends CleanupFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = new UserPrefs(getActivity());
        View fragmentView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_webview, null);

        webView = (WebView) fragmentView.findViewById(R.id.webview);
        // customUrl wins over everything else; skipDefaultUrl only matters without a custom URL,
        // and then leaves the WebView with no page loaded.
        if (useCustomUrl) {
            webView.loadUrl(customUrl);
            // The watcher is first started only here, so timeoutEnabled without useCustomUrl never
            // starts it, not even in onResume.
            if (timeoutEnabled) {
                startTimeoutTask();
            }
        } else if (!skipDefaultUrl) {
            webView.loadUrl(prefs.getDefaultWebUrl());
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The chrome client either hides the progress dialog or feeds the stall watcher, depending
        // on timeoutEnabled.
        ProgressChromeClient chromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(chromeClient);

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        ((MainFragmentActivity) getActivity()).bottomBarHelper.collapse();
        ((MainFragmentActivity) getActivity()).bottomBarHelper.deselectAll();

        // A null title leaves the activity title as it was.
        if (title != null) {
            getActivity().setTitle(title);
        }

        return fragmentView;
    }

    /**
     * When true, handleBackPress never steps back in history, and near-complete progress restarts
     * the stall window instead of hiding the progress dialog.
     */
    public boolean timeoutEnabled;
    public boolean useCustomUrl;
    public boolean skipDefaultUrl;
    public String customUrl;
    UserPrefs prefs;
    WebView webView;
    TimeoutTask timeoutTask;
    private String title;
    /**
     * Makes back return to the first history entry, and makes leaving for a store link also leave
     * this fragment.
     */
    public boolean backToStart;
    /**
     * Written on the main thread and read by TimeoutTask on a pool thread; clearing it ends the
     * task's loop.
     */
    private volatile boolean timerRunning;
    /**
     * Cleared by the posted reset runnable and read by TimeoutTask; once false, the watcher
     * abandons the page.
     */
    private volatile boolean progressRecent;
    private Handler handler;
    private Runnable progressResetTask;

    public void setPageTitle(String title) {
        this.title = title;
    }

    /**
     * Drops any pending reset and posts a fresh one, so progressRecent turns false 9000 ms after
     * the most recent call; it postpones the clearing but never sets the flag back to true. The
     * Handler is bound to the looper of the first calling thread, which here is the main thread.
     */
    private void resetProgressTimer() {
        if (handler == null) {
            handler = new Handler();
        }

        try {
            // Removing the old runnable keeps an earlier deadline from clearing the flag too soon.
            handler.removeCallbacks(progressResetTask);
        } catch (Exception ignored) {

        }

        progressResetTask = new Runnable() {
            @Override
            public void run() {
                progressRecent = false;
            }
        };

        handler.postDelayed(progressResetTask, 9000);
    }

    private void startTimeoutTask() {
        timerRunning = true;
        // Progress starts out flagged as recent, so TimeoutTask does not fire right away before
        // the first page has loaded; the first 9000 ms window starts here.
        progressRecent = true;
        resetProgressTimer();

        // Only one watcher runs at a time; one that onPause ended is replaced.
        if (timeoutTask == null || timeoutTask.getStatus() == AsyncTask.Status.FINISHED) {
            timeoutTask = new TimeoutTask();
            timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns true when the WebView itself went back and false when the caller should handle back;
     * with timeoutEnabled it always returns false so the caller leaves the page. onReceivedError
     * also calls it.
     */
    public boolean handleBackPress() {
        boolean retValue = false;
        if (getActivity() != null) {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        }

        if (webView.canGoBack()) {
            if (timeoutEnabled) {
                retValue = false;
            } else {
                if (backToStart) {
                    WebBackForwardList backList = webView.copyBackForwardList();
                    // The current entry's index, negated, goes back to the first history entry.
                    int backOffset = -backList.getCurrentIndex();
                    // With the current entry at index 3 the offset is -3, landing on index 0.
                    webView.goBackOrForward(backOffset);
                    retValue = true;
                } else {
                    webView.goBack();
                    retValue = true;
                }
            }
        }

        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity) getActivity()).hideBottomBar();
        // These static flags are set here and cleared in onPause.
        MainFragmentActivity.hasBackStackHandler = true;
        MainFragmentActivity.offerWebFragmentResumed = true;
        // The watcher that onPause ended starts again.
        if (timeoutTask != null) {
            // startTimeoutTask also marks progress as recent again, so a resumed page gets a full
            // 9000 ms window.
            startTimeoutTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MainFragmentActivity.hasBackStackHandler = false;
        MainFragmentActivity.offerWebFragmentResumed = false;
        // Ends the TimeoutTask loop; the posted reset runnable stays queued.
        timerRunning = false;
    }

    /**
     * Any exception, including one from a detached fragment whose getActivity() is null, is
     * swallowed.
     */
    @Override
    public void release() {
        try {
            if (webView != null) {
                webView.stopLoading();
            }

            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception ex) {

        }
    }

    /**
     * Polls in a tight loop with no sleep until timerRunning is cleared or the fragment loses its
     * activity.
     */
    class TimeoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (timerRunning && getActivity() != null) {
                // Once no recent page progress is flagged, stop loading,
                // show an error toast and go back
                if (!progressRecent) {
                    // Cleared before posting, so the loop exits after this pass and the UI work is
                    // posted only once.
                    timerRunning = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have left its activity since this was posted.
                            if (getActivity() == null) {
                                return;
                            }
                            webView.stopLoading();
                            ((MainFragmentActivity) getActivity()).hideProgressDialog();
                            Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
                            ((MainFragmentActivity) getActivity()).onBackPressed();
                        }
                    });
                }
            }

            return null;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress above 98 counts as finished: without a timeout it hides the progress
            // dialog, with one it restarts the 9000 ms window; values up to 98 do nothing here.
            if (newProgress > 98 && !timeoutEnabled) {
                if (getActivity() != null) {
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            } else if (timeoutEnabled && newProgress > 98) {
                resetProgressTimer();
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error first runs handleBackPress, which hides the dialog and may step back in
            // history, and then shows a short toast.
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleBackPress();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getActivity() != null) {
                // contains matches the scheme or host anywhere in the URL; such links are handed
                // to another app through ACTION_VIEW instead of loading here.
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        // In timeout or back-to-start mode the fragment is left as well, and the
                        // watcher is stopped.
                        if (timeoutEnabled || backToStart) {
                            getActivity().onBackPressed();
                            timerRunning = false;
                        }
                    } catch (Exception e) {
                        // Reached when no app can take the intent or the activity call fails.
                        Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    // Other URLs load in this same WebView; returning true stops WebView from
                    // loading them itself, so with no activity attached nothing loads.
                    view.loadUrl(url);
                }
            }

            return true;
        }
    }
}
