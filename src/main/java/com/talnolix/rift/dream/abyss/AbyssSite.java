package com.talnolix.rift.dream.abyss;

import com.talnolix.rift.RiftConfig;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Picks the Abyss site from the world seed and spawn, and builds it. */
public final class AbyssSite {

    public static final int PLATFORM_R = 13;
    /** X offset of the portal arch from the site centre. */
    public static final int ARCH_DX = -20;

    private AbyssSite() {}

    private static BlockState state(Block block) {
        return block.m_49966_();
    }

    // --- target selection: one deterministic ring position around the level's spawn ---

    /** The site's XZ, derived from the world seed and the configured distance from spawn. */
    public static BlockPos target(ServerLevel level) {
        // Rotating the seed-derived angle around spawn keeps the site the same for a given seed,
        // spawn and distance, so a re-pick after a timeout targets the same XZ.
        BlockPos spawn = level.m_220360_();
        // The seed is XORed with a fixed salt before seeding, so this angle stream stays apart
        // from other uses of the raw seed; the angle lies in [0, 2π).
        double angle = new Random(level.m_7328_() ^ 0xab155aL).nextDouble() * Math.PI * 2.0;
        int distance = RiftConfig.ABYSS_DISTANCE.get();
        // Rounding, not truncation, keeps the point on the ring; for example distance 1000 at
        // angle π/2 gives dx 0, dz 1000.
        return new BlockPos(spawn.m_123341_() + (int) Math.round(Math.cos(angle) * distance),
                0,
                spawn.m_123343_() + (int) Math.round(Math.sin(angle) * distance));
    }

    // --- forcing + deferral: chunks are force-loaded until the whole site is generated, then released ---

    /** The chunk box the platform, arch and bridge cover, measured from the site XZ. */
    private static void force(ServerLevel level, int x, int z, boolean on) {
        // X runs from 32 west to 18 east, covering the arch at -20 plus its markers and deck, and
        // the disc radius 14; Z covers ±18. The same box must be used in ready() and for release,
        // or chunks stay forced.
        for (int cx = (x - 32) >> 4; cx <= (x + 18) >> 4; cx++)
            for (int cz = (z - 18) >> 4; cz <= (z + 18) >> 4; cz++) level.m_8602_(cx, cz, on);
    }

    private static boolean ready(ServerLevel level, int x, int z) {
        for (int cx = (x - 32) >> 4; cx <= (x + 18) >> 4; cx++)
            for (int cz = (z - 18) >> 4; cz <= (z + 18) >> 4; cz++)
                if (level.m_7726_().m_7131_(cx, cz) == null) return false;
        return true;
    }

    // the first pick is remembered and force-loaded; later calls only wait for readiness,
    // and the build runs once, on the call where the site is fully generated
    private static boolean picked;
    private static int pickX, pickZ;
    private static long pickedAt;   // server game time when the site was picked
    private static ServerLevel pickLevel;   // the level the current pick was forced in

