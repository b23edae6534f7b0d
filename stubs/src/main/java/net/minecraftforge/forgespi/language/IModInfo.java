// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
    String getDisplayName();
    org.apache.maven.artifact.versioning.ArtifactVersion getVersion();
}
