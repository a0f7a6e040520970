/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's profile part: the profile and its
 * edits, the picture upload (and the pictures themselves), the password, secure mode, the PayPal email and the
 * referral screen.
 *
 * It keeps in the user's state (besides CoreApi's fields): age, profile_image_url, password (only while one is
 * set), secure_mode, paypal_email and referred_by. A referrer added here is credited the catalogue's
 * referral_reward as an earning "Referral bonus".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

class ProfileApi {

    static void register(Backend backend) {
        backend.route("profile", call -> profile(call.user));

        backend.route("update_profile", call -> {
            JSONObject user = call.user;
            if (call.param("userName") != null) {
                String name = call.param("userName").trim();
                if (name.isEmpty()) {
                    return Backend.reply("0", "Please enter your name.");
                }
                user.put("name", name);
                return Backend.reply("1", "Your name is saved.");
            }
            if (call.param("age") != null) {
                int age;
                try {
                    age = Integer.parseInt(call.param("age").trim());
                } catch (NumberFormatException e) {
                    age = 0;
                }
                if (age < 1 || age > 120) {
                    return Backend.reply("0", "Please enter a valid age.");
                }
                user.put("age", String.valueOf(age));
                return Backend.reply("1", "Your age is saved.");
            }
            String code = call.param("referral") == null ? "" : call.param("referral").trim();
            if (user.has("referred_by")) {
                return Backend.reply("0", "You have already added a referrer.").put("referal_updated", "1");
            }
            for (JSONObject other : backend.users.values()) {
                if (other != user && code.equalsIgnoreCase(other.optString("referral_code"))) {
                    user.put("referred_by", other.getString("referral_code"));
                    double reward = backend.catalogue.getDouble("referral_reward");
                    other.put("balance", other.getDouble("balance") + reward);
                    HistoryApi.addEarning(other, "Referral bonus", plain(reward));
                    return Backend.reply("1", "Referrer added. Thank you!").put("referal_updated", "1");
                }
            }
            return Backend.reply("0", "This referral code is not valid.").put("referal_updated", "0");
        });

        // The picture arrives as the multipart file "uploadedfile"; each one gets a new address, served here.
        backend.route("image_upload", call -> {
            byte[] picture = call.files.get("uploadedfile");
            if (picture == null || picture.length == 0) {
                return Backend.reply("0", "Please choose a valid picture.");
            }
            int count = call.user.optInt("pictures") + 1;
            call.user.put("pictures", count);
            String path = "pictures/" + call.user.getString("userId") + "-" + count + ".jpg";
            backend.openRoute(path, pictureCall -> picture);
            call.user.put("profile_image_url", backend.baseUrl() + path);
            return Backend.reply("1", "Your picture is updated.").put("profile_image_url", backend.baseUrl() + path);
        });

        backend.route("change_password", call -> {
            JSONObject user = call.user;
            if (user.has("password") && !user.getString("password").equals(call.param("oPass"))) {
                return Backend.reply("0", "Your old password is wrong.");
            }
            if (call.param("newPass") == null || call.param("newPass").isEmpty()) {
                return Backend.reply("0", "Please enter a new password.");
            }
            user.put("password", call.param("newPass"));
            return Backend.reply("1", "Your password is changed.");
        });

        // Asked for by email (the request names no user id); the tokens must still be the user's.
        backend.openRoute("forgot_password", call -> {
            JSONObject user = null;
            for (JSONObject known : backend.users.values()) {
                if (known.optString("email").equals(call.param("email"))) {
                    user = known;
                }
            }
            if (user == null) {
                return Backend.reply("0", "No account was found for this email.");
            }
            if (!user.optString("token").equals(call.param("token"))
                    && !user.optString("auth_token").equals(call.param("auth_token"))) {
                return Backend.reply("2", "Your session has expired, please sign in again.");
            }
            if (!user.has("password")) {
                return Backend.reply("0", "You have not set a password yet.");
            }
            user.put("password_reset_requested", true);
            return Backend.reply("1", "A link to reset your password has been sent to " + user.getString("email") + ".");
        });

        // An empty password removes the password; otherwise secure mode is turned on with the password given,
        // or, when it is on, turned off if the password given is the user's.
        backend.route("secure_mode", call -> {
            JSONObject user = call.user;
            String password = call.param("password") == null ? "" : call.param("password");
            if (password.isEmpty()) {
                user.remove("password");
                user.put("secure_mode", false);
                return Backend.reply("1", "Your password is removed.");
            }
            if (user.optBoolean("secure_mode")) {
                if (!password.equals(user.optString("password"))) {
                    return Backend.reply("0", "Wrong password.");
                }
                user.put("secure_mode", false);
                return Backend.reply("1", "Secure mode is off.");
            }
            user.put("password", password);
            user.put("secure_mode", true);
            return Backend.reply("1", "Secure mode is on. Payouts will ask for this password.");
        });

        backend.route("paypal", call -> {
            JSONObject user = call.user;
            String email = call.param("paypalEmail") == null ? "" : call.param("paypalEmail").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Backend.reply("0", "Please enter a valid PayPal email.");
            }
            if (user.optBoolean("secure_mode") && !user.optString("password").equals(call.param("password"))) {
                return Backend.reply("0", "Wrong password.");
            }
            user.put("paypal_email", email);
            return Backend.reply("1", "Your PayPal email is saved.");
        });

