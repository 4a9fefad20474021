package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.http.HttpResponse;
import com.velralia.netschematic.core.platform.Platform;
import com.velralia.netschematic.ui.render.TextureHandle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preview textures by blueprint version. {@link #get} never blocks: the first call for a version
 * queues one fetch on the preview executor; the decoded image becomes a texture on the client
 * thread. Fetches in flight and failed ones are remembered, so each version is fetched once.
 */
public final class NeoForgePreviewCache {
    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Previews");

    private final Platform platform;
    /**
     * Volatile because get and fetch read it on different threads, and fetch compares the client
     * it captured against it.
     */
    private volatile McsClient client;
    private final Map<String, Texture> textures = new ConcurrentHashMap<>();
    /**
     * Holds a key from the moment get claims it until the texture is registered or the fetch
     * fails, so a version never has two fetches at once.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * A key stays here, and is not fetched again, until updateClient clears the set.
     */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    public NeoForgePreviewCache(Platform platform, McsClient client) {
        this.platform = platform;
        this.client = client;
    }

    /** Fetches with this client from now on; earlier failures may be tried again. */
    public void updateClient(McsClient next) {
        this.client = next;
        failed.clear();
    }

    /** The texture of a version's preview, or null while it loads or when it failed. */
    public TextureHandle get(String blueprintId, int versionNumber) {
        if (blueprintId == null || blueprintId.isEmpty()) {
            return null;
        }
        // Blueprint "abc" at version 3 gives the key "abc#3".
        String key = blueprintId + "#" + versionNumber;
        Texture ready = textures.get(key);
        // Adding to pending is the claim: only the caller that adds the key queues a fetch. Every
        // other caller gets null until the texture is registered.
        if (ready != null || failed.contains(key) || !pending.add(key)) {
            return ready;
        }
        // Captured so that a failure counts only if the client was not replaced while the fetch
        // ran.
        McsClient using = client;
        try {
            platform.previewExecutor().execute(() -> fetch(using, key, blueprintId, versionNumber));
        } catch (RejectedExecutionException e) {
            pending.remove(key);
            failed.add(key);
        }
        return null;
    }

    private void fetch(McsClient using, String key, String blueprintId, int versionNumber) {
        NativeImage image;
        try (HttpResponse response = using.openVersionPreview(blueprintId, versionNumber)) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.status());
            }
            byte[] bytes;
            try (InputStream in = response.body()) {
                bytes = in.readAllBytes();
            }
            image = NativeImage.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            LOG.debug("预览加载失败 {} v{}: {}", blueprintId, versionNumber, e.toString());
            // A failure under a replaced client is not recorded, so the new client gets its own
            // try.
            if (using == client) {
                failed.add(key);
            }
            pending.remove(key);
            return;
        }
        // The key stays pending until register runs, so no second fetch can start in between.
        platform.executeOnClientThread(() -> register(key, blueprintId, versionNumber, image));
    }

    /** On the client thread: turns the decoded image into a registered texture. */
    private void register(String key, String blueprintId, int versionNumber, NativeImage image) {
        ResourceLocation id = textureId(blueprintId, versionNumber);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
        textures.put(key, new Texture(id, image.getWidth(), image.getHeight()));
        pending.remove(key);
    }

    /** Resource paths allow only [a-z0-9/._-]; the hash keeps ids that differ in case apart. */
    static ResourceLocation textureId(String blueprintId, int versionNumber) {
        // "Ab C" at version 2 gives "preview/ab_c_", then the hex of its hash code, then "_2", so
        // "AB C" gets a different id.
        return ResourceLocation.fromNamespaceAndPath(NeoForgePlatform.MOD_ID, "preview/"
            + blueprintId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_")
            + "_" + Integer.toHexString(blueprintId.hashCode()) + "_" + versionNumber);
    }

    /** A registered preview texture and its size in pixels. */
    static final class Texture implements TextureHandle {
        final ResourceLocation id;
        final int width;
        final int height;

        Texture(ResourceLocation id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }
    }
}
