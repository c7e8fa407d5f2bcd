/*
 * Stand-in for the app's two outside servers, for tests and the start command: the web service at
 * http://203.0.113.10/dorvobex/api/ and the manga site http://www.mangareader.net/ (chapter pages,
 * page images, covers). It listens on 127.0.0.1 and points http.proxyPort at itself, so the app's
 * unchanged URLs reach it as proxy requests; the request's host tells the two apart and any other
 * host gets the placeholder image. Its data comes from stub-data.json beside it; posted comments
 * and rates, and mangas and chapters added by tests, are kept in memory.
 */
package com.dorvobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String API = "/dorvobex/api/";
    private static final String SITE = "http://www.mangareader.net";
    private static final int UNRATED = 9999999;
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /** Its pages have the ids firstPage .. firstPage + pages - 1. */
    private record Chapter(int id, int mangaId, int number, String name, String date, int firstPage, int pages) {
    }

    private final HttpServer server;
    private final String oldPort;
    private final byte[] image = resource("/placeholder.png");
    private final JSONArray genres;
    private final TreeMap<Integer, JSONObject> mangas = new TreeMap<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<Integer, Map<String, Integer>> rates = new HashMap<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();

    private StubServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(resource("/stub-data.json"), StandardCharsets.UTF_8));
        genres = data.getJSONArray("genres");
        JSONArray list = data.getJSONArray("mangas");
        for (int i = 0; i < list.length(); i++) {
            JSONObject manga = list.getJSONObject(i);
            JSONArray mangaChapters = (JSONArray) manga.remove("chapters");
            mangas.put(manga.getInt("id_manga"), manga);
            for (int j = 0; j < mangaChapters.length(); j++) {
                JSONArray c = mangaChapters.getJSONArray(j);
                addChapter(manga.getInt("id_manga"), c.getString(0), c.getString(1), c.getInt(2));
            }
        }
        list = data.getJSONArray("comments");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            c.put("number", lastComment(c.getInt("manga_id")) + 1);
            comments.add(c);
        }
        JSONObject rated = data.getJSONObject("rates");
        for (Iterator<String> it = rated.keys(); it.hasNext(); ) {
            String mangaId = it.next();
            JSONObject devices = rated.getJSONObject(mangaId);
            for (Iterator<String> d = devices.keys(); d.hasNext(); ) {
                String device = d.next();
                rates(Integer.parseInt(mangaId)).put(device, devices.getInt(device));
            }
        }
        JSONObject params = data.getJSONObject("parameters");
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String name = it.next();
            parameters.put(name, params.getString(name));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static StubServer start() throws IOException {
        try {
            return new StubServer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Requests fail again afterwards: the proxy port goes back to the one set before start, or, if
     * none was set, stays on this closed port. The proxy host stays 127.0.0.1.
     */
    public void stop() {
        server.stop(0);
        if (oldPort != null) {
            System.setProperty("http.proxyPort", oldPort);
        }
    }

    /** Adds a manga without chapters and raises manga_revision; returns the new manga's id. */
    public synchronized int addManga(String name, int status, int... genreIds) {
        int id = mangas.isEmpty() ? 1 : mangas.lastKey() + 1;
        JSONArray genreArray = new JSONArray();
        for (int genreId : genreIds) {
            genreArray.put(genreId);
        }
        mangas.put(id, obj("id_manga", id, "name", name, "alternate_name", "", "author", "Unknown",
                "artist", "Unknown", "status", status, "year_release", Year.now().getValue(),
                "description", "", "genres", genreArray));
        parameters.put("manga_revision", String.valueOf(Integer.parseInt(parameters.get("manga_revision")) + 1));
        return id;
    }

    /** Adds the manga's next chapter, released today, with the given number of pages; returns its number. */
    public synchronized int addChapter(int mangaId, String name, int pages) {
        return addChapter(mangaId, name, LocalDate.now().toString(), pages).number();
    }

    /** How many requests reached a path: an API path without its prefix ("manga/all/rank") or a site path. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** The rate a device gave a manga, or null. */
    public synchronized Integer rate(int mangaId, String deviceUid) {
        return rates(mangaId).get(deviceUid);
    }

    /** A manga's comments, stored and posted, in number order. */
    public synchronized List<JSONObject> comments(int mangaId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.optInt("manga_id") == mangaId) {
                result.add(c);
            }
        }
        return result;
    }

    private Chapter addChapter(int mangaId, String name, String date, int pages) {
        manga(mangaId);
        Chapter last = chapters.isEmpty() ? null : chapters.get(chapters.size() - 1);
        Chapter chapter = new Chapter(last == null ? 1 : last.id() + 1, mangaId, chapters(mangaId).size() + 1,
                name, date, last == null ? 1 : last.firstPage() + last.pages(), pages);
        chapters.add(chapter);
        return chapter;
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        int status = 200;
        String type = "image/png";
        byte[] body = image;
        try {
            if ("203.0.113.10".equals(host)) {
                type = "application/json; charset=utf-8";
                if (!path.startsWith(API)) {
                    throw new NoSuchElementException();
                }
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = api(exchange.getRequestMethod(), path.substring(API.length()), query(uri), request);
            } else if ("www.mangareader.net".equals(host) && !path.endsWith(".png")) {
                type = "text/html; charset=utf-8";
                body = site(path);
            } else {
                count(path);
            }
        } catch (NoSuchElementException e) {
            status = 404;
            type = "text/plain; charset=utf-8";
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] api(String method, String path, Map<String, String> q, String body) throws JSONException {
        count(path);
        JSONArray result = new JSONArray();
        switch (method.equals("POST") ? "POST " + path : path) {
            case "genre/all":
                return bytes(genres);
            case "manga/all":
            case "manga/new":
                if (path.equals("manga/all") && q.containsKey("manga_id")) {
                    return bytes(result.put(summary(manga(q))));
                }
                int after = path.equals("manga/new") ? Integer.parseInt(q.get("manga_id")) : 0;
                for (JSONObject m : mangas.values()) {
                    if (m.optInt("id_manga") > after) {
                        result.put(summary(m));
                    }
                }
                return bytes(result);
            case "manga/all/rank":
                for (int id : mangas.keySet()) {
                    result.put(obj("id_manga", id, "rank", rank(id)));
                }
                return bytes(result);
            case "manga/all/genres":
                for (int id : mangas.keySet()) {
                    addLinks(result, id);
                }
                return bytes(result);
            case "chapter/all":
                // Highest number first: the app lists this reply as it comes, like its stored chapters.
                List<Chapter> all = chapters(manga(q).optInt("id_manga"));
                for (int i = all.size() - 1; i >= 0; i--) {
                    result.put(chapterJson(all.get(i)));
                }
                return bytes(result);
            case "POST manga/chapter/new":
                JSONArray sent = new JSONArray(body);
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject m = sent.getJSONObject(i);
                    List<String> known = Arrays.asList(m.getString("chapters").split(","));
                    JSONArray missing = new JSONArray();
                    for (Chapter c : chapters(manga(m.getInt("mangaId")).optInt("id_manga"))) {
                        if (!known.contains(String.valueOf(c.number()))) {
                            missing.put(chapterJson(c));
                        }
                    }
                    result.put(missing);
                }
                return bytes(result);
            case "fetch_all_pages.php":
                addPages(result, chapter(Integer.parseInt(q.get("chapter_id"))));
                return bytes(result);
            case "POST fetch_chapters_pages.php":
                for (String id : new JSONObject(body).getString("chaptersId").split(",")) {
                    if (!id.isEmpty()) {
                        addPages(result, chapter(Integer.parseInt(id.trim())));
                    }
                }
                return bytes(result);
            case "comment/new":
            case "comment/old":
                // Both give at most 10, the highest numbers first, like the app's pages of 10.
                int mangaId = manga(q).optInt("id_manga");
                int number = Integer.parseInt(q.get("number"));
                for (int i = comments.size() - 1; i >= 0 && result.length() < 10; i--) {
                    JSONObject c = comments.get(i);
                    int n = c.optInt("number");
                    if (c.optInt("manga_id") == mangaId && (path.equals("comment/new") ? n > number : n < number)) {
                        result.put(c);
                    }
                }
                return bytes(result);
            case "POST comment":
                JSONObject posted = new JSONObject(body);
                int postedManga = manga(posted.getInt("manga_id")).optInt("id_manga");
                JSONObject comment = obj("number", lastComment(postedManga) + 1, "text", posted.getString("text"),
                        "author", posted.getString("author"), "datetime", LocalDateTime.now().format(DATETIME),
                        "manga_id", postedManga);
                comments.add(comment);
                return bytes(comment);
            case "manga":
                JSONObject m = manga(q);
                int id = m.optInt("id_manga");
                List<Chapter> mangaChapters = chapters(id);
                String lastDate = mangaChapters.isEmpty() ? null : mangaChapters.get(mangaChapters.size() - 1).date();
                JSONObject details = summary(m);
                for (String field : new String[] {"alternate_name", "author", "artist", "description"}) {
                    details.put(field, m.optString(field));
                }
                for (String field : new String[] {"status", "year_release"}) {
                    details.put(field, m.optInt(field));
                }
                details.put("chapters", mangaChapters.size());
                details.put("read_direction", m.optInt("read_direction", 1));
                details.put("last_update", lastDate == null ? 0 : LocalDate.parse(lastDate).toEpochDay() * 86400);
                details.put("score", score(id));
                details.put("votes", rates(id).size());
                details.put("user_rate", rates(id).getOrDefault(q.get("device_uid"), 0));
                addLinks(result, id);
                return bytes(obj("manga", details, "manga_genres", result));
            case "manga/rate":
                int rated = manga(q).optInt("id_manga");
                int rate = Integer.parseInt(q.get("rate"));
                if (rate < 1 || rate > 10 || !q.containsKey("device_uid")) {
                    throw new IllegalArgumentException("rate " + rate);
                }
                rates(rated).put(q.get("device_uid"), rate);
                return bytes(obj("score", score(rated), "votes", rates(rated).size()));
            case "parameter":
                String value = parameters.get(q.get("parameter"));
                if (value == null) {
                    throw new NoSuchElementException();
                }
                return bytes(obj("value", value));
            default:
                throw new NoSuchElementException();
        }
    }

    /** A manga's path lists its chapters; a chapter's path is its first page; a page's path shows its image. */
    private synchronized byte[] site(String path) {
        count(path);
        String[] parts = path.substring(1).split("/");
        JSONObject manga = null;
        for (JSONObject m : mangas.values()) {
            if (slug(m).equals(parts[0])) {
                manga = m;
            }
        }
        if (manga == null || parts.length > 3) {
            throw new NoSuchElementException();
        }
        List<Chapter> mangaChapters = chapters(manga.optInt("id_manga"));
        StringBuilder html = new StringBuilder("<html><head><title>").append(manga.optString("name"))
                .append("</title></head><body>\n");
        if (parts.length == 1) {
            html.append("<table id=\"listing\">\n<tr class=\"table_head\"><th>Chapter Name</th><th>Date Added</th></tr>\n");
            for (Chapter c : mangaChapters) {
                html.append("<tr><td><a href=\"").append(chapterPath(c)).append("\">").append(c.name())
                        .append("</a></td><td>").append(c.date()).append("</td></tr>\n");
            }
            html.append("</table>\n");
        } else {
            int number = Integer.parseInt(parts[1]);
            int page = parts.length == 3 ? Integer.parseInt(parts[2]) : 1;
            if (number < 1 || number > mangaChapters.size()) {
                throw new NoSuchElementException();
            }
            Chapter c = mangaChapters.get(number - 1);
            if (page < 1 || page > c.pages()) {
                throw new NoSuchElementException();
            }
            html.append("<select id=\"pageMenu\">\n");
            for (int p = 1; p <= c.pages(); p++) {
                html.append("<option value=\"").append(chapterPath(c)).append('/').append(p).append('"')
                        .append(p == page ? " selected=\"selected\">" : ">").append(p).append("</option>\n");
            }
            html.append("</select>\n<img id=\"img\" src=\"").append(SITE).append(chapterPath(c)).append('/')
                    .append(page).append(".png\" alt=\"").append(c.name()).append("\">\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject summary(JSONObject m) {
        int id = m.optInt("id_manga");
        return obj("id_manga", id, "name", m.optString("name"), "cover_url", SITE + "/covers/" + slug(m) + ".png",
                "source_id", m.optInt("source_id", 1), "rank", rank(id));
    }

    private JSONObject chapterJson(Chapter c) {
        return obj("id_chapter", c.id(), "name", c.name(), "number", c.number(), "manga_id", c.mangaId(),
                "chapter_url", SITE + chapterPath(c), "release_date", c.date());
    }

    private void addPages(JSONArray result, Chapter c) {
        for (int p = 1; p <= c.pages(); p++) {
            result.put(obj("id_page", c.firstPage() + p - 1, "number", p, "page_url", SITE + chapterPath(c) + "/" + p,
                    "chapter_id", c.id()));
        }
    }

    private void addLinks(JSONArray result, int mangaId) {
        JSONArray genreIds = mangas.get(mangaId).optJSONArray("genres");
        for (int i = 0; i < genreIds.length(); i++) {
            result.put(obj("manga_id", mangaId, "genre_id", genreIds.optInt(i)));
        }
    }

    /** Place by mean score among rated mangas (ties: lower id first); unrated mangas get 9999999. */
    private int rank(int id) {
        if (rates(id).isEmpty()) {
            return UNRATED;
        }
        int rank = 1;
        for (int other : mangas.keySet()) {
            if (!rates(other).isEmpty() && (score(other) > score(id) || score(other) == score(id) && other < id)) {
                rank++;
            }
        }
        return rank;
    }

    private double score(int mangaId) {
        return rates(mangaId).values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    private Map<String, Integer> rates(int mangaId) {
        return rates.computeIfAbsent(mangaId, k -> new HashMap<>());
    }

    private int lastComment(int mangaId) {
        int last = 0;
        for (JSONObject c : comments) {
            if (c.optInt("manga_id") == mangaId) {
                last = Math.max(last, c.optInt("number"));
            }
        }
        return last;
    }

    private List<Chapter> chapters(int mangaId) {
        List<Chapter> result = new ArrayList<>();
        for (Chapter c : chapters) {
            if (c.mangaId() == mangaId) {
                result.add(c);
            }
        }
        return result;
    }

    private Chapter chapter(int id) {
        return chapters.stream().filter(c -> c.id() == id).findFirst().orElseThrow();
    }

    private JSONObject manga(Map<String, String> q) {
        return manga(Integer.parseInt(q.get("manga_id")));
    }

    private JSONObject manga(int id) {
        JSONObject m = mangas.get(id);
        if (m == null) {
            throw new NoSuchElementException();
        }
        return m;
    }

    private String chapterPath(Chapter c) {
        return "/" + slug(mangas.get(c.mangaId())) + "/" + c.number();
    }

    private static String slug(JSONObject manga) {
        return manga.optString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private synchronized void count(String path) {
        hits.merge(path, 1, Integer::sum);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return in.readAllBytes();
        }
    }
}
