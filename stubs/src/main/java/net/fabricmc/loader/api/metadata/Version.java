// Stand-in for Fabric Loader's Version; not the real interface.
package net.fabricmc.loader.api.metadata;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
