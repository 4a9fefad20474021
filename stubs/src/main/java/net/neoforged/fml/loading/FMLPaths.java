// Stand-in for NeoForge's FMLPaths (the game directory the loader was started in); not the real class.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /**
     * Only GAMEDIR here; NeoForge's FMLPaths also has MODSDIR, CONFIGDIR and more.
     */
    GAMEDIR;

    private static volatile Path gameDir = Paths.get("").toAbsolutePath();

    /** Stand-in only: the launcher sets the game directory from its argument. */
    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir;
    }
}
