// Stand-in for Maven's ArtifactVersion, the type NeoForge's IModInfo gives a mod version as; not the real interface.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
    /** The version as written in the metadata, e.g. {@code 1.0.0}. */
    @Override
    String toString();
}
