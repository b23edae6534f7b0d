package com.talnolix.dream.region;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A door between two regions, leading to {@code targetGate} in the
 * {@code target} region.
 *
 * @param requires optional requirement, or null
 */
public record Waygate(
        /** Id within the owning region; see {@link #key}. */
        String id,
        /** Bottom-centre block of the opening. */
        BlockPos portal,
        boolean alongX,
        Vec3 exit,
        float exitYaw,
        ResourceLocation target,
        String targetGate,
        @Nullable String requires) {

    /** Half the width of the opening in blocks (so 2n+1 wide). */
    public static final int HALF_WIDTH = 1;

    /**
     * Height of the opening in blocks; y offsets 0 to HEIGHT - 1 above the portal.
     */
    public static final int HEIGHT = 4;

    public boolean contains(BlockPos pos) {
        // Offsets from the portal along the opening and across its plane.
        int along = alongX ? pos.m_123341_() - portal.m_123341_() : pos.m_123343_() - portal.m_123343_();
        int across = alongX ? pos.m_123343_() - portal.m_123343_() : pos.m_123341_() - portal.m_123341_();
        int up = pos.m_123342_() - portal.m_123342_();
        // True for a box 2 * HALF_WIDTH + 1 blocks in both horizontal directions and HEIGHT tall,
        // from the portal's y up.
        return Math.abs(along) <= HALF_WIDTH
                && Math.abs(across) <= HALF_WIDTH
                && up >= 0 && up < HEIGHT;
    }

    /** Bounding-box overlap with the opening. */
    public boolean touches(AABB box) {
        // A sliver of depth around the opening's plane.
        double x0;
        double x1;
        double z0;
        double z1;
        if (alongX) {
            // Block edges: for a portal at x = 10 this spans 9 to 12, the three blocks 9, 10 and
            // 11.
            x0 = portal.m_123341_() - HALF_WIDTH;
            x1 = portal.m_123341_() + HALF_WIDTH + 1;
            // The portal block's own depth plus 0.2 on each side.
            z0 = portal.m_123343_() - 0.2;
            z1 = portal.m_123343_() + 1.2;
        } else {
            z0 = portal.m_123343_() - HALF_WIDTH;
            z1 = portal.m_123343_() + HALF_WIDTH + 1;
            x0 = portal.m_123341_() - 0.2;
            x1 = portal.m_123341_() + 1.2;
        }
        // Vertical span from the portal's y up to HEIGHT blocks above it.
        return box.m_82314_(x0, portal.m_123342_(), z0, x1, portal.m_123342_() + HEIGHT, z1);
    }

    /** The block positions of the opening, column by column, each bottom up. */
    public List<BlockPos> opening() {
        // 3 columns of 4 gives 12 positions. gateBlocks counts against this size.
        List<BlockPos> out = new ArrayList<>((2 * HALF_WIDTH + 1) * HEIGHT);
        for (int a = -HALF_WIDTH; a <= HALF_WIDTH; a++) {
            for (int y = 0; y < HEIGHT; y++) {
                out.add(alongX ? portal.m_7918_(a, y, 0) : portal.m_7918_(0, y, a));
            }
        }
        return out;
    }

    /**
     * The gate's id qualified by its region's path, so gates with the same
     * id in different regions stay apart.
     */
    public String key(Region in) {
        // A gate "on_road" in a region with path "quiet_city" gets "quiet_city/on_road".
        return in.id().m_135815_() + "/" + id;
    }

    @Nullable
    public String requires() {
        return requires;
    }
}
