package com.talnolix.rift.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Base for the Cinder Crusade. Scorch: melee hits ignite the target. Scorch
 * never ignites another cinder monster.
 */
public abstract class CinderMonster extends RiftMonster {

    protected CinderMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Sets a living target on fire, unless it is a cinder monster itself. */
    protected static void ignite(Entity target, int seconds) {
        // Non-living targets and other cinder monsters are left untouched, so cinder allies never
        // burn each other.
        if (target instanceof LivingEntity le && !(le instanceof CinderMonster)) {
            le.m_20254_(seconds);
        }
    }
}
