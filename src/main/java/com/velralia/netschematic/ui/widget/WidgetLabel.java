/*
 * Holds and draws lines of static text in one colour, optionally centred and shadowed. Null lines
 * are skipped by the list constructor and setLines, and setText(null) leaves the label empty.
 * autoSize fits the bounds to the widest line and the total line height, and rendering centres the
 * block vertically inside the bounds.
 */
package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A static, styled text block. */
public class WidgetLabel extends Widget {
    /**
     * Never contains null; every setter filters nulls before adding.
     */
    private final List<String> lines = new ArrayList<>();
    private int textColor;
    private boolean centered;
    private boolean shadow = true;

    /**
     * Varargs form that delegates to the list constructor.
     */
    public WidgetLabel(int x, int y, int width, int height, int textColor, String... lines) {
        this(x, y, width, height, textColor, Arrays.asList(lines));
    }

    public WidgetLabel(int x, int y, int width, int height, int textColor, List<String> lines) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        // A null list gives a label with no lines, which render skips.
        if (lines != null) {
            for (String line : lines) {
                if (line != null) {
                    this.lines.add(line);
                }
            }
        }
    }

    /** A single line whose bounds match its rendered text. */
    public static WidgetLabel single(RenderContext ctx, String text, int x, int y, int color) {
        // Created with zero size, then measured so the bounds match the text.
        WidgetLabel label = new WidgetLabel(x, y, 0, 0, color, text);
        label.autoSize(ctx);
        return label;
    }

    public List<String> lines() { return Collections.unmodifiableList(lines); }

    /**
     * Replaces all lines with one; null clears the label.
     */
    public WidgetLabel setText(String text) {
        lines.clear();
        if (text != null) {
            lines.add(text);
        }
        return this;
    }

    public WidgetLabel setLines(List<String> next) {
        lines.clear();
        if (next != null) {
            for (String line : next) {
                if (line != null) {
                    lines.add(line);
                }
            }
        }
        return this;
    }

    public int textColor() { return textColor; }

    public WidgetLabel setTextColor(int argb) {
        textColor = argb;
        return this;
    }

    public boolean isCentered() { return centered; }

    public WidgetLabel setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    public boolean hasShadow() { return shadow; }

    public WidgetLabel setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /** Fits the label bounds to its current text. */
    public WidgetLabel autoSize(RenderContext ctx) {
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, ctx.textWidth(line));
        }
        // Height is one font height per line with no spacing: three lines at height 9 give 27.
        setSize(w, lines.size() * ctx.fontHeight());
        return this;
    }

    @Override
    public void render(RenderContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (!visible || lines.isEmpty()) {
            return;
        }
        int lineHeight = ctx.fontHeight();
        // Block is centred vertically but never shifted above y: height 30 with two 9-pixel lines
        // starts at y+6.
        int y0 = y + Math.max(0, (height - lines.size() * lineHeight) / 2);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Centring is not clamped, so text wider than the label starts left of x.
            int drawX = centered ? x + (width - ctx.textWidth(line)) / 2 : x;
            ctx.drawText(line, drawX, y0 + i * lineHeight, textColor, shadow);
        }
    }
}
