package com.velralia.netschematic.ui.widget.list;

/**
 * Transient per-frame state handed to {@link ListEntry#render}. It carries the row bounds and the
 * flags the entry needs to draw itself correctly (selected/hovered highlight, stripe parity,
 * mouse position for hit-testing the download button).
 */
public final class EntryRenderState {

    public final int index;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final boolean selected;
    public final boolean hovered;
    public final boolean odd;
    public final boolean selectable;
    public final int mouseX;
    public final int mouseY;

    public EntryRenderState(int index, int x, int y, int width, int height,
                            boolean selected, boolean hovered, boolean odd, boolean selectable,
                            int mouseX, int mouseY) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.selected = selected;
        this.hovered = hovered;
        this.odd = odd;
        this.selectable = selectable;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public boolean isMouseOver() {
        // Bounds are half-open: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Hit-test a sub-region, e.g. a button drawn at the right edge of the row. */
    public boolean isMouseOver(int bx, int by, int bw, int bh) {
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }
}
