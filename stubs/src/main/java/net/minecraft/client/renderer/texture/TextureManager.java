// Stand-in for Minecraft's TextureManager (official and SRG names); not the real class.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Textures by id; registering over an id closes the texture it replaces. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** SRG name of {@link #register(ResourceLocation, AbstractTexture)}. */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        register(id, texture);
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        // Null when unregistered; the game loads such ids from resources.
        return textures.get(id);
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
