package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Replacement servers: the launcher of all of them. One HTTP server on a free loopback port;
 * a production URL https://HOST/PATH is served here as http://127.0.0.1:PORT/HOST/PATH, and each
 * replacement registers the hosts it answers for. start() points the app's setting, the system
 * property {@value #SETTING}, at this server.
 */
public final class StubServers {
    public static final String SETTING = "dailynews.server";

    private static StubServers running;

    public AnalyticsServer analytics;
    /** the content platform: main JSON, places, covers, issue zips */
    public ContentServer content;
    /** the page-by-page parts of the issues */
    public PpdServer ppd;
    /** the content platform's Articles, GlobalSearch and TopicMonitor */
    public ArticlesServer articles;

    private final HttpServer http;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();

    private StubServers() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Starts the servers once per JVM and sets the app's setting; returns the running instance. */
    public static synchronized StubServers start() throws IOException {
        if (running == null) {
            running = new StubServers();
            // each replacement registers its hosts here
            running.analytics = new AnalyticsServer(running);
            new WisServer(running);
            C1Server.register(running);
            running.content = new ContentServer(running);
            new CloudServer(running, ContentServer.HOST);
            new InappMsgServer(running, ContentServer.HOST);
            running.ppd = new PpdServer(running);
            new TmgsServer(running);
            new OnlineServer(running);
            running.articles = new ArticlesServer(running);
        }
        System.setProperty(SETTING, running.baseUrl());
        SntpResponder.start();
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The local address of a production host, e.g. url("m.dailynews.example") + "/path". */
    public String url(String host) {
        return baseUrl() + "/" + host;
    }

    /** host is a host name, or "HOST/SEGMENT[/SEGMENT]" for the paths below that prefix of the host. */
    public void register(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        // a handler registered for "HOST/SEGMENT" (or "HOST/SEGMENT/SEGMENT") serves the paths
        // below /SEGMENT of that host; the longer prefix wins
        String[] below = slash < 0 ? new String[0] : path.substring(slash + 1).split("/", 3);
        HttpHandler handler = below.length > 1 ? hosts.get(host + "/" + below[0] + "/" + below[1]) : null;
        if (handler == null && below.length > 0) handler = hosts.get(host + "/" + below[0]);
        if (handler == null) handler = hosts.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "unknown host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The path below the host: /HOST/a/b -> /a/b. */
    public static String pathOf(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        return slash < 0 ? "/" : path.substring(slash);
    }

    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (code == 204 || code == 304) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
