package com.talnolix.entity.gcell;

import com.talnolix.entity.GMutant;
import com.talnolix.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers linking the Sovereign to the mutant code.
 */
public final class SovereignHooks {

    private SovereignHooks() {}

    /**
     * Spawns a {@link GMutant} brood, built from a zombie template, at the
     * given spot and aimed at the owner's target. Returns null if either
     * entity could not be created.
     */
    public static Entity spawnBrood(ServerLevel level, Vec3 at, Mob owner) {
        GMutant gMutant = ModEntities.G_MUTANT.get().m_20615_(level);
        var template = EntityType.f_20501_.m_20615_(level);
        // If either entity fails to create, nothing is added to the level.
        if (gMutant == null || template == null) return null;

        // The brood becomes a copy of the zombie template. This is applied twice because
        // finalizeSpawn in between may overwrite what the first call set.
        gMutant.becomeOf(template);
        gMutant.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360f, 0);
        gMutant.m_6518_(level, level.m_6436_(gMutant.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null);
        gMutant.becomeOf(template); // re-apply after finalizeSpawn
        // The tag marks the entity as brood of the Sovereign for other code that checks entity
        // tags.
        gMutant.m_20049_("shadowslave_sovereign_brood");

        // The brood gets no target when the owner has none.
        if (owner.m_5448_() != null) gMutant.m_6710_(owner.m_5448_());
        level.m_7967_(gMutant);
        return gMutant;
    }

    public static boolean isMutant(LivingEntity entity) {
        return entity instanceof GMutant;
    }
}
