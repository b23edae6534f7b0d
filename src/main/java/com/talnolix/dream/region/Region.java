package com.talnolix.dream.region;

import com.talnolix.dream.DreamState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A dream region: a box of the world with its own terrain builder, safety
 * rules, spawns, caches, bosses, hazards and travel gates.
 */
public abstract class Region {

    private final ResourceLocation id;

    protected Region(ResourceLocation id) {
        this.id = id;
    }

    public final ResourceLocation id() {
        return id;
    }

    /** Display-name lang key, derived from the id. */
    public String nameKey() {
        // Example: an id of ns:path gives region.ns.path.
        return "region." + id.m_135827_() + "." + id.m_135815_();
    }

    // --- the region's box in world coordinates (max exclusive) ------------------

    public abstract int minX();

    public abstract int minZ();

    public abstract int maxX();

    public abstract int maxZ();

    /** True when a position sits inside the box. */
    public boolean contains(double x, double z) {
        // Min is inclusive and max is exclusive on both axes.
        return x >= minX() && x < maxX() && z >= minZ() && z < maxZ();
    }

    /** Inside the box grown by margin on every side. */
    public boolean near(double x, double z, double margin) {
        return x >= minX() - margin && x < maxX() + margin
                && z >= minZ() - margin && z < maxZ() + margin;
    }

    /** True when a 32-block tile touches the box. */
    public final boolean tileInRange(int tx, int tz) {
        // floorDiv rounds toward negative infinity, and max - 1 turns the exclusive bound
        // inclusive. Example: minX = -40 gives tile -2, and maxX = 64 gives tile 1.
        return tx >= Math.floorDiv(minX(), 32) && tx <= Math.floorDiv(maxX() - 1, 32)
                && tz >= Math.floorDiv(minZ(), 32) && tz <= Math.floorDiv(maxZ() - 1, 32);
    }

    /** Save name, derived from the id. */
    public String saveName() {
        // Example: ns:path gives ns_region_path.
        return id.m_135827_() + "_region_" + id.m_135815_();
    }

    /** Salt for the region's seeded decisions. */
    public abstract long seedSalt();

    /** Terrain builder for this region. */
    public abstract RegionBuilder builder(ServerLevel dream, RegionWorld world);

    // --- the vertical band this region's terrain spans --------------------------

    public int clearFromY() { return 40; }

    public int clearToY() { return 160; }

    /** The region's biome, or null. */
    @Nullable
    public ResourceKey<Biome> biome() {
        return null;
    }

    /** Zone label for a column. */
    public abstract String zone(int x, int z);

    /** Whether a position counts as safe ground. */
    public abstract boolean isSafe(double x, double y, double z);

    /** Whether creatures are kept out of this region. */
    public boolean banishesCreatures() { return false; }

    /** A guard post: position, counts per rank, and range. */
    public record GuardPost(BlockPos at, int awakened, int transcendent, int range) { }

    public List<GuardPost> guardPosts() { return List.of(); }

    /** Number of loot caches, and the tables a cache draws from. */
    public int cacheCount() { return 0; }

    public List<ResourceLocation> cacheTables() { return List.of(); }

    /** Whether a loot cache may land in this column; defaults to anywhere in the box. */
    public boolean cacheColumn(int x, int z) { return contains(x, z); }

    /** Region upkeep hook; does nothing by default. */
    public void upkeep(ServerLevel level) { }

    /** Whether a block is shielded from change. */
    public boolean isProtected(BlockPos pos) { return false; }

    /** Whether block placement is refused at pos. */
    public boolean blocksPlacement(BlockPos pos) { return false; }

    /** Region spawn-event hook; returns false by default. */
    public boolean spawnEvent(ServerLevel level) { return false; }

    /** The named area at a position, or null. */
    @Nullable
    public String area(double x, double y, double z) { return null; }

    /** Whether a column lies in the named area. */
    public boolean inArea(String area, int cubeX, int cubeZ) { return false; }

    /** Spawn caps by day and night; default to the table's own. */
    public int dayCap(RegionSpawns.Table spawns) { return spawns.dayCap(); }

    public int nightCap(RegionSpawns.Table spawns) { return spawns.nightCap(); }

    /** Where a traveller arrives. */
    public abstract Vec3 arrival();

    /** The facing a traveller arrives with. */
    public float arrivalYaw() { return 180f; }

    /** Travel gates out of this region. */
    public List<Waygate> waygates() { return List.of(); }

    /** Bosses in this region's arenas. */
    public List<RegionBoss> bosses() { return List.of(); }

    /** Hazards in this region. */
    public List<RegionHazard> hazards() { return List.of(); }

    /** Per-second hook for a player in the region; does nothing by default. */
    public void secondTick(ServerPlayer sp,
            DreamState st) {
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
