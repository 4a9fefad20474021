package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.render.RenderContext;

/**
 * A draggable, single-axis scroll bar that gives a viewport its wheel + drag scrolling.
 *
 * <p>A scroll bar is two pieces of state kept in lock-step:</p>
 * <ul>
 *   <li>{@link #value()} — the current scroll offset, clamped to {@code [0, maxValue]}.</li>
 *   <li>{@link #maxValue()} — how far the value can go. When this is {@code 0} the value is pinned at
 *       {@code 0} and the bar never moves.</li>
 * </ul>
 *
 * <p>The bar is not self-positioning: its {@code x}/{@code y}/{@code width}/{@code height} are set by the
 * caller to wherever the track belongs. {@link #render} paints the track and a draggable thumb sized by
 * the viewport-to-content ratio; {@link #onMouseDown}/{@link #onMouseUp} manage the drag;
 * {@link #handleDrag} moves {@link #value()} while the button is held. Like every widget the Y axis is
 * top-down with {@code y} at the top.</p>
 */
public class WidgetScrollBar extends Widget {

    private static final int TRACK_COLOUR = 0xFF202B36;
    private static final int THUMB_COLOUR = 0xFF637E91;
    private static final int THUMB_HOVER_COLOUR = 0xFF75C7E6;

    /** Smallest thumb height, in pixels, so the thumb stays grabbable however large the content gets. */
    public static final int MIN_THUMB_HEIGHT = 12;

    private int value;
    private int maxValue = 100;

    /** The content's full height, used to size the thumb; {@code 0} reads as a full-height thumb. */
    private int totalContentHeight;

    private boolean mouseOver;
    private boolean dragging;
    /** The {@link #value()} captured when the current drag started, so the drag is relative, not absolute. */
    private int dragStartValue;
    /** The mouse Y captured when the current drag started. */
    private int dragStartY;

    public int value() {
        return this.value;
    }

    /** Sets the scroll offset, clamped to {@code [0, max]}. */
    public void setValue(int value) {
        this.value = clamp(value, 0, this.maxValue);
    }

    /** Nudges {@link #value()} by {@code delta} (mouse-wheel / key scroll), clamped to range. */
    public void offsetValue(int delta) {
        setValue(this.value + delta);
    }

    public int maxValue() {
        return this.maxValue;
    }

    /** Sets the scroll range and re-clamps {@link #value()}; cannot go negative. */
    public void setMaxValue(int max) {
        this.maxValue = Math.max(0, max);
        this.value = Math.min(this.value, this.maxValue);
    }

    public int totalContentHeight() {
        return this.totalContentHeight;
    }

    /** Updates the content height used to size the thumb; negatives are floored at {@code 0}. */
    public void setTotalContentHeight(int totalContentHeight) {
        this.totalContentHeight = Math.max(0, totalContentHeight);
    }

    public boolean wasMouseOver() {
        return this.mouseOver;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (dragging) {
            this.dragStartValue = this.value;
        }
    }

    /**
     * The current thumb height in pixels: the viewport-to-content ratio applied to the track height,
     * floored at {@link #MIN_THUMB_HEIGHT}, capped to the track, and the full track height when no
     * content height is known.
     */
    public int barHeight() {
        // The track loses one pixel at the top and one at the bottom, so the thumb lives in height
        // - 2; a height of 0 or 1 gives a zero-height thumb that render then skips.
        int barHeight = Math.max(0, this.height - 2);

        if (this.totalContentHeight <= 0) {
            return barHeight;
        }

        // Ratio of track to content, capped at 1 so short content never makes the thumb taller
        // than the track. Example: track 98, content 490 gives 0.2, so a thumb of 19 pixels.
        float barRatio = Math.min(1.0f, (float) barHeight / (float) this.totalContentHeight);
        barHeight = Math.max(MIN_THUMB_HEIGHT, (int) (barRatio * barHeight));

        // The minimum-height floor can exceed a very short track, so the result is capped to the
        // track again here.
        return Math.min(Math.max(0, this.height - 2), barHeight);
    }

    /** How far the thumb can travel along the track, given its height — the track height minus the thumb. */
    public int barTravel(int barHeight) {
        return Math.max(0, (this.height - 2) - barHeight);
    }

    /** The thumb's top Y for the given thumb height and travel — where {@link #value()} maps onto the track. */
    public int barPosition(int barHeight, int barTravel) {
        // With no range or no travel the thumb sits at the top of the track, which also keeps the
        // division below off zero.
        if (this.maxValue <= 0 || barTravel <= 0) {
            return this.y + 1;
        }
        // Value maps linearly onto travel. Example: value 50 of max 100 with travel 60 puts the
        // thumb 30 pixels below the track top.
        return this.y + 1 + (int) (((float) this.value / (float) this.maxValue) * barTravel);
    }

    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        if (!this.enabled || !this.visible) {
            return false;
        }
        // Any left click inside the whole bar starts a drag, not only one on the thumb; the drag
        // is relative, so the value does not jump to the click point.
        if (button == 0 && isMouseOver(mouseX, mouseY)) {
            this.dragging = true;
            this.dragStartValue = this.value;
            this.dragStartY = mouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        // Releases any button and reports the event as consumed only when a drag was actually
        // ending.
        if (this.dragging) {
            this.dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!this.visible) {
            return;
        }

        ctx.fill(this.x, this.y, this.width, this.height, TRACK_COLOUR);

        int barHeight = barHeight();
        int barTravel = barTravel(barHeight);
        int barPos = barPosition(barHeight, barTravel);

        if (barHeight > 0) {
            boolean idle = !this.dragging && !isMouseOver(mouseX, mouseY);
            ctx.fill(this.x + 1, barPos, this.width - 2, barHeight,
                    idle ? THUMB_COLOUR : THUMB_HOVER_COLOUR);
        }

        // The strict comparisons leave out the bar's outer edges and the thumb's first and last
        // rows, so wasMouseOver reports the thumb interior only.
        this.mouseOver = mouseX > this.x && mouseX < this.x + this.width
                && mouseY > barPos && mouseY < barPos + barHeight;

        // Dragging is driven from render, so the value follows the mouse once per frame rather
        // than on mouse-move events.
        handleDrag(mouseY, barTravel);
    }

    /**
     * Drag follow logic. While the button is held the thumb tracks the mouse: the vertical pixel delta is
     * scaled by the value-per-pixel ratio and applied to the drag's starting value. While not dragging,
     * the start position and value are kept in sync with the mouse and current value; with no travel the
     * value is left unchanged.
     */
    public void handleDrag(int mouseY, int barTravel) {
        if (!this.dragging) {
            // Keeping the start point in step while idle means a drag begun by setDragging(true)
            // measures from the current mouse position.
            this.dragStartY = mouseY;
            this.dragStartValue = this.value;
            return;
        }

        if (barTravel <= 0) {
            return;
        }

        // Converts a pixel offset into value units. Example: max 200 over travel 50 gives 4 per
        // pixel, so moving 10 pixels down adds 40.
        float valuePerPixel = (float) this.maxValue / (float) barTravel;
        // The result is measured from the drag's start, not accumulated per frame, so rounding
        // error never builds up; setValue clamps any overshoot.
        int newValue = (int) (this.dragStartValue + (mouseY - this.dragStartY) * valuePerPixel);
        setValue(newValue);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
