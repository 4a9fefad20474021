// Stand-in for the MCS web service's listing rules (filters, sorting, cursor and page paging); not the real service.
package mcsreplacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import mcsreplacement.McsData.Blueprint;
import mcsreplacement.McsData.User;
import mcsreplacement.McsData.Version;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Filtering, sorting and paging of blueprint lists, computed from the data and the request. */
final class McsListing {
    static final int DEFAULT_LIMIT = 20;
    static final int MAX_LIMIT = 100;
    static final String[] SORTS = {"latest", "oldest", "popular", "least_popular"};

    private McsListing() {
    }

    /**
     * The filters {@code featured}, {@code format}, {@code q}, {@code category}, {@code creator},
     * {@code gameVersion} and (unless {@code withMod} is false, as for mod facets) {@code mod}.
     */
    static Predicate<Blueprint> filters(McsData data, McsParams p, boolean withMod) {
        Boolean featured = p.bool("featured");
        String format = p.text("format");
        if (format != null && !McsData.EXTENSIONS.containsKey(format)) throw McsProblem.invalid("format", "unknown format: " + format);
        String q = p.text("q");
        String category = p.text("category");
        Set<String> categoryIds = category == null ? null : data.categoryFamily(category);
        String mod = withMod ? p.text("mod") : null;
        String creator = p.text("creator");
        String gameVersion = p.text("gameVersion");
        return b -> {
            Version current = McsData.current(b);
            User author = data.user(b.authorId);
            return (featured == null || b.featured == featured)
                    && (format == null || format.equals(current.sourceFormat))
                    && (q == null || matchesText(data, b, q))
                    && (categoryIds == null || categoryIds.contains(b.categoryId))
                    && (mod == null || McsData.namespaces(current).contains(mod))
                    && (creator == null || author != null && (creator.equalsIgnoreCase(author.handle) || creator.equals(author.id)))
                    && (gameVersion == null || matchesGameVersion(b, gameVersion));
        };
    }

    /** Case-insensitive match of the keyword in the title, description or author name. */
    static boolean matchesText(McsData data, Blueprint b, String q) {
        String needle = q.toLowerCase(Locale.ROOT);
        User author = data.user(b.authorId);
        return contains(b.title, needle) || contains(b.description, needle)
                || author != null && (contains(author.displayName, needle) || contains(author.handle, needle));
    }

    static boolean contains(String haystack, String lowerNeedle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    /** {@code bedrock}, {@code unknown}, a release ({@code 1.20.1}) or a family ({@code 1.20}). */
    private static boolean matchesGameVersion(Blueprint b, String wanted) {
        JsonObject v = b.sourceGameVersion;
        if ("unknown".equals(wanted)) return v == null;
        if (v == null) return false;
        if ("bedrock".equals(wanted)) return v.has("edition") && "bedrock".equals(v.get("edition").getAsString());
        return v.has("release") && wanted.equals(v.get("release").getAsString())
                || v.has("family") && wanted.equals(v.get("family").getAsString());
    }

    static Comparator<Blueprint> order(String sort) {
        Comparator<Blueprint> newest = Comparator.comparing((Blueprint b) -> b.createdAt).thenComparing(b -> b.id);
        Comparator<Blueprint> popularity = Comparator.comparingLong((Blueprint b) -> b.engagement.downloadCount)
                .thenComparingLong(b -> b.engagement.favouriteCount).thenComparing(b -> b.id);
        switch (sort) {
            case "oldest": return newest;
            case "popular": return popularity.reversed();
            case "least_popular": return popularity;
            default: return newest.reversed();
        }
    }

    /** The listed blueprints that pass the request's filters, in the requested order. */
    static List<Blueprint> publicList(McsData data, McsParams p) {
        String sort = p.oneOf("sort", "latest", SORTS);
        Predicate<Blueprint> filter = filters(data, p, true);
        List<Blueprint> out = new ArrayList<>();
        for (Blueprint b : data.blueprints) {
            if (McsData.isListed(b) && filter.test(b)) out.add(b);
        }
        out.sort(order(sort));
        return out;
    }

    /**
     * One page of {@code all}. With a {@code cursor} (or neither key, unless {@code pagesByDefault})
     * it is a cursor page: {@code items}, {@code nextCursor}, {@code totalCount}; with {@code page}
     * it is a numbered page: {@code items}, {@code page}, {@code pageSize}, {@code totalPages},
     * {@code totalCount}.
     */
    static <T> JsonObject page(List<T> all, McsParams p, String path, boolean pagesByDefault,
                               Function<T, JsonElement> view) {
        int limit = p.integer("limit", DEFAULT_LIMIT, 1, MAX_LIMIT);
        String scope = p.scope(path);
        String cursor = p.text("cursor");
        boolean numbered = cursor == null && (pagesByDefault || p.text("page") != null);
        int page = numbered ? p.integer("page", 1, 1, Integer.MAX_VALUE) : 0;
        long start = numbered ? (long) (page - 1) * limit : cursor == null ? 0 : decodeCursor(cursor, scope);
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        for (long i = start; i < all.size() && i < start + limit; i++) {
            items.add(view.apply(all.get((int) i)));
        }
        out.add("items", items);
        if (numbered) {
            out.addProperty("page", page);
            out.addProperty("pageSize", limit);
            out.addProperty("totalPages", Math.max(1, (all.size() + limit - 1) / limit));
        } else if (start + limit < all.size()) {
            out.addProperty("nextCursor", encodeCursor((int) start + limit, scope));
        }
        out.addProperty("totalCount", all.size());
        return out;
    }

    /** An opaque cursor: the next offset, tied to the filters it was issued for. */
    static String encodeCursor(int offset, String scope) {
        String raw = offset + "." + Integer.toHexString(scope.hashCode());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    static int decodeCursor(String cursor, String scope) {
        try {
            String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            int dot = raw.indexOf('.');
            int offset = Integer.parseInt(raw.substring(0, dot));
            if (offset >= 0 && raw.substring(dot + 1).equals(Integer.toHexString(scope.hashCode()))) return offset;
        } catch (RuntimeException ignored) {
            // falls through to the problem below
        }
        throw McsProblem.invalid("cursor", "not a cursor of this listing");
    }
}
