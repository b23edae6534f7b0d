// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

// A level's saved data by name: one instance per name, kept for the server's life.
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        T data = m_164858_(load, name);
        if (data == null) { data = create.get(); m_164855_(name, data); }
        return data;
    }
    // The kept instance of that name, or null: nothing is read from disk.
    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { return (T) cache.get(name); } // get
    public void m_164855_(String name, SavedData data) { cache.put(name, data); } // set
    // Every dirty instance written to a tag and marked clean, by name.
    public Map<String, CompoundTag> m_78151_() { // save
        Map<String, CompoundTag> out = new HashMap<>();
        cache.forEach((name, data) -> { if (data.m_77764_()) { out.put(name, data.m_7176_(new CompoundTag())); data.m_77760_(false); } });
        return out;
    }
}
