/*
 * Turns each backend JSON answer into stored state. Every public parse method sets status from the
 * answer's status field and writes what the answer carries to UserPrefs, to UserPrefs' static
 * collections or to the given WalletPayoutManager. Most methods go through read, which also stores
 * the server's message; parseLogin stores it as the login message instead. Any JSON error is
 * caught, printed, and turns status into "0", so callers see it as a refusal. One instance's
 * status reflects only its latest parse call.
 */
package com.zentetec.earn.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zentetec.earn.LoginActivity;
import com.zentetec.earn.R;
import com.zentetec.earn.WalletPayoutManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the backend's JSON answers: sets status, stores what the callers then read from UserPrefs and its
 * static lists, and keeps the server's message under UserPrefs' message.
 */
public class ResponseParser {

    /** "1" success, "0" refused, "2" session expired; set by every parse method. */
    public String status;

    /** Reads an answer: sets status and stores the server's message. */
    private JSONObject read(String json, UserPrefs prefs) throws Exception {
        // Throws when the text is not a JSON object or has no status; each caller's catch then
        // sets status to "0".
        JSONObject jo = new JSONObject(json);
        // Android's getString coerces a numeric status, so 1 becomes "1" and the comparisons with
        // "1" still hold.
        status = jo.getString("status");
        // optString gives an empty string for a missing message, so the message from an earlier
        // answer is cleared rather than kept.
        prefs.setMessage(jo.optString("message"));
        return jo;
    }

    // ---- core (status, response, login) ----

