package com.velralia.netschematic.ui.model;

/**
 * Page-token encoding for {@link BlueprintSource#load}. Cursor sources continue with
 * {@code "c:" + nextCursor}; page sources with {@code "p:" + n}; {@code null}/empty asks
 * for the first page.
 */
public final class PageTokens {

    /**
     * Prefixes keep cursor and page tokens apart in one string, so a source can tell which
     * pagination to apply.
     */
    private static final String CURSOR_PREFIX = "c:";
    private static final String PAGE_PREFIX = "p:";

    private PageTokens() {}

    /** Wraps a server cursor; no cursor means the listing is complete. */
    public static String cursor(String nextCursor) {
        // An empty cursor counts as absent, giving a null token that signals no further pages.
        return nextCursor == null || nextCursor.isEmpty() ? null : CURSOR_PREFIX + nextCursor;
    }

    /** Wraps a page number for offset pagination. */
    public static String page(int page) {
        return PAGE_PREFIX + page;
    }

    public static boolean isCursor(String token) {
        return token != null && token.startsWith(CURSOR_PREFIX);
    }

    public static boolean isPage(String token) {
        return token != null && token.startsWith(PAGE_PREFIX);
    }

    /** The raw server cursor inside a {@code c:} token, else {@code null}. */
    public static String cursorOf(String token) {
        // Returns an empty string for the bare token "c:", which is distinct from null.
        return isCursor(token) ? token.substring(CURSOR_PREFIX.length()) : null;
    }

    /** The page number inside a {@code p:} token, else -1. */
    public static int pageOf(String token) {
        if (!isPage(token)) return -1;
        try {
            // A malformed number such as "p:x" yields -1 rather than throwing, so callers must
            // check for it.
            return Integer.parseInt(token.substring(PAGE_PREFIX.length()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** True when the token requests the first page (null/empty). */
    public static boolean isFirstPage(String token) {
        return token == null || token.isEmpty();
    }
}
