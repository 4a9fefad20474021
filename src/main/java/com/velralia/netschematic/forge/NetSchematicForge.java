/*
 * Wires the mod together on Forge at load time: one ForgePlatform is built and installed, the core
 * is built on it, then the download tracker from the core's download index and the preview cache
 * from the core's client. The open key is registered on the mod event bus and a client tick
 * listener on the game bus. At each tick end the listener drains the key's clicks and, when no
 * screen is showing, opens ScreenBlueprintBrowser with the shared core, preview cache and tracker.
 */
package com.velralia.netschematic.forge;

import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.download.DownloadTracker;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The Forge mod class: platform, core, download tracker, preview cache and the key that opens the browser. */
@Mod(NetSchematicForge.MOD_ID)
public final class NetSchematicForge {

    /**
     * Also the namespace of preview texture ids and the id ForgePlatform reads this mod's version
     * by.
     */
    static final String MOD_ID = "netschematic";
    /** GLFW key code of N, the default key of {@code key.netschematic.open}. */
    static final int DEFAULT_OPEN_KEY = 78;

    private final NetSchematicCore core;
    private final DownloadTracker downloads;
    private final ForgePreviewCache previews;
    private final KeyMapping openKey =
            new KeyMapping("key.netschematic.open", DEFAULT_OPEN_KEY, "key.categories.netschematic");

    public NetSchematicForge() {
        ForgePlatform platform = new ForgePlatform();
        // The platform is installed globally before the core is built, and the same instance then
        // goes to the core and the preview cache.
        Platforms.install(platform);
        this.core = new NetSchematicCore(platform);
        this.downloads = new DownloadTracker(core.downloadIndex());
        this.previews = new ForgePreviewCache(platform, core.client());
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class,
                event -> event.register(openKey));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class,
                this::onClientTick);
    }

    private void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a start and an end phase; acting only on END keeps the key from
        // being handled twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Looping drains every click queued since the last tick; presses made while f_91080_ is
        // non-null are consumed here and dropped, so they do not open the browser later.
        while (openKey.m_90859_()) {
            if (minecraft.f_91080_ == null) {
                minecraft.m_91152_(new ScreenBlueprintBrowser(core, previews, downloads));
            }
        }
    }
}