        // The user's referrals: friends who joined with the code, those of them yet to earn, and the bonuses.
        backend.route("referral", call -> {
            JSONObject user = call.user;
            String code = user.getString("referral_code");
            int friends = 0;
            int inactive = 0;
            for (JSONObject other : backend.users.values()) {
                if (code.equals(other.optString("referred_by"))) {
                    friends++;
                    if (HistoryApi.list(other, "earnings").length() == 0) {
                        inactive++;
                    }
                }
            }
            double earned = 0;
            JSONArray earnings = HistoryApi.list(user, "earnings");
            for (int i = 0; i < earnings.length(); i++) {
                if (earnings.getJSONObject(i).optString("mode").equals("Referral bonus")) {
                    earned += Double.parseDouble(earnings.getJSONObject(i).getString("amount"));
                }
            }
            String currency = user.optString("currency_name");
            String reward = plain(backend.catalogue.getDouble("referral_reward"));
            return Backend.reply("1", "")
                    .put("shareLink", backend.catalogue.getString("share_link"))
                    .put("shareText", "Invite your friends: you get <b>" + currency + " " + reward
                            + "</b> for every friend who adds your code <b>" + code + "</b>.")
                    .put("friendReferred", String.valueOf(friends))
                    .put("earnedReferrals", currency + " " + plain(earned))
                    .put("inactiveFriend", String.valueOf(inactive))
                    .put("referralReward", reward);
        });
    }

    /** The user fields parseProfile stores, named as in the sign-in answer. */
    static JSONObject profile(JSONObject user) throws Exception {
        double data = 0;
        JSONArray dataHistory = HistoryApi.list(user, "data_history");
        for (int i = 0; i < dataHistory.length(); i++) {
            data += Double.parseDouble(dataHistory.getJSONObject(i).optString("data", "0"));
        }
        return Backend.reply("1", "")
                .put("name", user.optString("name"))
                .put("age", user.optString("age"))
                .put("email", user.optString("email"))
                .put("phone_number", user.optString("phone_number"))
                .put("profile_image_url", user.optString("profile_image_url"))
                .put("data_usage", plain(data) + " MB")
                .put("referral_code", user.optString("referral_code"))
                .put("referrer_added", user.has("referred_by"))
                .put("password_set", user.has("password"))
                .put("secure_mode", user.optBoolean("secure_mode"))
                .put("paypal_email", user.optString("paypal_email"));
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
