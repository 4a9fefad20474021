package com.velralia.netschematic.ui.render;

/**
 * Text fitting based on the measurements reported by the draw context.
 */
public final class TextLayout {

    private TextLayout() {}

    /**
     * Returns {@code text} unchanged when it fits, otherwise the longest code-point prefix
     * whose ellipsis-extended form fits {@code maxWidth}, found by binary search; empty
     * when nothing fits.
     */
    public static String ellipsize(RenderContext ctx, String text, int maxWidth) {
        // Null, empty and a non-positive width all give an empty string rather than an ellipsis.
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        if (ctx.textWidth(text) <= maxWidth) return text;

        String ellipsis = "\u2026";
        int textBudget = maxWidth - ctx.textWidth(ellipsis);
        // Too narrow even for the ellipsis alone, so nothing is drawn.
        if (textBudget < 0) return "";

        int lo = 0;
        // Searches by code points so a surrogate pair is never split.
        int hi = text.codePointCount(0, text.length());
        while (lo < hi) {
            // Rounds the midpoint up so lo = mid always makes progress and the loop ends.
            int mid = (lo + hi + 1) >>> 1;
            int prefixEnd = text.offsetByCodePoints(0, mid);
            if (ctx.textWidth(text.substring(0, prefixEnd)) <= textBudget) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // lo may be 0, giving the ellipsis alone.
        return text.substring(0, text.offsetByCodePoints(0, lo)) + ellipsis;
    }
}
