// Stand-in for Forge's ModList; not the real class.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The mods the launcher loaded, by mod id, with their versions. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> files = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return files.containsKey(modId);
    }

    /** The file of the mod {@code modId}, or null when no such mod is loaded. */
    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    /** Launcher side: records a loaded mod and its version. */
    public void add(String modId, String version) {
        files.put(modId, () -> version);
    }
}
