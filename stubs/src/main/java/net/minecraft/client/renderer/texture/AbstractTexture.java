// Stand-in for Minecraft's AbstractTexture (official and SRG names); not the real class.
package net.minecraft.client.renderer.texture;

/** A texture the {@link TextureManager} holds. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Empty here; the game frees the texture's GPU memory.
     */
    @Override
    public void close() {
    }
}
