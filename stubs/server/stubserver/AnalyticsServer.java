package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the analytics host: GET /config answers the tracker's remote config (its events
 * URL), POST /events takes a batch (a JSON array of events) and keeps it.
 */
public class AnalyticsServer {
    public static final String HOST = "tracking.dailynews.example";

    /** Every event received, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public volatile int configRequests;

    private final StubServers servers;

    AnalyticsServer(StubServers servers) {
        this.servers = servers;
        servers.register(HOST, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = StubServers.pathOf(exchange);
        try {
            if (path.equals("/config")) {
                configRequests++;
                JSONObject config = new JSONObject().put("url", servers.url(HOST) + "/events");
                StubServers.send(exchange, 200, "application/json", config.toString());
            } else if (path.equals("/events") && exchange.getRequestMethod().equals("POST")) {
                JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++)
                    events.add(batch.getJSONObject(i));
                StubServers.send(exchange, 200, "application/json", "{}");
            } else {
                StubServers.send(exchange, 404, "text/plain", "not found");
            }
        } catch (org.json.JSONException e) {
            StubServers.send(exchange, 400, "text/plain", e.getMessage());
        }
    }
}
