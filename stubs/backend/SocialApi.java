/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's social part: a network's social tasks
 * (catalogue key "social_tasks": network -> tasks), the share reward and the profile a network returned.
 * A task's reward is credited once, as an earning; the claimed tasks are kept in the user's state under
 * "social_claimed" ("network:id") and left out of the network's list. The profiles are kept under
 * "social_profiles" by network.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

class SocialApi {

    static void register(Backend backend) {
        backend.route("tasks", call -> {
            JSONArray all = backend.catalogue.getJSONObject("social_tasks").optJSONArray(call.param("type"));
            JSONArray tasks = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                if (!isClaimed(call.user, call.param("type") + ":" + all.getJSONObject(i).getInt("id"))) {
                    tasks.put(all.getJSONObject(i));
                }
            }
            return Backend.reply("1", tasks.length() == 0 ? "No tasks for this network now." : "").put("tasks", tasks);
        });

        backend.route("share_reward", call -> {
            String type = call.param("socialType");
            JSONArray all = backend.catalogue.getJSONObject("social_tasks").optJSONArray(type);
            JSONObject task = null;
            for (int i = 0; all != null && i < all.length(); i++) {
                if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(call.param("id"))) {
                    task = all.getJSONObject(i);
                }
            }
            if (task == null) {
                return Backend.reply("0", "This task is not available.");
            }
            if (isClaimed(call.user, type + ":" + call.param("id"))) {
                return Backend.reply("0", "You have already claimed this reward.");
            }
            call.user.getJSONArray("social_claimed").put(type + ":" + call.param("id"));
            double reward = task.getDouble("reward");
            String amount = BigDecimal.valueOf(reward).stripTrailingZeros().toPlainString();
            call.user.put("balance", call.user.getDouble("balance") + reward);
            HistoryApi.addEarning(call.user, task.getString("name"), amount);
            JSONObject answer = Backend.reply("1", amount + " " + call.user.optString("currency_name")
                    + " added to your balance.");
            if (type.equals("share")) { // the invite to send: the user's own link
                answer.put("text", task.getString("shareTitle")).put("link",
                        backend.catalogue.getString("share_link").replace("<ReferralCode>", call.user.getString("referral_code")));
            }
            return answer;
        });

        backend.route("social_profile", call -> {
            JSONObject profiles = call.user.optJSONObject("social_profiles");
            if (profiles == null) {
                profiles = new JSONObject();
                call.user.put("social_profiles", profiles);
            }
            JSONObject profile = new JSONObject();
            for (String field : new String[]{"fullName", "email", "friendsCount", "gender", "location", "dob"}) {
                profile.put(field, call.param(field) == null ? "" : call.param(field));
            }
            profiles.put(call.param("socialType"), profile);
            return Backend.reply("1", "Profile saved.");
        });
    }

    private static boolean isClaimed(JSONObject user, String key) throws Exception {
        if (!user.has("social_claimed")) {
            user.put("social_claimed", new JSONArray());
        }
        JSONArray claimed = user.getJSONArray("social_claimed");
        for (int i = 0; i < claimed.length(); i++) {
            if (claimed.getString(i).equals(key)) {
                return true;
            }
        }
        return false;
    }
}
