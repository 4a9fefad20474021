// Stand-in for the MCS web service (the /api/v1 endpoints that the mod's McsClient calls); not the real service.
package mcsreplacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import mcsreplacement.McsData.Blueprint;
import mcsreplacement.McsData.Favourite;
import mcsreplacement.McsData.User;
import mcsreplacement.McsData.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * A small working replacement of the MCS web API on 127.0.0.1, answering from a sample data folder.
 *
 * <p>Run: {@code java -cp <stubs jar>:<gson jar> mcsreplacement.McsServer [port] [data folder]}
 * (port 0 picks a free port; defaults {@value #DEFAULT_PORT} and {@code stubs/data}). In tests:
 * {@link #start(int, Path)}, {@link #port()}, {@link #baseUrl()}, {@link #requests()}, {@link #stop()}.
 */
public final class McsServer {
    public static final int DEFAULT_PORT = 8760;
    private static final String API = "/api/v1";
    private static final int SEARCH_PAGE = 20;
    private static final int DISCOVERY_SIZE = 6;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final McsData data;
    private final HttpServer http;
    private final ExecutorService workers;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private McsServer(McsData data, HttpServer http, ExecutorService workers) {
        this.data = data;
        this.http = http;
        this.workers = workers;
    }

    /** Loads {@code dataDir} and starts answering on 127.0.0.1:{@code port} (0 = a free port). */
    public static McsServer start(int port, Path dataDir) throws IOException {
        McsData data = McsData.load(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "mcs-replacement");
            t.setDaemon(true);
            return t;
        });
        McsServer server = new McsServer(data, http, workers);
        http.createContext("/", server::handle);
        http.setExecutor(workers);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>}: the value for the mod's {@code baseUrl} setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Every request so far, in order, as {@code path?query}; {@code " +auth"} is appended when the
     * request carried an Authorization header.
     */
    public List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port;
        try {
            port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            System.err.println("usage: McsServer [port] [data folder]");
            System.exit(2);
            return;
        }
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        McsServer server = start(port, dir);
        System.out.println("MCS replacement on " + server.baseUrl() + " (data: " + dir.toAbsolutePath() + ")");
        for (User u : server.data.users) {
            if (u.apiKey != null) System.out.println("  API key of " + u.handle + ": " + u.apiKey);
        }
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        requests.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query) + (auth == null ? "" : " +auth"));
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                throw new McsProblem(405, "METHOD_NOT_ALLOWED", "Method not allowed", ex.getRequestMethod() + " is not supported");
            }
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            route(ex, path, new McsParams(query), auth);
        } catch (McsProblem p) {
            if (p.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"mcs\"");
            send(ex, p.status, "application/problem+json", "no-store", gson.toJson(p.body()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            McsProblem p = new McsProblem(500, "INTERNAL_ERROR", "Internal error", e.toString());
            send(ex, 500, "application/problem+json", "no-store", gson.toJson(p.body()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, McsParams p, String auth) throws IOException {
        McsViews views = new McsViews(data, baseUrl());
        if (!path.startsWith(API + "/")) throw notFound(path);
        String[] s = path.substring(API.length() + 1).split("/");
        switch (s[0]) {
            case "blueprints":
                if (s.length == 1) {
                    json(ex, "public, max-age=60", McsListing.page(McsListing.publicList(data, p), p, path, false, views::summary));
                } else if (s.length == 2 && s[1].equals("mod-facets")) {
                    json(ex, "public, max-age=60", items(modFacets(p, views)));
                } else {
                    blueprintRoute(ex, s, views);
                }
                return;
            case "categories":
                if (s.length != 1) break;
                json(ex, "public, max-age=300", items(views.categories()));
                return;
            case "discovery":
                if (s.length == 2 && s[1].equals("home")) {
                    json(ex, "public, max-age=60", home(views));
                    return;
                }
                if (s.length == 2 && s[1].equals("random")) {
                    json(ex, "no-store", items(random(views)));
                    return;
                }
                break;
            case "search":
                if (s.length != 1) break;
                json(ex, "public, max-age=60", search(p, path, views));
                return;
            case "creators":
                if (s.length != 1) break;
                json(ex, "public, max-age=300", items(creators(views)));
                return;
            case "account":
                if (s.length != 2) break;
                User user = account(auth);
                if (s[1].equals("blueprints")) {
                    json(ex, "private, no-store", McsListing.page(owned(user, p), p, path, true, views::owned));
                    return;
                }
                if (s[1].equals("favourites")) {
                    List<Favourite> favs = new ArrayList<>(user.favourites);
                    favs.sort((a, b) -> b.favouritedAt.compareTo(a.favouritedAt));
                    json(ex, "private, no-store", McsListing.page(favs, p, path, false, views::favourite));
                    return;
                }
                break;
            default:
                break;
        }
        throw notFound(path);
    }

    /** {@code /blueprints/{id}}, {@code /versions}, {@code /versions/{n}} and its byte endpoints. */
    private void blueprintRoute(HttpExchange ex, String[] s, McsViews views) throws IOException {
        Blueprint b = data.blueprint(s[1]);
        if (b == null || !McsData.isReadable(b)) throw McsProblem.blueprintNotFound(s[1]);
        if (s.length == 2) {
            json(ex, "public, max-age=60", views.detail(b));
            return;
        }
        if (!s[2].equals("versions") || s.length > 5) throw notFound(String.join("/", s));
        if (s.length == 3) {
            List<Version> versions = new ArrayList<>(b.versions);
            versions.sort((x, y) -> Integer.compare(y.number, x.number));
            JsonArray out = new JsonArray();
            for (Version v : versions) out.add(views.versionSummary(b, v));
            json(ex, "public, max-age=60", items(out));
            return;
        }
        int number;
        try {
            number = Integer.parseInt(s[3]);
        } catch (NumberFormatException e) {
            throw McsProblem.invalid("versionNumber", "not an integer: " + s[3]);
        }
        Version v = McsData.version(b, number);
        if (v == null) throw new McsProblem(404, "VERSION_NOT_FOUND", "Version not found", b.id + " has no version " + number);
        if (s.length == 4) {
            json(ex, "public, max-age=60", views.versionDetail(b, v));
            return;
        }
        if (!McsData.isReady(v)) {
            throw new McsProblem(409, "VERSION_PROCESSING", "Version still processing", b.id + " v" + number + " is not ready yet");
        }
        switch (s[4]) {
            case "download":
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + v.originalFilename + "\"");
                file(ex, data.file(b, v), contentType(v));
                return;
            case "source":
                file(ex, data.file(b, v), contentType(v));
                return;
            case "preview":
                Path preview = data.preview(b, v);
                if (preview == null) throw new McsProblem(404, "PREVIEW_NOT_FOUND", "Preview not found", b.id + " v" + number + " has no preview");
                file(ex, preview, "image/png");
                return;
            default:
                throw notFound(String.join("/", s));
        }
    }

    private static String contentType(Version v) {
        return "building_gadgets".equals(v.sourceFormat) ? "text/plain; charset=utf-8" : "application/octet-stream";
    }

    private User account(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) throw McsProblem.authRequired("An API key is required");
        User user = data.userByApiKey(auth.substring(7).trim());
        if (user == null) throw McsProblem.authRequired("The API key is not valid");
        return user;
    }

    /** The account's blueprints by {@code filter}, {@code q}, {@code format}, {@code category}, {@code gameVersion}. */
    private List<Blueprint> owned(User user, McsParams p) {
        String filter = p.oneOf("filter", "all", "all", "public", "pending", "rejected", "archived", "deleted");
        String sort = p.oneOf("sort", "updated", "updated", "created");
        Predicate<Blueprint> common = McsListing.filters(data, p, true);
        List<Blueprint> out = new ArrayList<>();
        for (Blueprint b : data.blueprints) {
            if (!user.id.equals(b.authorId) || !common.test(b)) continue;
            boolean keep;
            switch (filter) {
                case "public": keep = McsData.isListed(b); break;
                case "pending": keep = b.deletedAt == null && "pending".equals(b.moderationState); break;
                case "rejected": keep = b.deletedAt == null && "rejected".equals(b.moderationState); break;
                case "archived": keep = b.deletedAt == null && b.archivedAt != null; break;
                case "deleted": keep = b.deletedAt != null; break;
                default: keep = b.deletedAt == null; break;
            }
            if (keep) out.add(b);
        }
        out.sort((x, y) -> sort.equals("created") ? y.createdAt.compareTo(x.createdAt) : y.updatedAt.compareTo(x.updatedAt));
        return out;
    }

    /** Mods (namespaces other than {@code minecraft}) of the filtered listing, most used first. */
    private JsonArray modFacets(McsParams p, McsViews views) {
        Predicate<Blueprint> filter = McsListing.filters(data, p, false);
        Map<String, Long> counts = new TreeMap<>();
        for (Blueprint b : data.blueprints) {
            if (!McsData.isListed(b) || !filter.test(b)) continue;
            for (String ns : McsData.namespaces(McsData.current(b))) {
                if (!ns.equals("minecraft")) counts.merge(ns, 1L, Long::sum);
            }
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Long> e : sorted) out.add(views.modFacet(e.getKey(), e.getValue()));
        return out;
    }

    /** Search hits for {@code q}: title matches first, then the other fields; newest first within each. */
    private JsonObject search(McsParams p, String path, McsViews views) {
        String q = p.text("q");
        if (q == null) throw McsProblem.invalid("q", "a keyword is required");
        String needle = q.toLowerCase(Locale.ROOT);
        List<Blueprint> hits = new ArrayList<>();
        for (Blueprint b : data.blueprints) {
            if (McsData.isListed(b) && McsListing.matchesText(data, b, q)) hits.add(b);
        }
        hits.sort(((java.util.Comparator<Blueprint>) (x, y) -> Boolean.compare(
                !McsListing.contains(x.title, needle), !McsListing.contains(y.title, needle)))
                .thenComparing(McsListing.order("latest")));
        return McsListing.page(hits, p, path, false, views::searchItem);
    }

    private List<Blueprint> listed() {
        List<Blueprint> out = new ArrayList<>();
        for (Blueprint b : data.blueprints) {
            if (McsData.isListed(b)) out.add(b);
        }
        return out;
    }

    private JsonArray creators(McsViews views) {
        List<Blueprint> listed = listed();
        List<JsonObject> list = new ArrayList<>();
        for (User u : data.users) {
            JsonObject c = views.creator(u, listed);
            if (c.get("blueprintCount").getAsLong() > 0) list.add(c);
        }
        list.sort((x, y) -> {
            int byCount = Long.compare(y.get("blueprintCount").getAsLong(), x.get("blueprintCount").getAsLong());
            return byCount != 0 ? byCount : Long.compare(y.get("likeCount").getAsLong(), x.get("likeCount").getAsLong());
        });
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private JsonObject home(McsViews views) {
        List<Blueprint> listed = listed();
        JsonObject o = new JsonObject();
        o.add("categories", views.categories());
        List<Blueprint> featured = new ArrayList<>();
        for (Blueprint b : listed) {
            if (b.featured) featured.add(b);
        }
        featured.sort(McsListing.order("latest"));
        o.add("featured", summaries(featured, views));
        List<Blueprint> sorted = new ArrayList<>(listed);
        sorted.sort(McsListing.order("popular"));
        o.add("popular", summaries(sorted, views));
        sorted.sort(McsListing.order("latest"));
        o.add("latest", summaries(sorted, views));
        JsonArray creators = creators(views);
        while (creators.size() > DISCOVERY_SIZE) creators.remove(creators.size() - 1);
        o.add("creators", creators);
        return o;
    }

    private JsonArray random(McsViews views) {
        List<Blueprint> listed = listed();
        Collections.shuffle(listed);
        return summaries(listed, views);
    }

    private static JsonArray summaries(List<Blueprint> list, McsViews views) {
        JsonArray out = new JsonArray();
        for (Blueprint b : list.subList(0, Math.min(DISCOVERY_SIZE, list.size()))) out.add(views.summary(b));
        return out;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private static McsProblem notFound(String path) {
        return new McsProblem(404, "NOT_FOUND", "Not found", "No endpoint " + path);
    }

    // ---- writing ----

    private void json(HttpExchange ex, String cacheControl, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", cacheControl, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, Path file, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        ex.sendResponseHeaders(200, Files.size(file));
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, String cacheControl, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", cacheControl);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
