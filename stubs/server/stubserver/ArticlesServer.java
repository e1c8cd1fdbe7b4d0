package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the content platform's article services on host {@link ContentServer#HOST}:
 * Articles (/p4p/articles), GlobalSearch (/p4p/search) and TopicMonitor (/p4p/topicmonitor), over
 * the articles of the issues' rich-media JSON in stubs/data/content/issues (the same data the
 * content server builds its zips from). Topic monitor themes are kept in memory per app id.
 */
public class ArticlesServer {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** One article of an issue's rich media. */
    static final class Item {
        String id;
        int documentId;
        int groupId;
        int page;
        String category;
        JSONObject content;
        /** when the issue came out on the platform (its pdf_update) */
        Date published;

        String text() {
            return (content.optString("title") + " " + content.optString("body").replaceAll("<[^>]*>", " ")).toLowerCase(Locale.GERMAN);
        }
    }

    /** A topic monitor folder. */
    static final class Theme {
        int id;
        String appId;
        String name;
        String keywords;
        Date created;
        Date lastDeleted;
        final Set<String> removedItems = new LinkedHashSet<>();
    }

    /** The article ids each Articles request asked for, as "DOCUMENT/ID,...". */
    public final List<String> articleRequests = new CopyOnWriteArrayList<>();

    private final String appId;
    /** newest issue first, then page and order in the issue */
    private final List<Item> items = new ArrayList<>();
    private final Map<Integer, Theme> themes = new LinkedHashMap<>();
    /** app id -> monitoring active */
    private final Map<String, Boolean> active = new LinkedHashMap<>();
    private int nextThemeId = 1;

