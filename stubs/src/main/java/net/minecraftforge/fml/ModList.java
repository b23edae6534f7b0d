// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The mods present: the mod itself and the ones whose stand-ins the host holds. Each version is the one its
 * mods.toml declares ("0" for a stand-in that declares none). The mod's own file is the classpath root that holds its data folder.
 */
public class ModList {
    public static final String OWN_MOD = "shadowslave";
    private static final List<String> LOADED = List.of("minecraft", "forge", OWN_MOD, "curios", "toughasnails", "jei", "geckolib",
            "sophisticatedbackpacks", "sophisticatedcore", "oreveins");
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<IModFileInfo> files = new ArrayList<>();

    private record Info(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    private ModList() {
        Map<String, String> declared = declaredVersions();
        for (String id : LOADED) mods.put(id, new ModContainer(new Info(id, id, new DefaultArtifactVersion(declared.getOrDefault(id, "0")))));
        IModFile file = new IModFile() {
            @Override public Path findResource(String... parts) {
                String name = String.join("/", parts);
                URL url = ModList.class.getClassLoader().getResource(name);
                // A resource that is not on the classpath resolves under the working folder, to a
                // path that need not exist, whereas Forge resolves it inside the mod's own file.
                if (url == null) return getFilePath().resolve(name);
                try {
                    if ("jar".equals(url.getProtocol())) {
                        try { FileSystems.newFileSystem(url.toURI(), Map.of()); } catch (FileSystemAlreadyExistsException ignored) {}
                    }
                    return Paths.get(url.toURI());
                } catch (URISyntaxException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // This returns the working folder, where Forge returns the path of the mod's own file.
            @Override public Path getFilePath() { return Paths.get("").toAbsolutePath(); }
        };
        IModInfo own = mods.get(OWN_MOD).getModInfo();
        // Only the mod's own file is listed, and it holds just that mod, while Forge lists an
        // entry for every loaded mod file.
        files.add(new IModFileInfo() {
            @Override public IModFile getFile() { return file; }
            @Override public List<IModInfo> getMods() { return List.of(own); }
        });
    }

    /** Each mod's version as the mods.toml on the classpath declares it; ${file.jarVersion} is its file's manifest Implementation-Version. */
    private static Map<String, String> declaredVersions() {
        Map<String, String> out = new HashMap<>();
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                com.electronwill.nightconfig.core.Config toml;
                try (var in = url.openStream()) { toml = new com.electronwill.nightconfig.toml.TomlParser().parse(in); }
                List<com.electronwill.nightconfig.core.Config> declared = toml.getOrElse("mods", List.of());
                for (var mod : declared) {
                    String version = mod.getOrElse("version", "0");
                    if (version.contains("${file.jarVersion}")) {
                        String jarVersion = "0";
                        try (var in = new URL(url, "MANIFEST.MF").openStream()) {
                            String v = new java.util.jar.Manifest(in).getMainAttributes().getValue("Implementation-Version");
                            if (v != null) jarVersion = v;
                        } catch (IOException ignored) { }
                        version = version.replace("${file.jarVersion}", jarVersion);
                    }
                    out.put(mod.get("modId"), version);
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    public List<IModFileInfo> getModFiles() { return Collections.unmodifiableList(files); }
    public IModFileInfo getModFileById(String modId) {
        for (IModFileInfo f : files) for (IModInfo m : f.getMods()) if (m.getModId().equals(modId)) return f;
        return null;
    }
    public List<IModInfo> getMods() { return mods.values().stream().map(ModContainer::getModInfo).toList(); }
    public int size() { return mods.size(); }
}
