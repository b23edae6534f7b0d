package com.talnolix.dream.steppe;

import com.talnolix.TalnoLix;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.forge.FallenSet;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Whitewind's timing math: phase, countdown and bearing, all derived
 * from the day time. Each gale blows from one of eight octants. The storm
 * itself is the registered {@link WhitewindHazard}.
 */
public final class Whitewind {

    private Whitewind() {}

    public enum Phase { CALM, RISING, GALE }

    /** [start, end) in day-ticks. Two gales a day; each falls within one
     *  half-day, so it keeps one bearing throughout. */
    private static final int[][] GALES = {{3000, 5400}, {15000, 18000}};
    /** How long the RISING phase lasts before a gale. */
    private static final int WARNING = 1200;

    // ---- Bearing: a pure function of the day and half-day, so every
    // caller agrees from the clock alone. ----

    /** The eight octants, clockwise from north. */
    private static final String[] DIRECTIONS = {"north", "north_east", "east",
            "south_east", "south", "south_west", "west", "north_west"};

    /** The octant the wind blows from, fixed per (day, half-day). */
    public static int fromDirection(long dayTime) {
        long day = Math.floorDiv(dayTime, 24000L);
        int t = (int) Math.floorMod(dayTime, 24000L);
        // The split at 10000 falls between the two gales, separating their bearings.
        int half = t >= 10_000 ? 1 : 0;
        // floorMod keeps the octant in 0..7 even for a negative hash.
        return (int) Math.floorMod(RegionBuilder
                .hash(SteppeLayout.SHAPE_SEED,
                        (int) day, half, 33), 8L);
    }

    /** The name of the current octant. */
    public static String directionKey(long dayTime) {
        return DIRECTIONS[fromDirection(dayTime)];
    }

    /** Unit vector toward which the gale blows (x = east, z = south). */
    public static double[] blowsToward(long dayTime) {
        double angle = fromDirection(dayTime) * Math.PI / 4.0;
        // Octant 0 (from the north) gives (0, 1), blowing toward +z, which is south.
        return new double[] {-Math.sin(angle), Math.cos(angle)};
    }

    /** Is the player standing in the open against the blow? Open sky over
     *  the head and no solid block within three blocks upwind, at eye or
     *  knee height. */
    public static boolean exposed(Level level,
                                  Player player) {
        BlockPos head = BlockPos.m_274561_(
                player.m_20185_(), player.m_20188_(), player.m_20189_());
        // No sky above the head means sheltered, and the upwind scan is skipped.
        if (!level.m_45527_(head)) return false;
        BlockPos.MutableBlockPos pos =
                new BlockPos.MutableBlockPos();
        // Look upwind, against the blow.
        double[] to = blowsToward(level.m_46468_());
        for (int k = 1; k <= 3; k++) {
            // Steps back along the blow, toward where the wind comes from.
            double x = player.m_20185_() - to[0] * k, z = player.m_20189_() - to[1] * k;
            for (double y : new double[] {player.m_20188_(), player.m_20186_() + 0.5}) {
                pos.m_122169_(x, y, z);
                if (level.m_8055_(pos).m_60804_(level, pos)) return false;
            }
        }
        return true;
    }

    /** Wearing the Steppewalker set, or carrying the strider horn memory,
     *  shields the player from the wind. */
    public static boolean windProof(Player player) {
        if (FallenSet.STEPPEWALKER.worn(player)) return true;
        SoulData data =
                SoulDataHelper.get(player).orElse(null);
        // A player with no soul data cannot carry the horn.
        if (data == null) return false;
        MemoryEntry horn = data.findMemory(STRIDER_HORN);
        return horn != null && Memories.isPresent(player, horn);
    }

    public static Phase phase(long dayTime) {
        int t = (int) Math.floorMod(dayTime, 24000L);
        for (int[] g : GALES) {
            // Gale is checked before rising for each window, so an overlap would read as gale.
            if (t >= g[0] && t < g[1]) return Phase.GALE;
            if (t >= g[0] - WARNING && t < g[0]) return Phase.RISING;
        }
        return Phase.CALM;
    }

    /** Ticks until the next edge (rising→gale→calm), for the HUD countdown. */
    public static int ticksUntilChange(long dayTime) {
        int t = (int) Math.floorMod(dayTime, 24000L);
        int best = Integer.MAX_VALUE;
        for (int[] g : GALES) {
            for (int edge : new int[] {g[0] - WARNING, g[0], g[1]}) {
                // floorMod wraps past midnight; edges already at t give 0 and are skipped, so the
                // next day's edge is taken.
                int d = Math.floorMod(edge - t, 24000);
                if (d > 0) best = Math.min(best, d);
            }
        }
        return best;
    }

    // ---- The horn ----

    /** The memory that shields its bearer from the wind. */
    public static final ResourceLocation STRIDER_HORN = TalnoLix.id("strider_horn");

}
