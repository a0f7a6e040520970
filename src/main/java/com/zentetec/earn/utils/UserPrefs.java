/*
 * Wraps the app's SharedPreferences. Each instance reads and writes values under fixed keys in the
 * "MojoData" file through the private get and put helpers, while the base URL, the deals feed URL
 * and the country use the separate "Settings" file. Every setter commits synchronously, so a value
 * is on disk before the setter returns. Static lists hold data loaded from the backend for the
 * whole process and are emptied together by clearLists. The constructor also records the
 * application context in a static field that getHomeUrl needs, so at least one instance must be
 * built before that static call.
 */
package com.zentetec.earn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zentetec.earn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The signed-in user's data, kept in the "MojoData" preferences (cleared by LoginActivity before each
 * sign-in) and read live; the lists loaded from the backend; and the backend's paths. The backend's base URL,
 * the deals feed URL and the device's country are kept in the "Settings" preferences, which sign-in leaves alone.
 */
public class UserPrefs {

    /**
     * The lists are static and process-wide: all instances and callers share them, and they keep
     * their contents until clearLists runs or the process ends.
     */
    public static ArrayList<PaymentRecord> earningsList = new ArrayList<>();
    public static ArrayList<PaymentRecord> rechargeList = new ArrayList<>();
    public static ArrayList<PageInfo> offerPages = new ArrayList<>();
    /**
     * Keys are Integers and the values are lists of any element type. LinkedHashMap keeps
     * insertion order, so iterating the keys follows the order the entries were put.
     */
    public static LinkedHashMap<Integer, ArrayList<?>> offerItems = new LinkedHashMap<>();
    /**
     * Each gift card is a map from field name to value, in insertion order. allGiftCards and
     * shownGiftCards are separate lists, so filling or clearing one leaves the other as it was.
     */
    public static ArrayList<LinkedHashMap<String, Object>> allGiftCards = new ArrayList<>();
    public static ArrayList<LinkedHashMap<String, Object>> shownGiftCards = new ArrayList<>();
    public static ArrayList<SocialTask> tasks = new ArrayList<>();
    /**
     * Holds elements of any type, so readers must cast each item to what they expect.
     */
    public static ArrayList<Object> cachedItems = new ArrayList<>();
    public static ArrayList<String> specialCampImages = new ArrayList<>();
    public static ArrayList<String> specialCampSteps = new ArrayList<>();
    public static ArrayList<String> specialCampTerms = new ArrayList<>();

    /** Empties the lists loaded for the signed-in user, so a sign-in starts with none of another account's. */
    public static void clearLists() {
        // The lists are emptied in place rather than replaced, so an adapter or caller that kept a
        // reference to one of them sees it empty too. The preferences files are not touched here.
        earningsList.clear();
        rechargeList.clear();
        offerPages.clear();
        offerItems.clear();
        allGiftCards.clear();
        shownGiftCards.clear();
        tasks.clear();
        cachedItems.clear();
        specialCampImages.clear();
        specialCampSteps.clear();
        specialCampTerms.clear();
    }

    /**
     * Every constructor call overwrites this field, and getHomeUrl reads it. It stays null until
     * the first UserPrefs is built.
     */
    private static Context appContext;
    /**
     * This is the application context rather than the caller's, so neither this field nor the
     * static appContext holds on to an Activity.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        this.context = context.getApplicationContext();
        appContext = this.context;
        // Private mode limits the "MojoData" file to this app. Every instance opens the same file
        // by name, so all instances see the same values.
        prefs = this.context.getSharedPreferences("MojoData", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields "" rather than null, so string getters built on this can be compared
     * with equals without a null check.
     */
    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // Each call opens its own editor and commits it at once. A setter is therefore one
        // blocking disk write on the calling thread, and the boolean result of commit is not
        // checked.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * This boolean overload lets flag setters share the same one-write-per-call pattern. Floats
     * and ints have no overload here, so their setters open their own editors.
     */
    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    // ---- settings ----

    public String getBaseUrl() {
        // A "base_url" value stored in "Settings" wins, and the R.string.base_url resource is used
        // only when none is stored. For example, AppStart writes its server's URL there before
        // launch, and this method then returns that URL instead of the resource.
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("base_url", context.getString(R.string.base_url));
    }

    /**
     * This uses the same precedence as getBaseUrl: the stored "deals_feed_url" value first, then
     * the resource.
     */
    public String getDealsFeedUrl() {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("deals_feed_url", context.getString(R.string.deals_feed_url));
    }

    // ---- session ----

    public boolean isLoggedIn() {
        // Signed in means a non-empty userId. Because get returns "" for a missing key, a cleared
        // MojoData file reads as signed out.
        return !getUserId().equals("");
    }

