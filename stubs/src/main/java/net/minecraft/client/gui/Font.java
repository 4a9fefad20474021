// Stand-in for Minecraft's Font (official and SRG names); not the real class.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;

/** The game's text font: 9 GUI pixels a line, widths in GUI pixels; drawn with a Java2D font. */
public class Font {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    /** SRG name of {@link #lineHeight}. */
    public final int f_92710_ = 9;

    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8)
            .deriveFont(8f);

    public int width(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Widths come from a Java2D font, so they differ from the game's own glyph widths.
        return (int) Math.ceil(awt.getStringBounds(text, FRC).getWidth());
    }

    /** SRG name of {@link #width(String)}. */
    public int m_92895_(String text) {
        return width(text);
    }

    /** Stand-in only: draws one line with its top at {@code y}; returns the x after the text. */
    int draw(Graphics2D g, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return x;
        }
        // As in the game, a colour with no alpha bits is drawn opaque.
        if ((argb & 0xFC000000) == 0) {
            argb |= 0xFF000000;
        }
        g.setFont(awt);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        if (shadow) {
            int dark = (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000;
            g.setColor(new Color(dark, true));
            g.drawString(text, x + 1f, y + 8f);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, (float) x, y + 7f);
        return x + width(text) + (shadow ? 1 : 0);
    }
}
