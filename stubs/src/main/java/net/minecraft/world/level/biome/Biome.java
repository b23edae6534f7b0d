// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

// A biome. The stand-in generates no terrain, so a biome is its registered identity.
public class Biome {
    // A biome list as data: "#namespace:tag", one id, or a list of ids.
    public static final Codec<HolderSet<Biome>> f_47432_ = new Codec<>() { // LIST_CODEC
        // Writes each set as an id list, tags included; Minecraft writes a tag set as
        // "#namespace:tag".
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<Biome> set) {
            List<T> ids = new ArrayList<>();
            for (Holder<Biome> h : set) h.m_203543_().ifPresent(k -> ids.add(ops.createString(k.m_135782_().toString())));
            return DataResult.success(ops.createList(ids.stream()));
        }
        @Override public <T> DataResult<HolderSet<Biome>> parse(DynamicOps<T> ops, T in) {
            // Looks ids up in the built-in registry, ignoring the ops; Minecraft takes biomes from
            // the registry the ops carry.
            Registry<Biome> reg = BuiltInRegistries.registry(Registries.f_256952_);
            DataResult<String> one = ops.getStringValue(in);
            if (one.result().isPresent() && one.result().get().startsWith("#"))
                return DataResult.success(reg.m_203431_(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(one.result().get().substring(1))))
                        .map(s -> (HolderSet<Biome>) s).orElse(new HolderSet.Named<>(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(one.result().get().substring(1))), List.of())));
            List<String> ids = new ArrayList<>();
            if (one.result().isPresent()) ids.add(one.result().get());
            else ops.getStream(in).result().ifPresent(s -> s.forEach(e -> ops.getStringValue(e).result().ifPresent(ids::add)));
            List<Holder<Biome>> holders = new ArrayList<>();
            for (String id : ids) {
                Optional<Holder.Reference<Biome>> h = reg.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)));
                if (h.isEmpty()) return DataResult.error(() -> "Unknown biome " + id);
                holders.add(h.get());
            }
            return DataResult.success(new HolderSet<>() {
                @Override public int m_203632_() { return holders.size(); }
                @Override public boolean m_203333_(Holder<Biome> holder) { return holders.contains(holder); }
                @Override public Iterator<Holder<Biome>> iterator() { return holders.iterator(); }
            });
        }
    };

    private final float temperature;
    public Biome(float temperature) { this.temperature = temperature; }
    public float m_47554_() { return temperature; } // getBaseTemperature

    // The game's biomes the stand-in holds, with their base temperatures, registered when this class loads:
    // plains (the biome of every spot nothing painted) and snowy plains (frozen: it snows there).
    private static final Holder<Biome> PLAINS = vanilla("plains", 0.8f);
    static { vanilla("snowy_plains", 0.0f); }
    private static Holder<Biome> vanilla(String id, float temperature) {
        Registry<Biome> reg = BuiltInRegistries.registry(Registries.f_256952_);
        return reg.m_263177_(Registry.register(reg, new ResourceLocation(id), new Biome(temperature)));
    }
    public static Holder<Biome> plains() { return PLAINS; }
}
