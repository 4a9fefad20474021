// Stand-in for Fabric Loader's ModMetadata; not the real interface.
package net.fabricmc.loader.api.metadata;

/** What a mod's metadata file says about it. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
