package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the content platform's page-by-page parts (host {@value ContentServer#HOST},
 * below /ppd): GET /ppd/ID/page_N.zip answers a zip with page_N.pdf, the issue's page N alone,
 * built from stubs/data/content/issues/ID.json like the issue's own PDF. Basic auth as for the
 * issue zips; 404 for a page the issue does not have.
 */
public class PpdServer {

    /** Every part request as its path. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    PpdServer(StubServers servers) {
        servers.register(ContentServer.HOST + "/ppd", this::handle);
    }

    /** The URL template of an issue's parts, with {page} for the page number. */
    public static String urlTemplate(StubServers servers, int docId) {
        return servers.url(ContentServer.HOST) + "/ppd/" + docId + "/page_{page}.zip";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = StubServers.pathOf(exchange);
        requests.add(path);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (ContentServer.HTTP_USER + ":" + ContentServer.HTTP_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"p4p\"");
            StubServers.send(exchange, 401, "text/plain", "authentication required");
            return;
        }
        if (!path.matches("/ppd/\\d+/page_\\d+\\.zip")) {
            StubServers.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String[] parts = path.split("/");
        int page = Integer.parseInt(parts[3].substring(5, parts[3].length() - 4));
        Path issue = ContentServer.dataDir().resolve("issues").resolve(parts[2] + ".json");
        try {
            if (!Files.isRegularFile(issue)) {
                StubServers.send(exchange, 404, "text/plain", "no issue " + parts[2]);
                return;
            }
            JSONObject media = new JSONObject(new String(Files.readAllBytes(issue), StandardCharsets.UTF_8));
            if (page < 1 || page > media.getInt("pages")) {
                StubServers.send(exchange, 404, "text/plain", "no page " + page);
                return;
            }
            StubServers.send(exchange, 200, "application/zip", part(parts[2], page, media.getJSONArray("media")));
        } catch (JSONException e) {
            StubServers.send(exchange, 500, "text/plain", e.getMessage());
        }
    }

    /** The page's items, renumbered as page 1 of a one-page PDF, zipped. */
    private static byte[] part(String docId, int page, JSONArray items) throws JSONException, IOException {
        JSONArray onPage = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("page") == page) {
                onPage.put(new JSONObject(item.toString()).put("page", 1));
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("page_" + page + ".pdf"));
            out.write(ContentServer.pdf("Ausgabe " + docId + ", Teil " + page, 1, onPage));
            out.closeEntry();
        }
        return zip.toByteArray();
    }
}
