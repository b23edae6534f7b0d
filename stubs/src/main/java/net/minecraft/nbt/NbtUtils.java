// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class NbtUtils {
    public static IntArrayTag m_129226_(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public static UUID m_129233_(Tag t) {
        if (!(t instanceof IntArrayTag a) || a.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + (t instanceof IntArrayTag a2 ? a2.size() : -1) + ".");
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
    public static CompoundTag m_129224_(BlockPos p) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", p.m_123341_()); t.m_128405_("Y", p.m_123342_()); t.m_128405_("Z", p.m_123343_());
        return t;
    }
    // A block state as {Name: id, Properties: {name: value}}.
    public static CompoundTag m_129202_(net.minecraft.world.level.block.state.BlockState state) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (java.util.Map.Entry<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> e : values.entrySet())
                props.m_128359_(e.getKey().m_61708_(), valueName(e.getKey(), e.getValue()));
            t.m_128365_("Properties", props);
        }
        return t;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
    // Reads what m_129202_ wrote; an unknown block gives air, unknown properties keep their defaults.
    public static net.minecraft.world.level.block.state.BlockState m_247651_(net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blocks, CompoundTag t) {
        // A Name that fails to parse gives air here; vanilla uses the ResourceLocation
        // constructor, which throws.
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(t.m_128461_("Name"));
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.level.block.Block>> ref = id == null ? java.util.Optional.empty()
                : blocks.m_254902_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.BLOCK, id));
        if (ref.isEmpty()) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.level.block.state.BlockState state = ref.get().m_203334_().m_49966_();
        if (t.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = t.m_128469_("Properties");
            for (net.minecraft.world.level.block.state.properties.Property<?> p : state.m_61147_())
                if (props.m_128425_(p.m_61708_(), Tag.TAG_STRING)) state = withValue(state, p, props.m_128461_(p.m_61708_()));
        }
        return state;
    }
    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState withValue(
            net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String name) {
        java.util.Optional<T> v = p.m_6215_(name);
        return v.isPresent() ? s.m_61124_(p, v.get()) : s;
    }
    public static BlockPos m_129239_(CompoundTag t) { return new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")); }

    // True when every part of a is found in b (lists: each element of a somewhere in b when partial).
    public static boolean m_129235_(Tag a, Tag b, boolean partialLists) {
        if (a == b || a == null) return true;
        if (b == null || a.getClass() != b.getClass()) return false;
        if (a instanceof CompoundTag ca) {
            CompoundTag cb = (CompoundTag) b;
            for (String k : ca.m_128431_()) if (!m_129235_(ca.m_128423_(k), cb.m_128423_(k), partialLists)) return false;
            return true;
        }
        if (a instanceof ListTag la && partialLists) {
            ListTag lb = (ListTag) b;
            if (la.isEmpty()) return lb.isEmpty();
            for (Tag x : la) {
                boolean found = false;
                for (Tag y : lb) if (m_129235_(x, y, true)) { found = true; break; }
                if (!found) return false;
            }
            return true;
        }
        return a.equals(b);
    }
}
