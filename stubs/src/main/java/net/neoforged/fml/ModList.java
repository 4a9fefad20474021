// Stand-in for NeoForge's ModList (which mods are loaded); not the real class.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    /**
     * Empty before of(); NeoForge's get() gives null then.
     */
    private static volatile ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) {
            mods.put(container.getModId(), container);
        }
    }

    public static ModList get() {
        return instance;
    }

    /** Stand-in only: the launcher records the mods it read from the metadata files. */
    public static ModList of(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
