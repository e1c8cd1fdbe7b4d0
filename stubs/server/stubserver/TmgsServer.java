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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the TMGS service of the content platform (POST {@value #PATH} on the content
 * host): it answers which of the bookmarks sent lie in the filter's groups and days, newest issue
 * first, one subset (offset, limit) at a time, and describes their articles, from the content
 * server's data (stubs/data/content: places.json and issues/ID.json).
 */
public class TmgsServer {
    public static final String PATH = "/tmgs/bookmarks";
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    /** document id -> [group id, release day in ms] */
    private final Map<Integer, long[]> issues = new HashMap<>();
    /** "docId/articleId" -> the article's media item */
    private final Map<String, JSONObject> articles = new HashMap<>();

    TmgsServer(StubServers servers) throws IOException {
        Path dir = ContentServer.dataDir();
        try {
            JSONObject places = new JSONObject(new String(Files.readAllBytes(dir.resolve("places.json")), StandardCharsets.UTF_8));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
            JSONArray groups = places.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                JSONArray docs = group.getJSONArray("documents");
                for (int d = 0; d < docs.length(); d++) {
                    JSONObject doc = docs.getJSONObject(d);
                    int id = doc.getInt("id");
                    issues.put(id, new long[]{group.getInt("id"), sdf.parse(doc.getString("release_date_full")).getTime()});
                    Path media = dir.resolve("issues").resolve(id + ".json");
                    if (!Files.exists(media))
                        continue;
                    JSONArray items = new JSONObject(new String(Files.readAllBytes(media), StandardCharsets.UTF_8)).getJSONArray("media");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item.has("article_id"))
                            articles.put(id + "/" + item.getString("article_id"), item);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            throw new IOException("content data: " + e.getMessage(), e);
        }
        servers.register(ContentServer.HOST + PATH.substring(0, PATH.indexOf('/', 1)), this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!StubServers.pathOf(exchange).equals(PATH) || !exchange.getRequestMethod().equals("POST")) {
            StubServers.send(exchange, 404, "text/plain", "not found");
            return;
        }
        try {
            JSONObject query = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StubServers.send(exchange, 200, "application/json", answer(query).toString());
        } catch (JSONException e) {
            StubServers.send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private JSONObject answer(JSONObject query) throws JSONException {
        JSONObject filter = query.getJSONObject("filter");
        JSONArray groups = filter.optJSONArray("groups");
        long start = filter.optLong("startDate", Long.MIN_VALUE);
        long end = filter.has("endDate") ? filter.getLong("endDate") + DAY_MILLIS : Long.MAX_VALUE;
        List<JSONObject> found = new ArrayList<>();
        JSONArray bookmarks = query.getJSONArray("bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject bm = bookmarks.getJSONObject(i);
            long[] issue = issues.get(bm.getInt("issueId"));
            if (issue == null || !contains(groups, issue[0]) || issue[1] < start || issue[1] >= end)
                continue;
            JSONObject item = new JSONObject(bm.toString()).put("groupId", issue[0]).put("date", issue[1]);
            if (bm.getString("type").equals("ARTICLE")) {
                JSONObject article = articles.get(bm.getInt("issueId") + "/" + bm.optString("articleId"));
                if (article == null)
                    continue;
                JSONObject content = article.getJSONObject("content");
                item.put("pageNo", article.getInt("page"));
                item.put("title", content.optString("title"));
                item.put("subtitle", content.optString("resort", article.optString("category")));
                item.put("intro", content.optString("body").replaceAll("<[^>]*>", ""));
            }
            found.add(item);
        }
        found.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("date")).thenComparingLong(o -> o.optLong("createdAt")).reversed());
        int offset = Math.max(0, query.optInt("offset"));
        int limit = query.optInt("limit", found.size());
        JSONArray items = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++)
            items.put(found.get(i));
        return new JSONObject().put("total", found.size()).put("items", items);
    }

    private static boolean contains(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == id)
                return true;
        }
        return false;
    }
}
