package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.ui.render.RenderContext;

import java.util.Collections;
import java.util.List;

/**
 * A single row in the list. Entries render from the state passed in and react to input.
 */
public interface ListEntry {

    /** Row height in pixels. */
    int height();

    /** Paint this row. {@code state} describes selection/hover/odd/row geometry. */
    void render(RenderContext ctx, EntryRenderState state);

    /**
     * Handle a click at the given absolute mouse position. Return true to consume the event.
     */
    default boolean onClick(EntryRenderState state, int mouseX, int mouseY, int button) {
        return false;
    }

    /** Double-click on this row. */
    default boolean onDoubleClick(EntryRenderState state) {
        return false;
    }

    /** Right click / context menu activation. */
    default boolean onRightClick(EntryRenderState state) {
        return false;
    }

    /** Tooltip line(s) for this row; empty by default. */
    default List<String> tooltip(EntryRenderState state) {
        return Collections.emptyList();
    }

    /** Whether the viewport may select this entry. Defaults to true. */
    default boolean isSelectable() {
        return true;
    }
}
