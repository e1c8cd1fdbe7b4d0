package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the content server's cloud sync (/cloud/kv and /cloud/bookmarks): stores per user,
 * or without one per device id, merged by last change with deletes kept as tombstones.
 */
public final class CloudServer implements HttpHandler {

    /** space -> owner -> key -> item ({"key","value","time","deleted"}) */
    private final Map<String, Map<String, Map<String, JSONObject>>> stores = new HashMap<>();

    public CloudServer(StubServers servers, String host) {
        servers.register(host + "/cloud", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = StubServers.pathOf(exchange).split("/");
        if (path.length != 3 || !"POST".equals(exchange.getRequestMethod())) {
            StubServers.send(exchange, 404, "text/plain", "no such cloud call");
            return;
        }
        Map<String, String> form = readForm(exchange);
        String owner = ownerOf(form.get("user"), form.get("udid"));
        if (owner == null) {
            StubServers.send(exchange, 400, "text/plain", "user or udid required");
            return;
        }
        try {
            JSONArray items = new JSONArray(form.getOrDefault("items", "[]"));
            JSONArray answer = new JSONArray();
            synchronized (stores) {
                Map<String, JSONObject> store = stores.computeIfAbsent(path[2], s -> new HashMap<>())
                        .computeIfAbsent(owner, o -> new LinkedHashMap<>());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject kept = store.get(item.getString("key"));
                    if (kept == null || isLater(item, kept)) {
                        store.put(item.getString("key"), item);
                    }
                }
                for (JSONObject item : store.values()) {
                    answer.put(item);
                }
            }
            StubServers.send(exchange, 200, "application/json", new JSONObject().put("items", answer).toString());
        } catch (JSONException e) {
            StubServers.send(exchange, 400, "text/plain", "bad items: " + e.getMessage());
        }
    }

    /** The later change wins; at the same time a delete wins. */
    static boolean isLater(JSONObject item, JSONObject kept) {
        long t = item.optLong("time"), k = kept.optLong("time");
        return t > k || t == k && item.optBoolean("deleted") && !kept.optBoolean("deleted");
    }

    /** A signed-in user's store, else the device's. */
    static String ownerOf(String user, String udid) {
        if (user != null && !user.isEmpty()) return "user:" + user;
        if (udid != null && !udid.isEmpty()) return "device:" + udid;
        return null;
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        }
        return parseQuery(buf.toString("UTF-8"));
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> res = new HashMap<>();
        if (q == null) return res;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                res.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException e) {
                res.put(k, v);
            }
        }
        return res;
    }
}
