// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;

/** One registered config: its spec, mod, type and TOML file. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId, fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type; this.spec = spec; this.modId = modId; this.fileName = fileName;
    }
    public ModConfig(Type type, IConfigSpec<?> spec, String modId) { this(type, spec, modId, modId + "-" + type.extension() + ".toml"); }

    public Type getType() { return type; }
    public IConfigSpec<?> getSpec() { return spec; }
    public String getModId() { return modId; }
    public String getFileName() { return fileName; }
    public CommentedConfig getConfigData() { return configData; }
    public Path getFullPath() { return configData == null ? null : configData.getNioPath(); }

    /** Reads (or creates) the TOML file in the folder and hands it to the spec, which corrects it against its defaults. */
    public void load(Path folder) {
        try {
            Files.createDirectories(folder);
            // Unlike Forge, the file gets no autosave or file watcher, so edits on disk fire no
            // Reloading event, and a file that fails to parse throws here instead of being backed
            // up and recreated.
            CommentedFileConfig data = CommentedFileConfig.builder(folder.resolve(fileName), TomlFormat.instance())
                    .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
            data.load();
            configData = data;
            spec.acceptConfig(data);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    public void save() { if (configData != null) configData.save(); }
    public void unload() {
        if (configData == null) return;
        configData.save();
        configData.close();
        spec.acceptConfig(null);
        configData = null;
    }
}
