/*
 * Builds blueprint list filters fluently and turns them into ordered request parameters. Every
 * filter setter trims its input, maps blank input to null and clears the cursor, while cursor,
 * page and limit are stored exactly as given. toParams emits only non-null values in a fixed order
 * and sends either the cursor or the page, never both. toQueryString and toString both reuse that
 * map.
 */
package com.velralia.netschematic.core.model;

import com.velralia.netschematic.core.http.Urls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 蓝图列表过滤器。
 */
public final class BlueprintQuery {

    /** 排序常量。 */
    public static final String SORT_LATEST = "latest";
    public static final String SORT_OLDEST = "oldest";
    public static final String SORT_POPULAR = "popular";
    public static final String SORT_LEAST_POPULAR = "least_popular";

    /** 常见游戏版本取值。 */
    public static final String GAME_VERSION_BEDROCK = "bedrock";
    public static final String GAME_VERSION_UNKNOWN = "unknown";

    /**
     * Paging token; when non-empty it replaces page in toParams.
     */
    private String cursor;
    private Integer page;
    /**
     * Defaults to 20 and is sent with every query unless it is set to null.
     */
    private Integer limit = 20;
    /**
     * Starts at latest, so a fresh query already yields sort=latest; passing null or blank text to
     * sort() removes the parameter.
     */
    private String sort = SORT_LATEST;
    private String extra;
    private Boolean featured;
    private String category;
    private String mod;
    private String q;
    private String format;
    private String gameVersion;
    private String creator;

    public BlueprintQuery() {
    }

    public static BlueprintQuery create() {
        return new BlueprintQuery();
    }

    public String sort() {
        return sort;
    }

    public BlueprintQuery sort(String sort) {
        // Clearing the cursor makes a changed filter start from the first page instead of
        // continuing a position taken from the old results.
        this.sort = normalized(sort);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery extra(String extra) {
        this.extra = normalized(extra);
        this.cursor = null;
        return this;
    }

    /**
     * Boolean, so false is sent as featured=false while null omits the parameter; unlike the
     * string setters there is nothing to normalize.
     */
    public BlueprintQuery featured(Boolean featured) {
        this.featured = featured;
        this.cursor = null;
        return this;
    }

    public BlueprintQuery category(String category) {
        this.category = normalized(category);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery format(String format) {
        this.format = normalized(format);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery gameVersion(String gameVersion) {
        this.gameVersion = normalized(gameVersion);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery mod(String mod) {
        this.mod = normalized(mod);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery creator(String creator) {
        this.creator = normalized(creator);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery text(String q) {
        this.q = normalized(q);
        this.cursor = null;
        return this;
    }

    public BlueprintQuery cursor(String cursor) {
        // Stored without trimming and without touching the other fields, unlike the filter
        // setters.
        this.cursor = cursor;
        return this;
    }

    public BlueprintQuery limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public BlueprintQuery page(Integer page) {
        this.page = page;
        return this;
    }

    public String cursorValue() {
        return cursor;
    }

    public Integer pageValue() {
        return page;
    }

    public Integer limitValue() {
        return limit;
    }

    public String formatValue() {
        return format;
    }

    public String gameVersionValue() {
        return gameVersion;
    }

    public String modValue() {
        return mod;
    }

    public String textValue() {
        return q;
    }

    public String categoryValue() {
        return category;
    }

    /**
     * "仅 Litematica" 快捷构造：{@code format=litematica}。
     */
    public static BlueprintQuery litematicaOnly() {
        // Only format is set; sort stays latest and limit stays 20.
        return new BlueprintQuery().format("litematica");
    }

    /**
     * Field-by-field copy that includes cursor and page, so the copy continues from the same
     * position until one of its filters is changed.
     */
    public BlueprintQuery copy() {
        BlueprintQuery next = new BlueprintQuery();
        next.sort = sort;
        next.extra = extra;
        next.featured = featured;
        next.category = category;
        next.format = format;
        next.gameVersion = gameVersion;
        next.mod = mod;
        next.creator = creator;
        next.q = q;
        next.cursor = cursor;
        next.page = page;
        next.limit = limit;
        return next;
    }

    /**
     * LinkedHashMap keeps insertion order, so parameters always appear in this sequence. Example:
     * a default query gives {sort=latest, limit=20}; with cursor "abc" and page 2 it gives
     * {sort=latest, cursor=abc, limit=20}.
     */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        putIfPresent(params, "sort", sort);
        putIfPresent(params, "extra", extra);
        putIfPresent(params, "featured", featured);
        putIfPresent(params, "category", category);
        putIfPresent(params, "format", format);
        putIfPresent(params, "gameVersion", gameVersion);
        putIfPresent(params, "mod", mod);
        putIfPresent(params, "creator", creator);
        putIfPresent(params, "q", q);
        // An empty cursor counts as absent, so page is sent instead.
        if (cursor != null && !cursor.isEmpty()) {
            params.put("cursor", cursor);
        } else {
            putIfPresent(params, "page", page);
        }
        putIfPresent(params, "limit", limit);
        return params;
    }

    private static void putIfPresent(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** 把过滤器拼成 query string。 */
    public String toQueryString() {
        // Starts from an empty base, so the output is only what Urls.appendQuery builds from the
        // parameter map.
        return Urls.appendQuery("", toParams());
    }

    /**
     * "  stone " becomes "stone"; null, "" and "   " all become null, which drops the parameter
     * from toParams.
     */
    private static String normalized(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Override
    public String toString() {
        return "BlueprintQuery" + toParams();
    }
}
