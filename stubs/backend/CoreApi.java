/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's core part: token refresh, sign-in,
 * device info and the installed-apps check.
 *
 * A user's state, made at the first sign-in: userId, email, name, balance (number), currency_name,
 * currency_symbol, referral_code, referred_by (the referrer's code, when one was given), token (the last
 * refreshed token), auth_token and loginKey (new at each sign-in), mobile_verified, phone_number, device, installed_apps,
 * and, where other parts keep them: country (the code of the one the app sends; an other than "IN" makes recharges
 * international), acharya_recharge (boolean), total_data (the data balance in MB).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CoreApi {

    static void register(Backend backend) {
        // Tokens handed out by token_refresh and not yet used to sign in.
        Set<String> issued = ConcurrentHashMap.newKeySet();

        backend.openRoute("token_refresh", call -> {
            String token = UUID.randomUUID().toString();
            issued.add(token);
            return new JSONObject().put("access_token", token);
        });

        backend.openRoute("login", call -> {
            String token = call.param("token");
            if (token == null || !issued.remove(token)) {
                return Backend.reply("2", "Your session has expired, please sign in again.");
            }
            String email = call.param("email");
            if (email == null || email.isEmpty()) {
                return Backend.reply("0", "Please choose an account to sign in with.");
            }
            JSONObject blocked = backend.catalogue.getJSONObject("blocked_emails");
            if (blocked.has(email)) {
                return Backend.reply("0", blocked.getString(email));
            }
            JSONObject user = null;
            for (JSONObject known : backend.users.values()) {
                if (email.equals(known.optString("email"))) {
                    user = known;
                }
            }
            if (user == null) {
                user = newUser(backend, email, call.param("referralUser"));
            }
            user.put("token", token);
            user.put("auth_token", UUID.randomUUID().toString());
            user.put("loginKey", UUID.randomUUID().toString());
            if (call.param("imeiNo") != null) {
                user.put("imeiNo", call.param("imeiNo"));
            }
            if (call.param("parseid") != null) {
                user.put("parseid", call.param("parseid"));
            }
            if (call.param("additional_country") != null && !call.param("additional_country").isEmpty()) {
                user.put("country", countryCode(backend, call.param("additional_country")));
            }
            return loginAnswer(backend, user);
        });

        backend.route("device_info", call -> {
            JSONObject device = new JSONObject();
            for (String name : call.form.keySet()) {
                if (!name.equals("token") && !name.equals("auth_token")) {
                    device.put(name, call.form.get(name));
                }
            }
            call.user.put("device", device);
            String mobile = call.param("digitMobile");
            if (mobile != null && !mobile.isEmpty()) {
                call.user.put("phone_number", mobile);
                call.user.put("mobile_verified", true);
            }
            return Backend.reply("1", "Device details saved.");
        });

        backend.route("fetch_apps", call ->
                Backend.reply("1", "").put("response", backend.catalogue.getJSONArray("tracked_apps")));

        backend.route("submit_apps", call -> {
            JSONArray apps = new JSONArray(call.param("rArray"));
            JSONObject installed = call.user.optJSONObject("installed_apps");
            if (installed == null) {
                installed = new JSONObject();
                call.user.put("installed_apps", installed);
            }
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                installed.put(app.getString("id"), app);
            }
            return Backend.reply("1", apps.length() + " apps checked.");
        });
    }

    /** The catalogue's code for the country the app sends: a code in any case ("in") or a listed name ("Nepal"). */
    private static String countryCode(Backend backend, String country) throws Exception {
        JSONArray countries = backend.catalogue.getJSONArray("payout_countries");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("name").equalsIgnoreCase(country)) {
                return countries.getJSONObject(i).getString("code");
            }
        }
        return country.toUpperCase(Locale.ROOT);
    }

    private static JSONObject newUser(Backend backend, String email, String referralUser) throws Exception {
        int n = backend.users.size() + 1;
        while (backend.users.containsKey(String.valueOf(1000 + n))) {
            n++;
        }
        String id = String.valueOf(1000 + n);
        String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        JSONObject currency = backend.catalogue.getJSONObject("currency");
        JSONObject user = new JSONObject()
                .put("userId", id)
                .put("email", email)
                .put("name", name.isEmpty() ? email : Character.toUpperCase(name.charAt(0)) + name.substring(1))
                .put("balance", backend.catalogue.getDouble("start_balance"))
                .put("currency_name", currency.getString("name"))
                .put("currency_symbol", currency.getString("symbol"))
                .put("referral_code", "50" + id)
                .put("mobile_verified", false);
        if (referralUser != null) {
            for (JSONObject other : backend.users.values()) {
                if (referralUser.equals(other.optString("referral_code"))) {
                    user.put("referred_by", referralUser);
                }
            }
        }
        backend.users.put(id, user);
        return user;
    }

    /** What parseLogin stores: the profile (as ProfileApi answers), the session's tokens, the tab list and the web pages. */
    private static JSONObject loginAnswer(Backend backend, JSONObject user) throws Exception {
        JSONArray verify = backend.catalogue.getJSONArray("verify_mobile_emails");
        boolean pending = false;
        for (int i = 0; i < verify.length(); i++) {
            pending |= verify.getString(i).equals(user.getString("email")) && !user.optBoolean("mobile_verified");
        }
        String base = backend.baseUrl();
        JSONObject pages = backend.catalogue.getJSONObject("web_pages");
        return ProfileApi.profile(user)
                .put("message", pending ? "Please verify your mobile number." : "Welcome " + user.getString("name"))
                .put("userId", user.getString("userId"))
                .put("auth_token", user.getString("auth_token"))
                .put("loginKey", user.getString("loginKey"))
                .put("main_balance", BigDecimal.valueOf(user.getDouble("balance")).stripTrailingZeros().toPlainString())
                .put("currency_name", user.getString("currency_name"))
                .put("currency_symbol", user.getString("currency_symbol"))
                .put("payoutVerificationType", user.optString("payoutVerificationType"))
                .put("min_recharge_amount", backend.catalogue.getString("min_recharge_amount"))
                .put("acharya_recharge", user.optBoolean("acharya_recharge"))
                .put("international_recharge", !user.optString("country", "IN").equals("IN"))
                .put("total_data", String.valueOf(user.optInt("total_data")))
                .put("tabs", backend.catalogue.getJSONArray("tabs"))
                .put("home_url", base + pages.getString("home"))
                .put("web_offers_url", base + pages.getString("web_offers"))
                .put("alt_web_offers_url", base + pages.getString("alt_web_offers"))
                .put("default_web_url", base + pages.getString("default"))
                .put("share_link", backend.catalogue.getString("share_link"))
                .put("mobile_verification_pending", pending);
    }
}
