package com.velralia.netschematic.fabric;

import com.velralia.netschematic.core.platform.BackgroundExecutors;
import com.velralia.netschematic.core.platform.Platform;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** {@link Platform} on Fabric: versions and mods from the loader, the game's client thread, clipboard and link opening. */
public final class FabricPlatform implements Platform
{
    static final String MOD_ID = "netschematic";

    @Override
    public String loaderName()
    {
        return "fabric";
    }

    @Override
    public String minecraftVersion()
    {
        return versionOf("minecraft");
    }

    @Override
    public String modVersion()
    {
        return versionOf(MOD_ID);
    }

    private static String versionOf(final String modId)
    {
        return FabricLoader.getInstance().getModContainer(modId)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
    }

    @Override
    public Path gameDirectory()
    {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isModLoaded(final String modId)
    {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public void executeOnClientThread(final Runnable task)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null)
        {
            task.run();
            return;
        }
        minecraft.execute(task);
    }

    @Override
    public boolean copyToClipboard(final String text)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null)
        {
            return false;
        }
        // The game's clipboard belongs to the client thread; downloads call from their own.
        if (minecraft.isSameThread())
        {
            minecraft.keyboardHandler.setClipboard(text);
        }
        else
        {
            minecraft.execute(() -> minecraft.keyboardHandler.setClipboard(text));
        }
        return true;
    }

    @Override
    public boolean openUrl(final String url)
    {
        try
        {
            Util.getPlatform().openUri(url);
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    @Override
    public ExecutorService previewExecutor()
    {
        return BackgroundExecutors.previews();
    }

    @Override
    public ExecutorService downloadExecutor()
    {
        return BackgroundExecutors.downloads();
    }
}
