// Stand-in for maven-artifact (as Forge ships it): only the members this mod calls.
package org.apache.maven.artifact.versioning;

/** A version string, compared as text. */
public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;
    public DefaultArtifactVersion(String version) { this.version = version; }
    /**
     * This stub compares the strings as text, so "1.10" sorts before "1.9"; maven-artifact
     * compares the numeric parts, putting "1.10" after.
     */
    @Override public int compareTo(ArtifactVersion o) { return version.compareTo(o.toString()); }
    @Override public boolean equals(Object o) { return o instanceof DefaultArtifactVersion d && d.version.equals(version); }
    @Override public int hashCode() { return version.hashCode(); }
    @Override public String toString() { return version; }
}
