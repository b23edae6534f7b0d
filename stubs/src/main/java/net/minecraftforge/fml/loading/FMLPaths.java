// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Folders under the run folder: system property "forge.runDir", default ./run. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    FMLPaths(String relative) { this.relative = relative; }

    public Path get() {
        Path root = Paths.get(System.getProperty("forge.runDir", "run")).toAbsolutePath().normalize();
        Path p = relative.isEmpty() ? root : root.resolve(relative);
        try { Files.createDirectories(p); } catch (IOException e) { throw new UncheckedIOException(e); }
        return p;
    }
}
