/*
 * Acts as the client-only NeoForge entry, wiring the mod together at load time from the mod bus
 * and container NeoForge passes in. One NeoForgePlatform is built and installed, the core is built
 * on it, then the download tracker from the core's download index and the preview cache from the
 * core's client. The open key is registered on the mod bus and a post-tick listener on the game
 * bus. Each tick the listener drains the key's clicks and, when no screen is showing, opens
 * ScreenBlueprintBrowser with the shared core, preview cache and tracker.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.download.DownloadTracker;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The NeoForge client entry: platform, core, download tracker, preview cache and the key that opens the browser. */
@Mod(value = NeoForgePlatform.MOD_ID, dist = Dist.CLIENT)
public final class NetSchematicNeoForge {
    /** GLFW key code of N, the default key of {@code key.netschematic.open}. */
    static final int DEFAULT_OPEN_KEY = 78;

    private final NetSchematicCore core;
    private final DownloadTracker downloads;
    private final NeoForgePreviewCache previews;
    private final KeyMapping openKey =
            new KeyMapping("key.netschematic.open", DEFAULT_OPEN_KEY, "key.categories.netschematic");

    /**
     * The container goes to the platform so it can report this mod's version.
     */
    public NetSchematicNeoForge(IEventBus modBus, ModContainer container) {
        NeoForgePlatform platform = new NeoForgePlatform(container);
        // The platform is installed globally before the core is built, and the same instance then
        // goes to the core and the preview cache.
        Platforms.install(platform);
        this.core = new NetSchematicCore(platform);
        this.downloads = new DownloadTracker(core.downloadIndex());
        this.previews = new NeoForgePreviewCache(platform, core.client());
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(openKey));
        // Post is a separate event type from the tick's start, so no phase check is needed here.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> onClientTick());
    }

    private void onClientTick() {
        Minecraft client = Minecraft.getInstance();
        // Looping drains every click queued since the last tick; presses made while a screen is
        // showing are consumed here and dropped, so they do not open the browser later.
        while (openKey.consumeClick()) {
            if (client.screen == null) {
                client.setScreen(new ScreenBlueprintBrowser(core, previews, downloads));
            }
        }
    }
}
