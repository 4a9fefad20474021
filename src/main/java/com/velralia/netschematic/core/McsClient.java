/*
 * Turns GET calls on the service into typed Java results through one pipeline. Each public
 * endpoint builds a path and passes it to getJson, or to send for byte streams. getJson resolves
 * the URL, appends the query and may answer from the response cache. Otherwise send follows
 * redirects, and each hop goes through executeWithRetry. That method takes a rate-limiter token,
 * attaches the key through withAuth, runs the transport and retries on I/O failure, 429 or gateway
 * statuses. Non-2xx responses become McsApiException before any JSON parsing. The volatile apiKey
 * and the single RateLimiter are shared by every call on this instance.
 */
package com.velralia.netschematic.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velralia.netschematic.core.cache.ResponseCache;
import com.velralia.netschematic.core.http.HttpRequest;
import com.velralia.netschematic.core.http.HttpResponse;
import com.velralia.netschematic.core.http.HttpTransport;
import com.velralia.netschematic.core.http.RateLimiter;
import com.velralia.netschematic.core.http.UrlConnectionTransport;
import com.velralia.netschematic.core.http.Urls;
import com.velralia.netschematic.core.model.BlueprintCategory;
import com.velralia.netschematic.core.model.BlueprintDetail;
import com.velralia.netschematic.core.model.BlueprintModFacet;
import com.velralia.netschematic.core.model.BlueprintQuery;
import com.velralia.netschematic.core.model.BlueprintSummary;
import com.velralia.netschematic.core.model.BlueprintVersion;
import com.velralia.netschematic.core.model.CreatorSummary;
import com.velralia.netschematic.core.model.FavouriteItem;
import com.velralia.netschematic.core.model.HomeDiscovery;
import com.velralia.netschematic.core.model.OwnedBlueprint;
import com.velralia.netschematic.core.model.OwnedBlueprintQuery;
import com.velralia.netschematic.core.model.Page;
import com.velralia.netschematic.core.model.SearchItem;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MCS API 的核心客户端：把 HTTP 传输包装成强类型的同步调用。
 *
 * <h3>设计要点</h3>
 * <ul>
 *   <li><b>所有方法都是同步的阻塞调用</b>，调用方负责放到后台线程上执行。</li>
 *   <li><b>限流内置</b>：每次请求前过令牌桶（{@link RateLimiter}），收到 429 会读取
 *       {@code Retry-After} 并下调本地速率，backoff 后重试。</li>
 *   <li><b>自动跟随重定向</b>：对调用方透明；只接受 HTTPS 目标，跨主机跳转时会
 *       <b>丢弃 Authorization 头</b>（跨主机绝不外发 API Key）。</li>
 *   <li><b>鉴权按主机隔离</b>：Key 仅在目标主机 == 配置的基地址，且路径位于
 *       {@value #AUTHENTICATED_PATH_PREFIX} 下时发送。</li>
 *   <li><b>错误解析</b>：非 2xx 解析为 {@link McsApiException}（问题体或仅状态码
 *       摘要），先于 JSON 解析执行，以便非 JSON 错误页也能给出有意义的 {@code status}。</li>
 * </ul>
 */
public final class McsClient implements Closeable {

    /** 公开服务的生产基地址。 */
    public static final String DEFAULT_BASE_URL = "https://www.velralia.top";

    /** API 版本前缀；绝对 URL 按原样使用。 */
    public static final String API_PREFIX = "/api/v1";

    /**
     * "用户态"端点统一位于 {@value #API_PREFIX} 下的此段。仅这类路径会携带 API Key，
     * 公开路径绝不附加 Key。
     */
    public static final String AUTHENTICATED_PATH_PREFIX = "/api/v1/account/";

    /**
     * The loop runs hop 0 through 5, so at most six requests are made and five redirects followed;
     * a sixth redirect response ends in the "too many redirects" exception.
     */
    private static final int MAX_REDIRECTS = 5;
    /** 收到 429 时本地惩罚等待秒数的上限。 */
    private static final int MAX_PENALTY_SECONDS = 60;

    /**
     * Gson needs a full generic Type for Page<T> and List<T>, because a Class object alone loses
     * the element type; anonymous TypeToken subclasses capture it once here.
     */
    private static final Type PAGE_OF_BLUEPRINTS =
            new TypeToken<Page<BlueprintSummary>>() {}.getType();
    private static final Type PAGE_OF_SEARCH =
            new TypeToken<Page<SearchItem>>() {}.getType();

    private static final Type PAGE_OF_OWNED =
            new TypeToken<Page<OwnedBlueprint>>() {}.getType();
    private static final Type PAGE_OF_FAVOURITES =
            new TypeToken<Page<FavouriteItem>>() {}.getType();
    private static final Type LIST_OF_CATEGORIES =
            new TypeToken<List<BlueprintCategory>>() {}.getType();
    private static final Type LIST_OF_CREATORS =
            new TypeToken<List<CreatorSummary>>() {}.getType();

    private final String baseUrl;
    private final HttpTransport transport;
    private final Gson gson;
    private final RateLimiter rateLimiter;
    private final int maxRetries;
    /**
     * May be null, and then getJson neither reads nor writes any cached body.
     */
    private final ResponseCache cache;

    /** 当前 API Key（无则 {@code null}）；由配置初始化，{@link #setApiKey} 可热替换。 */
    private volatile String apiKey;

    public McsClient(HttpTransport transport, NetSchematicConfig config) {
        this(transport, config, null);
    }

    public McsClient(HttpTransport transport, NetSchematicConfig config, ResponseCache cache) {
        if (transport == null) {
            throw new NullPointerException("transport");
        }
        // A null config is replaced by a default one; both paths call normalized(), so the fields
        // read below come from the normalized copy.
        NetSchematicConfig c = config == null ? new NetSchematicConfig().normalized() : config.normalized();
        this.transport = transport;
        this.baseUrl = c.baseUrl;
        this.gson = new Gson();
        this.rateLimiter = new RateLimiter(c.requestsPerSecond, c.requestBurst);
        this.maxRetries = c.maxRetries;
        // null is the only marker of anonymous mode that hasApiKey, withAuth and getJson check.
        this.apiKey = c.hasApiKey() ? c.apiKey : null;
        this.cache = cache;
    }

    /**
     * 用默认的 {@link UrlConnectionTransport} 构造一个客户端。
     *
     * @param userAgent 请求使用的 User-Agent
     */
    public static McsClient createDefault(NetSchematicConfig config, String userAgent) {
        return new McsClient(new UrlConnectionTransport(userAgent), config);
    }

    public String baseUrl() { return baseUrl; }

    public RateLimiter rateLimiter() { return rateLimiter; }

    /** 当前安装的解析缓存（未启用为 {@code null}）。 */
    public ResponseCache cache() { return cache; }

    // =====================================================================
    // 核心端点（全部 GET）
    // =====================================================================

    /** 设置/替换 API Key；传入 {@code null} 或空白即切回匿名模式。 */
    public void setApiKey(String key) {
        String normalized = ApiKeys.normalize(key);
        // An empty normalized key is stored as null, so a blank string is never sent as a Bearer
        // token.
        this.apiKey = normalized.isEmpty() ? null : normalized;
    }

    /** 当前是否持有（会发送给配置主机的）API Key。 */
    public boolean hasApiKey() {
        return apiKey != null;
    }

    /** 获取蓝图分页列表。 */
    public Page<BlueprintSummary> listBlueprints(BlueprintQuery query) throws McsException {
        // A null query falls back to a default BlueprintQuery, so the request still carries that
        // query's default parameters.
        BlueprintQuery q = query == null ? new BlueprintQuery() : query;
        return getJson(API_PREFIX + "/blueprints", q.toParams(), PAGE_OF_BLUEPRINTS);
    }

    /** 获取蓝图详情。 */
    public BlueprintDetail getBlueprint(String blueprintId) throws McsException {
        String id = requireId(blueprintId);
        return getJson(API_PREFIX + "/blueprints/" + id, Collections.<String, Object>emptyMap(), BlueprintDetail.class);
    }

    /** 获取当前 Key 关联用户自己的蓝图列表。 */
    public Page<OwnedBlueprint> listOwnedBlueprints(OwnedBlueprintQuery query) throws McsException {
        OwnedBlueprintQuery q = query == null ? new OwnedBlueprintQuery() : query;
        // This path lies under AUTHENTICATED_PATH_PREFIX, so getJson never caches it and withAuth
        // may attach the key.
        return getJson(AUTHENTICATED_PATH_PREFIX + "blueprints", q.toParams(), PAGE_OF_OWNED);
    }

    /** 获取当前 Key 关联用户的收藏列表。 */
    public Page<FavouriteItem> listFavourites(String cursor, Integer limit) throws McsException {
        return getJson(AUTHENTICATED_PATH_PREFIX + "favourites", Urls.params("cursor", cursor, "limit", limit),
                PAGE_OF_FAVOURITES);
    }

    /**
     * 验证已配置的 API Key：以最小开销访问用户级端点，只接受 2xx 作为成功。
     *
     * <p>该端点走与普通业务请求相同的 {@link #send(HttpRequest)} 路径，因此测试连接也会消耗
     * 客户端令牌桶。</p>
     */
    public void verifyApiKey() throws McsException {
        // withAuth would silently send the request without an Authorization header for a missing
        // or unsafe key, so the check fails locally with a synthetic 401 AUTH_REQUIRED and spends
        // no request.
        if (!hasApiKey() || !ApiKeys.isSafe(apiKey)) {
            throw new McsApiException(401, McsApiException.CODE_AUTH_REQUIRED,
                    "Missing or malformed API key", null, null, -1, null);
        }
        // limit=1 keeps the body small, since only success and a parseable page matter here.
        String url = Urls.appendQuery(resolve(AUTHENTICATED_PATH_PREFIX + "favourites"), Urls.params("limit", 1));
        HttpResponse resp = send(HttpRequest.get(url).connectTimeoutMs(10_000).readTimeoutMs(15_000).build());
        try {
            if (!resp.isSuccessful()) {
                throw toApiException(resp);
            }
            // The parsed page is discarded; parsing only confirms the body is a favourites page,
            // and a body that parses to null also fails.
            parseJson(resp.bodyAsString(), PAGE_OF_FAVOURITES, "/account/favourites");
        } catch (IOException e) {
            // McsException extends IOException, so this catch also sees the McsApiException thrown
            // above and the parse failure; both are rethrown unchanged, and only genuine read
            // errors get wrapped.
            if (e instanceof McsException) {
                throw (McsException) e;
            }
            throw new McsException("Cannot read API key verification response", e);
        } finally {
            closeQuietly(resp);
        }
    }

    /** 获取蓝图的版本列表。 */
    public List<BlueprintVersion.Summary> listVersions(String blueprintId) throws McsException {
        String id = requireId(blueprintId);
        VersionListResponse response = getJson(API_PREFIX + "/blueprints/" + id + "/versions",
                Collections.<String, Object>emptyMap(), VersionListResponse.class);
        // items() returns an empty list when the JSON has no items field, so callers never receive
        // null.
        return response.items();
    }

    public BlueprintVersion.Detail getVersion(String blueprintId, int versionNumber) throws McsException {
        String id = requireId(blueprintId);
        return getJson(API_PREFIX + "/blueprints/" + id + "/versions/" + versionNumber,
                Collections.<String, Object>emptyMap(), BlueprintVersion.Detail.class);
    }

    public List<BlueprintCategory> listCategories() throws McsException {
        CategoryListResponse response = getJson(API_PREFIX + "/categories",
                Collections.<String, Object>emptyMap(), CategoryListResponse.class);
        return response.items();
    }

    /**
     * Facet counts are requested with the list filters only.
     */
    public List<BlueprintModFacet> listModFacets(BlueprintQuery query) throws McsException {
        Map<String, Object> params;
        if (query == null) {
            params = Collections.<String, Object>emptyMap();
        } else {
            // The paging and sort keys are removed from the map that toParams returns. For
            // example, a query with category and cursor sends only category.
            params = query.toParams();
            params.remove("cursor");
            params.remove("page");
            params.remove("limit");
            params.remove("sort");
        }
        // With a null query no parameters are sent at all.
        ModFacetResponse response = getJson(API_PREFIX + "/blueprints/mod-facets", params, ModFacetResponse.class);
        return response.items();
    }

    public HomeDiscovery home() throws McsException {
        return getJson(API_PREFIX + "/discovery/home", Collections.<String, Object>emptyMap(), HomeDiscovery.class);
    }

    public List<BlueprintSummary> randomDiscovery() throws McsException {
        RandomDiscoveryResponse response = getJson(API_PREFIX + "/discovery/random", Collections.<String, Object>emptyMap(),
                RandomDiscoveryResponse.class);
        return response.items();
    }

    /** 按关键字搜索。 */
    public Page<SearchItem> search(String keyword, String cursor) throws McsException {
        // A null keyword or cursor is passed through to Urls.params as given.
        Map<String, Object> params = Urls.params("q", keyword, "cursor", cursor);
        return getJson(API_PREFIX + "/search", params, PAGE_OF_SEARCH);
    }

    public List<CreatorSummary> listCreators() throws McsException {
        CreatorListResponse response = getJson(API_PREFIX + "/creators", Collections.<String, Object>emptyMap(),
                CreatorListResponse.class);
        return response.items();
    }

    /**
     * 打开版本下载的<b>响应流</b>，由调用方读取 schematic 字节后关闭。
     *
     * <p>请求自动跟随重定向，且不经过响应缓存。
     */
    public HttpResponse openVersionSource(String blueprintId, int versionNumber) throws McsException {
        // The response is returned open and unparsed, and send converts no error status, so the
        // caller must check its status, read the bytes and close it.
        String id = requireId(blueprintId);
        String path = API_PREFIX + "/blueprints/" + id + "/versions/" + versionNumber + "/download";
        return send(HttpRequest.get(resolve(path)).build());
    }

    /** 打开版本预览源（source）的响应流。 */
    public HttpResponse openVersionPreviewSource(String blueprintId, int versionNumber) throws McsException {
        String id = requireId(blueprintId);
        String path = API_PREFIX + "/blueprints/" + id + "/versions/" + versionNumber + "/source";
        return send(HttpRequest.get(resolve(path)).build());
    }

    /** 打开版本预览（preview）的响应流。 */
    public HttpResponse openVersionPreview(String blueprintId, int versionNumber) throws McsException {
        String id = requireId(blueprintId);
        String path = API_PREFIX + "/blueprints/" + id + "/versions/" + versionNumber + "/preview";
        return send(HttpRequest.get(resolve(path)).build());
    }

    /** 把 {@code /api/...} 相对路径或绝对 URL 解析为可请求的完整 URL。 */
    public String resolve(String pathOrUrl) {
        // Relative /api paths are joined to baseUrl; absolute URLs are handled by Urls.resolve.
        return Urls.resolve(baseUrl, pathOrUrl);
    }

    // =====================================================================
    // 内部：请求、解析、重定向、重试
    // =====================================================================

    private <T> T getJson(String path, Map<String, ?> params, Type type) throws McsException {
        // The cache key is built from the full URL including the query, so different filters or
        // cursors are cached separately.
        String url = Urls.appendQuery(resolve(path), params);
        // 缓存键区分请求是否会携带 Key：同一视图在匿名/持有 Key 间载荷不同。
        // 判定由解析后的 URL 派生，与 withAuth 的主机与路径条件一致。
        boolean authorised = apiKey != null && requiresAuthentication(url)
                && Urls.isSameHost(url, baseUrl);
        String cacheKey = ResponseCache.key(url, authorised);
        // Account paths are never read from or written to the cache, so per-user data is always
        // fetched live.
        boolean usable = cache != null && !requiresAuthentication(url);
        if (usable) {
            String cached = cache.get(cacheKey);
            if (cached != null) {
                // A cache hit returns without a request, so it takes no rate-limiter token. A
                // cached body that no longer parses still throws.
                return parseJson(cached, type, path);
            }
        }
        // Redirects, retries and auth are all handled inside send; resp here is the final
        // non-redirect response.
        HttpResponse resp = send(HttpRequest.get(url).build());
        try {
            if (!resp.isSuccessful()) {
                // The error is built from the status and body before any parse as type T, so an
                // HTML error page still yields a meaningful status and code.
                throw toApiException(resp);
            }
            String body = resp.bodyAsString();    // 读一次：同时供解析与回填
            // Parsing comes before the cache write, so a body that fails to parse or parses to
            // null is never stored.
            T parsed = parseJson(body, type, path);
            if (usable && isCacheable(resp)) {
                cache.put(cacheKey, body);        // 尊重服务端的 Cache-Control: no-store / no-cache
            }
            return parsed;
        } catch (IOException e) {
            if (e instanceof McsException) {
                throw (McsException) e;
            }
            throw new McsException("读取响应失败: " + path, e);
        } finally {
            closeQuietly(resp);
        }
    }

    private <T> T parseJson(String body, Type type, String path) throws McsException {
        T parsed;
        try {
            // Gson returns null for an empty body, which the null check below turns into an
            // exception.
            parsed = gson.fromJson(body, type);
        } catch (JsonSyntaxException e) {
            // 字段演进由 Gson 忽略未知字段兜底，
            // 真正的结构性变更才会落到这里。
            throw new McsException("无法解析服务端响应（可能站点结构已变更）: " + path, e);
        }
        if (parsed == null) {
            throw new McsException("服务端返回了空响应: " + path);
        }
        return parsed;
    }

    /**
     * Without a Cache-Control header the body is cacheable. The match is a case-insensitive
     * substring test, so "No-Cache" or "private, no-store" blocks caching, while "public,
     * max-age=60" allows it.
     */
    private static boolean isCacheable(HttpResponse resp) {
        String cc = resp.header("Cache-Control");
        if (cc == null) {
            return true;          // 无声明：GET 典型可缓存
        }
        String lower = cc.toLowerCase(Locale.ROOT);
        return !lower.contains("no-store") && !lower.contains("no-cache");
    }

    /** 发送请求，自动跟随重定向；返回最终（非 3xx）仍处于打开状态的响应。 */
    private HttpResponse send(HttpRequest request) throws McsException {
        HttpRequest current = request;
        // The seen set holds only redirect targets, not the first URL. For the chain A→B→A→B, A
        // and B are added, and the second B triggers the loop error.
        Set<String> seen = new HashSet<String>();
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpResponse resp = executeWithRetry(current);
            if (!resp.isRedirect()) {
                return resp;
            }
            String location = resp.header("Location");
            int redirectStatus = resp.status();
            // Each redirect response is closed before the next hop, so only the final response
            // stays open for the caller.
            closeQuietly(resp);
            if (location == null || location.isEmpty()) {
                throw new McsException("服务端返回 " + redirectStatus + " 重定向但缺少 Location 头");
            }
            String next = absolutize(current.url(), location);
            if (!Urls.isHttps(next)) {
                throw new McsException("拒绝跟随非 HTTPS 重定向: " + next);
            }
            if (!seen.add(next)) {
                throw new McsException("重定向成环: " + next);
            }
            // withAuth runs again inside executeWithRetry against the new URL. The key is
            // therefore attached only if this hop is on the configured host and under the account
            // prefix.
            HttpRequest target = current.toUrl(next);
            // 跨主机跳转绝不外发 Authorization。
            if (!Urls.isSameHost(current.url(), next)) {
                target = target.withoutHeader("Authorization");
            }
            current = target;
        }
        throw new McsException("重定向次数超过 " + MAX_REDIRECTS + " 次: " + request.url());
    }

    /** 执行单次请求（不跟随重定向），处理限流下调与指数退避重试。 */
    private HttpResponse executeWithRetry(HttpRequest request) throws McsException {
        // attempt counts retries across all three retry causes together. With maxRetries 3 there
        // are at most four transport calls.
        int attempt = 0;
        while (true) {
            try {
                // Every attempt, including each retry, takes a token, so retries are throttled
                // like fresh requests.
                rateLimiter.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new McsException("请求被中断", e);
            }
            // Auth is recomputed on each attempt from the current apiKey, so a key replaced
            // between retries takes effect.
            HttpRequest authed = withAuth(request);
            HttpResponse resp;
            try {
                resp = transport.execute(authed);
            } catch (IOException e) {
                if (attempt++ < maxRetries) {
                    backoff(attempt);
                    continue;
                }
                // 外层异常的 message 常为 null：逐层下钻至最深 cause，
                // 明确类型与消息（如 UnknownHostException: 主机名）。
                throw new McsException("网络请求失败: " + request.url()
                        + "（" + describeFailure(e) + "）", e);
            }
            int status = resp.status();
            if (status == 429) {
                // Retry-After is read before the response is closed, then turned into a local
                // slowdown capped at MAX_PENALTY_SECONDS.
                int retryAfter = resp.retryAfterSeconds();
                closeQuietly(resp);
                rateLimiter.penalizeSeconds(retryAfter, MAX_PENALTY_SECONDS);
                if (attempt++ < maxRetries) {
                    backoff(attempt);
                    continue;
                }
                // Once retries are exhausted the 429 body is not parsed; the exception carries the
                // last Retry-After value, or -1 when it is unknown.
                throw new McsApiException(429, McsApiException.CODE_RATE_LIMITED,
                        "请求过于频繁，请稍后重试", null, null, retryAfter, null);
            }
            // On the last allowed attempt a gateway status is not closed but returned, so getJson
            // turns it into an McsApiException from the real body.
            if (status == 503 || status == 502 || status == 504) {
                if (attempt++ < maxRetries) {
                    closeQuietly(resp);
                    backoff(attempt);
                    continue;
                }
            }
            return resp;
        }
    }

    // ---- 鉴权 ----

    /** 仅当目标主机可信、路径位于用户态前缀并拥有格式安全的 Key 时，才附加 Authorization 头。 */
    private HttpRequest withAuth(HttpRequest request) {
        // The volatile field is read once, so all checks below and the header use the same key
        // even if setApiKey runs concurrently.
        String key = apiKey;
        if (key == null) {
            return request;
        }
        if (!Urls.isSameHost(request.url(), baseUrl)) {
            return request;
        }
        if (!requiresAuthentication(request.url())) {
            return request;
        }
        if (!ApiKeys.isSafe(key)) {
            return request;
        }
        return request.withHeader("Authorization", "Bearer " + key);
    }

    /**
     * 该 URL 的路径是否为用户态端点（携带 API Key）。开放目录（{@code /api/v1/blueprints} 等）
     * 返回 {@code false}。
     */
    public static boolean requiresAuthentication(String url) {
        // Only the URL path is compared, as a prefix with the trailing slash:
        // /api/v1/account/favourites matches, /api/v1/account does not, and the host is ignored
        // here.
        return Urls.path(url).startsWith(AUTHENTICATED_PATH_PREFIX);
    }

    /**
     * A body counts as a problem document when it has a code or a title. For example, a 503 with
     * code DATABASE_UNAVAILABLE keeps that code, and its own status field overrides the HTTP one
     * when positive.
     */
    private McsApiException toApiException(HttpResponse resp) {
        int status = resp.status();
        int retryAfter = resp.retryAfterSeconds();
        String raw;
        try {
            raw = resp.bodyAsString();
        } catch (IOException e) {
            // If the body cannot be read, only the HTTP status, reason and Retry-After survive.
            return McsApiException.ofStatus(status, resp.reason(), null, retryAfter);
        }
        try {
            ProblemBody body = gson.fromJson(raw, ProblemBody.class);
            if (body != null && (body.code != null || body.title != null)) {
                return new McsApiException(body.status > 0 ? body.status : status,
                        body.code, body.title, body.detail, body.type, retryAfter, body.invalidParams);
            }
        } catch (JsonSyntaxException ignored) {
            // 落到下方的"仅状态码摘要"分支
        }
        // Reached for malformed JSON and for JSON without code or title; ofStatus keeps at most
        // the first 512 characters of the raw body.
        return McsApiException.ofStatus(status, resp.reason(), raw, retryAfter);
    }

    private static String requireId(String blueprintId) throws McsException {
        // Whitespace-only ids are rejected, and a valid id is trimmed before it is placed in the
        // path.
        if (blueprintId == null || blueprintId.trim().isEmpty()) {
            throw new McsException("blueprintId 不能为空");
        }
        return blueprintId.trim();
    }

    private static String absolutize(String base, String location) {
        try {
            return new URI(base).resolve(location).toString();
        } catch (URISyntaxException e) {
            return location;
        }
    }

    /** 下钻异常链到最深层的原因（避免只见 message=null 的外壳 IOException）。 */
    private static String describeFailure(Throwable failure) {
        Throwable deepest = failure;
        int guard = 0;
        // Walks at most eight causes and stops on a self-referencing cause. An IOException with a
        // null message wrapping UnknownHostException("h") yields "UnknownHostException: h".
        while (deepest.getCause() != null && deepest.getCause() != deepest && guard++ < 8) {
            deepest = deepest.getCause();
        }
        String msg = deepest.getMessage();
        String type = deepest.getClass().getSimpleName();
        if (msg == null || msg.isEmpty()) {
            return type;
        }
        // When the message already begins with the type name, it is used as is, so the name is not
        // repeated.
        return msg.startsWith(type) ? msg : type + ": " + msg;
    }

    private static void backoff(int attempt) throws McsException {
        // attempt is at least 1 here. Delays are 800, 1600, 3200 and then 6400 ms for the fourth
        // and every later attempt, since the shift is capped at 4.
        long delay = Math.min(8_000L, 400L * (1L << Math.min(attempt, 4)));
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so callers higher up
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new McsException("请求被中断", e);
        }
    }

    /**
     * Close failures are dropped so that cleanup in finally blocks cannot hide the real exception
     * or result.
     */
    private static void closeQuietly(HttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException ignored) {
                // 忽略关闭异常
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Only the transport is closed; the cache belongs to whoever passed it in and is left
        // open.
        transport.close();
    }

    // ---- Gson 反序列化容器 ----

    private static final class VersionListResponse {
        /**
         * Filled by Gson from the "items" field; the accessor maps a missing field to an empty
         * list.
         */
        List<BlueprintVersion.Summary> items;
        List<BlueprintVersion.Summary> items() { return items == null ? Collections.<BlueprintVersion.Summary>emptyList() : items; }
    }

    private static final class CategoryListResponse {
        List<BlueprintCategory> items;
        List<BlueprintCategory> items() { return items == null ? Collections.<BlueprintCategory>emptyList() : items; }
    }

    private static final class ModFacetResponse {
        List<BlueprintModFacet> items;
        List<BlueprintModFacet> items() { return items == null ? Collections.<BlueprintModFacet>emptyList() : items; }
    }

    private static final class RandomDiscoveryResponse {
        List<BlueprintSummary> items;
        List<BlueprintSummary> items() { return items == null ? Collections.<BlueprintSummary>emptyList() : items; }
    }

    private static final class CreatorListResponse {
        List<CreatorSummary> items;
        List<CreatorSummary> items() { return items == null ? Collections.<CreatorSummary>emptyList() : items; }
    }

    /** RFC 9457 Problem Details 的反序列化容器。 */
    private static final class ProblemBody {
        String type;
        String title;
        String code;
        String detail;
        /**
         * A primitive that stays 0 when the JSON has no status; toApiException's status > 0 check
         * then falls back to the HTTP status.
         */
        int status;
        /**
         * Field-level validation errors, passed unchanged into McsApiException, which wraps them
         * read-only and treats null as empty.
         */
        List<McsApiException.InvalidParam> invalidParams;
    }
}
