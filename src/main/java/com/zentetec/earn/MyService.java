package com.zentetec.earn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tracks the running task that OfferDetailFragment starts: while it runs the stored task status
 * is "start"; once the task's package is installed the status becomes "complete", the
 * completion is reported to the server and the service stops.
 */
public class MyService extends Service {
    /** The intent this service was started with while it runs, so a screen can stop it. */
    public static Intent runningIntent;
    /**
     * Milliseconds between install checks: 5 seconds.
     */
    private static final int CHECK_INTERVAL = 5 * 1000;
    private UserPrefs prefs;
    private final Handler handler = new Handler();
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Once the package is installed, the status is set before reporting, so the report
            // carries "complete".
            if (DeviceUtils.isPackageInstalled(prefs.getCurrentPackage(), MyService.this)) {
                prefs.setTaskStatus("complete");
                reportCompleted();
                stopSelf();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = new UserPrefs(this);
        runningIntent = intent;
        prefs.setTaskStatus("start");
        prefs.setTaskRunning(true);
        // A repeated start drops the pending check, so only one check loop runs.
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, CHECK_INTERVAL);
        // If the process is killed the system restarts the service, possibly with a null intent,
        // which then becomes runningIntent.
        return START_STICKY;
    }

    private void reportCompleted() {
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("userId", prefs.getUserId()));
        nvps.add(new BasicNameValuePair("campId", prefs.getCampaignId()));
        nvps.add(new BasicNameValuePair("status", prefs.getTaskStatus()));
        nvps.add(new BasicNameValuePair("reward", prefs.getReward() + ""));
        nvps.add(new BasicNameValuePair("token", prefs.getToken()));
        nvps.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        // The running flags are cleared before the request, whose answer is ignored, so a failed
        // report is not retried.
        prefs.setTaskRunning(false);
        prefs.setServiceRunning(false);
        new RequestSender().postForm(this, prefs.getBaseUrl() + prefs.getReportStatusPath(), nvps,
                new ResponseHandler() {
                    @Override
                    public void onResult(String response) {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(checkTask);
        runningIntent = null;
    }
}
