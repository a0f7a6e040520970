/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's wallet part: international operators
 * and their amounts, recharges (the "recharge" path, shared with HistoryApi's recharge list, carries pay_mode),
 * data plans and redeeming data, payout countries and offers, payouts (PayPal, Paytm, gift cards) and coupons
 * with an OTP.
 *
 * Catalogue: international_operators (country code -> prefix and operators with their values and costs),
 * data_plans, payout_countries, payout_giftcards and payout_products (cards with their offers, as
 * ResponseParser.parsePayoutOffers reads them), payout_verification (payouts costing from_amount or more need
 * the user verified by type "1" Google account or "2" phone number).
 * User state (besides CoreApi's): payoutVerificationType (the verification last asked for), email_verified,
 * paypal_email, otp (the coupon OTP waiting: otp, mobile, goalId); spending lowers balance and adds a
 * HistoryApi recharge row.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Random;

class WalletApi {

    private static final Random random = new Random();

    static void register(Backend backend) {
        backend.route("operators", call -> {
            JSONObject country = country(backend, call.user);
            JSONArray operators = new JSONArray();
            for (int i = 0; country != null && i < country.getJSONArray("operators").length(); i++) {
                JSONObject operator = country.getJSONArray("operators").getJSONObject(i);
                operators.put(new JSONObject().put("id", operator.getString("id")).put("name", operator.getString("name"))
                        .put("country_id", call.user.optString("country")).put("check_mobile_accepted", "1"));
            }
            return Backend.reply("1", "").put("prefix", country == null ? "" : country.getString("prefix"))
                    .put("operator_data", listAnswer(country != null, "operators", operators));
        });

        backend.route("recharge_values", call -> {
            JSONObject operator = operator(backend, call.user, call.param("operator_id"));
            JSONArray values = new JSONArray();
            for (int i = 0; operator != null && i < operator.getJSONArray("values").length(); i++) {
                JSONObject value = operator.getJSONArray("values").getJSONObject(i);
                values.put(new JSONObject().put("operator_id", operator.getString("id")).put("check_mobile_accepted", "1")
                        .put("operator_currency", value.getString("currency")).put("operator_value", value.getString("value")));
            }
            return Backend.reply("1", "").put("recharge_value", listAnswer(operator != null, "values", values));
        });

        backend.route("data_plans", call -> Backend.reply("1", "").put("response", backend.catalogue.getJSONArray("data_plans")));

        // Turns earned data into balance at the plan's price.
        backend.route("redeem_data", call -> {
            JSONObject plan = find(backend.catalogue.getJSONArray("data_plans"), "id", call.param("plan_id"));
            if (plan == null) {
                return Backend.reply("0", "This data plan is not offered.");
            }
            int data = call.user.optInt("total_data");
            if (data < plan.getInt("data_in_mb")) {
                return Backend.reply("0", "You do not have enough data for this plan.");
            }
            call.user.put("total_data", data - plan.getInt("data_in_mb"));
            call.user.put("balance", call.user.getDouble("balance") + plan.getDouble("data_price"));
            HistoryApi.addEarning(call.user, "Data redeemed", plain(plan.getDouble("data_price")));
            return Backend.reply("1", plan.getInt("data_in_mb") + " MB redeemed.")
                    .put("main_balance", plain(call.user.getDouble("balance")))
                    .put("total_data", String.valueOf(call.user.getInt("total_data")));
        });

        // The payout countries, the user's own first.
        backend.route("payout_offers", call -> {
            JSONArray countries = new JSONArray();
            JSONArray all = backend.catalogue.getJSONArray("payout_countries");
            for (int own = 1; own >= 0; own--) {
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("code").equals(call.user.optString("country", "IN")) == (own == 1)) {
                        countries.put(all.getJSONObject(i));
                    }
                }
            }
            return Backend.reply("1", "").put("countries", countries)
                    .put("giftcards", backend.catalogue.getJSONArray("payout_giftcards"))
                    .put("products", backend.catalogue.getJSONArray("payout_products"));
        });

        backend.route("payout", call -> {
            JSONObject offer = offer(backend, call.param("goalId"));
            if (offer == null) {
                return Backend.reply("0", "This payout is not offered.");
            }
            JSONObject refused = refusal(backend, call, offer.getDouble("amount"), true);
            if (refused != null) {
                return refused;
            }
            String mode = String.valueOf(call.param("pay_mode"));
            if (mode.equals("coupon") || mode.equals("mrupee")) {
                String mobile = String.valueOf(call.param("mobile"));
                if (!mobile.matches("\\d{10}")) {
                    return Backend.reply("0", "Please enter a valid 10-digit mobile number.");
                }
                String otp = String.format("%06d", random.nextInt(1000000));
                call.user.put("otp", new JSONObject().put("otp", otp).put("mobile", mobile).put("goalId", call.param("goalId")));
                return Backend.reply("1", "An OTP has been sent to " + mobile + ".");
            }
            String to = offer.getString("goal_type");
            if (mode.equals("paypal") || mode.equals("paytm")) {
                to = String.valueOf(call.param("paypal_email")).trim();
                if (!to.contains("@") && !(mode.equals("paytm") && to.matches("\\d{10}"))) {
                    return Backend.reply("0", "Please enter a valid " + (mode.equals("paypal") ? "PayPal email." : "Paytm email or mobile number."));
                }
                if (mode.equals("paypal")) {
                    call.user.put("paypal_email", to);
                }
            }
            return pay(call, offer.getDouble("amount"), mode, to, offer.getString("title"),
                    "Your " + offer.getString("title") + " is on its way to " + to + ".");
        });

        Backend.Route otp = call -> {
            JSONObject waiting = call.user.optJSONObject("otp");
            if (waiting == null || !waiting.getString("mobile").equals(call.param("mobile"))
                    || !waiting.getString("goalId").equals(call.param("goalId"))) {
                return Backend.reply("0", "Please ask for a new OTP.");
            }
            if (!waiting.getString("otp").equals(call.param("otp"))) {
                return Backend.reply("0", "The OTP is wrong. Please try again.");
            }
            JSONObject offer = offer(backend, waiting.getString("goalId"));
            JSONObject refused = refusal(backend, call, offer.getDouble("amount"), false);
            if (refused != null) {
                return refused;
            }
            call.user.remove("otp");
            String code = offer.getString("goal_type").toUpperCase().replaceAll("[^A-Z]", "") + call.user.getString("userId")
                    + (HistoryApi.list(call.user, "recharges").length() + 1);
            return pay(call, offer.getDouble("amount"), offer.getString("pay_mode"), waiting.getString("mobile"),
                    offer.getString("title"), "Your coupon code is " + code + ". It has also been sent to " + waiting.getString("mobile") + ".");
        };
        backend.route("verify_otp", otp);
        backend.route("mrupee_otp", otp);
    }

    /** A recharge: HistoryApi's "recharge" path hands on the calls that carry pay_mode. */
    static JSONObject recharge(Backend backend, Backend.Call call) throws Exception {
        String mobile = String.valueOf(call.param("mobile"));
        String amount = String.valueOf(call.param("amount"));
        double cost;
        JSONObject country = country(backend, call.user);
        if (country != null) {
            JSONObject operator = operator(backend, call.user, call.param("operator"));
            JSONObject value = operator == null ? null : find(operator.getJSONArray("values"), "value", amount);
            if (value == null || !value.getString("currency").equals(call.param("currency_code"))) {
                return Backend.reply("0", "Please choose an operator and an amount.");
            }
            if (!mobile.startsWith(country.getString("prefix")) || mobile.length() <= country.getString("prefix").length()) {
                return Backend.reply("0", "Please enter a valid mobile number.");
            }
            cost = value.getDouble("cost");
            amount = value.getString("currency") + " " + amount;
        } else {
            if (!mobile.matches("\\d{10}")) {
                return Backend.reply("0", "Please enter a valid 10-digit mobile number.");
            }
            if (String.valueOf(call.param("operator")).isEmpty()) {
                return Backend.reply("0", "Please choose an operator.");
            }
            try {
                cost = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                return Backend.reply("0", "Please enter a valid amount.");
            }
            double least = Double.parseDouble(backend.catalogue.getString("min_recharge_amount"));
            if (cost < least) {
                return Backend.reply("0", "The least recharge is " + plain(least) + ".");
            }
        }
        JSONObject refused = refusal(backend, call, cost, true);
        if (refused != null) {
            return refused;
        }
        return pay(call, cost, "recharge", mobile, amount, "Recharge of " + amount + " to " + mobile + " is successful.");
    }

    /** Why a spend of this cost is refused (wrong password, too little balance, verification needed), or null. */
    private static JSONObject refusal(Backend backend, Backend.Call call, double cost, boolean checkPassword) throws Exception {
        JSONObject user = call.user;
        if (checkPassword && user.has("password") && !user.getString("password").equals(call.param("password"))) {
            return verificationType(Backend.reply("0", "Your password is wrong."), user);
        }
        if (user.getDouble("balance") < cost) {
            return verificationType(Backend.reply("0", "You do not have enough balance."), user);
        }
        JSONObject rule = backend.catalogue.getJSONObject("payout_verification");
        String type = rule.getString("type");
        if (cost < rule.getDouble("from_amount")) {
            return null;
        }
        if (type.equals("2") && !user.optBoolean("mobile_verified")) {
            if (present(call, "mobile_verified") && present(call, "mobile_code")) {
                user.put("mobile_verified", true).put("phone_number", call.param("mobile_verified"));
            }
        } else if (type.equals("1") && !user.optBoolean("email_verified")) {
            user.put("email_verified", present(call, "emailVerified") && present(call, "mailVerifedCode"));
        }
        if (!user.optBoolean(type.equals("2") ? "mobile_verified" : "email_verified")) {
            user.put("payoutVerificationType", type);
            return verificationType(Backend.reply("3", type.equals("2") ? "Please verify your mobile number to get this payout."
                    : "Please verify your Google account to get this payout."), user);
        }
        user.remove("payoutVerificationType");
        return null;
    }

    /** Spends the cost, lists the payout in history and answers with the new balance. */
    private static JSONObject pay(Backend.Call call, double cost, String mode, String to, String value, String message)
            throws Exception {
        call.user.put("balance", call.user.getDouble("balance") - cost);
        HistoryApi.addRecharge(call.user, mode, to, plain(cost), value);
        return verificationType(Backend.reply("1", message).put("amount", plain(call.user.getDouble("balance"))), call.user);
    }

    private static JSONObject verificationType(JSONObject answer, JSONObject user) throws Exception {
        return answer.put("payoutVerificationType", user.optString("payoutVerificationType"));
    }

    private static boolean present(Backend.Call call, String name) {
        return call.param(name) != null && !call.param(name).isEmpty();
    }

    /** The user's country's international operators, or null for a domestic ("IN") user. */
    private static JSONObject country(Backend backend, JSONObject user) throws Exception {
        String code = user.optString("country", "IN");
        return code.equals("IN") ? null : backend.catalogue.getJSONObject("international_operators").optJSONObject(code);
    }

    private static JSONObject operator(Backend backend, JSONObject user, String id) throws Exception {
        JSONObject country = country(backend, user);
        return country == null ? null : find(country.getJSONArray("operators"), "id", id);
    }

    /** The operator service's answer inside the reply: {"response": {"status", name: list}}. */
    private static JSONObject listAnswer(boolean served, String name, JSONArray list) throws Exception {
        return new JSONObject().put("response", new JSONObject().put("status", served ? "ok" : "unavailable").put(name, list));
    }

    private static JSONObject offer(Backend backend, String id) throws Exception {
        for (String list : new String[] {"payout_giftcards", "payout_products"}) {
            JSONArray cards = backend.catalogue.getJSONArray(list);
            for (int i = 0; i < cards.length(); i++) {
                JSONObject offer = find(cards.getJSONObject(i).getJSONArray("offers"), "id", id);
                if (offer != null) {
                    return offer;
                }
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
