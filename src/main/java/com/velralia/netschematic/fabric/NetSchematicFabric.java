package com.velralia.netschematic.fabric;

import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.download.DownloadTracker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

/** The Fabric client entrypoint: platform, core, download tracker, preview cache and the key that opens the browser. */
public final class NetSchematicFabric implements ClientModInitializer
{
    /** GLFW key code of N, the default key of {@code key.netschematic.open}. */
    static final int DEFAULT_OPEN_KEY = 78;

    private NetSchematicCore core;
    private DownloadTracker downloads;
    private FabricPreviewCache previews;
    private KeyMapping openKey;

    @Override
    public void onInitializeClient()
    {
        final FabricPlatform platform = new FabricPlatform();
        Platforms.install(platform);
        this.core = new NetSchematicCore(platform);
        this.downloads = new DownloadTracker(core.downloadIndex());
        this.previews = new FabricPreviewCache(platform, core.client());
        this.openKey = KeyBindingHelper.registerKeyBinding(
            new KeyMapping("key.netschematic.open", DEFAULT_OPEN_KEY, "key.categories.netschematic"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (this.openKey.consumeClick())
            {
                if (client.screen == null)
                {
                    client.setScreen(new ScreenBlueprintBrowser(this.core, this.previews, this.downloads));
                }
            }
        });
    }
}
