package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the content platform (host {@value #HOST}): the main JSON, the PDF places feed,
 * covers, the issue zips and the abo status reports, from stubs/data/content.
 * <p>
 * At start every issue of places.json gets its zip, built from issues/ID.json (the rich media of
 * the issue): ID.pdf (its pages drawn from the articles' titles and texts), media.json (the same
 * articles with document_id and content.page filled in) and images/FILE.png for each
 * content.image. The feed is served with each document's pdf_size (the zip's length),
 * media_size, pages, cover_url, cover_url_big and zip_urls filled in, all relative to the feed.
 * <p>
 * main.json, places.json and the zips need basic auth ({@value #HTTP_USER}). A zip request with
 * the secure-download parameters (UDID, APPID, SSOID) is answered 204 unless the issue's group is
 * free or an abo status report (POST /p4p/abostatus: udid, ssoid, appid, groups, product, valid)
 * granted that device or user the group. "Range: bytes=N-" resumes a zip.
 */
public class ContentServer {
    public static final String HOST = "epaper.dailynews.example";
    public static final String HTTP_USER = "epaper-app";
    public static final String HTTP_PASSWORD = "YOUR_HTTP_PASSWORD";

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /** Every zip request as "path?query" with " range=VALUE" when it had a Range header. */
    public final List<String> zipRequests = new CopyOnWriteArrayList<>();
    /** The abo status reports received, as their decoded form fields. */
    public final List<Map<String, String>> aboReports = new CopyOnWriteArrayList<>();

    private String mainJson;
    private JSONObject placesTemplate;
    /** document id -> zip bytes, media.json bytes, page count */
    private final Map<Integer, byte[]> zips = new HashMap<>();
    private final Map<Integer, byte[]> mediaJsons = new HashMap<>();
    private final Map<Integer, Integer> pageCounts = new HashMap<>();
    private final Map<String, byte[]> covers = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<Integer> removedDocs = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> pdfUpdates = new ConcurrentHashMap<>();
    /** "udid:X" or "sso:X" -> group id -> products */
    private final Map<String, Map<Integer, Set<String>>> grants = new ConcurrentHashMap<>();
    private volatile long cutNextZipAfter = -1;

    ContentServer(StubServers servers) throws IOException {
        Path dir = dataDir();
        try {
            load(dir);
        } catch (JSONException e) {
            throw new IOException("content data: " + e.getMessage(), e);
        }
        servers.register(HOST, this::handle);
    }

    private void load(Path dir) throws IOException, JSONException {
        mainJson = new String(Files.readAllBytes(dir.resolve("main.json")), StandardCharsets.UTF_8);
        placesTemplate = new JSONObject(new String(Files.readAllBytes(dir.resolve("places.json")), StandardCharsets.UTF_8));
        for (JSONObject doc : documents(placesTemplate)) {
            int id = doc.getInt("id");
            int color = Integer.parseInt(doc.getString("color"), 16);
            covers.put(id + ".png", png(60, 80, color));
            covers.put(id + "_big.png", png(120, 160, color));
            buildIssue(id, doc, dir.resolve("issues").resolve(id + ".json"));
        }
    }

    static Path dataDir() {
        Path p = Paths.get("stubs", "data", "content");
        return Files.isDirectory(p) ? p : Paths.get(System.getProperty("user.dir")).resolve(p);
    }

    // ------------------------------------------------------------------ test controls

    /** Forgets the test controls' changes: removed and updated documents, a pending cut, the logs. */
    public void reset() {
        removedDocs.clear();
        pdfUpdates.clear();
        cutNextZipAfter = -1;
        zipRequests.clear();
        aboReports.clear();
    }

    /** The next zip answer stops after this many bytes of its body (a cut connection). */
    public void cutNextZipAfter(long bytes) {
        cutNextZipAfter = bytes;
    }

    /** The feed no longer lists this document (its zip stays reachable). */
    public void removeDocument(int id) {
        removedDocs.add(id);
    }

    /** The document's files changed on the server: a new pdf_update. */
    public void updateDocument(int id, String pdfUpdate) {
        pdfUpdates.put(id, pdfUpdate);
    }

    public byte[] zipOf(int id) {
        return zips.get(id);
    }

    // ------------------------------------------------------------------ building the issues

    private void buildIssue(int id, JSONObject doc, Path mediaFile) throws IOException, JSONException {
        JSONObject media = new JSONObject(new String(Files.readAllBytes(mediaFile), StandardCharsets.UTF_8));
        JSONArray items = media.getJSONArray("media");
        int pages = media.getInt("pages");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                item.put("document_id", id);
                item.getJSONObject("content").put("page", item.getInt("page"));
                String image = item.getJSONObject("content").optString("image", "");
                if (!image.isEmpty()) {
                    byte[] img = png(40, 30, 0x808080 + 0x111111 * (i % 5));
                    images.put(id + "/" + image, img);
                    putEntry(out, "images/" + image, img);
                }
            }
            putEntry(out, id + ".pdf", pdf(doc.getString("name") + " " + doc.getString("release_date_full"), pages, items));
            byte[] mediaBytes = media.toString(1).getBytes(StandardCharsets.UTF_8);
            putEntry(out, "media.json", mediaBytes);
            mediaJsons.put(id, mediaBytes);
        }
        zips.put(id, zip.toByteArray());
        pageCounts.put(id, pages);
    }

    private static void putEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** A PDF (A5 pages) with a header line and, for each article of a page, its frame, title and text. */
    static byte[] pdf(String header, int pages, JSONArray items) throws JSONException {
        float w = 420, h = 595;
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++)
            kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 1; p <= pages; p++) {
            StringBuilder c = new StringBuilder();
            c.append("BT /F1 9 Tf 30 ").append(h - 22).append(" Td (").append(esc(header + " - Seite " + p)).append(") Tj ET\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getInt("page") != p)
                    continue;
                float x = (float) item.getDouble("x") * w, y = (float) item.getDouble("y") * h;
                float bw = (float) item.getDouble("width") * w, bh = (float) item.getDouble("height") * h;
                c.append("0.6 G ").append(x).append(' ').append(h - y - bh).append(' ').append(bw).append(' ').append(bh).append(" re S\n");
                JSONObject content = item.getJSONObject("content");
                c.append("BT /F1 15 Tf ").append(x + 8).append(' ').append(h - y - 22).append(" Td (").append(esc(content.getString("title"))).append(") Tj ET\n");
                float ty = h - y - 42;
                for (String line : wrap(content.getString("body").replaceAll("<[^>]*>", ""), 62)) {
                    c.append("BT /F1 9 Tf ").append(x + 8).append(' ').append(ty).append(" Td (").append(esc(line)).append(") Tj ET\n");
                    ty -= 12;
                }
            }
            String stream = c.toString();
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) w + " " + (int) h + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * (p - 1)) + " 0 R >>");
            objects.add("<< /Length " + stream.getBytes(WIN_ANSI).length + " >>\nstream\n" + stream + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        long xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long off : offsets)
            x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN_ANSI);
        out.write(b, 0, b.length);
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0)
                line.append(' ');
            line.append(word);
        }
        if (line.length() > 0)
            lines.add(line.toString());
        return lines;
    }

    /** A PNG of one colour. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished())
                idat.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }

    // ------------------------------------------------------------------ serving

    private static List<JSONObject> documents(JSONObject places) throws JSONException {
        List<JSONObject> docs = new ArrayList<>();
        collect(places.getJSONArray("groups"), docs);
        return docs;
    }

    private static void collect(JSONArray groups, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray docs = g.optJSONArray("documents");
            for (int j = 0; docs != null && j < docs.length(); j++)
                into.add(docs.getJSONObject(j));
            JSONArray subs = g.optJSONArray("subgroups");
            if (subs != null)
                collect(subs, into);
        }
    }

    /** The feed as served now: removed documents left out, sizes, pages and URLs filled in. */
    String places() throws JSONException {
        JSONObject places = new JSONObject(placesTemplate.toString());
        fill(places.getJSONArray("groups"));
        return places.toString();
    }

    private void fill(JSONArray groups) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray docs = g.optJSONArray("documents");
            JSONArray served = new JSONArray();
            for (int j = 0; docs != null && j < docs.length(); j++) {
                JSONObject d = docs.getJSONObject(j);
                int id = d.getInt("id");
                if (removedDocs.contains(id))
                    continue;
                d.remove("color");
                d.put("pdf_size", zips.get(id).length);
                d.put("media_size", mediaJsons.get(id).length);
                d.put("pages", pageCounts.get(id));
                if (pdfUpdates.containsKey(id))
                    d.put("pdf_update", pdfUpdates.get(id));
                d.put("cover_url", "covers/" + id + ".png");
                d.put("cover_url_big", "covers/" + id + "_big.png");
                d.put("zip_urls", new JSONArray().put("zips/" + id + ".zip"));
                served.put(d);
            }
            g.put("documents", served);
            JSONArray subs = g.optJSONArray("subgroups");
            if (subs != null)
                fill(subs);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange, StubServers.pathOf(exchange));
        } catch (JSONException e) {
            StubServers.send(exchange, 500, "text/plain", e.getMessage());
        }
    }

    private void serve(HttpExchange exchange, String path) throws IOException, JSONException {
        if (path.equals("/p4p/main.json")) {
            if (authorized(exchange))
                StubServers.send(exchange, 200, "application/json", mainJson);
        } else if (path.equals("/p4p/places.json")) {
            if (authorized(exchange))
                StubServers.send(exchange, 200, "application/json", places());
        } else if (path.startsWith("/p4p/covers/") && covers.containsKey(path.substring(12))) {
            StubServers.send(exchange, 200, "image/png", covers.get(path.substring(12)));
        } else if (path.startsWith("/p4p/zips/") && path.endsWith(".zip")) {
            if (authorized(exchange))
                zip(exchange, path);
        } else if (path.equals("/p4p/abostatus") && exchange.getRequestMethod().equals("POST")) {
            aboStatus(exchange);
        } else if (path.matches("/pdf/company/[^/]+/pdfplace/[^/]*/richmedia/\\d+/\\d+/image/thumb/[^/]+")) {
            String[] parts = path.split("/");
            byte[] img = images.get(parts[6] + "/" + parts[parts.length - 1]);
            if (img != null)
                StubServers.send(exchange, 200, "image/png", img);
            else
                StubServers.send(exchange, 404, "text/plain", "no image");
        } else {
            StubServers.send(exchange, 404, "text/plain", "not found");
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((HTTP_USER + ":" + HTTP_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(auth))
            return true;
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"p4p\"");
        StubServers.send(exchange, 401, "text/plain", "authentication required");
        return false;
    }

    private void zip(HttpExchange exchange, String path) throws IOException, JSONException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String query = exchange.getRequestURI().getRawQuery();
        zipRequests.add(path + (query != null ? "?" + query : "") + (range != null ? " range=" + range : ""));
        int id;
        try {
            id = Integer.parseInt(path.substring(10, path.length() - 4));
        } catch (NumberFormatException e) {
            StubServers.send(exchange, 404, "text/plain", "no such issue");
            return;
        }
        byte[] zip = zips.get(id);
        if (zip == null) {
            StubServers.send(exchange, 404, "text/plain", "no such issue");
            return;
        }
        Map<String, String> params = form(query);
        if (params.containsKey("UDID") && !hasAccess(params.get("UDID"), params.get("SSOID"), id)) {
            StubServers.send(exchange, 204, "application/zip", new byte[0]);
            return;
        }
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= zip.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                StubServers.send(exchange, 416, "text/plain", "range not satisfiable");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = zip.length - from;
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length);
        long cut = cutNextZipAfter;
        cutNextZipAfter = -1;
        OutputStream out = exchange.getResponseBody();
        if (cut >= 0 && cut < length) {
            out.write(zip, (int) from, (int) cut);
            out.flush();
            // a handler that fails with an IOException makes the server drop the connection:
            // the client sees the body end before its announced length
            throw new IOException("connection cut after " + cut + " bytes");
        }
        out.write(zip, (int) from, (int) length);
        out.close();
    }

    private boolean hasAccess(String udid, String ssoId, int docId) throws JSONException {
        List<JSONObject> chain = new ArrayList<>();
        if (!groupsOfDocument(placesTemplate.getJSONArray("groups"), docId, chain))
            return false;
        for (JSONObject g : chain) {
            JSONObject props = g.optJSONObject("properties");
            if (props != null && props.optBoolean("free"))
                return true;
        }
        for (String who : new String[]{"udid:" + udid, ssoId != null && !ssoId.isEmpty() ? "sso:" + ssoId : null}) {
            Map<Integer, Set<String>> g = who != null ? grants.get(who) : null;
            for (JSONObject group : chain) {
                Set<String> products = g != null ? g.get(group.getInt("id")) : null;
                if (products != null && !products.isEmpty())
                    return true;
            }
        }
        return false;
    }

    /** fills chain with the document's group and the groups above it */
    private static boolean groupsOfDocument(JSONArray groups, int docId, List<JSONObject> chain) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray docs = g.optJSONArray("documents");
            for (int j = 0; docs != null && j < docs.length(); j++) {
                if (docs.getJSONObject(j).getInt("id") == docId) {
                    chain.add(g);
                    return true;
                }
            }
            JSONArray subs = g.optJSONArray("subgroups");
            if (subs != null && groupsOfDocument(subs, docId, chain)) {
                chain.add(g);
                return true;
            }
        }
        return false;
    }

    private void aboStatus(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        aboReports.add(f);
        String product = f.getOrDefault("product", "");
        boolean valid = Boolean.parseBoolean(f.get("valid"));
        List<String> who = new ArrayList<>();
        if (f.get("udid") != null && !f.get("udid").isEmpty())
            who.add("udid:" + f.get("udid"));
        if (f.get("ssoid") != null && !f.get("ssoid").isEmpty())
            who.add("sso:" + f.get("ssoid"));
        if (who.isEmpty() || f.get("groups") == null) {
            StubServers.send(exchange, 400, "application/json", "{\"status\":\"ERROR\"}");
            return;
        }
        for (String w : who) {
            Map<Integer, Set<String>> g = grants.computeIfAbsent(w, k -> new ConcurrentHashMap<>());
            for (String gid : f.get("groups").split(",")) {
                if (gid.trim().isEmpty())
                    continue;
                Set<String> products = g.computeIfAbsent(Integer.parseInt(gid.trim()), k -> ConcurrentHashMap.newKeySet());
                if (valid)
                    products.add(product);
                else
                    products.remove(product);
            }
        }
        StubServers.send(exchange, 200, "application/json", "{\"status\":\"OK\"}");
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
