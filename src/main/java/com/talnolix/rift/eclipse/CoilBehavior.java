/*
 * Runs the five abilities of one Aspect, chosen by slot index, plus a per-second hook and a
 * damage-taken hook. DualAspect.cast calls use and charges cooldown and Essence only when it
 * returns true, DualAspect.playerTick calls tickSecond, and DualAspect.hurt calls onTakeDamage.
 * Targets, motion, lines and timed zones come from Kit; each number is read from the ability's
 * tuning under a quoted key, with the literal as the default.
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
import net.minecraft.world.phys.Vec3;

/**
 * <b>Coils</b> — a living noose. Venomous lash, constricting pull, a toxic field, a lunging strike, and a
 * lasting field that strikes nearby foes each second.
 *
 * <p>Flaw: cold draws blood.
 */
public final class CoilBehavior implements AspectBehavior {

    /**
     * Shared instance; the class holds no other fields, so one object serves every caller.
     */
    public static final CoilBehavior INSTANCE = new CoilBehavior();

    /**
     * Returns whether the ability took effect; any slot outside 0 to 4 returns false. Slots 0 and
     * 1 return false when no entity is found, so the caller charges nothing, while slots 2, 3 and
     * 4 always return true.
     */
    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot,
            AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();

        return switch (slot) {
            case 0 -> {
                // Targets are the entities Kit.along returns for the eye position, look vector,
                // tuned range (default 5) and width 1.4.
                List<LivingEntity> hit = Kit.along(player, eye, look, ability.getFloat("range", 5.0F), 1.4);
                if (hit.isEmpty()) {
                    yield false;
                }
                for (LivingEntity e : hit) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 10.0F));
                    // The first effect's length comes from poison_ticks (default 120); the second
                    // is fixed at 60 ticks. Both use amplifier 1.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ability.getInt("poison_ticks", 120), 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    level.m_8767_(ParticleTypes.f_123753_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 14,
                            0.3, 0.5, 0.3, 0.05);
                }
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12434_, SoundSource.PLAYERS, 1.2F, 0.6F);
                yield true;
            }
            case 1 -> {
                // Targets are gathered around the player's position with a tuned radius, default
                // 6.
                List<LivingEntity> hit = Kit.foes(player, player.m_20182_(), ability.getFloat("radius", 6.0F));
                if (hit.isEmpty()) {
                    yield false;
                }
                for (LivingEntity e : hit) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 6.0F));
                    // Each entity is pulled toward the player's position at strength 0.8 after it
                    // has been damaged.
                    Kit.pull(e, player.m_20182_(), 0.8);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
                }
                level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60,
                        2.5, 0.8, 2.5, 0.1);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 0.6F);
                yield true;
            }
            case 2 -> {
                int dur = ability.getInt("duration", 200);
                float r = ability.getFloat("radius", 5.0F);
                float dmg = ability.getFloat("damage", 4.0F);
                // The caster's effect and the zone share one duration (default 200), so they start
                // and run for the same span.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                // Particles spawn on every callback, but damage runs only when t % 20 == 0. r and
                // dmg are captured once here, so tuning read later does not reach a running zone.
                Kit.zone(player, dur, (lvl, caster, t) -> {
                    lvl.m_8767_(ParticleTypes.f_175830_, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(), 3,
                            0.8, 0.9, 0.8, 0.1);
                    if (t % 20 != 0) {
                        return;
                    }
                    for (LivingEntity e : Kit.foes(caster, caster.m_20182_(), r)) {
                        e.m_6469_(caster.m_269291_().m_269104_(caster, caster), dmg);
                        lvl.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 10,
                                0.3, 0.5, 0.3, 0.2);
                    }
                });
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 0.6F, 1.6F);
                yield true;
            }
            case 3 -> {
                double range = ability.getFloat("range", 8.0F);
                // Unlike slots 0 and 1, an empty hit list still yields true, so the dash and its
                // cost happen even with no target.
                for (LivingEntity e : Kit.along(player, eye, look, range, 1.6)) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 12.0F));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
                }
                // The particle line runs from one block above the player to the same height at
                // range along the look, so the drawn length matches the hit length.
                Kit.line(level, ParticleTypes.f_175830_, player.m_20182_().m_82520_(0, 1, 0),
                        player.m_20182_().m_82549_(look.m_82490_(range)).m_82520_(0, 1, 0), 0.3);
                // Motion is set to twice the look's horizontal components with a fixed 0.15 upward
                // part. The particle line above was drawn from the position before this launch.
                player.m_20334_(look.f_82479_ * 2.0, 0.15, look.f_82481_ * 2.0);
                player.f_19864_ = true;
                player.f_19789_ = 0.0F;
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.6F);
                yield true;
            }
            case 4 -> {
                // Buff the caster, then each second strike up to "strikes" foes in range
                int dur = ability.getInt("duration", 240);
                // strikes caps how many foes each pulse hits; the default is 3.
                int strikes = ability.getInt("strikes", 3);
                float r = ability.getFloat("radius", 14.0F);
                float dmg = ability.getFloat("damage", 14.0F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1));
                Kit.zone(player, dur, (lvl, caster, t) -> {
                    if (t % 20 != 0) {
                        return;
                    }
                    int done = 0;
                    for (LivingEntity e : Kit.foes(caster, caster.m_20182_(), r)) {
                        // With strikes 3, foes seen at done 0, 1 and 2 are struck and the fourth
                        // sees done 3 and breaks. Each pulse therefore hits at most strikes foes,
                        // in the order Kit.foes returns them, and a strikes value of 0 or less
                        // hits none.
                        if (done++ >= strikes) {
                            break;
                        }
                        Kit.bolt(lvl, e.m_20182_());
                        e.m_6469_(caster.m_269291_().m_269104_(caster, caster), dmg);
                    }
                });
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 1.0F, 0.8F);
                yield true;
            }
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        // DualAspect.playerTick calls this once every 20 ticks, so the effect that slots 0 and 3
        // apply to others is stripped from the bearer at that rate.
        player.m_21195_(MobEffects.f_19614_); // the coil does not poison its bearer
    }

    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        // Only sources in the checked tag are raised: with the default cold_extra of 0.4, 10
        // damage becomes 10 × 1.4 = 14. Every other source passes through unchanged.
        return source.m_269533_(DamageTypeTags.f_268419_) ? amount * (1.0F + tuning.flaw().getFloat("cold_extra", 0.4F)) : amount;
    }
}
