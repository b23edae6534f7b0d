/*
 * Implements one aspect's five active abilities, a periodic passive and a damage-taken modifier,
 * all through the AspectBehavior callbacks. use dispatches on the ability slot, reads numeric
 * settings from the given Ability with built-in defaults, and finds targets through Kit.foes and
 * Kit.along, which return hostile mobs nearest first. It returns false when a targeted ability
 * finds nobody or the slot is not 0 to 4, and true once the ability has taken effect. The class
 * keeps no state of its own, so the shared INSTANCE can serve every player.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class GravemantleBehavior implements AspectBehavior {

    public static final GravemantleBehavior INSTANCE = new GravemantleBehavior();

    /**
     * Slots 0, 2, 3 and 4 return false before any effect, particle or sound when no target is
     * found, so a miss leaves nothing visible; slot 1 needs no target and always succeeds.
     */
    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel l = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        switch (slot) {
            case 0 -> {                          // pull nearby foes in and slow them
                // Targets are hostile mobs inside a sphere of this radius around the player's
                // position; with the default 10, a mob 6 blocks east and 9 north is about 10.8
                // away and is left out.
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 10));
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    // Pull adds to the mob's current motion rather than replacing it; strength 1.0
                    // adds at most 1.0 horizontally toward the player plus a fixed 0.15 upward.
                    Kit.pull(e, p.m_20182_(), 1.0);
                    // Amplifier 1 is the second level of the effect; its length comes from
                    // slow_ticks, default 40 ticks.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ab.getInt("slow_ticks", 40), 1));
                }
                l.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                        80, 4, 1, 4, 0.2);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            case 1 -> {                          // defensive buffs at the cost of self-slow
                int dur = ab.getInt("duration", 200);
                // All three self-effects share one duration, so they start and end together; the
                // last one at amplifier 0 is the cost side of the trade.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 0));
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                        p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            case 2 -> {                          // line strike: the nearest foe hit is launched upward
                // Kit.along sorts by distance from the eye, so index 0 is the closest mob within 2
                // blocks (plus half its width) of the 18-block look ray.
                List<LivingEntity> hit = Kit.along(p, eye, look, ab.getFloat("range", 18), 2.0);
                if (hit.isEmpty()) return false;
                LivingEntity e = hit.get(0);
                e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14));
                // Unlike Kit.pull, this sets motion outright: horizontal speed is cut to 30% and
                // vertical speed becomes exactly 0.9, so a falling mob is thrown up all the same.
                e.m_20334_(e.m_20184_().f_82479_ * 0.3, 0.9, e.m_20184_().f_82481_ * 0.3);
                e.f_19864_ = true;
                // Particles run from the eye to one block above the target's feet, one every 0.4
                // blocks.
                Kit.line(l, ParticleTypes.f_123797_, eye, e.m_20182_().m_82520_(0, 1, 0), 0.4);
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50652_.m_49966_()),
                        e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 40, 0.5, 0.5, 0.5, 0.1);
                l.m_5594_(null, e.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 1.2F);
            }
            case 3 -> {                          // stamp: damage, launch and slow nearby foes
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 9));
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    // Each foe in the 9-block sphere takes the damage once per cast; the launch
                    // and slow that follow mirror slot 2, but at 0.8 upward and with a fixed
                    // 80-tick slow.
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 10));
                    e.m_20334_(e.m_20184_().f_82479_ * 0.3, 0.8, e.m_20184_().f_82481_ * 0.3);
                    e.f_19864_ = true;
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                }
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                        p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_(), 160, 4, 0.3, 4, 0.2);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            case 4 -> {                          // ultimate: heavy damage, pull and debuffs
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 14));
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    // Only damage and radius are tunable here; the pull strength and both effect
                    // lengths (100 and 60 ticks) are fixed.
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 28));
                    Kit.pull(e, p.m_20182_(), 1.2);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                }
                l.m_8767_(ParticleTypes.f_123813_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                        12, 4, 1, 4, 0.0);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4F, 0.4F);
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * While the player is in water, the 40-tick effect is re-applied on each call, so it lasts as
     * long as they stay in; the two trailing flags mark it ambient and hide its particles.
     */
    @Override
    public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
        // heavy: slowed while in water
        if (p.m_20069_()) p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, true, false));
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage from sources in the checked tag is scaled, by 1 minus the flaw setting
        // explosion_less; with the default 0.3, a 10-point hit becomes 7. All other damage passes
        // through unchanged.
        return source.m_269533_(DamageTypeTags.f_268415_)
                ? amount * (1.0F - tuning.flaw().getFloat("explosion_less", 0.3F)) : amount;
    }
}
