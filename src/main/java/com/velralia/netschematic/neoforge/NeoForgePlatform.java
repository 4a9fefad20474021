/*
 * Implements the core's Platform contract on NeoForge so shared code can ask for the loader name,
 * versions, the game directory and loaded mods, run work on the client thread, write the clipboard
 * and open links. The game version comes from the mod list, while this mod's version comes from
 * the container given at construction. The client-thread and clipboard methods first check for a
 * game instance: without one, a task runs inline and a copy reports false. The executor getters
 * hand out the shared BackgroundExecutors pools, which NeoForgePreviewCache uses for its fetches.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.core.platform.BackgroundExecutors;
import com.velralia.netschematic.core.platform.Platform;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** {@link Platform} on NeoForge: versions and mods from the mod list, the game's client thread, clipboard and link opening. */
public final class NeoForgePlatform implements Platform {
    static final String MOD_ID = "netschematic";

    /**
     * This mod's own container, given at construction; modVersion reads from it rather than from
     * the mod list.
     */
    private final ModContainer container;

    public NeoForgePlatform(ModContainer container) {
        this.container = container;
    }

    @Override
    public String loaderName() {
        return "neoforge";
    }

    @Override
    public String minecraftVersion() {
        // The lookup yields an Optional; without a minecraft container the result is "unknown",
        // never null.
        return ModList.get().getModContainerById("minecraft")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public String modVersion() {
        return container.getModInfo().getVersion().toString();
    }

    @Override
    public Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * With no game instance the task runs at once on the calling thread; otherwise it goes to the
     * game's execute, which NeoForgePreviewCache relies on to register decoded previews.
     */
    @Override
    public void executeOnClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            task.run();
            return;
        }
        minecraft.execute(task);
    }

    /**
     * Returns false only when there is no game; true means the text was set or queued, so on the
     * queued path the clipboard changes after this returns.
     */
    @Override
    public boolean copyToClipboard(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return false;
        }
        // The game's clipboard belongs to the client thread; downloads call from their own.
        if (minecraft.isSameThread()) {
            minecraft.keyboardHandler.setClipboard(text);
        } else {
            minecraft.execute(() -> minecraft.keyboardHandler.setClipboard(text));
        }
        return true;
    }

    /**
     * True only says openUri returned; any RuntimeException it throws is swallowed and reported as
     * false.
     */
    @Override
    public boolean openUrl(String url) {
        try {
            Util.getPlatform().openUri(url);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returned as is from BackgroundExecutors; this class neither creates nor shuts down either
     * pool.
     */
    @Override
    public ExecutorService previewExecutor() {
        return BackgroundExecutors.previews();
    }

    @Override
    public ExecutorService downloadExecutor() {
        return BackgroundExecutors.downloads();
    }
}
