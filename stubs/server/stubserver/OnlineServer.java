package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the online news hosts: the menu feed (main_navigation), the bookmarks feed
 * (articles by uid) and the plain pages of the home, sections, articles, search, plus section and
 * imprint/privacy/terms/FAQ, all made from stubs/data/online.
 */
public final class OnlineServer {
    public static final String WWW = "www.dailynews.example";
    public static final String MOBILE = "m.dailynews.example";
    public static final String PLUS = "plus.daily-news.example";
    public static final String MENU_PATH = "/contentexport/feed/app/menu";
    public static final String BOOKMARKS_PATH = "/contentexport/feed/app/navigation";
    private static final Path DATA = Paths.get("stubs", "data", "online");

    private final List<Map<String, Object>> sections;
    private final Map<String, String> plus;
    private final List<Map<String, Object>> articles;
    private final Map<String, Map<String, String>> pages;
    private final String template;

    @SuppressWarnings("unchecked")
    OnlineServer(StubServers servers) throws IOException {
        Map<String, Object> data = new Gson().fromJson(read("online.json"),
                new TypeToken<Map<String, Object>>() {}.getType());
        sections = (List<Map<String, Object>>) data.get("sections");
        plus = (Map<String, String>) data.get("plus");
        articles = (List<Map<String, Object>>) data.get("articles");
        pages = (Map<String, Map<String, String>>) data.get("pages");
        template = read("page.html");
        servers.register(WWW, ex -> handle(ex, WWW));
        servers.register(MOBILE, ex -> handle(ex, MOBILE));
        servers.register(PLUS, ex -> handle(ex, PLUS));
    }

    /** The production URL of an article: sections on the mobile host, plus articles on the plus host. */
    public String articleUrl(Map<String, Object> article) {
        String file = article.get("slug") + "-" + uid(article) + ".html";
        return isPlus(article) ? "https://" + PLUS + "/" + file
                : "https://" + MOBILE + "/" + article.get("section") + "/" + file;
    }

    private void handle(HttpExchange ex, String host) throws IOException {
        String path = StubServers.pathOf(ex);
        String query = ex.getRequestURI().getRawQuery();
        if (host.equals(WWW) && path.equals(MENU_PATH)) {
            Map<String, Object> menu = new LinkedHashMap<>();
            menu.put("main_navigation", menuItems(sections, true));
            StubServers.send(ex, 200, "application/json", new Gson().toJson(menu));
        } else if (host.equals(WWW) && path.equals(BOOKMARKS_PATH)) {
            StubServers.send(ex, 200, "application/json", bookmarks(param(query, "cxpid")));
        } else if (host.equals(PLUS)) {
            String html = path.equals("/") ? list(plus.get("title"), "", articles(null, true))
                    : article(path.substring(1), true);
            send(ex, html);
        } else if (path.equals("/")) {
            send(ex, list("Startseite", sectionLinks(), articles(null, false)));
        } else if (path.equals("/suchergebnis/")) {
            send(ex, search(param(query, "sw")));
        } else if (pages.containsKey(name(path))) {
            Map<String, String> page = pages.get(name(path));
            send(ex, fill(page.get("title"), "<p>" + page.get("text") + "</p>"));
        } else if (section(name(path)) != null) {
            Map<String, Object> section = section(name(path));
            send(ex, list((String) section.get("title"), "", articles((String) section.get("path"), false)));
        } else {
            send(ex, article(path.substring(1), false));
        }
    }