    /** Force-load the (deterministic) site and build once it is fully generated. False while still waiting -
     * the caller keeps retrying. */
    public static boolean prepare(ServerLevel level, AbyssWorld data) {
        if (picked && pickLevel != level) {
            // a pick from another level or an earlier server run is dropped; its chunks are
            // released while that server is still the running one
            if (pickLevel.m_7654_() == level.m_7654_()) force(pickLevel, pickX, pickZ, false);
            picked = false;
            pickLevel = null;
        }
        if (!picked) {
            BlockPos t = target(level);
            pickX = t.m_123341_();
            pickZ = t.m_123343_();
            picked = true;
            pickLevel = level;
            pickedAt = level.m_46467_();
            force(level, pickX, pickZ, true);
            // Returning false on the pick tick gives the forced chunks time to generate before the
            // readiness check.
            return false;   // chunks generate over the following ticks
        }
        // ~3 min at 20tps: if the site still isn't generated, stop force-loading
        // and reset so a later call re-picks and re-forces
        if (level.m_46467_() - pickedAt > 3600) {
            force(level, pickX, pickZ, false);
            picked = false;
            pickLevel = null;
            return false;
        }
        if (!ready(level, pickX, pickZ)) return false;
        // Minus one puts the platform surface level with the top non-leaf block, so the disc
        // replaces the ground it sits on.
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pickX, pickZ) - 1;
        data.built = true;
        data.sx = pickX;
        // keep the platform at least 8 blocks above the level's minimum height
        data.sy = Math.max(level.m_141937_() + 8, y);
        data.sz = pickZ;
        // Marking the data dirty makes the new site position be written on the next save.
        data.m_77762_();
        // The build runs while the chunks are still forced; the release must follow it, not come
        // before.
        build(level, data);
        // release the forced chunks once the site is built
        force(level, pickX, pickZ, false);
        picked = false;
        pickLevel = null;
        return true;
    }

    // --- build ---

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // Flag 18 combines 16 and 2: send the change to clients but skip neighbour shape updates,
        // so placing many blocks does not cascade updates.
        level.m_7731_(new BlockPos(x, y, z), state, 18);
    }

    /** Deterministic noise in [0,1] for one surface cell. */
    private static double hash(int x, int z, int salt) {
        // The 64-bit multiplies wrap on overflow by design; only the low 16 bits are kept, giving
        // 0 to 65535 mapped onto [0,1].
        long h = x * 73856093L ^ z * 19349663L ^ salt * 83492791L;
        h ^= h >>> 13;
        h *= 25214903917L;
        h ^= h >>> 17;
        return (h & 0xFFFFL) / 65535.0;
    }

    public static void build(ServerLevel level, AbyssWorld data) {
        int sx = data.sx, sy = data.sy, sz = data.sz;
        BlockState air = state(Blocks.f_50016_);

        // platform: a disc with the space above it cleared
        for (int dx = -PLATFORM_R - 1; dx <= PLATFORM_R + 1; dx++)
            for (int dz = -PLATFORM_R - 1; dz <= PLATFORM_R + 1; dz++) {
                double radius = Math.sqrt(dx * dx + dz * dz);
                // The extra half block rounds the rim out: a cell at dx 13, dz 1 (radius 13.04)
                // stays inside.
                if (radius > PLATFORM_R + 0.5) continue;   // outside the disc
                for (int y = sy + 1; y <= sy + 12; y++) set(level, sx + dx, y, sz + dz, air);
                // fill the underside down to solid ground
                for (int y = sy - 1; y >= sy - 6; y--) {
                    BlockPos pos = new BlockPos(sx + dx, y, sz + dz);
                    // The fill stops at the first solid block and never goes deeper than 6 below
                    // the surface, so floating ground only gets a partial skirt.
                    if (level.m_8055_(pos).m_280296_()) break;   // reached solid ground
                    set(level, sx + dx, y, sz + dz, state(Blocks.f_152550_));
                }
                double noise = hash(sx + dx, sz + dz, 3);
                // Order matters: centre and inner rings win over the rim, and the rim wins over
                // noise, so the noise picks only the band between radius 4.5 and 12.
                BlockState top = radius <= 2.5 ? state(Blocks.f_50723_)
                        : radius <= 4.5 ? state(Blocks.f_50080_)
                        : radius >= PLATFORM_R - 1 ? state(Blocks.f_50734_)
                        : noise < 0.25 ? state(Blocks.f_50736_)
                        : noise < 0.35 ? state(Blocks.f_152559_)
                        : state(Blocks.f_50735_);
                set(level, sx + dx, sy, sz + dz, top);
            }
        // four pillars on the platform
        for (int[] corner : new int[][]{{-9, -9}, {9, -9}, {-9, 9}, {9, 9}}) {
            for (int y = 1; y <= 6; y++)
                set(level, sx + corner[0], sy + y, sz + corner[1],
                        state(y == 6 ? Blocks.f_50723_ : Blocks.f_50735_));
            set(level, sx + corner[0], sy + 7, sz + corner[1], state(Blocks.f_50682_));
        }

        // the arch west of centre, with a bridge to the platform's rim
        int ax = sx + ARCH_DX;
        for (int dz = -2; dz <= 2; dz++)
            for (int y = 1; y <= 5; y++) {
                boolean post = Math.abs(dz) == 2;
                boolean lintel = y == 5;
                set(level, ax, sy + y, sz + dz, post || lintel
                        ? state(Blocks.f_50723_) : air);
            }
        for (int dz = -3; dz <= 3; dz++) {
            BlockPos base = new BlockPos(ax, sy, sz + dz);
            set(level, ax, sy, sz + dz, state(Blocks.f_50723_));
            if (!level.m_8055_(base.m_7495_()).m_280296_())
                set(level, ax, sy - 1, sz + dz, state(Blocks.f_152550_));
        }
        // bridge deck: a three-wide walkway from the arch to the platform's rim
        for (int x = ax + 1; x <= sx - PLATFORM_R; x++)
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = sy + 1; y <= sy + 4; y++) set(level, x, y, sz + dz, air);   // keep the walkway clear
                set(level, x, sy, sz + dz,
                        hash(x, sz + dz, 5) < 0.3 ? state(Blocks.f_50736_) : state(Blocks.f_50735_));
                if (!level.m_8055_(new BlockPos(x, sy - 1, sz + dz)).m_280296_())
                    set(level, x, sy - 1, sz + dz, state(Blocks.f_152550_));
            }
        // markers on both sides just past the arch
        for (int dz : new int[]{-3, 3}) {
            set(level, ax + 2, sy + 1, sz + dz, state(Blocks.f_50740_));
            set(level, ax + 2, sy + 2, sz + dz, state(Blocks.f_50682_));
        }
    }

    /** The boss position, one block above the platform centre. */
    public static BlockPos bossPos(AbyssWorld data) {
        return new BlockPos(data.sx, data.sy + 1, data.sz);
    }

    /** The volume inside the arch. */
    public static AABB portalBox(AbyssWorld data) {
        int ax = data.sx + ARCH_DX;
        // The box spans one block either side of the arch column in X and the inner three columns
        // between the posts in Z, from the deck up to the lintel.
        return new AABB(ax - 1, data.sy + 1, data.sz - 1.5, ax + 2, data.sy + 5, data.sz + 2.5);
    }

    public static BlockPos portalPos(AbyssWorld data) {
        return new BlockPos(data.sx + ARCH_DX, data.sy + 2, data.sz);
    }
}
