// Stand-in for the MCS web service's query-string reading; not the real service.
package mcsreplacement;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The query parameters of one request (first value wins); values it can't read are 400 problems. */
final class McsParams {
    private final Map<String, String> values = new LinkedHashMap<>();

    McsParams(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) return;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            values.putIfAbsent(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw McsProblem.invalid("query", "bad percent-encoding");
        }
    }

    /** The trimmed value; null when absent or blank. */
    String text(String name) {
        String v = values.get(name);
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    int integer(String name, int fallback, int min, int max) {
        String v = text(name);
        if (v == null) return fallback;
        int n;
        try {
            n = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw McsProblem.invalid(name, "not an integer: " + v);
        }
        if (n < min) throw McsProblem.invalid(name, "must be at least " + min);
        return Math.min(n, max);
    }

    Boolean bool(String name) {
        String v = text(name);
        if (v == null) return null;
        if (v.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (v.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw McsProblem.invalid(name, "expected true or false: " + v);
    }

    /** The value, which must be one of {@code allowed}; {@code fallback} when absent. */
    String oneOf(String name, String fallback, String... allowed) {
        String v = text(name);
        if (v == null) return fallback;
        for (String a : allowed) {
            if (a.equals(v)) return v;
        }
        throw McsProblem.invalid(name, "unknown value: " + v);
    }

    /** The filters of a listing as one string (without paging keys), to tie a cursor to them. */
    String scope(String path) {
        Map<String, String> sorted = new TreeMap<>(values);
        sorted.remove("cursor");
        sorted.remove("page");
        sorted.remove("limit");
        return path + sorted;
    }
}
