// Stand-in for Minecraft's GuiGraphics (official and SRG names); not the real class.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One frame's drawing surface in GUI pixels, over a Java2D graphics already scaled by the GUI
 * scale: fills, text, textures, a scissor stack whose entries intersect, and tooltips.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final Graphics2D g;
    private final int guiWidth;
    private final int guiHeight;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** Stand-in only: the game makes one per frame over its window image. */
    public GuiGraphics(Minecraft minecraft, Graphics2D g, int guiWidth, int guiHeight) {
        this.minecraft = minecraft;
        this.g = g;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        g.setColor(new Color(argb, true));
        g.fillRect(left, top, Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** SRG name of {@link #fill(int, int, int, int, int)}. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        fill(x1, y1, x2, y2, argb);
    }

    /** Draws one line with its top at {@code y}; returns the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        return font.draw(g, text, x, y, argb, shadow);
    }

    /** SRG name of {@link #drawString(Font, String, int, int, int, boolean)}. */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        return drawString(font, text, x, y, argb, shadow);
    }

    /** Limits drawing to the rectangle, intersected with the scissor already in force. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle top = scissors.peek();
        if (top != null) {
            r = r.intersection(top);
            if (r.width < 0 || r.height < 0) {
                r = new Rectangle(r.x, r.y, 0, 0);
            }
        }
        scissors.push(r);
        g.setClip(r);
    }

    /** SRG name of {@link #enableScissor(int, int, int, int)}. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
        g.setClip(scissors.peek());
    }

    /** SRG name of {@link #disableScissor()}. */
    public void m_280618_() {
        disableScissor();
    }

    /**
     * Draws the texture region (u, v, uWidth, vHeight) of a texture that is textureWidth by
     * textureHeight, stretched over (x, y, width, height). A missing texture draws the game's
     * magenta and black square.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        AbstractTexture t = minecraft.getTextureManager().getTexture(texture);
        // Only a DynamicTexture that still holds pixels is drawn here. Any other texture, or an id
        // never registered, shows the missing pattern, whereas the game binds whatever is
        // registered and loads unknown ids from resources.
        BufferedImage img = t instanceof DynamicTexture d && d.getPixels() != null ? d.getPixels().image() : null;
        if (img == null) {
            fill(x, y, x + width, y + height, 0xFF000000);
            fill(x, y, x + width / 2, y + height / 2, 0xFFF800F8);
            fill(x + width / 2, y + height / 2, x + width, y + height, 0xFFF800F8);
            return;
        }
        double sx = img.getWidth() / (double) textureWidth;
        double sy = img.getHeight() / (double) textureHeight;
        g.drawImage(img, x, y, x + width, y + height,
                (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + uWidth) * sx), (int) Math.round((v + vHeight) * sy), null);
    }

    /** SRG name of the eleven-argument {@code blit}. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
    }

    /** Draws a tooltip box beside the pointer, kept on screen and outside any scissor. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (Component line : lines) {
            w = Math.max(w, font.width(line.getString()));
        }
        int h = lines.size() == 1 ? 8 : 10 * lines.size() - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > guiWidth) {
            x = Math.max(4, mouseX - 16 - w);
        }
        y = Math.max(4, Math.min(y, guiHeight - h - 4));
        java.awt.Shape clip = g.getClip();
        g.setClip(null);
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fill(x - 4, y - 3, x + w + 4, y + h + 3, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF2D0A5E);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0100010);
        int lineY = y;
        for (Component line : lines) {
            font.draw(g, line.getString(), x, lineY, 0xFFFFFFFF, true);
            lineY += 10;
        }
        g.setClip(clip);
    }

    /** SRG name of {@link #renderComponentTooltip(Font, List, int, int)}. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }
}
