/*
 * Holds a widget's bounds, visibility, enabled flag, tooltip and parent link, and leaves rendering
 * to subclasses. Input handlers default to returning false, meaning the event is not handled.
 * hitTest combines visibility with isMouseOver to pick the widget under the cursor.
 */
package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of every widget: a rectangle with visibility, enablement, a tooltip
 * and input hooks that return false unless a subclass handles them.
 */
public abstract class Widget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean visible = true;
    protected boolean enabled = true;
    /**
     * Never null: either the shared empty list or an unmodifiable copy.
     */
    private List<String> tooltip = Collections.emptyList();
    /**
     * Only code in this package can set it, through setParent.
     */
    private WidgetContainer parent;

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Exclusive edge: it is the first row outside the widget.
     */
    public int bottom() {
        return y + height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * No checks: with width 0, isMouseOver is false for every point, for example x = 10 gives 10 <
     * 10.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFocused() {
        return false;
    }

    /** Plain widgets take no focus; focusable subclasses override this covariantly. */
    public Widget setFocused(boolean focused) {
        return this;
    }

    /** Geometry only: the half-open rectangle [x, x + width) x [y, y + height). */
    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Only visibility is checked, so a disabled widget can still be returned as hit.
     */
    public Widget hitTest(int mouseX, int mouseY) {
        return visible && isMouseOver(mouseX, mouseY) ? this : null;
    }

    /** Never null; empty when the widget has no tooltip. */
    public List<String> tooltip() {
        return tooltip;
    }

    public void setTooltip(List<String> lines) {
        // The copy means later changes to the caller's list do not alter the tooltip.
        this.tooltip = lines == null || lines.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    public WidgetContainer parent() {
        return parent;
    }

    void setParent(WidgetContainer parent) {
        this.parent = parent;
    }

    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        return false;
    }

    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        return false;
    }

    public boolean onMouseScroll(int mouseX, int mouseY, double amount) {
        return false;
    }

    public boolean onKeyDown(int keyCode, int modifiers) {
        return false;
    }

    public boolean onCharTyped(char character, int modifiers) {
        return false;
    }

    public void onMouseLeave() {
    }

    public abstract void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks);
}
