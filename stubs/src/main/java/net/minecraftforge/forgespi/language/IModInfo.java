// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: what a mod declares about itself.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
