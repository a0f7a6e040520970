/*
 * Runs form posts, GETs, device reports and image uploads in AsyncTasks, so the network call
 * happens off the UI thread and the raw response body reaches a ResponseHandler on the UI thread.
 * The form and device entry points start a task only when a context is given; with a null context
 * nothing runs and the handler is never called. uploadImage has no such check and always starts
 * its task. Each task calls handler.onResult only if its context is non-null, and it passes null
 * after most failures. Each request builds its own DefaultHttpClient.
 */
package com.zentetec.earn.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.zentetec.earn.R;
import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;
import com.parse.ParseInstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RequestSender {

    /**
     * Posts param as a URL-encoded form to url. An empty list still sends a POST with an empty
     * body. null is rejected because a null list would make FormRequestTask send a GET instead.
     */
    public void postForm(Context context, String url, ArrayList<NameValuePair> param, ResponseHandler handler) {

        if (param == null) {
            throw new NullPointerException("Param can't be left null. Can send empty arraylist");
        }
        if (handler == null) {
            throw new NullPointerException("ResponseHandler can't be left null.");
        }
        // A null context drops the request: no task starts and handler is never called.
        if (context != null) {
            FormRequestTask reqtask = new FormRequestTask(context, url, param, handler);
            reqtask.execute();
        }
    }

    /**
     * Runs two requests in sequence. The first is an empty POST to urlTokenRefreshAPI, and
     * "access_token" is read from its JSON reply. That token is saved and appended to param as
     * "token", and the form is then posted to urlForm. The caller's list is changed on the
     * background thread.
     */
    public void postFormWithTokenRefresh(Context context, String urlTokenRefreshAPI, String urlForm, ArrayList<NameValuePair> param, ResponseHandler handler) {

        if (param == null) {
            throw new NullPointerException("Param can't be left null. Can send empty arraylist");
        }
        if (handler == null) {
            throw new NullPointerException("ResponseHandler can't be left null.");
        }
        if (context != null) {
            FormRequestTask tokenRefreshTask = new FormRequestTask(context, urlTokenRefreshAPI, urlForm, param, handler);
            tokenRefreshTask.execute();
        }
    }

    /**
     * DeviceInfoTask appends session and device fields to param before posting, so the caller's
     * list grows by those entries.
     */
    public void sendDeviceInfo(Context context, String url, ArrayList<NameValuePair> param, ResponseHandler handler) {

        if (param == null) {
            throw new NullPointerException("Param can't be left null. Can send empty arraylist");
        }
        if (handler == null) {
            throw new NullPointerException("ResponseHandler can't be left null.");
        }
        if (context != null) {
            DeviceInfoTask deviceTask = new DeviceInfoTask(context, url, param, handler);
            deviceTask.execute();
        }
    }

    // url is the full url of the api
    public void requestUrl(Context context, String url, ResponseHandler handler) {

        if (handler == null) {
            throw new NullPointerException("ResponseHandler can't be left null.");
        }
        if (context != null) {
            FormRequestTask reqtask = new FormRequestTask(context, url, null, handler);
            reqtask.execute();
        }
    }

    /**
     * Sends the file at imagePath as a multipart upload to the stored image endpoint. Unlike the
     * other entry points, there is no context check here.
     */
    public void uploadImage(Context context, String imagePath, ResponseHandler handler) {

        if (imagePath == null) {
            throw new NullPointerException("imagePath can't be left null.");
        }
        if (handler == null) {
            throw new NullPointerException("ResponseHandler can't be left null.");
        }
        ImageUploadTask imageUploadTask = new ImageUploadTask(imagePath, context, handler);
        imageUploadTask.execute();

    }

    /**
     * One class covers three request shapes, chosen in doInBackground. When postUrl is set, it
     * refreshes the token and then posts. When params is non-null, it sends a plain POST.
     * Otherwise it sends a GET.
     */
    private class FormRequestTask extends AsyncTask<Void, Void, String> {

        String url;
        String postUrl; // when set, a token is fetched from url first and the form is posted here.
        Context context;
        ArrayList<NameValuePair> params;
        ResponseHandler handler;

        public FormRequestTask(Context context, String url, ArrayList<NameValuePair> params, ResponseHandler handler) {

            this.url = url;
            this.postUrl = null;
            this.context = context;
            this.params = params;
            this.handler = handler;
        }

        /**
         * Used by postFormWithTokenRefresh; in this case url holds the token endpoint.
         */
        public FormRequestTask(Context context, String tokenUrl, String postUrl, ArrayList<NameValuePair> params, ResponseHandler handler) {

            this.url = tokenUrl;
            this.postUrl = postUrl;
            this.context = context;
            this.params = params;
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            String server_response = null;
            try {
                // postUrl is checked first, so the token-refresh path wins even though params is
                // also non-null in that case.
                if (postUrl != null) {

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost postRequest = new HttpPost(url);
                    // No entity is set, so the token request posts an empty body.
                    HttpResponse response = httpClient.execute(postRequest);
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject resultJson = new JSONObject(result);
                    // getString throws if the key is missing. That skips the form post and leaves
                    // server_response null.
                    String accessToken = resultJson.getString("access_token");

                    // The token is added to the list and persisted before the form post, so it
                    // stays saved even if the second request fails.
                    params.add(new BasicNameValuePair("token", accessToken));
                    UserPrefs prefs = new UserPrefs(context);
                    prefs.saveToken(accessToken);

                    postRequest = new HttpPost(postUrl);
                    postRequest.setEntity(new UrlEncodedFormEntity(params));
                    response = httpClient.execute(postRequest);
                    server_response = EntityUtils.toString(response.getEntity());

                } else if (params != null) {

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = httpClient.execute(postRequest);
                    server_response = EntityUtils.toString(response.getEntity());
                } else {

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet getRequest = new HttpGet(url);
                    HttpResponse response = httpClient.execute(getRequest);
                    server_response = EntityUtils.toString(response.getEntity());
                }

                // Logs url, which on the refresh path is the token endpoint rather than postUrl.
                Logger.logInfo("Server Response for url: " + url + " is: " + server_response);

            } catch (Exception e) {

                // Every failure is swallowed here, and server_response is still null, so the
                // handler receives null.
                Logger.logError(e.getMessage());
            }

            return server_response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        /**
         * Runs on the UI thread through onPostExecute. It is skipped only for a task built with a
         * null context.
         */
        protected void deliverResult(String server_response) {
            if (context != null) {
                handler.onResult(server_response);
            }
        }
    }

    /**
     * Collects build, telephony and installer details, adds stored session values, and posts them
     * all as one URL-encoded form to url.
     */
    private class DeviceInfoTask extends AsyncTask<Void, Void, String> {

        private String url;
        private ArrayList<NameValuePair> params;
        private ResponseHandler handler;
        private Context context;

        public DeviceInfoTask(Context context, String url, ArrayList<NameValuePair> params, ResponseHandler handler) {

            this.context = context;
            this.handler = handler;
            this.url = url;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String deviceName = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            String deviceBrand = Build.BRAND;
            // Each value starts as an empty string, so the form still carries every key when a
            // lookup below throws.
            String ro_secure = "";
            String ro_kernel_qemu = "";
            String product = "";
            String sim_operator_name = "";
            String network_operator_name = "";
            String board = "";
            String device = "";
            String fingerprint = "";
            String hardware = "";
            String build_id = "";
            String serial = "";
            String mobile_number = "";
            String mobile_subscriber_id = "";
            String network_operator = "";
            String sim_serial_number = "";
            String installer = "";
            String otherDetails = "";

            // A single try covers all lookups. The first exception, e.g. a SecurityException from
            // TelephonyManager, stops the remaining assignments: those fields stay empty, while
            // values already read are kept.
            try {
                // Reflection handle on the SystemProperties class, which DeviceUtils uses to read
                // the ro.* keys.
                Class<?> c = Class.forName("android.os.SystemProperties");
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                ro_secure = DeviceUtils.getSystemProperty(c, "ro.secure");
                ro_kernel_qemu = DeviceUtils.getSystemProperty(c, "ro.kernel.qemu");
                product = Build.PRODUCT;
                sim_operator_name = telephonyManager.getSimOperatorName();
                network_operator_name = telephonyManager.getNetworkOperatorName();
                board = Build.BOARD;
                device = Build.DEVICE;
                fingerprint = Build.FINGERPRINT;
                hardware = Build.HARDWARE;
                build_id = Build.ID;
                serial = Build.SERIAL;
                mobile_number = telephonyManager.getLine1Number();
                mobile_subscriber_id = telephonyManager.getSubscriberId();
                sim_serial_number = telephonyManager.getSimSerialNumber();
                network_operator = telephonyManager.getNetworkOperator();
                PackageManager mPackageManager = context.getPackageManager();
                installer = mPackageManager.getInstallerPackageName(context.getPackageName());
                // getActiveSubscriptionInfoList exists from API 22 on, so below that level
                // otherDetails stays empty. The list is sent in its toString form, or as the text
                // "null" when the call returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager sManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    otherDetails = String.valueOf(sManager.getActiveSubscriptionInfoList());
                }
            } catch (Exception e) {
                Logger.logError("MainActivityError:" + e.getMessage());
            }

            // A separate try, so session and device fields are still sent even when the lookups
            // above failed.
            try {
                UserPrefs pref = new UserPrefs(context);
                // Send id with request.
                params.add(new BasicNameValuePair("token", pref.getToken()));
                params.add(new BasicNameValuePair("auth_token", pref.getAuthToken()));
                params.add(new BasicNameValuePair("loginKey", pref.getLoginKey()));
                params.add(new BasicNameValuePair("userId", pref.getUserId()));
                params.add(new BasicNameValuePair("deviceName", deviceName));
                params.add(new BasicNameValuePair("deviceModel", deviceModel));
                params.add(new BasicNameValuePair("brand", deviceBrand));
                // Concatenating with "" turns a null installation id into the text "null".
                params.add(new BasicNameValuePair("parseid", "" + ParseInstallation.getCurrentInstallation().getInstallationId()));
                // The "age" field carries 1 when DeviceUtils.isEmulator returns true. The "gender"
                // field carries 1 when DeviceUtils.isRooted returns true.
                params.add(new BasicNameValuePair("age", DeviceUtils.isEmulator(context) ? "1" : "0"));
                params.add(new BasicNameValuePair("gender", DeviceUtils.isRooted() ? "1" : "0"));
                params.add(new BasicNameValuePair("osVersion", "" + Build.VERSION.SDK_INT));
                params.add(new BasicNameValuePair("digitMobile", pref.getMobileVerified()));
                params.add(new BasicNameValuePair("digitCode", pref.getMobileCode()));

                params.add(new BasicNameValuePair("ro_secure", ro_secure));
                params.add(new BasicNameValuePair("ro_kernel_qemu", ro_kernel_qemu));
                params.add(new BasicNameValuePair("product", product));
                params.add(new BasicNameValuePair("sim_operator_name", sim_operator_name));
                params.add(new BasicNameValuePair("network_operator_name", network_operator_name));
                params.add(new BasicNameValuePair("board", board));
                params.add(new BasicNameValuePair("device", device));
                params.add(new BasicNameValuePair("fingerprint", fingerprint));
                params.add(new BasicNameValuePair("hardware", hardware));
                params.add(new BasicNameValuePair("build_id", build_id));
                params.add(new BasicNameValuePair("serial", serial));
                params.add(new BasicNameValuePair("mobile_number", mobile_number));
                params.add(new BasicNameValuePair("mobile_subscriber_id", mobile_subscriber_id));
                params.add(new BasicNameValuePair("network_operator", network_operator));
                params.add(new BasicNameValuePair("sim_serial_number", sim_serial_number));
                params.add(new BasicNameValuePair("installer", installer));
                params.add(new BasicNameValuePair("otherDetails", otherDetails));

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(url);

                postRequest.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpClient.execute(postRequest);
                // Returns from inside the try, so only an exception while building or sending the
                // request reaches the final return null.
                return EntityUtils.toString(response.getEntity());

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        /**
         * Skipped for a null context, so handler is never called in that case.
         */
        protected void deliverResult(String server_response) {
            if (context != null) {
                handler.onResult(server_response);
            }
        }
    }

    /**
     * Uploads one file, together with the stored user id, token and auth token, as a multipart
     * POST to the base URL plus the image upload path.
     */
    private class ImageUploadTask extends AsyncTask<Void, Void, String> {

        private String filePath;
        private Context context;
        private ResponseHandler handler;

        public ImageUploadTask(String filePath, Context context, ResponseHandler handler) {

            this.filePath = filePath;
            this.context = context;
            this.handler = handler;
        }

        /**
         * Adds nothing beyond the base call.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            UserPrefs pref = new UserPrefs(context);
            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(pref.getBaseUrl() + pref.getImageUploadPath());
                // The file is opened while the entity is built, so a missing or unreadable path
                // throws FileNotFoundException before any network call.
                MultipartEntityBuilder components = MultipartEntityBuilder.create().addTextBody("userId", pref.getUserId()).addTextBody("token", pref.getToken())
                        .addTextBody("auth_token", pref.getAuthToken()).addBinaryBody("uploadedfile", new FileInputStream(filePath), ContentType.DEFAULT_BINARY, new File(filePath).getName());

                postRequest.setEntity(components.build());

                HttpResponse response = httpClient.execute(postRequest);
                return EntityUtils.toString(response.getEntity());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file does not produce null. Instead the handler receives status "0"
                // and a localized message in the same JSON string form.
                return "{\"status\":\"0\",\"message\":\"" + context.getString(R.string.valid_image_msg) + "\"}";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any other failure, such as a network error, yields null.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        /**
         * Called from onPostExecute on the UI thread; it does nothing when context is null.
         */
        protected void deliverResult(String server_response) {
            if (context != null) {
                handler.onResult(server_response);
            }
        }
    }

}
