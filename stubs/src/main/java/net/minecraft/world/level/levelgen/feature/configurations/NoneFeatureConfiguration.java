// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

// The configuration of a feature that takes none.
public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration(); // INSTANCE
    public static final Codec<NoneFeatureConfiguration> f_67815_ = new Codec<>() { // CODEC: an empty object
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoneFeatureConfiguration v) { return DataResult.success(ops.createMap(java.util.stream.Stream.empty())); }
        @Override public <T> DataResult<NoneFeatureConfiguration> parse(DynamicOps<T> ops, T in) { return DataResult.success(f_67816_); }
    };
}
