/* Part of the backend stand-in (see Backend.java): the paths of the app's deals part (the deals feed, shops,
 * free-data campaigns and their data-usage upload). */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DealsApi {

    static void register(Backend backend) {
        // The outside deals feed: the catalogue's deals, each link carrying the affiliate id asked for.
        backend.openRoute("deals_feed", call -> {
            String affId = call.param("aff_id");
            if (affId == null || affId.isEmpty()) {
                return new JSONObject().put("success", false);
            }
            JSONArray offers = new JSONArray();
            JSONArray deals = backend.catalogue.getJSONArray("deals_feed");
            for (int i = 0; i < deals.length(); i++) {
                JSONObject deal = new JSONObject(deals.getJSONObject(i).toString());
                deal.put("link", deal.getString("link") + "?aff_id=" + affId);
                offers.put(deal);
            }
            return new JSONObject().put("success", true).put("offers", offers);
        });

        backend.route("shops", call -> Backend.reply("1", "").put("response", backend.catalogue.getJSONArray("shops")));

        // Free-data campaigns with the user's own state: started or not, and the data used so far.
        backend.route("deals", call -> {
            JSONArray response = new JSONArray();
            JSONArray campaigns = backend.catalogue.getJSONArray("free_data_campaigns");
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = new JSONObject(campaigns.getJSONObject(i).toString());
                JSONObject state = freeData(call.user).optJSONObject(campaign.getString("campaignKey"));
                campaign.put("start_camp", state == null ? 0 : 1);
                campaign.put("use_data", state == null ? 0 : state.getDouble("use_data"));
                response.put(campaign);
            }
            return Backend.reply("1", "").put("response", response);
        });

        backend.route("start_campaign", call -> {
            String campId = call.param("campId");
            if (campaign(backend, campId) == null) {
                return Backend.reply("0", "No such campaign.");
            }
            if (!freeData(call.user).has(campId)) {
                freeData(call.user).put(campId, new JSONObject().put("use_data", 0));
            }
            return Backend.reply("1", "Campaign started.");
        });

        // The usage upload, encrypted as the app's AesEncryptor does: AES/CBC without padding (the text is padded
        // with spaces), the first 16 characters of auth_token as IV and of token as key, sent as hex.
        backend.route("upload_data", call -> {
            JSONArray usage;
            try {
                usage = new JSONArray(decrypt(call.param("rArraydata"),
                        call.user.getString("auth_token").substring(0, 16), call.user.getString("token").substring(0, 16)));
            } catch (Exception e) {
                return Backend.reply("0", "Unreadable data usage.");
            }
            for (int i = 0; i < usage.length(); i++) {
                JSONObject entry = usage.getJSONObject(i);
                JSONObject state = freeData(call.user).optJSONObject(entry.optString("campaignKey"));
                JSONObject campaign = campaign(backend, entry.optString("campaignKey"));
                if (state != null && campaign != null) {
                    double used = Math.min(state.getDouble("use_data") + Double.parseDouble(entry.optString("data", "0")),
                            campaign.getDouble("data_size"));
                    // What the campaign adds is the user's earned data: the data balance and its history.
                    double added = used - state.getDouble("use_data");
                    state.put("use_data", used);
                    if (added > 0) {
                        call.user.put("total_data", call.user.optDouble("total_data", 0) + added);
                        HistoryApi.addData(call.user, campaign.getString("appName"), String.valueOf(added));
                    }
                }
            }
            return Backend.reply("1", "Data usage updated.");
        });
    }

    private static JSONObject freeData(JSONObject user) throws Exception {
        if (!user.has("free_data")) {
            user.put("free_data", new JSONObject());
        }
        return user.getJSONObject("free_data");
    }

    private static JSONObject campaign(Backend backend, String campaignKey) throws Exception {
        JSONArray campaigns = backend.catalogue.getJSONArray("free_data_campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            if (campaigns.getJSONObject(i).getString("campaignKey").equals(campaignKey)) {
                return campaigns.getJSONObject(i);
            }
        }
        return null;
    }

    private static String decrypt(String hex, String iv, String key) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8).trim();
    }
}
