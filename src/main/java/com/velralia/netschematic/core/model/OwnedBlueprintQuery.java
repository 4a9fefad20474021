/*
 * A mutable, chainable query for listing the caller's own blueprints, turned into an ordered
 * parameter map and then a query string. The filter, sort, text, category, format and game-version
 * setters trim their input, store blank as null and drop any cursor, so a query whose criteria
 * changed does not carry an older cursor. The limit, page and cursor setters store values as
 * given. toParams emits only non-null fields in a fixed order, sending the cursor in place of the
 * page when a cursor is set.
 */
package com.velralia.netschematic.core.model;

import com.velralia.netschematic.core.http.Urls;

import java.util.LinkedHashMap;
import java.util.Map;

/** Query for listing the current user's own blueprints. */
public final class OwnedBlueprintQuery {
    public static final String FILTER_ALL = "all";
    public static final String FILTER_PUBLIC = "public";
    public static final String FILTER_PENDING = "pending";
    public static final String FILTER_REJECTED = "rejected";
    public static final String FILTER_ARCHIVED = "archived";
    public static final String FILTER_DELETED = "deleted";

    public static final String SORT_UPDATED = "updated";
    public static final String SORT_CREATED = "created";

    /**
     * A fresh query yields filter=all, sort=updated and limit=20 from toParams, and nothing else.
     */
    private String filter = FILTER_ALL;
    private String sort = SORT_UPDATED;
    private String q;
    private String category;
    private String format;
    private String gameVersion;
    private Integer limit = 20;
    private Integer page;
    private String cursor;

    public static OwnedBlueprintQuery create() {
        return new OwnedBlueprintQuery();
    }

    public OwnedBlueprintQuery filter(String value) {
        this.filter = normalized(value);
        // A cursor belongs to the criteria it was issued for, so any criteria change clears it and
        // toParams falls back to page.
        this.cursor = null;
        return this;
    }

    public OwnedBlueprintQuery sort(String value) {
        this.sort = normalized(value);
        this.cursor = null;
        return this;
    }

    public OwnedBlueprintQuery text(String value) {
        this.q = normalized(value);
        this.cursor = null;
        return this;
    }

    public OwnedBlueprintQuery category(String slug) {
        this.category = normalized(slug);
        this.cursor = null;
        return this;
    }

    public OwnedBlueprintQuery format(String value) {
        this.format = normalized(value);
        this.cursor = null;
        return this;
    }

    public OwnedBlueprintQuery gameVersion(String value) {
        this.gameVersion = normalized(value);
        this.cursor = null;
        return this;
    }

    /**
     * No range check is done, and null removes the limit parameter entirely because putIfPresent
     * skips null values.
     */
    public OwnedBlueprintQuery limit(Integer value) {
        this.limit = value;
        return this;
    }

    public OwnedBlueprintQuery page(Integer value) {
        this.page = value;
        return this;
    }

    /**
     * Stored untrimmed and leaves page untouched; page is kept but omitted from params while a
     * non-empty cursor is set.
     */
    public OwnedBlueprintQuery cursor(String value) {
        this.cursor = value;
        return this;
    }

    public String cursorValue() {
        return cursor;
    }

    public Integer pageValue() {
        return page;
    }

    public String filterValue() {
        return filter;
    }

    public String textValue() {
        return q;
    }

    public String formatValue() {
        return format;
    }

    /**
     * Copies every field, so later setter calls on either instance leave the other unchanged.
     */
    public OwnedBlueprintQuery copy() {
        OwnedBlueprintQuery copy = new OwnedBlueprintQuery();
        copy.filter = filter;
        copy.sort = sort;
        copy.q = q;
        copy.category = category;
        copy.format = format;
        copy.gameVersion = gameVersion;
        copy.cursor = cursor;
        copy.page = page;
        copy.limit = limit;
        return copy;
    }

    /**
     * LinkedHashMap keeps insertion order; for example create().text(" house ").page(2) gives
     * filter=all, sort=updated, q=house, page=2, limit=20 in that order.
     */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        putIfPresent(params, "filter", filter);
        putIfPresent(params, "sort", sort);
        putIfPresent(params, "q", q);
        putIfPresent(params, "category", category);
        putIfPresent(params, "format", format);
        putIfPresent(params, "gameVersion", gameVersion);
        // An empty cursor string counts as absent, so page is sent instead.
        if (cursor != null && !cursor.isEmpty()) {
            params.put("cursor", cursor);
        } else {
            putIfPresent(params, "page", page);
        }
        putIfPresent(params, "limit", limit);
        return params;
    }

    public String toQueryString() {
        return Urls.appendQuery("", toParams());
    }

    private static void putIfPresent(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * For example, " house " becomes "house", while null, "" and "   " all become null.
     */
    private static String normalized(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
