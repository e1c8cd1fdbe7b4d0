package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the brochure (WIS) widget host: widget and kiosk pages, the document viewer, the
 * document JSON and the page images and resources an offline download fetches (stubs/data/wis).
 */
public final class WisServer {
    public static final String HOST = "widgets.sollazo.example";
    private static final Path DATA = Paths.get("stubs", "data", "wis");

    private final StubServers servers;
    private final Map<String, String> keys;
    private final List<Map<String, Object>> documents;
    /** Page images, built at start: "id/n.png" -> PNG. */
    private final Map<String, byte[]> images = new HashMap<>();

    @SuppressWarnings("unchecked")
    WisServer(StubServers servers) throws IOException {
        this.servers = servers;
        Map<String, Object> data = new Gson().fromJson(read("documents.json"),
                new TypeToken<Map<String, Object>>() {}.getType());
        keys = (Map<String, String>) data.get("keys");
        documents = (List<Map<String, Object>>) data.get("documents");
        for (Map<String, Object> doc : documents) {
            for (int n = 1; n <= pageCount(doc); n++) {
                images.put(id(doc) + "/" + n + ".png", png(id(doc) * 31 + n * 97));
            }
        }
        servers.register(HOST, this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = StubServers.pathOf(ex).substring(1).split("/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.length == 2 && (path[1].equals("widget") || path[1].equals("kiosk"))) {
            // widget pages need the key of their product; the brochure lists are per region
            String type = path[0];
            if (path[1].equals("widget") && !type.equals(keys.get(query.get("key")))) {
                StubServers.send(ex, 403, "text/plain", "unknown key");
                return;
            }
            boolean byRegion = path[1].equals("kiosk") || type.equals("brochure");
            StringBuilder items = new StringBuilder();
            for (Map<String, Object> doc : documents) {
                if (doc.get("type").equals(type) && (!byRegion || doc.get("region").equals(query.get("region")))) {
                    items.append(read("item.html").replace("{{viewer}}", base() + "/viewer/" + id(doc))
                            .replace("{{type}}", typeValue(doc)).replace("{{cover}}", pageUrl(doc, 1))
                            .replace("{{title}}", (String) doc.get("title")));
                }
            }
            StubServers.send(ex, 200, "text/html", read("list.html")
                    .replace("{{title}}", type + " " + path[1]).replace("{{items}}", items));
            return;
        }
        Map<String, Object> doc = path.length >= 2 ? find(path[1].replace(".json", "")) : null;
        if (doc != null && path.length == 2 && path[0].equals("viewer")) {
            StubServers.send(ex, 200, "text/html", read("viewer.html")
                    .replace("{{document}}", base() + "/document/" + id(doc) + ".json")
                    .replace("{{type}}", typeValue(doc)));
        } else if (doc != null && path.length == 2 && path[0].equals("document")) {
            StubServers.send(ex, 200, "application/json", new Gson().toJson(document(doc)));
        } else if (doc != null && path.length == 3 && path[0].equals("pages") && images.containsKey(path[1] + "/" + path[2])) {
            StubServers.send(ex, 200, "image/png", images.get(path[1] + "/" + path[2]));
        } else if (path.length == 2 && path[0].equals("resources") && Files.isRegularFile(DATA.resolve("resources").resolve(path[1]))) {
            // the resources in stubs/data/wis/resources are style sheets
            StubServers.send(ex, 200, "text/css", Files.readAllBytes(DATA.resolve("resources").resolve(path[1])));
        } else {
            StubServers.send(ex, 404, "text/plain", "not found");
        }
    }

    /** The document JSON the viewer page hands to downloadDocument. */
    private Map<String, Object> document(Map<String, Object> doc) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(doc);
        out.remove("type");
        out.remove("region");
        out.put("id", id(doc));
        out.put("numberOfPages", pageCount(doc));
        out.put("coverImageURL", pageUrl(doc, 1));
        List<Map<String, Object>> pages = new ArrayList<>();
        StringBuilder images = new StringBuilder();
        for (int n = 1; n <= pageCount(doc); n++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("page", n);
            page.put("url", pageUrl(doc, n));
            page.put("fileName", n + ".png");
            pages.add(page);
            images.append("<img src=\"Pages/").append(n).append(".png\">\n");
        }
        out.put("pages", pages);
        List<Map<String, Object>> resources = new ArrayList<>();
        for (Object name : (List<?>) doc.get("resources")) {
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("url", base() + "/resources/" + name);
            resource.put("fileName", name);
            resources.add(resource);
        }
        out.put("resources", resources);
        out.put("html", read("index.html").replace("{{title}}", (String) doc.get("title"))
                .replace("{{pages}}", images));
        return out;
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> doc : documents) {
            if (String.valueOf(id(doc)).equals(id)) return doc;
        }
        return null;
    }

    private String base() {
        return servers.url(HOST);
    }

    private String pageUrl(Map<String, Object> doc, int n) {
        return base() + "/pages/" + id(doc) + "/" + n + ".png";
    }

    private static int id(Map<String, Object> doc) {
        return ((Number) doc.get("id")).intValue();
    }

    private static int pageCount(Map<String, Object> doc) {
        return ((Number) doc.get("pages")).intValue();
    }

    /** The product type value the app uses: 1 brochure, 2 publication. */
    private static String typeValue(Map<String, Object> doc) {
        return doc.get("type").equals("brochure") ? "1" : "2";
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A small page image in one colour per page. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed % 360) / 360f, 0.5f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
