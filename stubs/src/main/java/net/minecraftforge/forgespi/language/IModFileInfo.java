// Stand-in for Forge's IModFileInfo; not the real interface.
package net.minecraftforge.forgespi.language;

/** A loaded mod file as seen through {@code ModList}. */
public interface IModFileInfo {
    /** The file's version as declared in its metadata. */
    String versionString();
}
