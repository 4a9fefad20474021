package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A widget that owns child widgets: a panel that routes events through the
 * tree and renders its children.
 */
public class WidgetContainer extends Widget {
    protected final List<Widget> children = new ArrayList<>();
    /** The child that accepted the last left-button press. */
    private Widget mouseCapture;

    /** Adds a child widget, wiring it to this container. */
    public <T extends Widget> T add(T child) {
        if (child == null) {
            throw new NullPointerException("child");
        }
        child.setParent(this);
        children.add(child);
        return child;
    }

    /**
     * Removes one direct child. A captured child receives a synthetic release
     * before detachment.
     */
    public boolean remove(Widget child) {
        if (children.remove(child)) {
            if (mouseCapture == child) {
                mouseCapture = null;
                // The release is sent at a far-off position so the child clears its pressed state
                // without firing.
                child.onMouseUp(Integer.MIN_VALUE, Integer.MIN_VALUE, 0);
            }
            child.setParent(null);
            return true;
        }
        return false;
    }

    /**
     * Releases any captured child first, for the same reason as remove, then detaches all
     * children.
     */
    public void clear() {
        Widget capture = mouseCapture;
        mouseCapture = null;
        if (capture != null) {
            capture.onMouseUp(Integer.MIN_VALUE, Integer.MIN_VALUE, 0);
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setParent(null);
        }
        children.clear();
    }

    public List<Widget> children() {
        return Collections.unmodifiableList(children);
    }

    public int childCount() {
        return children.size();
    }

    /**
     * True while any visible, enabled descendant text field is focused and
     * editable.
     */
    public boolean hasTextInputFocus() {
        for (Widget child : children) {
            if (!child.isVisible() || !child.isEnabled()) {
                continue;
            }
            if (child instanceof WidgetTextField && child.isFocused()
                    && ((WidgetTextField) child).isEditable()) {
                return true;
            }
            if (child instanceof WidgetContainer
                    && ((WidgetContainer) child).hasTextInputFocus()) {
                return true;
            }
        }
        return false;
    }

    /** True while any visible, enabled child owns keyboard focus. */
    @Override
    public boolean isFocused() {
        for (Widget child : children) {
            if (child.isVisible() && child.isEnabled() && child.isFocused()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public WidgetContainer setFocused(boolean focused) {
        // Focus can only be cleared through the container; setting it to true is ignored, since
        // children take focus themselves.
        if (!focused) {
            for (Widget child : children) {
                child.setFocused(false);
            }
        }
        return this;
    }

    /** The deepest visible child under the cursor, or this container. */
    @Override
    public Widget hitTest(int mouseX, int mouseY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) {
            return null;
        }
        // Searched from last to first, because later children are drawn on top.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget hit = children.get(i).hitTest(mouseX, mouseY);
            if (hit != null) {
                return hit;
            }
        }
        return this;
    }

    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        // Clicking anywhere first unfocuses every child that cannot take this click.
        for (Widget child : children) {
            if (!child.isVisible() || !child.isEnabled() || !child.isMouseOver(mouseX, mouseY)) {
                child.setFocused(false);
            }
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.isMouseOver(mouseX, mouseY)
                    && child.onMouseDown(mouseX, mouseY, button)) {
                // Once a child takes the press, focus is cleared on all its siblings, so only one
                // child holds focus.
                for (Widget other : children) {
                    if (other != child) {
                        other.setFocused(false);
                    }
                }
                if (button == 0) {
                    mouseCapture = child;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        // The child that captured the left-button press always receives its
        // release, wherever the pointer is.
        if (button == 0 && mouseCapture != null) {
            Widget target = mouseCapture;
            mouseCapture = null;
            return target.onMouseUp(mouseX, mouseY, button);
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isMouseOver(mouseX, mouseY)
                    && child.onMouseUp(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMouseScroll(int mouseX, int mouseY, double amount) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.isMouseOver(mouseX, mouseY)
                    && child.onMouseScroll(mouseX, mouseY, amount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, int modifiers) {
        // Focused children get the key first, then the unfocused ones, each
        // pass front to back.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.isFocused()
                    && child.onKeyDown(keyCode, modifiers)) {
                return true;
            }
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && !child.isFocused()
                    && child.onKeyDown(keyCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCharTyped(char character, int modifiers) {
        // Typed characters go to every visible, enabled child front to back, not just the focused
        // one; each child must ignore input when it is not focused.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.onCharTyped(character, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        renderSelf(ctx, mouseX, mouseY, partialTicks);
        // Children draw in add order, so later siblings layer on top.
        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (child.isVisible()) {
                child.render(ctx, mouseX, mouseY, partialTicks);
            }
        }
    }

    /** This container's own chrome, drawn before its children. */
    protected void renderSelf(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
    }

    /**
     * Resolves the effective tooltip for a pointer position: the hit widget's
     * own text, otherwise that of its nearest ancestor that has one.
     */
    public List<String> tooltipAt(int mouseX, int mouseY) {
        Widget hit = hitTest(mouseX, mouseY);
        if (hit == null) {
            return Collections.emptyList();
        }
        List<String> specific = hit.tooltip();
        if (!specific.isEmpty()) {
            return specific;
        }
        // Walks up through parents until one has a tooltip; an empty list means no tooltip at all.
        for (WidgetContainer current = hit.parent(); current != null; current = current.parent()) {
            List<String> fallback = current.tooltip();
            if (!fallback.isEmpty()) {
                return fallback;
            }
        }
        return Collections.emptyList();
    }
}