    /** The menu: each section with its url and children; the plus section last at the top level. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> menuItems(List<Map<String, Object>> from, boolean top) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> section : from) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", section.get("title"));
            item.put("url", "https://" + MOBILE + "/" + section.get("path") + "/");
            item.put("icon", "");
            List<Map<String, Object>> children = (List<Map<String, Object>>) section.get("children");
            item.put("children", children == null ? new ArrayList<>() : menuItems(children, false));
            items.add(item);
        }
        if (top) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", plus.get("title"));
            item.put("url", "https://" + PLUS + "/");
            item.put("icon", plus.get("icon"));
            item.put("children", new ArrayList<>());
            items.add(item);
        }
        return items;
    }

    /** The articles whose uids the comma-separated list names, in its order; unknown ids are left out. */
    private String bookmarks(String ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            for (Map<String, Object> article : articles) {
                if (String.valueOf(uid(article)).equals(id.trim())) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("uid", uid(article));
                    item.put("url", articleUrl(article));
                    item.put("headline", article.get("headline"));
                    item.put("kicker", article.get("kicker"));
                    out.add(item);
                }
            }
        }
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("articles", out);
        return new Gson().toJson(feed);
    }

    private String search(String word) {
        String needle = word == null ? "" : word.trim().toLowerCase(Locale.GERMAN);
        StringBuilder items = new StringBuilder();
        int hits = 0;
        for (Map<String, Object> article : articles) {
            String text = (article.get("headline") + " " + article.get("kicker") + " " + article.get("text"))
                    .toLowerCase(Locale.GERMAN);
            if (!needle.isEmpty() && text.contains(needle)) {
                items.append(item(article));
                hits++;
            }
        }
        return list("Suche", "<p>" + hits + " Treffer für „" + escape(word == null ? "" : word) + "“</p>", items.toString());
    }

    /** The links of a section and its subsections, or of all articles of the mobile or plus host. */
    private String articles(String sectionPath, boolean plusOnly) {
        StringBuilder items = new StringBuilder();
        for (Map<String, Object> article : articles) {
            boolean inSection = sectionPath == null || (!isPlus(article)
                    && (article.get("section") + "/").startsWith(sectionPath + "/"));
            if (isPlus(article) == plusOnly && inSection) {
                items.append(item(article));
            }
        }
        return items.toString();
    }

    private String sectionLinks() {
        StringBuilder links = new StringBuilder("<nav>");
        for (Map<String, Object> item : menuItems(sections, true)) {
            links.append("<a href=\"").append(item.get("url")).append("\">").append(item.get("title")).append("</a> ");
        }
        return links.append("</nav>").toString();
    }

    private String article(String file, boolean plusHost) {
        for (Map<String, Object> article : articles) {
            if (isPlus(article) == plusHost && articleUrl(article).endsWith("/" + file)) {
                String share = "{event:'share',url:'" + articleUrl(article) + "',title:this.dataset.title}";
                return fill((String) article.get("headline"), "<p class=\"kicker\">" + article.get("kicker") + "</p>\n"
                        + "<p>" + article.get("text") + "</p>\n"
                        + "<button data-uid=\"" + uid(article) + "\" onclick=\"toggleBookmark(this)\">Merken</button>\n"
                        + "<button data-title=\"" + article.get("headline") + "\" onclick=\"post(" + share + ")\">Teilen</button>");
            }
        }
        return null;
    }

    private String item(Map<String, Object> article) {
        return "<li><a href=\"" + articleUrl(article) + "\">" + article.get("kicker") + ": "
                + article.get("headline") + "</a></li>\n";
    }

    private String list(String title, String lead, String items) {
        return fill(title, lead + "\n<ul>\n" + items + "</ul>");
    }

    private String fill(String title, String body) {
        return template.replace("{{title}}", title).replace("{{body}}", body);
    }

    /** The section or subsection with this path, or null. */
    private Map<String, Object> section(String path) {
        for (Map<String, Object> item : flatten(sections)) {
            if (path.equals(item.get("path"))) return item;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> flatten(List<Map<String, Object>> from) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> section : from) {
            all.add(section);
            List<Map<String, Object>> children = (List<Map<String, Object>>) section.get("children");
            if (children != null) all.addAll(flatten(children));
        }
        return all;
    }

    /** A page's or section's name from its path, with or without the closing slash. */
    private static String name(String path) {
        return path.substring(1, path.endsWith("/") ? path.length() - 1 : path.length());
    }

    private static void send(HttpExchange ex, String html) throws IOException {
        if (html == null) {
            StubServers.send(ex, 404, "text/plain", "not found");
        } else {
            StubServers.send(ex, 200, "text/html; charset=utf-8", html);
        }
    }

    private static long uid(Map<String, Object> article) {
        return ((Number) article.get("uid")).longValue();
    }

    private static boolean isPlus(Map<String, Object> article) {
        return Boolean.TRUE.equals(article.get("plus"));
    }

    private static String param(String rawQuery, String name) throws IOException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }
}