    public boolean parseLogin(String json, LoginActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            // Login reads the answer itself, not through read, because its message is stored as
            // the login message.
            JSONObject jo = new JSONObject(json);
            status = jo.getString("status");
            prefs.setLoginMessage(jo.optString("message"));
            if (!status.equals("1")) {
                return false;
            }
            // userId and auth_token are required. If either is missing, getString throws, and the
            // catch returns false with only the login message stored so far.
            prefs.setUserId(jo.getString("userId"));
            prefs.setAuthToken(jo.getString("auth_token"));
            prefs.setLoginKey(jo.optString("loginKey"));
            storeUser(jo, prefs);
            prefs.setMainBalance(jo.optString("main_balance"));
            prefs.setCurrencyName(jo.optString("currency_name"));
            prefs.setCurrencySymbol(jo.optString("currency_symbol"));
            prefs.setPayoutVerificationType(jo.optString("payoutVerificationType"));
            prefs.setMinRechargeAmount(jo.optString("min_recharge_amount"));
            prefs.setAcharyaRecharge(jo.optBoolean("acharya_recharge"));
            prefs.setInternationalRecharge(jo.optBoolean("international_recharge"));
            // total_data defaults to "0" when absent, unlike the other string fields, which
            // default to empty.
            prefs.setTotalData(jo.optString("total_data", "0"));
            // tabs is stored as the array's JSON text, or as an empty string when it is missing or
            // not an array.
            prefs.setTabs(jo.optJSONArray("tabs") == null ? "" : jo.getJSONArray("tabs").toString());
            prefs.setHomeUrl(jo.optString("home_url"));
            prefs.setWebOffersUrl(jo.optString("web_offers_url"));
            prefs.setAltWebOffersUrl(jo.optString("alt_web_offers_url"));
            prefs.setDefaultWebUrl(jo.optString("default_web_url"));
            prefs.setShareLink(jo.optString("share_link"));
            prefs.setMobileVerificationPending(jo.optBoolean("mobile_verification_pending"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // This also covers an answer whose status was "1" but whose later fields failed, so
            // the login is reported as refused.
            status = "0";
            return false;
        }
    }

    public boolean parseStatus(String json, Context context) {
        UserPrefs prefs = new UserPrefs(context);
        try {
            JSONObject jo = read(json, prefs);
            // The verification type is stored whatever the status, so a refused answer still
            // updates which verification a payout asks for.
            if (jo.has("payoutVerificationType")) {
                prefs.setPayoutVerificationType(jo.getString("payoutVerificationType"));
            }
            // The balance is replaced only on success and only when the answer carries an amount.
            if (status.equals("1") && jo.has("amount")) {
                prefs.setMainBalance(jo.getString("amount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
        }
        return status.equals("1");
    }

    public boolean parseResponse(String json, FragmentActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            if (status.equals("1") && jo.has("profile_image_url")) {
                prefs.setProfileImageUrl(jo.getString("profile_image_url"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
        }
        return status.equals("1");
    }

    // ---- offers (parseOffers, parseSpecialCamp) ----

    /**
     * The offers answer: its pages fill UserPrefs.offerPages in order, and each page type's items
     * fill UserPrefs.offerItems under that type (ExtraOffer for the social page 18, CampaignInfo for
     * the others).
     */
    public boolean parseOffers(String json, FragmentActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            if (!status.equals("1")) {
                return false;
            }
            // Both collections are cleared only after a successful status, so a refused answer
            // leaves the previous offers in place.
            UserPrefs.offerPages.clear();
            UserPrefs.offerItems.clear();
            // pages is required; an answer without it fails the whole parse.
            JSONArray pages = jo.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                PageInfo info = new PageInfo();
                info.type = page.getInt("type");
                info.label = page.optString("label");
                info.title = page.optString("title");
                info.subtitle = page.optString("subtitle");
                UserPrefs.offerPages.add(info);
            }
            JSONObject items = jo.optJSONObject("items");
            // items is optional, and names() is null for an empty object; in either case no items
            // are stored.
            for (int i = 0; items != null && items.names() != null && i < items.names().length(); i++) {
                String type = items.names().getString(i);
                JSONArray list = items.getJSONArray(type);
                ArrayList<Object> children = new ArrayList<>();
                for (int j = 0; j < list.length(); j++) {
                    JSONObject item = list.getJSONObject(j);
                    // The key "18" marks the social page. For example, items {"18":[a],"3":[b,c]}
                    // stores one ExtraOffer under 18 and two CampaignInfo rows under 3.
                    children.add(type.equals("18") ? parseExtraOffer(item) : parseCampaign(item));
                }
                // A key that is not an integer throws NumberFormatException, which fails the whole
                // answer.
                UserPrefs.offerItems.put(Integer.parseInt(type), children);
            }
            // The loaded flag is set only after every page and item has been read.
            prefs.setOffersLoaded(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            return false;
        }
    }

    private static ExtraOffer parseExtraOffer(JSONObject item) {
        ExtraOffer extra = new ExtraOffer();
        extra.title = item.optString("title");
        extra.iconUrl = item.optString("iconUrl");
        extra.socialType = item.optInt("socialType");
        return extra;
    }

    private static CampaignInfo parseCampaign(JSONObject item) {
        CampaignInfo campaign = new CampaignInfo();
        // campaignId is taken from the item's campaignKey field.
        campaign.campaignId = item.optString("campaignKey");
        campaign.appName = item.optString("appName");
        campaign.appDesc = item.optString("appDesc");
        campaign.details = item.optString("details");
        campaign.imageUrl = item.optString("imageUrl");
        campaign.packageName = item.optString("packageName");
        campaign.reward = item.optString("reward");
        // payoutText comes from the item's payout field; reward and totalReward come from their
        // own fields.
        campaign.payoutText = item.optString("payout");
        campaign.totalReward = item.optString("totalReward");
        campaign.clientTrackingUrl = item.optString("clientTrackingUrl");
        campaign.webLink = item.optInt("web_link");
        campaign.category = item.optInt("category");
        campaign.offerType = item.optInt("offerType");
        // retention is true only when the field reads "1"; optString coerces a numeric 1 to "1",
        // so that also counts.
        campaign.retention = item.optString("retention").equals("1");
        campaign.retentionText = item.optString("retention_text");
        campaign.dialogText = item.optString("dialogText");
        campaign.fileSize = item.optString("fileSize");
        campaign.appInstallData = item.optString("app_install_data");
        campaign.bonusItem = item.optString("bonusItem");
        campaign.bonusFlag = item.optString("bonusFlag");
        campaign.taskTitle = item.optString("taskTitle");
        campaign.taskNote = item.optString("taskNote");
        return campaign;
    }

    /**
     * The special campaign answer: 1 with the campaign (stored in UserPrefs' camp fields and
     * specialCamp lists), 0 refused (its message stored), any other value already completed.
     */
    public int parseSpecialCamp(String json, FragmentActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            // When the status is "1", the campaign object is required; if it is missing,
            // getJSONObject throws and the method returns 0 with the server error message.
            if (status.equals("1")) {
                JSONObject camp = jo.getJSONObject("campaign");
                prefs.setCampName(camp.optString("name"));
                prefs.setCampDescription(camp.optString("description"));
                prefs.setCampPoints(camp.optString("points"));
                prefs.setCampIconUrl(camp.optString("iconUrl"));
                prefs.setCampUrl(camp.optString("url"));
                readStrings(camp.optJSONArray("steps"), UserPrefs.specialCampSteps);
                readStrings(camp.optJSONArray("images"), UserPrefs.specialCampImages);
                readStrings(camp.optJSONArray("terms"), UserPrefs.specialCampTerms);
            }
            // The status is returned as a number, so a value such as "3" returns 3 (already
            // completed). A status that is not numeric throws and is handled as 0.
            return Integer.parseInt(status);
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            // This overwrites any message read had stored, so the user sees the generic server
            // error.
            prefs.setMessage(activity.getString(R.string.server_error));
            return 0;
        }
    }

    private static void readStrings(JSONArray array, ArrayList<String> into) throws Exception {
        // The list is cleared even when the array is null, so a campaign without steps, images or
        // terms empties what an earlier campaign left.
        into.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.getString(i));
        }
    }

    // ---- wallet (parsePayoutOffers) ----

    /**
     * The payout offers answer: its countries fill the manager's countryCodes (name -> code, in order), its
     * gift cards UserPrefs.allGiftCards and its products the manager's giftCards, each as a map of
     * "country", "name", "imgUrl" and "value" (the card's Offers).
     */
    public boolean parsePayoutOffers(Context context, String json, WalletPayoutManager manager) {
        UserPrefs prefs = new UserPrefs(context);
        try {
            JSONObject jo = read(json, prefs);
            if (!status.equals("1")) {
                return false;
            }
            // Country codes are reset only after a successful status; put keeps the last code
            // given for a repeated country name.
            manager.countryCodes.clear();
            JSONArray countries = jo.getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                manager.countryCodes.put(countries.getJSONObject(i).getString("name"),
                        countries.getJSONObject(i).getString("code"));
            }
            // giftcards and products are both required; if either is missing the method returns
            // false, and the second list is not refreshed.
            parsePayoutCards(jo.getJSONArray("giftcards"), UserPrefs.allGiftCards);
            parsePayoutCards(jo.getJSONArray("products"), manager.giftCards);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            return false;
        }
    }

    private static void parsePayoutCards(JSONArray cards, ArrayList<java.util.LinkedHashMap<String, Object>> into)
            throws Exception {
        // The target list is cleared before it is filled.
        into.clear();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            ArrayList<Offer> offers = new ArrayList<Offer>();
            JSONArray list = card.getJSONArray("offers");
            for (int j = 0; j < list.length(); j++) {
                JSONObject item = list.getJSONObject(j);
                Offer offer = new Offer();
                // id and amount are required integers; getInt accepts numeric strings such as
                // "500", but a missing or non-numeric value fails the whole answer.
                offer.id = item.getInt("id");
                offer.amount = item.getInt("amount");
                offer.currencyLabel = item.optString("currency_label");
                offer.payMode = item.optString("pay_mode");
                offer.goalType = item.optString("goal_type");
                offer.title = item.optString("title");
                offer.description = item.optString("description");
                offer.link = item.optString("link");
                JSONArray excluded = item.optJSONArray("excluded_countries");
                // excluded_countries is optional; when it is absent the offer keeps an empty
                // exclusion list.
                for (int k = 0; excluded != null && k < excluded.length(); k++) {
                    offer.excludedCountries.add(excluded.getString(k));
                }
                offers.add(offer);
            }
            java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<String, Object>();
            // A card's country is required; name and imgUrl default to empty strings, and value
            // holds the card's Offer list.
            map.put("country", card.getString("country"));
            map.put("name", card.optString("name"));
            map.put("imgUrl", card.optString("imgUrl"));
            map.put("value", offers);
            into.add(map);
        }
    }

