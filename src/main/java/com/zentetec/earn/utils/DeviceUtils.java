/*
 * Static Android device helpers: connectivity checks, package lookup, dp-to-pixel conversion,
 * install-date formatting, root and emulator heuristics, and hiding the soft keyboard.
 * isNetworkConnected also updates the shared static networkType as a side effect, so other code
 * reading that field sees the result of the latest call. The root check runs its cheapest tests
 * first and only falls back to spawning shell commands through canExecute. The emulator check
 * reads hidden system properties by reflection through getSystemProperty.
 */
package com.zentetec.earn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceUtils {
    /**
     * Starts as Wi-Fi before any check runs. isNetworkConnected overwrites it with the active
     * network's type, or -1 when nothing is connected.
     */
    public static int networkType = ConnectivityManager.TYPE_WIFI;
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        // A network that is still connecting counts as connected here.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            isConnected = true;
        }

        if(isConnected){
            networkType = activeNetwork.getType();
        }
        else networkType = -1;

        return isConnected;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        boolean found = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            // The lookup succeeds or throws; a NameNotFoundException is the only outcome that
            // reports the package as absent.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// The + 0.5f rounds to the nearest pixel instead of truncating. For example, 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int)(dp * scale + 0.5f);
    }

    public static String getInstallDate(String packageName,String format,Context context) {
        long installTime = 0L;
        String dateStr = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            installTime = pi.firstInstallTime;
            Date date = new Date(installTime);
            dateStr = (new SimpleDateFormat(format))
                    .format(date);

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return dateStr;
    }

    /*
     * Detect if the device is rooted
     */
    public static boolean isRooted(){
        boolean retVal=false;

        // get from build info
        String buildTags = android.os.Build.TAGS;
        if( buildTags != null && buildTags.contains("test-keys") ){
            return true;
        }

        // check if /system/app/Superuser.apk is present
        try {
            File file = new File("/system/app/Superuser.apk");
            if ( file.exists() ) {
                return true;
            }
        }
        catch (Exception e1) {
            // ignore
        }

        // try executing commands
        return (retVal || canExecute("/system/xbin/which su") || canExecute("/system/bin/which su") || canExecute("which su")) ;
    }

    /*
     * check whether the command runs and succeeds (exit code 0)
     */
    private static boolean canExecute(String command) {
        boolean retVal = false;
        Process process = null;
        try{
            process = Runtime.getRuntime().exec(command);
            // waitFor blocks until the command finishes. Any exec or interrupt failure leaves the
            // result false.
            retVal = process.waitFor() == 0;
        }
        catch(Exception e){
            //ignore
        }
        finally {
            // The process is destroyed whether or not the command succeeded, so no child process
            // is left behind.
            if (process != null)
                process.destroy();
        }
        return retVal;
    }

    /*
     * check whether the device is emulator
     */
    public static Boolean isEmulator(Context context) {
        // The default is true, and the catch block also returns true. A failed reflection or
        // property read is therefore treated as an emulator.
        Boolean retVal = true;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String value = getSystemProperty(systemProperties, "ro.secure");
            // A "0" value for ro.secure is enough on its own; the remaining property and Build
            // checks run only when it is not "0".
            if (value.equalsIgnoreCase("0")) {
                retVal = true;
            } else {
                value = getSystemProperty(systemProperties, "ro.kernel.qemu");
                if (value.equalsIgnoreCase("1")) {
                    retVal = true;
                } else if (Build.PRODUCT.contains("sdk")) {
                    retVal = true;
                } else if (Build.MODEL.contains("sdk")) {
                    retVal = true;
                } else if (telephonyManager.getSimOperatorName() != null && telephonyManager.getSimOperatorName().equals("Android")) {
                    retVal = true;
                } else if (telephonyManager.getNetworkOperatorName() != null && telephonyManager.getNetworkOperatorName().equals("Android")) {
                    retVal = true;
                } else if (Build.BOARD.equals("unknown") || Build.BRAND.equals("generic") || Build.DEVICE.equals("generic") ||
                        Build.FINGERPRINT.equals("generic\u2020\u2020") || Build.HARDWARE.equals("goldfish") || Build.ID.equals("FRF91") ||
                        Build.MANUFACTURER.equals("FRF91") || Build.MODEL.equals("sdk") ||Build.PRODUCT.equals("sdk") ||
                        Build.SERIAL.equals("null") ||Build.PRODUCT.equals("test-keys") || Build.PRODUCT.equals("android-build")) {
                    retVal = true;
                } else {
                    // The result is false only when every listed check fails to match.
                    retVal = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal = true;
        }
        return retVal;
    }

    public static String getSystemProperty(Class<?> systemProperties, String key) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getMethod = systemProperties.getMethod("get", String.class);
        // get is static, so the Class object passed as the receiver is ignored by invoke. The key
        // is the only real argument.
        Object retVal = getMethod.invoke(systemProperties, key);
        return (String) retVal;
    }

    public static void hideKeyboard(Activity activity) {
        if(activity == null)
            return;

        View view = activity.getCurrentFocus();
        // If no view in the activity has focus, there is no window token to use and nothing is
        // hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
