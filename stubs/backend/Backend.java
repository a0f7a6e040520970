/*
 * Stand-in for the app's backend server, which cannot be had here: a small working replacement on the JDK's
 * HttpServer. It keeps state per user in memory and computes every answer from that state and the request.
 * Its catalogue (offers, deals, gift cards, operators, plans, tabs, coupons) is the plain data file
 * catalogue.json beside it. Each *Api class beside this one registers the paths of one part of the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

    /** Answers one path; the returned object is sent as JSON. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** One request: its path, form and query fields, raw body, and the caller's state when known. */
    public static class Call {
        public String path;
        public final Map<String, String> form = new HashMap<>();
        /** File parts of a multipart body, by field name. */
        public final Map<String, byte[]> files = new HashMap<>();
        public byte[] body;
        public String contentType;
        public JSONObject user;

        public String param(String name) {
            return form.get(name);
        }
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> needsToken = new ConcurrentHashMap<>();
    /** Every user's state, by user id. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final JSONObject catalogue;
    private final HttpServer server;

    private Backend(int port) throws Exception {
        try (InputStream in = Backend.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        CoreApi.register(this);
        MainApi.register(this);
        OffersApi.register(this);
        DealsApi.register(this);
        WalletApi.register(this);
        HistoryApi.register(this);
        ProfileApi.register(this);
        SocialApi.register(this);
        server.start();
    }

    public static Backend start(int port) throws Exception {
        return new Backend(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A path only a signed-in user with a valid token may call; others get status "2". */
    public void route(String path, Route route) {
        routes.put(path, route);
        needsToken.put(path, true);
    }

    /** A path anyone may call; the caller's state is still found when the call names a user. */
    public void openRoute(String path, Route route) {
        routes.put(path, route);
        needsToken.put(path, false);
    }

    public JSONObject user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** Makes every token the user holds invalid, as when a session expires. */
    public void expireTokens(String userId) throws Exception {
        JSONObject user = users.get(userId);
        user.put("token", "expired-" + System.nanoTime());
        user.put("auth_token", "expired-" + System.nanoTime());
    }

    public static JSONObject reply(String status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    private void serve(HttpExchange exchange) {
        try {
            Call call = new Call();
            call.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            call.body = exchange.getRequestBody().readAllBytes();
            parseForm(exchange.getRequestURI().getRawQuery(), call.form);
            if (call.contentType == null || call.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(call.body, StandardCharsets.UTF_8), call.form);
            } else if (call.contentType.startsWith("multipart/form-data")) {
                Multipart.parse(call);
            }
            Route route = routes.get(call.path);
            Object answer;
            if (route == null) {
                answer = reply("0", "Unknown path " + call.path);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 404, answer.toString());
                return;
            }
            String userId = call.param("userId") != null ? call.param("userId") : call.param("user_id");
            call.user = user(userId);
            if (needsToken.get(call.path) && !hasValidToken(call)) {
                answer = reply("2", "Your session has expired, please sign in again.");
            } else {
                synchronized (this) {
                    answer = route.handle(call);
                }
            }
            if (answer instanceof byte[]) { // a file, such as an uploaded picture
                exchange.sendResponseHeaders(200, ((byte[]) answer).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((byte[]) answer);
                }
                return;
            }
            send(exchange, 200, String.valueOf(answer));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, String.valueOf(reply("0", String.valueOf(e.getMessage()))));
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean hasValidToken(Call call) {
        if (call.user == null) {
            return false;
        }
        String token = call.param("token");
        String authToken = call.param("auth_token");
        return (token != null && token.equals(call.user.optString("token")))
                || (authToken != null && authToken.equals(call.user.optString("auth_token")));
    }

    static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in on the port given (default 8080) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }
}
