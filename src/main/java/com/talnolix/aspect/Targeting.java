package com.talnolix.aspect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared aim helpers: what the player is looking at, entity-wise and block-wise. */
public final class Targeting {
    /** The valid living target the player is aiming at, within the given range. Walls block it. */
    @Nullable
    public static LivingEntity lookTarget(ServerPlayer sp, double range) {
        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82490_(range));
        // Collider shapes block the ray, fluids do not, so targets behind water stay reachable.
        BlockHitResult wall = sp.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (wall.m_6662_() != HitResult.Type.MISS) {
            // Shortens the ray to the wall hit so entities behind it fall outside the search
            // segment.
            end = wall.m_82450_();
        }
        // The search box covers the player's bounds swept along the ray, grown by one block so
        // entities near the line are checked.
        AABB box = sp.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0);
        // The last argument is the squared reach, matching the squared distances used in the hit
        // search.
        EntityHitResult hit = ProjectileUtil.m_37287_(sp, eye, end, box,
                e -> e instanceof LivingEntity l && Allies.isValidTarget(sp, l), range * range);
        return hit != null && hit.m_82443_() instanceof LivingEntity l ? l : null;
    }

    /** The block the player is aiming at, within the given range, or null. */
    @Nullable
    public static BlockHitResult lookBlock(ServerPlayer sp, double range, ClipContext.Fluid fluids) {
        Vec3 eye = sp.m_146892_();
        // Outline shapes are used here, unlike the collider shapes in lookTarget, so blocks
        // without collision can still be hit; the caller chooses whether fluids count.
        BlockHitResult hit = sp.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(sp.m_20154_().m_82490_(range)),
                ClipContext.Block.OUTLINE, fluids, sp));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit : null;
    }

    private Targeting() {
    }
}
