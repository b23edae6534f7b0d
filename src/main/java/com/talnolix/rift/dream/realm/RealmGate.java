/*
 * Places each realm gate at a point on a ring around the world origin, fixed by the world seed,
 * the gate and a cycle number. column() hashes seed ^ salt(cycle) into an angle and a distance
 * between minD and maxD. columnFor() retries salted candidates until the biome there passes the
 * gate's search mode, then caches the result. yFor() draws a height from a third hash of the same
 * salted seed, and isOpen() limits VESPER to a night window.
 */
package com.talnolix.rift.dream.realm;

import com.talnolix.rift.dream.Noise;
import com.talnolix.rift.dream.front.FrontRegion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public enum RealmGate {
    LIGHT("light", FrontRegion.LIGHT, Level.f_46428_, 1200, 5000, 250, false, 0),
    SHADOW("shadow", FrontRegion.SHADOW, Level.f_46428_, 1000, 4000, 100, true, 0),
    DIVINE("divine", FrontRegion.DIVINE, Level.f_46428_, 1500, 5000, 250, false, 0),
    DEMONIC("demonic", FrontRegion.DEMONIC, Level.f_46429_, 500, 1500, 100, true, 0),
    ATLANTIS("atlantis", FrontRegion.ATLANTIS, Level.f_46428_, 1500, 6000, 250, true, 1),
    VESPER("vesper", FrontRegion.VESPER, Level.f_46428_, 1000, 4500, 250, false, 2),
    FROST("frost", FrontRegion.FROST, Level.f_46428_, 1200, 5000, 250, false, 3);

    /** Biome search mode: 0 none, 1 must match a biome tag, 2 must avoid two tags, 3 as 2 and also cold. */
    public final int search;

    public final String key;
    public final FrontRegion region;
    public final ResourceKey<Level> dim;
    /**
     * Ring bounds in blocks; a hash of 0.5 on LIGHT gives a distance of 1200 + 0.5 * 3800 = 3100.
     */
    public final int minD;
    public final int maxD;
    public final int round;
    public final boolean sealed;

    RealmGate(String key, FrontRegion region, ResourceKey<Level> dim, int minD, int maxD, int round, boolean sealed,
            int search) {
        this.key = key; this.region = region; this.dim = dim;
        this.minD = minD; this.maxD = maxD; this.round = round; this.sealed = sealed; this.search = search;
    }

    /** Cached results of the expensive biome search, keyed by seed+gate+cycle. */
    private static final Map<String, BlockPos> CACHE = new HashMap<>();

    /**
     * ordinal() + 1 keeps the gate term nonzero for LIGHT, and the cycle term changes the salt
     * from one cycle to the next; LIGHT in cycle 0 salts with 31249.
     */
    private long salt(int cycle) {
        return (31249L * (ordinal() + 1)) ^ (cycle * 0x9E3779B97F4A7C15L);
    }

    /** Unchecked column. */
    public BlockPos column(long seed, int cycle) {
        // y stays 0. A hash of 0.25 gives an angle of pi/2, so a distance of 3100 rounds to (0, 0,
        // 3100).
        long s = seed ^ salt(cycle);
        double a = Noise.hash(s, 1, 7) * Math.PI * 2;
        double d = minD + Noise.hash(s, 2, 8) * (maxD - minD);
        return new BlockPos((int) Math.round(Math.cos(a) * d), 0, (int) Math.round(Math.sin(a) * d));
    }

    /** Biome-searched column: tries up to 300 candidates until the biome fits the search mode,
     *  falling back to the plain column. Gates without a search return the plain column.
     *  Cached per seed+gate+cycle. */
    public BlockPos columnFor(ServerLevel overworld, long seed, int cycle) {
        if (search == 0) return column(seed, cycle);
        // Only searched gates reach the cache, and the seed in the key keeps different worlds
        // apart.
        String key = seed + ":" + ordinal() + ":" + cycle;
        BlockPos hit = CACHE.get(key);
        if (hit != null) return hit;
        BlockPos pick = null;
        for (int k = 0; k < 300 && pick == null; k++) {
            // For k = 0 the extra term is zero, so the first candidate is exactly column(); later
            // k values try other points on the same ring.
            long s = seed ^ salt(cycle) ^ (k * -4417276706812531889L);
            double a = Noise.hash(s, 1, 7) * Math.PI * 2;
            double d = minD + Noise.hash(s, 2, 8) * (maxD - minD);
            int x = (int) Math.round(Math.cos(a) * d);
            int z = (int) Math.round(Math.sin(a) * d);
            Holder<Biome> biome =
                    overworld.m_204166_(new BlockPos(x, search == 1 ? 40 : 70, z));
            boolean ok = search == 1 ? biome.m_203656_(BiomeTags.f_207602_)
                    : search == 3 ? (!biome.m_203656_(BiomeTags.f_207603_) && !biome.m_203656_(BiomeTags.f_207605_)
                        && biome.m_203334_().m_47554_() <= 0.15F)
                    : (!biome.m_203656_(BiomeTags.f_207603_)
                        && !biome.m_203656_(BiomeTags.f_207605_));
            if (ok) pick = new BlockPos(x, 0, z);
        }
        if (pick == null) pick = column(seed, cycle);
        // Clears everything past 200 entries to bound memory; dropped keys are searched again on
        // the next call.
        if (CACHE.size() > 200) CACHE.clear();
        CACHE.put(key, pick);
        return pick;
    }

    /** Vesper opens only at night (day time 12800-23200). */
    public boolean isOpen(ServerLevel level) {
        if (this != VESPER) return true;
        // Day time 30000 wraps to 6000, which is closed; both bounds are inclusive.
        long t = level.m_46468_() % 24000L;
        return t >= 12800L && t <= 23200L;
    }

    /** Explicit Y for the shadow, divine and demonic gates; -1 for the rest. */
    public int yFor(long seed, int cycle) {
        // A hash of 0.5 gives SHADOW -34, DIVINE 250 and DEMONIC 57, since the int cast truncates.
        double h = Noise.hash(seed ^ salt(cycle), 3, 9);
        return switch (this) {
            case SHADOW -> -48 + (int) (h * 28);
            case DIVINE -> 235 + (int) (h * 30);
            case DEMONIC -> 40 + (int) (h * 35);
            default -> -1;
        };
    }

    /** Exit gate id of this gate's region. */
    public String exitGateId() { return region.exitGateId(); }

    public static RealmGate byExit(String id) {
        // Returns the first gate in declaration order whose region exit id matches, else null.
        for (RealmGate g : values()) if (g.exitGateId().equals(id)) return g;
        return null;
    }
}
