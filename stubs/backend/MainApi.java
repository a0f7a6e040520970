/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's main part: the drawer's coupon code
 * and the home web page. A coupon (catalogue key "coupons": code -> amount) credits the user's balance once,
 * listed as a HistoryApi earning; the codes a user has used are kept in the user's state under "coupons_used".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

class MainApi {

    static void register(Backend backend) throws Exception {
        backend.route("coupon", call -> {
            String code = call.param("code") == null ? "" : call.param("code").trim().toUpperCase();
            JSONObject coupons = backend.catalogue.getJSONObject("coupons");
            if (!coupons.has(code)) {
                return Backend.reply("0", "This coupon code is not valid.");
            }
            JSONArray used = call.user.optJSONArray("coupons_used");
            if (used == null) {
                used = new JSONArray();
                call.user.put("coupons_used", used);
            }
            for (int i = 0; i < used.length(); i++) {
                if (used.getString(i).equals(code)) {
                    return Backend.reply("0", "You have already used this coupon.");
                }
            }
            double amount = coupons.getDouble(code);
            used.put(code);
            call.user.put("balance", call.user.getDouble("balance") + amount);
            HistoryApi.addEarning(call.user, "Coupon " + code, BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString());
            return Backend.reply("1", "Coupon applied: " + BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString() + " " + call.user.optString("currency_name")
                    + " added to your balance.");
        });

        backend.openRoute(backend.catalogue.getJSONObject("web_pages").getString("home"), call ->
                "<html><body><h2>Earn</h2><p>Try apps and offers, earn a balance and pay it out as recharges,"
                        + " data or gift cards.</p></body></html>");
    }
}
