/*
 * Implements the Daydream aspect: slot abilities that start a melee buff, raise temporary blocks,
 * spawn allied mobs through conjure and Conjured, and a per-second flaw. The flaw ties a timed
 * effect to the persistent-data flag "shadowslave_daydreaming": the effect is removed when the
 * flag is missing, the flag is cleared once the effect is gone, and a random roll sets both
 * together. The class holds no state of its own.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

/** Daydream: a whimsical dreamweaver; conjures allies, walls and decoys, and drifts into daydreams. */
public class Daydream implements AspectBehavior {

    static final Vector3f VIOLET = new Vector3f(0.75f, 0.45f, 0.95f);

    /**
     * Started by slot 0 and checked only in onMeleeHit.
     */
    private static final String BLADE = "dream_blade"; // primary: shadow edge

    /** Summon a conjured familiar into the world beside the caster. */
    private static void conjure(ServerPlayer player, Mob mob, int ticks, double offX, double offZ) {
        // The mob takes the caster's yaw and zero pitch. The offsets are world X and Z, not
        // relative to where the caster faces.
        mob.m_7678_(player.m_20185_() + offX, player.m_20186_(), player.m_20189_() + offZ, player.m_146908_(), 0);
        mob.m_21530_();
        // The lifetime and owner are registered before the mob is added to the level on the next
        // line.
        Allies.summon(mob, player, ticks);
        player.m_284548_().m_7967_(mob);
        PathKit.puff(player.m_284548_(), mob.m_20182_().m_82520_(0, 0.8, 0), VIOLET, 20, 0.4);
    }

    @Override
    public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        switch (slot) {
            case 0 -> {
                Buffs.start(player, BLADE, ability.getInt("duration", 300));
                PathKit.puff(level, player.m_20182_().m_82520_(0, 1.2, 0), VIOLET, 20, 0.3);
                PathKit.sound(player, SoundEvents.f_144243_, 1.2f);
            }
            case 1 -> {
                // raise a temporary wall three blocks in front of the caster
                Direction face = player.m_6350_();
                // The wall is centred on the block three steps along the facing direction and
                // spreads sideways along the side direction.
                BlockPos base = player.m_20183_().m_5484_(face, 3);
                Direction side = face.m_122427_();
                int built = 0;
                // This covers 5 columns (w from -2 to 2) by 3 rows, 15 positions in all; each is
                // counted only if Conjured.temp reports it was placed.
                for (int w = -2; w <= 2; w++) {
                    for (int h = 0; h < 3; h++) {
                        BlockPos p = base.m_5484_(side, w).m_6630_(h);
                        if (Conjured.temp(level, p, Blocks.f_152490_.m_49966_(), ability.getInt("duration", 160))) {
                            built++;
                        }
                    }
                }
                // If every position was refused, use returns false and no sound plays.
                if (built == 0) return false;
                PathKit.sound(player, SoundEvents.f_144048_, 0.8f);
            }
            case 2 -> {
                // wolf pack of dreams
                int life = ability.getInt("duration", 400);
                for (int i = 0; i < 2; i++) {
                    Mob wolf = EntityType.f_20499_.m_20615_(level);
                    // A failed creation skips that wolf only; the ability still returns true even
                    // if neither wolf spawns.
                    if (wolf == null) continue;
                    // The first wolf goes to +1.5 X and the second to -1.5 X, both at +1.0 Z.
                    conjure(player, wolf, life, i == 0 ? 1.5 : -1.5, 1.0);
                }
                PathKit.sound(player, SoundEvents.f_12620_, 1.4f);
            }
            case 3 -> {
                // mirror images: two decoys, a veil for the caster, and blinded foes
                int life = ability.getInt("duration", 120);
                Conjured.decoy(player, player.m_20182_().m_82520_(1.5, 0, 0), life, 16.0);
                Conjured.decoy(player, player.m_20182_().m_82520_(-1.5, 0, 0), life, 16.0);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, life, 0, false, false, true));
                for (LivingEntity e : PathKit.foes(player, 12.0)) {
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, life, 0), player);
                }
                PathKit.sound(player, SoundEvents.f_12049_, 1.2f);
            }
            case 4 -> {
                // dream golem
                Mob golem = EntityType.f_20460_.m_20615_(level);
                // If creation fails the ability reports failure, and no golem or sound appears.
                if (golem == null) return false;
                conjure(player, golem, ability.getInt("duration", 600), 0, 2);
                PathKit.sound(player, SoundEvents.f_12009_, 0.8f);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public float onMeleeHit(ServerPlayer player, LivingEntity target, float damage, AspectTuning tuning) {
        // The bonus is flat and added to whatever damage arrives, e.g. 6 becomes 10 with the
        // default.
        if (Buffs.active(player, BLADE)) return damage + tuning.primary().getFloat("bonus_damage", 4.0f);
        return damage;
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
        // The effect is only kept while it comes from a daydream.
        if (player.m_21023_(MobEffects.f_19604_) && !player.getPersistentData().m_128471_("shadowslave_daydreaming")) {
            player.m_21195_(MobEffects.f_19604_);
        }
        // Clear the marker once the daydream has worn off
        if (!player.m_21023_(MobEffects.f_19604_)) {
            player.getPersistentData().m_128473_("shadowslave_daydreaming");
        }

        // Drift off now and then
        if (player.m_217043_().m_188503_(tuning.flaw().getInt("every_seconds", 150)) == 0) {
            player.getPersistentData().m_128379_("shadowslave_daydreaming", true);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, true, false, true));
        }
    }
}
