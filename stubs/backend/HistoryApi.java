/* Part of the backend stand-in (see Backend.java): the paths of the app's history part. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's history lives in three arrays of the user's state, oldest first, each answered newest first:
 * "earnings" rows {id, date "dd-MM-yyyy HH:mm:ss", mode, amount},
 * "recharges" rows (every payout) {id, date "yyyy-MM-dd HH:mm:ss", mode ("recharge" for a mobile recharge),
 * app_name (the number recharged, or what was paid out), amount (coins spent), mojo_amount (the value paid)},
 * "data_history" rows {create_date "dd-MM-yyyy HH:mm:ss", app_name, data (MB)}.
 * Other parts add rows through addEarning, addRecharge and addData.
 */
class HistoryApi {

    static void register(Backend backend) {
        backend.route("earnings", call -> rows(call.user, "earnings"));
        // The same path makes a recharge (WalletApi.recharge): those calls carry pay_mode.
        backend.route("recharge", call -> call.param("pay_mode") != null ? WalletApi.recharge(backend, call) : rows(call.user, "recharges"));
        backend.route("data_history", call -> rows(call.user, "data_history"));

        // A missing recharge is reported once, by its id.
        backend.route("report_recharge", call -> {
            JSONArray recharges = list(call.user, "recharges");
            for (int i = 0; i < recharges.length(); i++) {
                JSONObject recharge = recharges.getJSONObject(i);
                if (recharge.optString("id").equals(call.param("id"))) {
                    if (recharge.optBoolean("reported")) {
                        return Backend.reply("0", "This recharge has already been reported. We are looking into it.");
                    }
                    recharge.put("reported", true);
                    return Backend.reply("1", "Thank you. We have received your report for the recharge of "
                            + recharge.optString("mojo_amount") + " to " + recharge.optString("app_name")
                            + " and will look into it within 48 hours.");
                }
            }
            return Backend.reply("0", "No such recharge was found.");
        });

        // A missing reward is reported with the offer's name and when it was done; it is kept with the user.
        backend.route("report_missing", call -> {
            if (call.param("app_name") == null || call.param("app_name").isEmpty()) {
                return Backend.reply("0", "Please name the offer the reward is missing for.");
            }
            list(call.user, "missing_reports").put(new JSONObject(call.form));
            return Backend.reply("1", "Thank you. We have received your report for " + call.param("app_name")
                    + " and will look into it within 48 hours.");
        });
    }

    private static JSONObject rows(JSONObject user, String name) throws Exception {
        JSONArray stored = list(user, name);
        JSONArray newestFirst = new JSONArray();
        for (int i = stored.length() - 1; i >= 0; i--) {
            newestFirst.put(stored.get(i));
        }
        return Backend.reply("1", "").put("response", newestFirst);
    }

    static JSONArray list(JSONObject user, String name) throws Exception {
        if (!user.has(name)) {
            user.put(name, new JSONArray());
        }
        return user.getJSONArray(name);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    static void addEarning(JSONObject user, String mode, String amount) throws Exception {
        JSONArray earnings = list(user, "earnings");
        earnings.put(new JSONObject().put("id", String.valueOf(earnings.length() + 1))
                .put("date", now("dd-MM-yyyy HH:mm:ss")).put("mode", mode).put("amount", amount));
    }

    /** Returns the new row's id. */
    static String addRecharge(JSONObject user, String mode, String appName, String amount, String mojoAmount)
            throws Exception {
        JSONArray recharges = list(user, "recharges");
        String id = String.valueOf(recharges.length() + 1);
        recharges.put(new JSONObject().put("id", id).put("date", now("yyyy-MM-dd HH:mm:ss")).put("mode", mode)
                .put("app_name", appName).put("amount", amount).put("mojo_amount", mojoAmount));
        return id;
    }

    static void addData(JSONObject user, String appName, String megabytes) throws Exception {
        list(user, "data_history").put(new JSONObject().put("create_date", now("dd-MM-yyyy HH:mm:ss"))
                .put("app_name", appName).put("data", megabytes));
    }
}
