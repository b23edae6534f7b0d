// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.forgespi.locating;

public interface IModFile {
    /** The path of a resource inside the mod file (it need not exist). */
    java.nio.file.Path findResource(String... pathName);
    java.nio.file.Path getFilePath();
}
