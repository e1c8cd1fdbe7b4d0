package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the content server's in-app messages (/inappmsg): the messages of
 * stubs/data/inappmsg that a user (or, without one, a device) has not confirmed, their HTML pages,
 * and the confirmation.
 */
public final class InappMsgServer implements HttpHandler {

    private static final Path DATA = Paths.get("stubs", "data", "inappmsg");

    private final String host;
    /** owner -> confirmed message ids */
    private final Map<String, Set<String>> confirmed = new HashMap<>();

    public InappMsgServer(StubServers servers, String host) {
        this.host = host;
        servers.register(host + "/inappmsg", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StubServers.pathOf(exchange);
        try {
            if (path.equals("/inappmsg/pending")) {
                Map<String, String> q = CloudServer.parseQuery(exchange.getRequestURI().getRawQuery());
                pending(exchange, CloudServer.ownerOf(q.get("user"), q.get("udid")));
            } else if (path.equals("/inappmsg/confirm") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = CloudServer.readForm(exchange);
                confirm(exchange, CloudServer.ownerOf(form.get("user"), form.get("udid")), form.get("id"));
            } else if (path.startsWith("/inappmsg/page/") && !path.contains("..")) {
                Path page = DATA.resolve(path.substring("/inappmsg/page/".length()));
                if (Files.isRegularFile(page)) {
                    StubServers.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
                } else {
                    StubServers.send(exchange, 404, "text/plain", "no such page");
                }
            } else {
                StubServers.send(exchange, 404, "text/plain", "no such call");
            }
        } catch (JSONException e) {
            StubServers.send(exchange, 500, "text/plain", "bad message data: " + e.getMessage());
        }
    }

    private JSONArray messages() throws IOException, JSONException {
        String json = new String(Files.readAllBytes(DATA.resolve("messages.json")), StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONArray("messages");
    }

    private void pending(HttpExchange exchange, String owner) throws IOException, JSONException {
        if (owner == null) {
            StubServers.send(exchange, 400, "text/plain", "user or udid required");
            return;
        }
        JSONArray all = messages();
        JSONArray res = new JSONArray();
        synchronized (confirmed) {
            Set<String> seen = confirmed.getOrDefault(owner, new HashSet<>());
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (seen.contains(m.getString("id"))) continue;
                JSONObject out = new JSONObject().put("id", m.getString("id")).put("type", m.getString("type"));
                // an HTML message carries the address of its page
                out.put("text", m.has("page") ? "https://" + host + "/inappmsg/page/" + m.getString("page") : m.getString("text"));
                res.put(out);
            }
        }
        StubServers.send(exchange, 200, "application/json", new JSONObject().put("messages", res).toString());
    }

    private void confirm(HttpExchange exchange, String owner, String id) throws IOException, JSONException {
        boolean known = false;
        JSONArray all = messages();
        for (int i = 0; i < all.length(); i++) {
            known |= all.getJSONObject(i).getString("id").equals(id);
        }
        if (owner == null || !known) {
            StubServers.send(exchange, owner == null ? 400 : 404, "text/plain", "unknown owner or message");
            return;
        }
        synchronized (confirmed) {
            confirmed.computeIfAbsent(owner, o -> new HashSet<>()).add(id);
        }
        StubServers.send(exchange, 200, "application/json", new JSONObject().put("confirmed", id).toString());
    }
}
