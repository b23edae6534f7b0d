// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A configured feature with where it goes; data-driven, so known by its registered id.
public class PlacedFeature {
    /**
     * Only registry ids here; the game's codec also reads and writes inline placed-feature
     * definitions, so an unregistered holder encodes rather than failing.
     */
    public static final Codec<Holder<PlacedFeature>> f_191773_ = new Codec<>() { // CODEC: a registered id
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<PlacedFeature> h) {
            return h.m_203543_().<DataResult<T>>map(k -> DataResult.success(ops.createString(k.m_135782_().toString())))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered placed feature"));
        }
        @Override public <T> DataResult<Holder<PlacedFeature>> parse(DynamicOps<T> ops, T in) {
            return ops.getStringValue(in).flatMap(id -> BuiltInRegistries.registry(Registries.PLACED_FEATURE)
                    .m_203636_(ResourceKey.m_135785_(Registries.PLACED_FEATURE, new ResourceLocation(id)))
                    .<DataResult<Holder<PlacedFeature>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown placed feature " + id)));
        }
    };
}
