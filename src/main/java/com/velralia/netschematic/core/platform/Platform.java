package com.velralia.netschematic.core.platform;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

/**
 * Narrow seam that hides loader/MC-version differences. Implementations are installed into
 * {@link Platforms}.
 */
public interface Platform {
    /** Name of the mod loader, e.g. {@code standalone}. */
    String loaderName();

    /** Minecraft version. */
    String minecraftVersion();

    /** This mod's own version. */
    String modVersion();

    /** The game directory. */
    Path gameDirectory();

    /** Defaults to {@code <gameDirectory>/config}. */
    default Path configDirectory() {
        // Derived from gameDirectory, so implementations overriding that get a matching config
        // path.
        return gameDirectory().resolve("config");
    }

    boolean isModLoaded(String modId);

    /**
     * Put {@code text} on the system clipboard. Defaults to {@code false}.
     *
     * @return whether the clipboard was actually set
     */
    default boolean copyToClipboard(String text) {
        // Callers must check the result; the default does nothing.
        return false;
    }

    /**
     * Open {@code url} in the system browser. Defaults to {@code false}.
     *
     * @return whether the browser was actually opened
     */
    default boolean openUrl(String url) {
        return false;
    }

    /** Run a task on the game client thread. */
    void executeOnClientThread(Runnable task);

    /** Shared background I/O pool — the fallback default for the derived pools below. */
    default ExecutorService backgroundExecutor() {
        // All three executor defaults end in one single-thread pool unless overridden.
        return BackgroundExecutors.shared();
    }

    /** Pool for preview/thumbnail work. Defaults to the shared I/O pool. */
    default ExecutorService previewExecutor() {
        return backgroundExecutor();
    }

    /** Pool for downloads. Defaults to the shared I/O pool. */
    default ExecutorService downloadExecutor() {
        return backgroundExecutor();
    }

    /** Which loaded schematic mod can project blueprints:
     * {@code litematica}/{@code forgematica}/{@code null}. Defaults to the loaded-mod probe
     * ({@link #isModLoaded}). */
    default String schematicModId() {
        // Litematica is checked first and wins when both mods are loaded.
        if (isModLoaded("litematica")) return "litematica";
        if (isModLoaded("forgematica")) return "forgematica";
        return null;
    }
}
