// Stand-in for maven-artifact (as Forge ships it): only the members this mod calls.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion extends Comparable<ArtifactVersion> {
}
