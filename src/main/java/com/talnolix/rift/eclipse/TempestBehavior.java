/*
 * Implements a lightning-themed aspect in which use dispatches on slots 0 to 4 and returns whether
 * the ability took effect. Slot 4 stores an end game time through DualAspect. tickSecond reads
 * that time on each call, strikes up to three nearby foes while it lies in the future, and writes
 * 0 once it has passed, so slot 4 must be used before tickSecond does anything. onTakeDamage
 * scales incoming damage by a flaw factor under one condition, and onKill grants a short effect.
 * The private helper bolt spawns the lightning visuals for slot 3 and for tickSecond.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Tempest — lightning and storm. */
public final class TempestBehavior implements AspectBehavior {

    /**
     * One shared instance serves every player; the only per-player state is the end time held by
     * DualAspect.
     */
    public static final TempestBehavior INSTANCE = new TempestBehavior();

    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();

        switch (slot) {
            case 0 -> { // Stormcall: chain lightning, weaker with each jump
                Vec3 eye = player.m_146892_();
                Vec3 look = player.m_20154_();
                // The first element of the returned list becomes the first target, so the ordering
                // of Kit.along decides which foe is struck first.
                List<LivingEntity> ahead = Kit.along(player, eye, look, ability.getFloat("range", 14.0f), 2.0);
                if (ahead.isEmpty()) {
                    return false;
                }
                LivingEntity current = ahead.get(0);
                // The set of struck entities stops the chain from returning to anyone already hit.
                // The chain also ends when no unstruck foe is within 6 blocks of the current
                // target.
                Set<LivingEntity> done = new HashSet<>();
                int jumps = ability.getInt("jumps", 4);
                float dmg = ability.getFloat("damage", 9.0f);
                // The chain visual starts 0.3 below the eye.
                Vec3 previousPos = eye.m_82492_(0, 0.3, 0);
                // The loop runs from 0 to jumps inclusive, so up to jumps + 1 targets are hit; the
                // default of 4 allows 5.
                for (int i = 0; i <= jumps && current != null; i++) {
                    done.add(current);
                    // Each jump multiplies the damage by 0.75. With the default 9, the five hits
                    // deal 9, 6.75, 5.06, 3.80 and 2.85.
                    current.m_6469_(player.m_269291_().m_269104_(player, player), dmg * (float) Math.pow(0.75, i));
                    // Each link of the chain aims at the target's mid-height.
                    Vec3 now = current.m_20182_().m_82520_(0, current.m_20206_() / 2.0, 0);
                    Kit.line(level, ParticleTypes.f_175830_, previousPos, now, 0.4);
                    previousPos = now;
                    LivingEntity next = null;
                    // The search centres on the current target, not the caster, so the chain can
                    // wander away from the caster. It takes the first unstruck foe in list order.
                    for (LivingEntity entity : Kit.foes(player, current.m_20182_(), 6.0)) {
                        if (!done.contains(entity)) {
                            next = entity;
                            break;
                        }
                    }
                    current = next;
                }
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12089_,
                        SoundSource.PLAYERS, 0.8f, 1.6f);
                // Returns true once a first target was found, however many jumps followed.
                return true;
            }
            case 1 -> { // Galeflight: speed and resistance
                int duration = ability.getInt("duration", 160);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 0));
                level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        60, 0.5, 0.9, 0.5, 0.2);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 1.8f);
                return true;
            }
            case 2 -> { // Windbolt Step: a lightning leap to where you aim
                double range = ability.getFloat("range", 10.0f);
                Vec3 eye = player.m_146892_();
                Vec3 look = player.m_20154_();
                // The ray tests block colliders up to the tuned range and ignores fluids.
                BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                // On a miss the destination is the full range. On a block hit it is pulled back
                // 0.6 along the look direction, which keeps it off the struck face.
                Vec3 dest = hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(range))
                        : hit.m_82450_().m_82546_(look.m_82490_(0.6));

                double destX = dest.f_82479_;
                // The destination is an eye position, except on the top face of a block, where it
                // is already a feet position; elsewhere subtracting eye height turns it into one.
                double destY = hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP
                        ? dest.f_82480_ : dest.f_82480_ - player.m_20192_();
                double destZ = dest.f_82481_;
                // The feet-to-destination squared distance must be at least 9, meaning 3 blocks.
                // Shorter hops return false with no damage, movement or sound.
                if (player.m_20182_().m_82531_(destX, destY, destZ) >= 9.0) {
                    // Damage covers only the distance actually travelled, from the eye to the
                    // destination, with a width of 1.5.
                    double length = eye.m_82554_(dest);
                    for (LivingEntity entity : Kit.along(player, eye, look, length, 1.5)) {
                        entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 8.0f));
                    }
                    Kit.line(level, ParticleTypes.f_175830_, player.m_20182_().m_82520_(0, 1.0, 0),
                            new Vec3(destX, destY + 1.0, destZ), 0.3);
                    // The teleport comes after the damage and the particle line, so the line
                    // starts at the old position.
                    player.m_6021_(destX, destY, destZ);
                    player.f_19789_ = 0;
                    // The sound plays at the destination, not at the starting point.
                    level.m_6263_(null, destX, destY, destZ, SoundEvents.f_12090_,
                            SoundSource.PLAYERS, 0.6f, 1.8f);
                    return true;
                }
                return false;
            }
            case 3 -> { // Thundercall: strikes from the clouds over a wide area
                float radius = ability.getFloat("radius", 12.0f);
                List<LivingEntity> hit = Kit.foes(player, player.m_20182_(), radius);
                if (hit.isEmpty()) {
                    return false;
                }
                int strikes = ability.getInt("strikes", 6);
                int n = 0;
                for (LivingEntity entity : hit) {
                    // Strikes are capped at the tuned count (default 6). When more foes are in
                    // range, list order decides which ones are struck.
                    if (n++ >= strikes) {
                        break;
                    }
                    // The bolt is only the visual; the damage and a fixed 40-tick effect at
                    // amplifier 3 are applied next.
                    bolt(level, entity.m_20182_());
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 14.0f));
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3));
                }
                return true;
            }
            case 4 -> { // Stormbringer: periodic lightning on nearby foes while active
                int duration = ability.getInt("duration", 240);
                // The stored end time is the current game time plus the duration in ticks, and
                // tickSecond consumes it.
                DualAspect.setUltEnd(player, level.m_46467_() + duration);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 2));
                level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        120, 1.0, 1.5, 1.0, 0.4);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_,
                        SoundSource.PLAYERS, 1.2f, 0.8f);
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Nothing happens if the entity cannot be created. The flag is set before the entity is added
     * to the level, so no bolt is ever added without it.
     */
    private static void bolt(ServerLevel level, Vec3 at) {
        LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
        if (lightning == null) {
            return;
        }
        lightning.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        lightning.m_20874_(true); // visual only; damage is applied separately
        level.m_7967_(lightning);
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        long end = DualAspect.ultEnd(player);
        // A value of 0 or less means no storm is active; 0 is written here when the storm expires.
        if (end <= 0L) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Expiry is checked before striking, so the first call at or after the end time strikes
        // nothing and only clears the state.
        if (level.m_46467_() >= end) {
            DualAspect.setUltEnd(player, 0L);
            return;
        }
        // tickSecond receives no ability, so it reads slot 4's tuning directly; the radius
        // defaults to 16.
        AspectTuning.Ability stormbringer = tuning.ability(4);
        int n = 0;
        for (LivingEntity entity : Kit.foes(player, player.m_20182_(), stormbringer.getFloat("radius", 16.0f))) {
            // At most three foes are struck per call, however many are in range; each takes
            // strike_damage (default 10).
            if (n++ >= 3) {
                break;
            }
            bolt(level, entity.m_20182_());
            entity.m_6469_(level.m_269111_().m_269104_(player, player), stormbringer.getFloat("strike_damage", 10.0f));
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        // Extra damage while in water or rain
        return player.m_20070_() ? amount * (1 + tuning.flaw().getFloat("wet_extra", 0.2f)) : amount;
    }

    @Override
    public void onKill(ServerPlayer player, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        // Each kill applies a fixed 60-tick effect at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0));
    }
}
