// Stand-in for Minecraft's NativeImage (official and SRG names); not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** A decoded PNG image; here held as a Java2D image. */
public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** Decodes PNG bytes; fails like the game does on data that is not an image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Bad PNG image");
        }
        return new NativeImage(decoded);
    }

    /** SRG name of {@link #read(InputStream)}. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        return read(in);
    }

    public int getWidth() {
        // Gives 0 once closed in this stub; Minecraft's NativeImage keeps its size after close.
        return image == null ? 0 : image.getWidth();
    }

    /** SRG name of {@link #getWidth()}. */
    public int m_84982_() {
        return getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /** SRG name of {@link #getHeight()}. */
    public int m_85084_() {
        return getHeight();
    }

    /** Stand-in only: the pixels that {@code GuiGraphics.blit} draws; null once closed. */
    public BufferedImage image() {
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}
