// Stand-in for NeoForge's IModInfo (a mod's entry from neoforge.mods.toml); not the real interface.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * NeoForge's IModInfo has many more members, such as getNamespace.
 */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