    public String getUserId() {
        return get("userId");
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public String getToken() {
        return get("token");
    }

    /**
     * The "token" key is separate from "auth_token", so saving one leaves the other unchanged.
     */
    public void saveToken(String token) {
        put("token", token);
    }

    public String getAuthToken() {
        return get("auth_token");
    }

    public void setAuthToken(String authToken) {
        put("auth_token", authToken);
    }

    public String getLoginKey() {
        return get("loginKey");
    }

    public void setLoginKey(String loginKey) {
        put("loginKey", loginKey);
    }

    public String getMessage() {
        return get("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public String getLoginMessage() {
        return get("login_message");
    }

    public void setLoginMessage(String message) {
        put("login_message", message);
    }

    public boolean isMobileVerificationPending() {
        // The default is false when the flag was never written.
        return prefs.getBoolean("mobile_verification_pending", false);
    }

    public void setMobileVerificationPending(boolean pending) {
        put("mobile_verification_pending", pending);
    }

    public String getTabs() {
        return get("tabs");
    }

    public void setTabs(String tabs) {
        put("tabs", tabs);
    }

    // ---- the user ----

    public String getEmail() {
        return get("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getUserName() {
        return get("name");
    }

    public void setUserName(String userName) {
        put("name", userName);
    }

    public String getAge() {
        return get("age");
    }

    public void setAge(String age) {
        put("age", age);
    }

    public String getProfileImageUrl() {
        return get("profile_image_url");
    }

    public void setProfileImageUrl(String url) {
        put("profile_image_url", url);
    }

    public String getCameraImagePath() {
        // The path is computed on each call instead of stored, and it is the same profile.jpg file
        // in the app's external Pictures directory every time.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "profile.jpg").getPath();
    }

    /**
     * The number is stored under "phone_number", which getMobileVerified reads back.
     */
    public void setPhoneNumber(String phoneNumber) {
        put("phone_number", phoneNumber);
    }

    /**
     * The id is stored under "digits_id", which getMobileCode reads back.
     */
    public void setDigitsId(String digitsId) {
        put("digits_id", digitsId);
    }

    /** The device's country (LocationHelper), in "Settings" so the next sign-in can send it. */
    public String getCountry() {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("country", "");
    }

    public void setCountry(String country) {
        // This opens its own editor on "Settings" instead of calling put, which would write to
        // "MojoData".
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("country", country).commit();
    }

    public String getDataUsage() {
        return get("data_usage");
    }

    public void setDataUsage(String dataUsage) {
        put("data_usage", dataUsage);
    }

    public String getCurrencyName() {
        return get("currency_name");
    }

    public void setCurrencyName(String currencyName) {
        put("currency_name", currencyName);
    }

    public String getCurrencySymbol() {
        return get("currency_symbol");
    }

    public void setCurrencySymbol(String currencySymbol) {
        put("currency_symbol", currencySymbol);
    }

    public float getMainBalance() {
        try {
            // The balance is stored as text. "12.5" parses to 12.5, while an unset key ("") or
            // text that is not a number throws NumberFormatException and yields 0.
            return Float.parseFloat(get("main_balance"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setMainBalance(String balance) {
        // The string is stored as given. getMainBalance parses it, and getWalletBalance returns it
        // unchanged.
        put("main_balance", balance);
    }

    public String getWalletBalance() {
        // This reads the same "main_balance" key as getMainBalance but returns the raw text, which
        // is "" when unset rather than 0.
        return get("main_balance");
    }

    public String getDataBalance() {
        // The default is "0" rather than "", so a data balance never set still reads as a number.
        return prefs.getString("total_data", "0");
    }

    public void setTotalData(String totalData) {
        put("total_data", totalData);
    }

    public String getMinRechargeAmount() {
        return get("min_recharge_amount");
    }

    public void setMinRechargeAmount(String amount) {
        put("min_recharge_amount", amount);
    }

    public boolean isAcharyaRecharge() {
        // Like the other flags here, this defaults to false when never written.
        return prefs.getBoolean("acharya_recharge", false);
    }

    public void setAcharyaRecharge(boolean acharya) {
        put("acharya_recharge", acharya);
    }

    public boolean isInternationalRecharge() {
        return prefs.getBoolean("international_recharge", false);
    }

    public void setInternationalRecharge(boolean international) {
        put("international_recharge", international);
    }

    public boolean isPasswordSet() {
        return prefs.getBoolean("password_set", false);
    }

    public void setPasswordSet(boolean passwordSet) {
        put("password_set", passwordSet);
    }

    public boolean isSecureMode() {
        return prefs.getBoolean("secure_mode", false);
    }

    public void setSecureMode(boolean secureMode) {
        put("secure_mode", secureMode);
    }

    public void setPayoutEmail(String email) {
        // The key stays "paypal_email" whatever the method is called, so values already stored on
        // a device are still found. Changing the key would lose them.
        put("paypal_email", email);
    }

    public String getPayoutEmail() {
        return get("paypal_email");
    }

    public String getPayoutMobile() {
        return get("payout_mobile");
    }

    public void setPayoutMobile(String mobile) {
        put("payout_mobile", mobile);
    }

    public String getPayoutVerificationType() {
        return get("payout_verification_type");
    }

    public void setPayoutVerificationType(String type) {
        put("payout_verification_type", type);
    }

    public void setAccountName(String accountName) {
        put("account_name", accountName);
    }

    public String getEmailVerified() {
        // The verified state is stored as a string, not a boolean, so callers compare its text.
        return get("email_verified");
    }

    public void setEmailVerified(String verified) {
        put("email_verified", verified);
    }

    public String getEmailVerifyCode() {
        return get("email_verify_code");
    }

    public void setEmailVerifyCode(String code) {
        put("email_verify_code", code);
    }

    /** The user's mobile number, verified through Digits; sent with payouts beside its Digits id. */
    public String getMobileVerified() {
        // This reads the "phone_number" key written by setPhoneNumber.
        return get("phone_number");
    }

    public String getMobileCode() {
        // This reads the "digits_id" key written by setDigitsId.
        return get("digits_id");
    }

    // ---- referral ----

    public String getReferralCode() {
        return get("referral_code");
    }

    public void setReferralCode(String code) {
        put("referral_code", code);
    }

    public boolean isReferrerAdded() {
        return prefs.getBoolean("referrer_added", false);
    }

    public void setReferrerAdded(boolean added) {
        put("referrer_added", added);
    }

    public String getShareLink() {
        return get("share_link");
    }

    public void setShareLink(String shareLink) {
        put("share_link", shareLink);
    }

    public String getShareText() {
        return get("share_text");
    }

    public void setShareText(String shareText) {
        put("share_text", shareText);
    }

    public String getFriendReferred() {
        return get("friend_referred");
    }

    public void setFriendReferred(String count) {
        // Counts are kept as strings, exactly as given, and are not parsed here.
        put("friend_referred", count);
    }

    public String getEarnedReferrals() {
        return get("earned_referrals");
    }

    public void setEarnedReferrals(String earned) {
        put("earned_referrals", earned);
    }

    public String getInactiveFriend() {
        return get("inactive_friend");
    }

    public void setInactiveFriend(String count) {
        put("inactive_friend", count);
    }

    public void setReferralReward(String reward) {
        put("referral_reward", reward);
    }

    // ---- web pages ----

    /** Static for WebViewFragment2; reads the preferences of the last UserPrefs made. */
    public static String getHomeUrl() {
        // The file is opened by name through the static appContext instead of the instance's
        // prefs. It returns "" when unset, and it throws NullPointerException if no UserPrefs has
        // been constructed yet, because appContext is still null then.
        return appContext.getSharedPreferences("MojoData", Context.MODE_PRIVATE).getString("home_url", "");
    }

    public void setHomeUrl(String url) {
        // This writes the "home_url" key in "MojoData" that the static getHomeUrl reads.
        put("home_url", url);
    }

    public String getWebOffersUrl() {
        return get("web_offers_url");
    }

    public void setWebOffersUrl(String url) {
        put("web_offers_url", url);
    }

    public String getAltWebOffersUrl() {
        return get("alt_web_offers_url");
    }

    public void setAltWebOffersUrl(String url) {
        put("alt_web_offers_url", url);
    }

    public String getDefaultWebUrl() {
        return get("default_web_url");
    }

    public void setDefaultWebUrl(String url) {
        put("default_web_url", url);
    }

    // ---- offers and the running task ----

    public void setOffersLoaded(boolean loaded) {
        put("offers_loaded", loaded);
    }

    public String getClickId() {
        return get("click_id");
    }

    public void setClickId(String clickId) {
        put("click_id", clickId);
    }

    public String getCurrentPackage() {
        return get("current_package");
    }

    public void setCurrentPackage(String packageName) {
        put("current_package", packageName);
    }

    public String getCampaignId() {
        return get("campaign_id");
    }

    public void setCampaignId(String campaignId) {
        put("campaign_id", campaignId);
    }

    public float getReward() {
        // The reward is stored as a float through putFloat, and it reads 0 when no task has set
        // it.
        return prefs.getFloat("reward", 0);
    }

    public void setReward(float reward) {
        // This opens its own editor because put has no float overload.
        prefs.edit().putFloat("reward", reward).commit();
    }

    public String getTaskTitle() {
        return get("task_title");
    }

    public void setTaskTitle(String title) {
        put("task_title", title);
    }

    public String getTaskNote() {
        return get("task_note");
    }

    public void setTaskNote(String note) {
        put("task_note", note);
    }

    public void setCategory(int category) {
        // Ints also need their own editor, because the put helpers take only String and boolean
        // values.
        prefs.edit().putInt("category", category).commit();
    }

    public void setOfferType(int offerType) {
        prefs.edit().putInt("offer_type", offerType).commit();
    }

    public String getTaskStatus() {
        return get("task_status");
    }

    public void setTaskStatus(String status) {
        put("task_status", status);
    }

    public boolean isTaskRunning() {
        // The key is "task_in_progress", not the method name.
        return prefs.getBoolean("task_in_progress", false);
    }

    public void setTaskRunning(boolean running) {
        put("task_in_progress", running);
    }

    public void setServiceRunning(boolean running) {
        put("service_running", running);
    }

    // ---- special campaign ----

    public String getCampName() {
        return get("camp_name");
    }

    public void setCampName(String name) {
        put("camp_name", name);
    }

    public String getCampDescription() {
        return get("camp_description");
    }

    public void setCampDescription(String description) {
        put("camp_description", description);
    }

    public String getCampPoints() {
        return get("camp_points");
    }

    public void setCampPoints(String points) {
        put("camp_points", points);
    }

    public String getCampIconUrl() {
        return get("camp_icon_url");
    }

    public void setCampIconUrl(String url) {
        put("camp_icon_url", url);
    }

    public String getCampUrl() {
        return get("camp_url");
    }

    public void setCampUrl(String url) {
        put("camp_url", url);
    }

    // ---- free data upload ----

    public String getUploadData() {
        // The default is the text "[]" rather than "", so parsing it as JSON yields an empty array
        // when nothing has been stored.
        return prefs.getString("upload_data", "[]");
    }

    public void setUploadData(String data) {
        put("upload_data", data);
    }

    // ---- backend paths, relative to getBaseUrl() ----

    public String getTokenRefreshPath() { return "token_refresh"; }
    public String getLoginPath() { return "login"; }
    public String getOffersPath() { return "offers"; }
    public String getOfferDetailsPath() { return "offer_details"; }
    public String getStartTaskPath() { return "start_task"; }
    public String getReportStatusPath() { return "report_status"; }
    public String getReportOfferTypePath() { return "report_offer_type"; }
    public String getTasksPath() { return "tasks"; }
    public String getShareRewardPath() { return "share_reward"; }
    public String getDealsPath() { return "deals"; }
    /**
     * getDealsPath returns "deals" and getDealsEndpoint returns "shops". These are two different
     * paths despite the similar names.
     */
    public String getDealsEndpoint() { return "shops"; }
    public String getStartCampaignPath() { return "start_campaign"; }
    /**
     * "upload_data" is also the preferences key used by getUploadData. One is a backend path and
     * the other a local key, and they are unrelated.
     */
    public String getUploadDataPath() { return "upload_data"; }
    public String getCouponPath() { return "coupon"; }
    public String getPayoutOffersPath() { return "payout_offers"; }
    public String getPayoutPath() { return "payout"; }
    public String getRechargePath() { return "recharge"; }
    public String getRechargeValuesPath() { return "recharge_values"; }
    public String getOperatorsPath() { return "operators"; }
    public String getDataPlansPath() { return "data_plans"; }
    public String getRedeemDataPath() { return "redeem_data"; }
    public String getVerifyOtpPath() { return "verify_otp"; }
    public String getMrupeeOtpPath() { return "mrupee_otp"; }
    public String getEarningsPath() { return "earnings"; }
    public String getDataPath() { return "data_history"; }
    public String getReportRechargePath() { return "report_recharge"; }
    public String getReportMissingPath() { return "report_missing"; }
    /**
     * getProfilePath returns "social_profile", while getProfileEndpoint returns "profile". These
     * are distinct backend paths.
     */
    public String getProfilePath() { return "social_profile"; }
    public String getProfileEndpoint() { return "profile"; }
    public String getUpdateProfileEndpoint() { return "update_profile"; }
    public String getImageUploadPath() { return "image_upload"; }
    public String getChangePasswordEndpoint() { return "change_password"; }
    public String getForgotPasswordEndpoint() { return "forgot_password"; }
    /**
     * This path has the same text as the "secure_mode" flag key, but only the flag lives in the
     * preferences.
     */
    public String getSecureModeEndpoint() { return "secure_mode"; }
    public String getPaypalEndpoint() { return "paypal"; }
    public String getReferralEndpoint() { return "referral"; }
    public String getFetchAppsPath() { return "fetch_apps"; }
    public String getSubmitAppsPath() { return "submit_apps"; }
    public String getDeviceInfoPath() { return "device_info"; }
}
