/*
 * Implements a wind-themed aspect in which use dispatches on the ability slot to one of five
 * effects and reports whether it took effect; slots other than 0 to 4 return false. Each effect
 * reads its numbers from the given ability tuning and falls back to the hard-coded defaults.
 * onTakeDamage adjusts the same player's incoming damage, using the flaw tuning for its scale
 * factor. The class keeps no fields besides INSTANCE, so anything that must outlive a single call
 * lives in the callback handed to Kit.zone.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Squall — wind blasts, leaps and knockback. */
public final class SquallBehavior implements AspectBehavior {

    /**
     * One shared instance serves every player, which works because no field holds per-player or
     * per-use data.
     */
    public static final SquallBehavior INSTANCE = new SquallBehavior();

    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        // Eye position and look direction are computed once before the switch and reused by the
        // slots that aim.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();

        switch (slot) {
            case 0 -> { // Gust Strike: a forward wind blast with knockback
                double range = ability.getFloat("range", 8.0f);
                float damage = ability.getFloat("damage", 8.0f);
                // The first hit list decides the outcome: when nothing lies along the ray, the
                // method returns false before any particles or sound, so a miss produces no
                // visible effect.
                List<LivingEntity> hit = Kit.along(player, eye, look, range, 3.0);
                if (hit.isEmpty()) {
                    return false;
                }
                for (LivingEntity entity : hit) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), damage);
                    // Knockback adds to the target's current velocity instead of replacing it. The
                    // push is the look vector's x and z scaled by 1.4, plus a fixed 0.3 upward,
                    // and the look's vertical part is ignored. For example, looking due east (x=1,
                    // z=0) adds (1.4, 0.3, 0) even when aiming downward.
                    entity.m_20256_(entity.m_20184_().m_82520_(look.f_82479_ * 1.4, 0.3, look.f_82481_ * 1.4));
                    // This flag is set after every velocity change made in these behaviors.
                    entity.f_19864_ = true;
                }
                // The particle line runs from 0.4 below the eye to the full range, even when the
                // targets are closer.
                Kit.line(level, ParticleTypes.f_123796_, eye.m_82520_(0, -0.4, 0), eye.m_82549_(look.m_82490_(range)), 0.4);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 1.4f);
                return true;
            }
            case 1 -> { // Skyleap: launched skyward, fall damage negated, nearby knocked up
                // Only vertical speed is replaced, with 1.3; horizontal velocity is kept, so
                // running momentum carries into the leap.
                player.m_20334_(player.m_20184_().f_82479_, 1.3, player.m_20184_().f_82481_);
                player.f_19864_ = true;
                player.f_19789_ = 0;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0));
                // Foes within the radius (default 4) around the caster's feet get a fixed upward
                // speed of 1.0, a little below the caster's 1.3, with their horizontal motion
                // kept.
                for (LivingEntity entity : Kit.foes(player, player.m_20182_(), ability.getFloat("radius", 4.0f))) {
                    entity.m_20334_(entity.m_20184_().f_82479_, 1.0, entity.m_20184_().f_82481_);
                    entity.f_19864_ = true;
                }
                level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(),
                        40, 1.0, 0.2, 1.0, 0.15);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 1.0f, 1.2f);
                // Returns true even when no foe was near, because the leap itself is the effect.
                return true;
            }
            case 2 -> { // Tempest Ring: an outward blast shell
                float radius = ability.getFloat("radius", 6.0f);
                List<LivingEntity> hit = Kit.foes(player, player.m_20182_(), radius);
                for (LivingEntity entity : hit) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 4.0f));
                    // Every target is pushed relative to the caster's position, with the same 1.6
                    // and 0.3 values for each.
                    Kit.push(entity, player.m_20182_(), 1.6, 0.3);
                }
                for (int i = 0; i < 32; i++) {
                    // 32 points spaced pi/16 apart cover exactly one full circle (32 × pi/16 =
                    // 2pi). The circle has a fixed radius of 2 at height +1, whatever the tuned
                    // radius is.
                    double angle = i * Math.PI / 16;
                    level.m_8767_(ParticleTypes.f_123796_, player.m_20185_() + Math.cos(angle) * 2.0, player.m_20186_() + 1.0,
                            player.m_20189_() + Math.sin(angle) * 2.0, 2, 0.1, 0.2, 0.1, 0.2);
                }
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12230_,
                        SoundSource.PLAYERS, 1.4f, 0.6f);
                // Unlike slots 0 and 3 of the other files, the visuals and sound play before the
                // check, so an empty ring still shows but reports false.
                return !hit.isEmpty();
            }
            case 3 -> { // Windsong: speed for the caster and for nearby allies
                int duration = ability.getInt("duration", 200);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 1));
                for (Player ally : Kit.allies(player, ability.getFloat("radius", 8.0f))) {
                    // The allies list may include the caster. Skipping them keeps the caster from
                    // getting a second, weaker amplifier 0 instance on top of their amplifier 1.
                    if (ally != player) {
                        ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 0));
                    }
                }
                level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                        30, 0.6, 0.3, 0.6, 0.1);
                return true;
            }
            case 4 -> { // Eye of the Eclipse: a swirling storm of wind
                int duration = ability.getInt("duration", 100);
                float radius = ability.getFloat("radius", 10.0f);
                float sweep = ability.getFloat("damage", 6.0f);
                float finale = ability.getFloat("finale", 20.0f);
                // This is the same leap as slot 1, but with a vertical speed of 1.6.
                player.m_20334_(player.m_20184_().f_82479_, 1.6, player.m_20184_().f_82481_);
                player.f_19864_ = true;
                player.f_19789_ = 0;
                // The effect lasts 40 ticks longer than the storm, so it still covers the descent
                // after the finale.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, duration + 40, 0));
                // The callback receives the level, the owner and the remaining count. It sweeps
                // whenever left is a positive multiple of 10 and delivers the finale when left is
                // 0. If left counts down by one from 100, that gives ten sweeps (100, 90, …, 10)
                // and then the finale.
                Kit.zone(player, duration, (lv, o, left) -> {
                    if (left % 10 == 0 && left > 0) {
                        // The owner's position is read on each call, so the storm follows the
                        // caster as they move.
                        for (LivingEntity entity : Kit.foes(o, o.m_20182_(), radius)) {
                            entity.m_6469_(o.m_269291_().m_269104_(o, o), sweep);
                            Kit.push(entity, o.m_20182_(), 0.5, 0.1);
                        }
                        lv.m_8767_(ParticleTypes.f_123796_, o.m_20185_(), o.m_20186_(), o.m_20189_(),
                                30, radius / 3.0, 0.3, radius / 3.0, 0.2);
                    }
                    if (left == 0) {
                        for (LivingEntity entity : Kit.foes(o, o.m_20182_(), radius)) {
                            entity.m_6469_(o.m_269291_().m_269104_(o, o), finale);
                            Kit.push(entity, o.m_20182_(), 1.0, 0.6);
                        }
                        lv.m_8767_(ParticleTypes.f_123813_, o.m_20185_(), o.m_20186_(), o.m_20189_(),
                                8, radius / 4.0, 0.5, radius / 4.0, 0.0);
                    }
                });
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 1.4f, 0.6f);
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            return 0; // no fall damage
        }
        // Projectile-tagged damage is multiplied by 1 plus the flaw factor. With the default 0.2,
        // a hit of 10 becomes 12; any other damage passes through unchanged.
        return source.m_269533_(DamageTypeTags.f_268524_)
                ? amount * (1 + tuning.flaw().getFloat("projectile_extra", 0.2f)) : amount;
    }
}
