/*
 * Shows one line of text as a list row that cannot be selected. When built with a Runnable,
 * hovering switches the text to Color.TEXT, and a left click runs the action and consumes the
 * event.
 */
package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.render.RenderContext;

/** Non-selectable footer/message row, optionally clickable. */
public final class TextFooterEntry implements ListEntry {

    private final String text;
    private final int color;
    /**
     * Null makes the row a plain message: no hover colour change, and clicks are not consumed.
     */
    private final Runnable onClick;

    public TextFooterEntry(String text, int color) {
        this(text, color, null);
    }

    public TextFooterEntry(String text, int color, Runnable onClick) {
        this.text = text;
        this.color = color;
        this.onClick = onClick;
    }

    @Override
    public int height() {
        return Geometry.ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext ctx, EntryRenderState state) {
        boolean clickable = state.hovered && onClick != null;
        int drawnColor = clickable ? Color.TEXT : color;
        // Text starts 4 + 32 = 36 px in, the same offset BlueprintListEntry uses for its text, and
        // is centred vertically.
        ctx.drawText(text, state.x + 4 + 32, state.y + (state.height - ctx.fontHeight()) / 2, drawnColor, true);
    }

    @Override
    public boolean onClick(EntryRenderState state, int mouseX, int mouseY, int button) {
        // Other buttons, or a row with no action, return false.
        if (onClick != null && button == 0) {
            onClick.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean isSelectable() {
        // Keeps the viewport from selecting this row.
        return false;
    }
}
