package com.velralia.netschematic.ui.render;

import java.util.List;

/**
 * Drawing facade for the render calls the browser needs.
 */
public interface RenderContext {

    /**
     * Colors are ARGB ints, as in the 0xFF-prefixed constants in this package.
     */
    void fill(int x, int y, int width, int height, int color);

    void outline(int x, int y, int width, int height, int color);

    void drawText(String text, int x, int y, int color, boolean shadow);

    int textWidth(String text);

    int fontHeight();

    void blit(TextureHandle texture, int x, int y, int width, int height);

    /**
     * Renders one item icon. Optional: the default does nothing.
     */
    default void drawItemIcon(String itemId, int x, int y) {
    }

    /**
     * Clips later drawing to the rectangle until the matching popScissor; calls must be paired.
     */
    void pushScissor(int x, int y, int width, int height);

    void popScissor();

    void drawTooltip(List<String> lines, int x, int y);

    /**
     * The platform's native draw context, as an escape hatch.
     */
    Object nativeContext();
}
