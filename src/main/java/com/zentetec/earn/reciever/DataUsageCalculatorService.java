package com.zentetec.earn.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import com.zentetec.earn.DealsFragment3;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measures the mobile data used by the apps of the stored free-data campaigns. While the device is on
 * mobile data it reads each app's traffic (TrafficStats by the app's uid) every few seconds, adds what
 * the app used since the last reading to the campaign's "data" in the stored upload data, and asks
 * DealsFragment3 for a refresh, which uploads it. It stops when {@link #offMobileData} is set or the device leaves
 * mobile data.
 */
public class DataUsageCalculatorService extends Service {

    /** Set when the device is not on mobile data, so no usage is counted. */
    public static boolean offMobileData = false;

    /**
     * Milliseconds between readings: 5 seconds.
     */
    private static final long INTERVAL = 5000;
    private Handler handler;

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            if (measureUsage(false)) {
                handler.postDelayed(this, INTERVAL);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler is made once and kept across repeated starts.
        if (handler == null) {
            handler = new Handler();
        }
        // A repeated start drops the pending reading, so only one measuring loop runs.
        handler.removeCallbacks(measure);
        // Traffic from before this start (off mobile data or not measured) is not counted.
        if (measureUsage(true)) {
            handler.postDelayed(measure, INTERVAL);
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Reads every stored campaign's traffic; unless taking the starting readings, adds the growth since
     * the last reading to its "data". Returns false when usage is no longer to be measured.
     */
    private boolean measureUsage(boolean startReading) {
        // Only network conditions stop measuring; a failure to read or parse the stored data
        // returns true and keeps the loop going.
        if (offMobileData || !DeviceUtils.isNetworkConnected(this) || DeviceUtils.networkType != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        UserPrefs prefs = new UserPrefs(this);
        boolean used = false;
        try {
            JSONArray uploadArray = new JSONArray(prefs.getUploadData());
            // element 0 is the list of campaign keys, one stored campaign follows per key
            for (int i = 1; i < uploadArray.length(); i++) {
                JSONObject campaign = uploadArray.getJSONObject(i);
                try {
                    // A campaign whose package is not installed throws here; only that campaign is
                    // skipped, and its stored values stay as they were.
                    int uid = getPackageManager().getApplicationInfo(campaign.optString("packageName"), 0).uid;
                    // Byte counts since boot, received plus sent, for every app with that uid.
                    long count = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                    long lastCount = campaign.optLong("last_data_count");
                    // For example, last 1000 and now 1500 adds 500 to "data". A count that is not
                    // higher, as after a reboot resets the counters, adds nothing but becomes the
                    // new last reading.
                    if (!startReading && count > lastCount) {
                        campaign.put("data", campaign.optLong("data") + count - lastCount);
                        used = true;
                    }
                    campaign.put("last_data_count", count);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
            // Saved even when nothing was added, so new last readings are kept. A parse failure of
            // the whole array skips the save.
            prefs.setUploadData(uploadArray.toString());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        if (used) {
            // Only flags the refresh; DealsFragment3 does the upload when it next refreshes.
            DealsFragment3.refreshPending = true;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(measure);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