    // ---- history (parseEarnings, parseRecharges) ----

    /** The earnings answer: its "response" rows fill UserPrefs.earningsList (in place). */
    public boolean parseEarnings(String json, FragmentActivity activity) {
        return parseRecords(json, activity, UserPrefs.earningsList);
    }

    /** The recharges (payouts) answer: its "response" rows fill UserPrefs.rechargeList (in place). */
    public boolean parseRecharges(String json, FragmentActivity activity) {
        return parseRecords(json, activity, UserPrefs.rechargeList);
    }

    private boolean parseRecords(String json, FragmentActivity activity, ArrayList<PaymentRecord> into) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            if (!status.equals("1")) {
                return false;
            }
            // The list is cleared in place only after success, so holders of the same list see the
            // new rows. A missing response array leaves the list empty.
            into.clear();
            JSONArray rows = jo.optJSONArray("response");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Each field defaults to an empty string, so a PaymentRecord never holds null.
                into.add(new PaymentRecord(row.optString("id"), row.optString("date"), row.optString("mode"),
                        row.optString("amount"), row.optString("mojo_amount"), row.optString("app_name")));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            return false;
        }
    }

    // ---- profile (parseProfile, parsePaypalUpdate, parseForgotPassword) ----

    /** The profile answer: the same user fields as the login answer, stored in UserPrefs. */
    public boolean parseProfile(String json, FragmentActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            if (!status.equals("1")) {
                return false;
            }
            // storeUser overwrites every user field, and fields missing from the answer become
            // empty strings or false.
            storeUser(jo, prefs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            return false;
        }
    }

    /** Stores the user fields that the login and the profile answers both carry. */
    private static void storeUser(JSONObject jo, UserPrefs prefs) {
        // Login and profile share these fields, so a change here affects both answers.
        prefs.setUserName(jo.optString("name"));
        prefs.setAge(jo.optString("age"));
        prefs.setEmail(jo.optString("email"));
        prefs.setPhoneNumber(jo.optString("phone_number"));
        prefs.setProfileImageUrl(jo.optString("profile_image_url"));
        prefs.setDataUsage(jo.optString("data_usage"));
        prefs.setReferralCode(jo.optString("referral_code"));
        prefs.setReferrerAdded(jo.optBoolean("referrer_added"));
        prefs.setPasswordSet(jo.optBoolean("password_set"));
        prefs.setSecureMode(jo.optBoolean("secure_mode"));
        prefs.setPayoutEmail(jo.optString("paypal_email"));
    }

    public boolean parsePaypalUpdate(String json, FragmentActivity activity) {
        return parseMessage(json, activity);
    }

    public boolean parseForgotPassword(String json, FragmentActivity activity) {
        return parseMessage(json, activity);
    }

    /**
     * Used for answers that carry only a status and a message.
     */
    private boolean parseMessage(String json, FragmentActivity activity) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            read(json, prefs);
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
            // On a parse error, the generic server error replaces the message, so the caller
            // always has something to show.
            prefs.setMessage(activity.getString(R.string.server_error));
        }
        return status.equals("1");
    }

    // ---- social (social tasks) ----

    /** The social tasks answer: fills UserPrefs.tasks (SocialLoginFragment). */
    public boolean parseSocialTasks(FragmentActivity activity, String json) {
        UserPrefs prefs = new UserPrefs(activity);
        try {
            JSONObject jo = read(json, prefs);
            // Rows are added to UserPrefs.tasks without clearing it first, and they are added
            // whatever the status.
            JSONArray list = jo.optJSONArray("tasks");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                SocialTask task = new SocialTask();
                // id is required, so an item without a usable id stops the loop and sets status to
                // "0"; the items read before it stay in the list.
                task.id = item.getInt("id");
                task.name = item.optString("name");
                task.details = item.optString("details");
                task.reward = item.optString("reward");
                task.iconUrl = item.optString("iconUrl");
                task.shareTitle = item.optString("shareTitle");
                task.shareUrl = item.optString("shareUrl");
                UserPrefs.tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "0";
        }
        // Returns true only for status "1" with every item read.
        return status.equals("1");
    }
}
