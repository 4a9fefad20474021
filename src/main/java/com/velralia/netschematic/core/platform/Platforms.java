package com.velralia.netschematic.core.platform;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Process-wide Platform holder. An installed Platform wins; otherwise we lazily fall back
 * to {@link ServiceLoader} discovery, then to {@link Standalone}.
 */
public final class Platforms {
    private static volatile Platform installed;
    private static volatile Platform cached;

    private Platforms() {
    }

    public static synchronized void install(Platform platform) {
        if (platform == null) {
            // Explicit null rejection keeps get() from falling back silently after an install
            // call.
            throw new NullPointerException("platform");
        }
        installed = platform;
        // Clearing the cache makes the next get() pick up the new platform; holding the class lock
        // keeps a get() that is still resolving from caching its fallback over it.
        cached = null;
    }

    public static Platform get() {
        Platform local = cached;
        if (local != null) {
            return local;
        }
        synchronized (Platforms.class) {
            // Recheck under the class lock so only one thread resolves and caches.
            if (cached != null) {
                return cached;
            }
            Platform resolved = installed;
            if (resolved == null) {
                resolved = loadFromServiceLoader();
            }
            if (resolved == null) {
                resolved = new Standalone();
            }
            cached = resolved;
            return resolved;
        }
    }

    public static boolean isStandalone() {
        return get() instanceof Standalone;
    }

    private static Platform loadFromServiceLoader() {
        try {
            ServiceLoader<Platform> loader = ServiceLoader.load(Platform.class);
            List<Platform> found = new ArrayList<>(1);
            for (Platform p : loader) {
                found.add(p);
            }
            // Only the first provider found is used; any others are ignored.
            return found.isEmpty() ? null : found.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** {@code standalone} platform: best-effort defaults for a plain JVM with no Minecraft. */
    public static final class Standalone implements Platform {
        private final Path gameDir;

        public Standalone() {
            // System property netschematic.standaloneGameDir overrides the default relative "run"
            // directory.
            this(Paths.get(System.getProperty("netschematic.standaloneGameDir", "run")));
        }

        public Standalone(Path gameDir) {
            this.gameDir = gameDir.toAbsolutePath();
        }

        @Override
        public String loaderName() {
            return "standalone";
        }

        @Override
        public String minecraftVersion() {
            return "unknown";
        }

        @Override
        public String modVersion() {
            return "0.1.0-SNAPSHOT";
        }

        @Override
        public Path gameDirectory() {
            return gameDir;
        }

        @Override
        public boolean isModLoaded(String modId) {
            return false; // no host mod runtime
        }

        @Override
        public void executeOnClientThread(Runnable task) {
            // Runs inline on the calling thread; there is no client thread here.
            task.run();
        }

        @Override
        public String schematicModId() {
            return null;
        }
    }
}
