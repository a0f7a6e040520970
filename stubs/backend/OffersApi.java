/*
 * Part of the backend stand-in (see Backend.java): the paths of the app's offers part. The offer pages and
 * their items, the offer web pages and the special campaigns come from the catalogue; each user's tasks (by
 * campaign key: status, click id, reward) and the offer types the user opened are kept in the user's state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class OffersApi {

    static void register(Backend backend) throws Exception {
        JSONObject catalogue = backend.catalogue;

        // The offer pages and, per page type, their items; offers the user completed are left out.
        backend.route("offers", call -> Backend.reply("1", "")
                .put("pages", catalogue.getJSONArray("offer_pages")).put("items", shownItems(catalogue, call.user)));

        backend.route("offer_details", call -> {
            JSONObject offer = offerDetails(catalogue, call.param("campId"));
            if (offer == null) {
                return Backend.reply("0", "This offer is no longer available.");
            }
            return new JSONObject(offer.toString()).put("status", "1").put("message", "");
        });

        // The task start, with the click id the app made; the offer must exist and not be done yet.
        backend.route("start_task", call -> {
            String campId = call.param("campId");
            JSONObject offer = offerDetails(catalogue, campId);
            if (offer == null) {
                return Backend.reply("0", "This offer is no longer available.");
            }
            if (taskStatus(call.user, campId).equals("complete")) {
                return Backend.reply("0", "You have already completed this offer.");
            }
            JSONObject task = new JSONObject()
                    .put("status", "start")
                    .put("uniqueId", call.param("uniqueId") == null ? "" : call.param("uniqueId"))
                    .put("reward", offer.optString("reward"))
                    .put("imei", call.param("imei"))
                    .put("location", call.param("location"));
            tasks(call.user).put(campId, task);
            return Backend.reply("1", "Task started.");
        });

        // "complete" (the app saw the package installed) or "fail" (the user cancelled) for a started task.
        backend.route("report_status", call -> {
            String campId = call.param("campId");
            String status = call.param("status");
            JSONObject task = tasks(call.user).optJSONObject(campId == null ? "" : campId);
            if (task == null) {
                return Backend.reply("0", "No task was started for this offer.");
            }
            if (!"complete".equals(status) && !"fail".equals(status)) {
                return Backend.reply("0", "Unknown task status.");
            }
            if (task.getString("status").equals("complete")) {
                return Backend.reply("0", "You have already completed this offer.");
            }
            task.put("status", status);
            return Backend.reply("1", status.equals("complete")
                    ? "Task completed, your reward is in review." : "Task cancelled.");
        });

        // The offer type a user opened (offer list page or the page of a clicked item).
        Backend.Route typeReport = call -> {
            if (call.param("type") == null || call.param("type").isEmpty()) {
                return Backend.reply("0", "No offer type.");
            }
            if (!call.user.has("offer_type_reports")) {
                call.user.put("offer_type_reports", new JSONArray());
            }
            call.user.getJSONArray("offer_type_reports").put(call.param("type"));
            return Backend.reply("1", "");
        };
        backend.route("report_offer_type", typeReport);

        // The offer web pages of page types 13, 21 and 6, headed by their page's subtitle: the install offers with
        // their store links, less those done by the user the sub names ("userId-clone number"; none for the default).
        for (String[] page : new String[][] {{"web_offers", "13"}, {"alt_web_offers", "21"}, {"default", "6"}}) {
            backend.openRoute(catalogue.getJSONObject("web_pages").getString(page[0]).replace("?sub=", ""), call -> {
                String sub = call.param("sub") == null ? "" : call.param("sub");
                JSONObject user = backend.user(sub.contains("-") ? sub.substring(0, sub.lastIndexOf('-')) : sub);
                JSONArray pages = catalogue.getJSONArray("offer_pages");
                StringBuilder html = new StringBuilder("<html><body>");
                for (int i = 0; i < pages.length(); i++) {
                    if (pages.getJSONObject(i).optString("type").equals(page[1])) {
                        html.append("<h2>").append(pages.getJSONObject(i).getString("subtitle")).append("</h2>");
                    }
                }
                html.append("<ul>");
                JSONObject all = shownItems(catalogue, user);
                for (int t = 0; t < all.names().length(); t++) {
                    String type = all.names().getString(t);
                    JSONArray list = type.equals("18") ? new JSONArray() : all.getJSONArray(type);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject offer = list.getJSONObject(i);
                        html.append("<li><a href=\"").append(offer.getString("pSUrl")).append("\">")
                                .append(offer.getString("appName")).append("</a>: ").append(offer.getString("details"))
                                .append(", ").append(catalogue.getJSONObject("currency").getString("name")).append(" ")
                                .append(offer.getString("reward")).append("</li>");
                    }
                }
                return html.append("</ul></body></html>").toString();
            });
        }

        // The special campaign of a launch link; the caller names itself as ciruserId.
        backend.openRoute("mojo/special_camp.json", call -> {
            JSONObject user = backend.user(call.param("ciruserId"));
            if (user == null || !(user.optString("token").equals(call.param("token"))
                    || user.optString("auth_token").equals(call.param("auth_token")))) {
                return Backend.reply("2", "Your session has expired, please sign in again.");
            }
            JSONObject camp = find(catalogue.getJSONArray("special_campaigns"), call.param("campId"));
            if (camp == null) {
                return Backend.reply("0", "This campaign has ended.");
            }
            if (taskStatus(user, call.param("campId")).equals("complete")) {
                return Backend.reply("3", "You have already completed this campaign.");
            }
            return Backend.reply("1", "").put("campaign", camp);
        });
    }

    /** The user's tasks by campaign key. */
    private static JSONObject tasks(JSONObject user) throws Exception {
        if (!user.has("offer_tasks")) {
            user.put("offer_tasks", new JSONObject());
        }
        return user.getJSONObject("offer_tasks");
    }

    /** The catalogue's offer items by page type, less those the user (if any) completed. */
    private static JSONObject shownItems(JSONObject catalogue, JSONObject user) throws Exception {
        JSONObject items = new JSONObject();
        JSONObject all = catalogue.getJSONObject("offer_items");
        for (int t = 0; t < all.names().length(); t++) {
            String type = all.names().getString(t);
            JSONArray shown = new JSONArray();
            JSONArray list = all.getJSONArray(type);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (user == null || !taskStatus(user, item.optString("campaignKey")).equals("complete")) {
                    shown.put(item);
                }
            }
            items.put(type, shown);
        }
        return items;
    }

    private static String taskStatus(JSONObject user, String campId) throws Exception {
        JSONObject task = campId == null ? null : tasks(user).optJSONObject(campId);
        return task == null ? "" : task.getString("status");
    }

    private static JSONObject find(JSONArray list, String campId) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString("campaignKey").equals(campId)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** An install offer of the list by its key, or a special campaign told in the same fields. */
    private static JSONObject offerDetails(JSONObject catalogue, String campId) throws Exception {
        JSONObject all = catalogue.getJSONObject("offer_items");
        for (int t = 0; t < all.names().length(); t++) {
            String type = all.names().getString(t);
            JSONObject offer = type.equals("18") ? null : find(all.getJSONArray(type), campId);
            if (offer != null) {
                return offer;
            }
        }
        JSONObject camp = find(catalogue.getJSONArray("special_campaigns"), campId);
        if (camp == null) {
            return null;
        }
        return new JSONObject()
                .put("campaignKey", campId)
                .put("appName", camp.getString("name"))
                .put("appDesc", camp.getString("description"))
                .put("imageUrl", camp.getString("iconUrl"))
                .put("packageName", camp.getString("packageName"))
                .put("reward", camp.getString("points"))
                .put("totalReward", camp.getString("points"))
                .put("clientTrackingUrl", camp.getString("url"))
                .put("web_link", 0)
                .put("category", camp.getString("category"))
                .put("retention", "0")
                .put("detailed_inst", "")
                .put("app_install_data", "0");
    }
}
