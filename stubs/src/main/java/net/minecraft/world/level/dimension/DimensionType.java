// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

// What a dimension is like: coordinate scale, sky light, fixed time and build range.
public record DimensionType(double f_63859_, boolean f_223549_, boolean f_63856_, boolean hasFixedTime, int minY, int height, int logicalHeight) { // coordinateScale, hasSkyLight, hasCeiling
    public static final DimensionType OVERWORLD = new DimensionType(1.0, true, false, false, -64, 384, 384);
    public static final DimensionType NETHER = new DimensionType(8.0, false, true, true, 0, 256, 128);
    public static final DimensionType END = new DimensionType(1.0, false, false, true, 0, 256, 256);

    private static final java.util.Map<ResourceKey<Level>, DimensionType> KNOWN = new java.util.concurrent.ConcurrentHashMap<>();

    /** Stand-in host: the type a level gets, read from its dimension files. */
    public static void register(ResourceKey<Level> key, DimensionType type) { KNOWN.put(key, type); }

    // The type the host read for the level; otherwise the base game's three, others taken as overworld-like.
    public static DimensionType of(ResourceKey<Level> key) {
        DimensionType known = KNOWN.get(key);
        if (known != null) return known;
        return key == Level.f_46429_ ? NETHER : key == Level.f_46430_ ? END : OVERWORLD;
    }
}
