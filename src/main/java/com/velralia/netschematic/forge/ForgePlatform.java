/*
 * Implements the core's Platform contract on Forge so shared code can ask for the loader name,
 * versions, the game directory and loaded mods, run work on the client thread, write the clipboard
 * and open links. Versions come from the mod list and fall back to "unknown". The client-thread
 * and clipboard methods first check for a game instance: without one, a task runs inline and a
 * copy reports false. The two executor getters hand out the shared BackgroundExecutors pools,
 * which ForgePreviewCache uses for its fetches.
 */
package com.velralia.netschematic.forge;

import com.velralia.netschematic.core.platform.BackgroundExecutors;
import com.velralia.netschematic.core.platform.Platform;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** {@link Platform} on Forge: versions and mods from the mod list, the game's client thread, clipboard and link opening. */
public final class ForgePlatform implements Platform {

    @Override
    public String loaderName() {
        return "forge";
    }

    @Override
    public String minecraftVersion() {
        return versionOf("minecraft");
    }

    @Override
    public String modVersion() {
        return versionOf(NetSchematicForge.MOD_ID);
    }

    /**
     * Shared by both version getters; when no mod file matches the id the result is the string
     * "unknown", never null.
     */
    private static String versionOf(String modId) {
        IModFileInfo file = ModList.get().getModFileById(modId);
        return file == null ? "unknown" : file.versionString();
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
     * game's execute, which ForgePreviewCache relies on to register decoded previews.
     */
    @Override
    public void executeOnClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.m_91087_();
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
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return false;
        }
        // The game's clipboard belongs to the client thread; downloads call from their own.
        if (minecraft.m_18695_()) {
            minecraft.f_91068_.m_90911_(text);
        } else {
            minecraft.execute(() -> minecraft.f_91068_.m_90911_(text));
        }
        return true;
    }

    /**
     * True only says the call returned; any RuntimeException it throws is swallowed and reported
     * as false.
     */
    @Override
    public boolean openUrl(String url) {
        try {
            Util.m_137581_().m_137646_(url);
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