    ArticlesServer(StubServers servers) throws IOException {
        Path dir = ContentServer.dataDir();
        try {
            appId = new JSONObject(read(dir.resolve("main.json"))).getString("appId");
            JSONObject places = new JSONObject(read(dir.resolve("places.json")));
            load(places.getJSONArray("groups"), dir.resolve("issues"));
        } catch (JSONException | ParseException e) {
            throw new IOException("article data: " + e.getMessage(), e);
        }
        items.sort(Comparator.comparing((Item i) -> i.published).reversed()
                .thenComparing(Comparator.comparingInt((Item i) -> i.documentId).reversed())
                .thenComparingInt(i -> i.page));
        servers.register(ContentServer.HOST + "/p4p/articles", this::articles);
        servers.register(ContentServer.HOST + "/p4p/search", this::search);
        servers.register(ContentServer.HOST + "/p4p/topicmonitor", this::topicMonitor);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private void load(JSONArray groups, Path issues) throws IOException, JSONException, ParseException {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray docs = group.optJSONArray("documents");
            for (int j = 0; docs != null && j < docs.length(); j++) {
                JSONObject doc = docs.getJSONObject(j);
                Path file = issues.resolve(doc.getInt("id") + ".json");
                if (!Files.exists(file))
                    continue;
                JSONArray media = new JSONObject(read(file)).getJSONArray("media");
                for (int k = 0; k < media.length(); k++) {
                    JSONObject m = media.getJSONObject(k);
                    if (!"article_json".equals(m.optString("media_type")))
                        continue;
                    Item item = new Item();
                    item.id = m.getString("article_id");
                    item.documentId = doc.getInt("id");
                    item.groupId = group.getInt("id");
                    item.page = m.getInt("page");
                    item.content = new JSONObject(m.getJSONObject("content").toString()).put("page", item.page);
                    item.category = m.optString("category", item.content.optString("resort"));
                    item.published = format().parse(doc.getString("pdf_update"));
                    items.add(item);
                }
            }
            JSONArray subs = group.optJSONArray("subgroups");
            if (subs != null)
                load(subs, issues);
        }
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.GERMAN);
    }

    private Item find(int documentId, String articleId) {
        for (Item item : items)
            if (item.documentId == documentId && item.id.equals(articleId))
                return item;
        return null;
    }

    /** The article's entry as the app stores it: articleId, document_id, page, content, category. */
    private static JSONObject entry(Item item) throws JSONException {
        return new JSONObject()
                .put("articleId", item.id)
                .put("document_id", item.documentId)
                .put("page", item.page)
                .put("content", new JSONObject(item.content.toString()))
                .put("category", item.category);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = ContentServer.form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()))
            params.putAll(ContentServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return params;
    }

    private static void json(HttpExchange exchange, int code, Object body) throws IOException {
        StubServers.send(exchange, code, "application/json", body.toString());
    }

    // ------------------------------------------------------------------ Articles

    /** POST articles={"articles":[{"document":ID,"article":"ID"},...]}: the known ones, in order. */
    private void articles(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{\"status\":\"ERROR\",\"errorMessage\":\"POST only\"}");
            return;
        }
        String field = params(exchange).get("articles");
        try {
            JSONArray wanted = new JSONObject(field == null ? "" : field).getJSONArray("articles");
            JSONArray answer = new JSONArray();
            StringBuilder asked = new StringBuilder();
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject w = wanted.getJSONObject(i);
                asked.append(i > 0 ? "," : "").append(w.optInt("document", -1)).append('/').append(w.optString("article"));
                Item item = find(w.optInt("document", -1), w.optString("article"));
                if (item != null)
                    answer.put(entry(item).put("articleIdIn", w.optString("article")));
            }
            articleRequests.add(asked.toString());
            json(exchange, 200, answer);
        } catch (JSONException e) {
            json(exchange, 400, "{\"status\":\"ERROR\",\"errorMessage\":\"bad articles field\"}");
        }
    }

    // ------------------------------------------------------------------ GlobalSearch

    /**
     * POST application_id, phrase, limit[, pdf_place_id][, category]: the articles whose title or
     * text holds the phrase (any case), newest issue first.
     */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        if (!appId.equals(p.get("application_id"))) {
            json(exchange, 400, "{\"status\":\"ERROR\",\"errorMessage\":\"unknown application_id\"}");
            return;
        }
        String phrase = p.getOrDefault("phrase", "").trim().toLowerCase(Locale.GERMAN);
        int limit;
        try {
            limit = Integer.parseInt(p.getOrDefault("limit", "500"));
        } catch (NumberFormatException e) {
            limit = 500;
        }
        String place = p.get("pdf_place_id");
        String category = p.get("category");
        JSONArray hits = new JSONArray();
        try {
            for (Item item : items) {
                if (hits.length() >= limit || phrase.isEmpty())
                    break;
                if (place != null && !place.isEmpty() && !place.equals(Integer.toString(item.groupId)))
                    continue;
                if (category != null && !category.isEmpty() && !category.equalsIgnoreCase(item.category))
                    continue;
                if (item.text().contains(phrase))
                    hits.put(new JSONObject().put("document_id", item.documentId).put("article_id", item.id)
                            .put("page", item.page).put("pdf_place_id", item.groupId));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        json(exchange, 200, hits);
    }

    // ------------------------------------------------------------------ TopicMonitor

    private void topicMonitor(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String action = p.getOrDefault("action", "");
        try {
            synchronized (themes) {
                Object answer;
                switch (action) {
                    case "list": answer = list(p.get("appid")); break;
                    case "add": answer = add(p.get("appid"), p.get("name"), p.get("phrase")); break;
                    case "get": answer = get(theme(p), p.get("timestamp"), "true".equals(p.get("onlyid"))); break;
                    case "del": answer = delete(theme(p)); break;
                    case "delitem": answer = deleteItems(theme(p), p.getOrDefault("docId", "")); break;
                    case "activate": answer = setActive(p.get("appid"), true); break;
                    case "deactivate": answer = setActive(p.get("appid"), false); break;
                    default: answer = error("unknown action");
                }
                json(exchange, 200, answer);
            }
        } catch (JSONException | ParseException e) {
            json(exchange, 400, error("bad request: " + e.getMessage()));
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "ERROR").put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Theme theme(Map<String, String> p) {
        try {
            return themes.get(Integer.parseInt(p.getOrDefault("folderId", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean hasApp(String appId) {
        return appId != null && !appId.isEmpty();
    }

    private Object list(String appId) throws JSONException {
        if (!hasApp(appId))
            return error("appid required");
        JSONArray list = new JSONArray();
        for (Theme t : themes.values()) {
            if (!t.appId.equals(appId))
                continue;
            JSONObject o = new JSONObject().put("id", t.id).put("name", t.name).put("keywords", t.keywords)
                    .put("last_modified", format().format(lastModified(t)));
            if (t.lastDeleted != null)
                o.put("last_deleted", format().format(t.lastDeleted));
            list.put(o);
        }
        return list;
    }

    private Object add(String appId, String name, String phrase) throws JSONException {
        if (!hasApp(appId) || name == null || name.trim().isEmpty() || phrase == null || keywords(phrase).isEmpty())
            return error("appid, name and phrase required");
        for (Theme t : themes.values())
            if (t.appId.equals(appId) && t.name.equalsIgnoreCase(name.trim()))
                return error("A theme named '" + name.trim() + "' already exists");
        Theme t = new Theme();
        t.id = nextThemeId++;
        t.appId = appId;
        t.name = name.trim();
        t.keywords = phrase.trim();
        // to the second, as the dates travel
        t.created = new Date(System.currentTimeMillis() / 1000 * 1000);
        themes.put(t.id, t);
        return ok();
    }

    private static List<String> keywords(String phrase) {
        List<String> words = new ArrayList<>();
        for (String w : phrase.toLowerCase(Locale.GERMAN).split("[,\\s]+"))
            if (!w.isEmpty())
                words.add(w);
        return words;
    }

    /** The theme's articles: those that hold any of its keywords and were not removed from it. */
    private List<Item> matches(Theme t) {
        List<Item> found = new ArrayList<>();
        List<String> words = keywords(t.keywords);
        for (Item item : items) {
            if (t.removedItems.contains(item.id))
                continue;
            String text = item.text();
            for (String w : words) {
                if (text.contains(w)) {
                    found.add(item);
                    break;
                }
            }
        }
        return found;
    }

    /** An article enters a folder when its issue comes out, or when the folder is made. */
    private static Date inFolderSince(Theme t, Item item) {
        return item.published.after(t.created) ? item.published : t.created;
    }

    private Date lastModified(Theme t) {
        Date last = t.created;
        for (Item item : matches(t))
            if (inFolderSince(t, item).after(last))
                last = inFolderSince(t, item);
        return last;
    }

    /** The theme's articles (ids only with onlyid), with a timestamp only those that came in after it. */
    private Object get(Theme t, String timestamp, boolean onlyIds) throws JSONException, ParseException {
        if (t == null)
            return error("unknown folder");
        Date since = timestamp == null || timestamp.isEmpty() || onlyIds ? null : format().parse(timestamp);
        JSONArray answer = new JSONArray();
        for (Item item : matches(t)) {
            if (onlyIds) {
                answer.put(item.id);
            } else if (since == null || inFolderSince(t, item).after(since)) {
                JSONObject o = entry(item);
                o.remove("document_id");
                answer.put(o.put("issueId", item.documentId));
            }
        }
        return answer;
    }

    private Object delete(Theme t) throws JSONException {
        if (t == null)
            return error("unknown folder");
        themes.remove(t.id);
        return ok();
    }

    private Object deleteItems(Theme t, String ids) throws JSONException {
        if (t == null)
            return error("unknown folder");
        for (String id : ids.split(","))
            if (!id.trim().isEmpty())
                t.removedItems.add(id.trim());
        t.lastDeleted = new Date(System.currentTimeMillis() / 1000 * 1000);
        return ok();
    }

    private Object setActive(String appId, boolean on) throws JSONException {
        if (!hasApp(appId))
            return error("appid required");
        active.put(appId, on);
        return ok();
    }
}
