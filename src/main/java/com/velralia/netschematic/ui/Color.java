/*
 * Holds the UI's ARGB palette and two helpers that derive new colors from it. All palette entries
 * are fully opaque except the tooltip background. Some entries share a value, such as the accent,
 * focused field border and cursor. The helpers only work on packed ints, so callers can combine
 * palette constants directly.
 */
package com.velralia.netschematic.ui;

/**
 * ARGB palette used by the UI.
 */
public final class Color
{
    public static final int ROW_SELECTED = 0xFF304454;
    public static final int ROW_HOVER = 0xFF25313D;
    public static final int ROW_ALT = 0xFF1C242D;
    public static final int TEXT = 0xFFE8EDF3;
    public static final int TEXT_ACCENT = 0xFFE2B574;
    public static final int ACCENT = 0xFF75C7E6;
    public static final int TEXT_DIM = 0xFF9AAAB9;
    public static final int TEXT_DISABLED = 0xFF68798A;
    public static final int TEXT_ERROR = 0xFFF09A99;
    public static final int TEXT_SUCCESS = 0xFF8AD4B0;
    public static final int TOOLTIP_BG = 0xF010161E;
    public static final int SEPARATOR = 0xFF303D49;
    public static final int MESSAGE_BG = 0xFF151D25;
    public static final int PANEL_BG = 0xFF12171D;
    public static final int LIST_PANEL_BG = 0xFF181F27;
    public static final int LIST_PANEL_BORDER = 0xFF303D49;
    public static final int SCROLLBAR_TRACK = 0xFF202B36;
    public static final int SCROLLBAR_THUMB = 0xFF637E91;
    public static final int BUTTON_BG = 0xFF293744;
    public static final int BUTTON_BG_HOVER = 0xFF384F61;
    public static final int BUTTON_BG_DISABLED = 0xFF1D2630;
    public static final int BUTTON_BG_ACTIVE = 0xFF405D70;
    public static final int BUTTON_BORDER = 0xFF425362;
    public static final int TAB_BG = 0xFF1C2630;
    public static final int TAB_BG_SELECTED = 0xFF30495C;
    public static final int TAB_BG_HOVER = 0xFF2B3A47;
    public static final int FIELD_BG = 0xFF0F161E;
    public static final int FIELD_BORDER = 0xFF3C4D5C;
    public static final int FIELD_BORDER_FOCUSED = 0xFF75C7E6;
    public static final int FIELD_CURSOR = 0xFF75C7E6;
    public static final int THUMB_PLACEHOLDER = 0xFF3B4D5B;
    public static final int PROGRESS_FILL = 0xFF356D88;
    public static final int PROGRESS_TRACK = 0xFF1C2A35;

    private Color()
    {
    }

    /** Scales ARGB alpha while preserving its color, clamping to the valid byte range. */
    public static int withAlphaScale(final int argb, final float scale)
    {
        // The unsigned shift keeps the alpha byte positive, and the cast truncates before
        // clamping: alpha 0x80 (128) at scale 0.5 gives 64, at scale 3 gives 384 clamped to 255,
        // and a negative scale gives 0.
        final int alpha = Math.max(0, Math.min(255, (int)((argb >>> 24 & 255) * scale)));
        // Only the alpha byte changes; the RGB bits are masked and kept as they were.
        return alpha << 24 | argb & 0x00FFFFFF;
    }

    /** Linearly interpolates two ARGB colors per channel, clamping {@code amount} to
     *  [0, 1]. {@code mix(bg, accent, 0.4)} yields a color 40% of the way from bg to accent. */
    public static int mix(final int from, final int to, final double amount)
    {
        // Amounts outside [0, 1] are clamped, so 1.5 behaves as 1 and returns the target color.
        final double clamped = Math.max(0.0, Math.min(1.0, amount));
        int result = 0;
        // Shifts 0, 8, 16 and 24 visit blue, green, red and alpha in turn, so alpha is blended
        // like the other channels.
        for (int shift = 0; shift <= 24; shift += 8)
        {
            final int a = (from >>> shift) & 255;
            final int b = (to >>> shift) & 255;
            // Each channel rounds on its own: from 16 to 48 at 0.5 gives 32, and at 0.4 gives
            // 28.8, which rounds to 29.
            result |= (int)Math.round(a + (b - a) * clamped) << shift;
        }
        return result;
    }
}
