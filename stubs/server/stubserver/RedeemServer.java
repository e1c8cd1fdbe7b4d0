package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the publisher's redeem API that the 10-tickets migration asks: GET
 * /app/api/redeemHasTicketOf10/CODE/TRACKING_ID answers "true" when the redeem code holds a ticket
 * of 10, else "false"; it wants basic auth. No code holds one until a test's own call adds it.
 */
public final class RedeemServer {
    public static final String HOST = "publisher.example";
    public static final String PATH = "/app/api/redeemHasTicketOf10/";

    private static final RedeemServer INSTANCE = new RedeemServer();

    private final Set<String> ticketsOf10 = new HashSet<>();
    private final List<String> asked = new ArrayList<>();

    public static RedeemServer get() {
        return INSTANCE;
    }

    static void register(StubServers servers) {
        servers.register(HOST, INSTANCE::handle);
    }

    /** Test-only: the redeem code holds a ticket of 10. */
    public synchronized void addTicketOf10(String redeemCode) {
        ticketsOf10.add(redeemCode);
    }

    /** The "CODE/TRACKING_ID" pairs asked so far, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<>(asked);
    }

    public synchronized void reset() {
        ticketsOf10.clear();
        asked.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = StubServers.pathOf(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            StubServers.send(ex, 401, "text/plain", "authorization required");
            return;
        }
        String[] args = path.startsWith(PATH) ? path.substring(PATH.length()).split("/") : new String[0];
        if (!"GET".equals(ex.getRequestMethod()) || args.length != 2 || args[0].isEmpty() || args[1].isEmpty()) {
            StubServers.send(ex, 404, "text/plain", "not found");
            return;
        }
        boolean has;
        synchronized (this) {
            asked.add(args[0] + "/" + args[1]);
            has = ticketsOf10.contains(args[0]);
        }
        StubServers.send(ex, 200, "text/plain", has ? "true" : "false");
    }
}
