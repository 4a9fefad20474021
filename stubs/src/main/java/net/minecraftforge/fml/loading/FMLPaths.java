// Stand-in for Forge's FMLPaths; not the real class.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Well-known paths of the running game, set by the launcher from the game directory. */
public enum FMLPaths {
    /**
     * Only GAMEDIR exists here; Forge's FMLPaths also has MODSDIR, CONFIGDIR and others.
     */
    GAMEDIR;

    private Path path;

    /** Launcher side: the game directory given on the command line. */
    public static void loadAbsolutePaths(Path rootPath) {
        GAMEDIR.path = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        if (path == null) {
            throw new IllegalStateException("FMLPaths not loaded");
        }
        return path;
    }
}
