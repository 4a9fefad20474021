/*
 * Draws and runs a clickable button. A left-button press marks it pressed, and the handler runs
 * only on a release that follows that press and lands over the enabled button. Rendering picks a
 * background from the enabled, pressed, active and hover states and blends the hover colour
 * through an eased motion value. The label is ellipsized and centred inside the button.
 */
package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.Motion;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextLayout;

/**
 * A plain button: draws its own background/border and label straight to the
 * render context.
 */
public class WidgetButton extends Widget {
    /** Invoked on release over the button, with the released mouse button. */
    public interface PressHandler {
        /**
         * mouseButton is the button passed to fire, which for a real click is the released button.
         */
        void onPress(WidgetButton button, int mouseButton);
    }

    private String label;
    private PressHandler handler;
    /**
     * Set by a left-button press and cleared on any release or when the pointer leaves, so a
     * release only fires after a press on this button.
     */
    private boolean pressed;
    private boolean active;
    /**
     * Eases the hover blend over time instead of switching colours at once.
     */
    private final Motion hoverMotion = new Motion();

    public WidgetButton(int x, int y, int width, int height, String label) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A null label is stored as "" so rendering and measuring never see null.
        this.label = label == null ? "" : label;
    }

    /** Auto-sizes the width from the label ({@link Geometry#buttonWidth}). */
    public static WidgetButton autoWidth(RenderContext ctx, int x, int y, int height, String label) {
        // Width is taken from the label's measured text width through Geometry.buttonWidth.
        return new WidgetButton(x, y, Geometry.buttonWidth(ctx.textWidth(label)), height, label);
    }

    public String label() {
        return label;
    }

    public WidgetButton setLabel(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public WidgetButton onPress(PressHandler handler) {
        this.handler = handler;
        return this;
    }

    /** Whether the button is drawn in its "selected" state. */
    public boolean isActive() {
        return active;
    }

    public WidgetButton setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public boolean isMouseOver(int mouseX, int mouseY) {
        // A disabled button is neither hovered nor clickable.
        return enabled && visible && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean onMouseDown(int mouseX, int mouseY, int button) {
        if (!enabled || !visible) {
            return false;
        }
        // Only the left button claims the press; returning true lets a container capture it so the
        // release comes back here.
        if (button == 0) {
            pressed = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseUp(int mouseX, int mouseY, int button) {
        boolean wasPressed = pressed;
        pressed = false;
        // pressed is cleared before these checks, so a release that is not counted still resets
        // the state.
        if (!enabled || !wasPressed) {
            return false;
        }
        // Releasing away from the button, or on a disabled one, counts as a cancelled click.
        if (isMouseOver(mouseX, mouseY)) {
            fire(button);
            return true;
        }
        return false;
    }

    /**
     * Runs the press handler directly, without hit testing. Disabled buttons
     * stay inert.
     */
    public void fire(int mouseButton) {
        if (enabled && handler != null) {
            handler.onPress(this, mouseButton);
        }
    }

    @Override
    public void onMouseLeave() {
        // The pressed state does not outlive the pointer leaving the widget.
        pressed = false;
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        boolean hovered = isMouseOver(mouseX, mouseY);

        int bg;
        // Precedence runs disabled, pressed, active, then hovered; active and hovered share the
        // hover colour.
        if (!enabled) {
            bg = Color.BUTTON_BG_DISABLED;
        } else if (pressed) {
            bg = Color.BUTTON_BG_ACTIVE;
        } else if (active) {
            bg = Color.BUTTON_BG_HOVER;
        } else if (hovered) {
            bg = Color.BUTTON_BG_HOVER;
        } else {
            bg = Color.BUTTON_BG;
        }
        double hover = hoverMotion.update(hovered ? 1.0 : 0.0, System.nanoTime());
        // For an enabled button that is neither active nor pressed, the eased blend replaces the
        // plain or hover colour chosen above.
        if (enabled && !active && !pressed) {
            bg = Color.mix(Color.BUTTON_BG, Color.BUTTON_BG_HOVER, hover);
        }
        ctx.fill(x, y, width, height, bg);
        ctx.outline(x, y, width, height, enabled && (hovered || active) ? Color.ACCENT : Color.BUTTON_BORDER);

        int textColor = enabled ? Color.TEXT : Color.TEXT_DISABLED;
        // Leaves 4 pixels of padding per side before ellipsizing.
        String display = TextLayout.ellipsize(ctx, label, Math.max(0, width - 8));
        // Centred on the shown text: width 60 with 30-pixel text starts at x+15.
        int textX = x + (width - ctx.textWidth(display)) / 2;
        int textY = y + (height - ctx.fontHeight()) / 2;
        ctx.drawText(display, textX, textY, textColor, true);
    }
}
