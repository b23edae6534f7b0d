// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// A level's saved data by name: one instance per name, kept for the server's life; each is read from
// <dataFolder>/<name>.dat (its "data" compound, through the load function) the first time it is asked for,
// and written back there when the server saves.
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable private final File dataFolder;

    public DimensionDataStorage(@Nullable File dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        T data = m_164858_(load, name);
        if (data == null) { data = create.get(); m_164855_(name, data); }
        return data;
    }
    // The kept instance of that name; else the one read from its file through load; else null.
    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { // get
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = read(load, name);
            cache.put(name, data);
        }
        return (T) data;
    }
    @Nullable private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        File file = file(name);
        if (file == null || !file.exists()) return null;
        // Read without data fixing; Minecraft first upgrades the tag from its DataVersion.
        try { return load.apply(NbtIo.m_128937_(file).m_128469_("data")); }
        catch (IOException | RuntimeException e) { System.err.println("Error loading saved data: " + name + ": " + e); return null; }
    }
    public void m_164855_(String name, SavedData data) { cache.put(name, data); } // set
    // Every dirty instance written to <name>.dat (as {data: ...}) and marked clean.
    public void m_78151_() { // save
        cache.forEach((name, data) -> {
            if (data == null || !data.m_77764_() || file(name) == null) return;
            CompoundTag root = new CompoundTag();
            // No DataVersion is written beside data, unlike Minecraft's SavedData.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                file(name).getParentFile().mkdirs();
                NbtIo.m_128944_(root, file(name));
            } catch (IOException e) { System.err.println("Could not save data " + name + ": " + e); }
            data.m_77760_(false);
        });
    }
    @Nullable private File file(String name) { return dataFolder == null ? null : new File(dataFolder, name + ".dat"); }
}
