/*
 * A stateless behaviour with three hooks for one aspect. tickSecond adds healing when three level
 * checks pass, and onTakeDamage scales incoming damage when a related set of checks passes. use
 * dispatches five ability slots, numbered 0 to 4. Every number is read from the AspectTuning
 * passed in, with a default written into the code. use returns true when a slot fires. It returns
 * false for an unknown slot, or when a targeted slot finds nothing.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** THE VEILWING PREDATOR: DUSK SLASH · GLOOM VEIL · GLIDE DIVE · PREDATOR'S MARK · NIGHTFALL DESCENT. */
public final class PredatorBehavior implements AspectBehavior {
    /**
     * One shared instance serves every player, which works because the class has no fields.
     */
    public static final PredatorBehavior INSTANCE = new PredatorBehavior();

    /** Heals while under the open night sky. */
    @Override public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning t) {
        // The heal runs only when all three checks pass: the first comparison leaves room,
        // m_46461_ is false and m_45527_ holds at the block position. The flaw's night_heal value
        // is then passed to m_5634_ on each call. With the 0.5 default, sixty calls give 30.
        if (p.m_21223_() < p.m_21233_() && !p.m_9236_().m_46461_() && p.m_9236_().m_45527_(p.m_20183_()))
            p.m_5634_(t.flaw().getFloat("night_heal", 0.5F));
    }
    /** Takes extra damage under the open sky by day. */
    @Override public float onTakeDamage(ServerPlayer p, DamageSource src, float amount, AspectTuning t) {
        // This uses the same two level calls as tickSecond, but with m_46461_ true. The multiplier
        // is 1 plus day_extra, so the 0.20 default turns a hit of 10 into 12. Any other case
        // returns amount unchanged.
        return p.m_9236_().m_46461_() && p.m_9236_().m_45527_(p.m_20183_())
                ? amount * (1f + t.flaw().getFloat("day_extra", 0.20F)) : amount;
    }

    @Override public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel l = p.m_284548_();
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        switch (slot) {
            case 0 -> { // dusk slash
                // range sets both the Kit.along search and where the particle line ends, so the
                // visual matches the reach. The 2.5 argument is fixed and cannot be tuned.
                double range = a.getFloat("range", 6f);
                List<LivingEntity> hit = Kit.along(p, eye, look, range, 2.5);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    // The damage value (default 11) is read again for each target. Every target
                    // also gets a fixed 100-tick effect.
                    e.m_6469_(p.m_269291_().m_269104_(p, p), a.getFloat("damage", 11f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
                // The line starts half a unit below the eye point and ends range units along the
                // look vector. With range 6 it runs from eye-0.5 up to eye+6*look.
                Kit.line(l, ParticleTypes.f_123766_, eye.m_82520_(0, -0.5, 0),
                        eye.m_82549_(look.m_82490_(range)), 1.0);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 0.5f);
            }
            case 1 -> { // gloom veil
                // Both self effects read the same duration key (default 160 ticks), so one tuning
                // entry sets both.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, a.getInt("duration", 160), 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, a.getInt("duration", 160), 0));
                // Every foe within radius (default 8) gets a 60-tick effect that tuning cannot
                // change.
                for (LivingEntity e : Kit.foes(p, p.m_20182_(), a.getFloat("radius", 8f)))
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                l.m_8767_(ParticleTypes.f_123755_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 1, .8, 1, .03);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 1.2f, 0.5f);
            }
            case 2 -> { // glide dive
                // Horizontal speed is 1.5 times the look components. Vertical speed is 0.55 plus
                // 0.6 times any upward look, and Math.max drops a downward look. Looking straight
                // up gives 0.55+0.6 = 1.15 vertical and no horizontal speed.
                p.m_20334_(look.f_82479_ * 1.5, 0.55 + Math.max(0, look.f_82480_) * 0.6, look.f_82481_ * 1.5);
                p.f_19864_ = true;
                p.f_19789_ = 0;
                // This effect has a fixed 160 ticks, apart from any tuning.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0));
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12232_, SoundSource.PLAYERS, 1f, 0.8f);
            }
            case 3 -> { // predator's mark
                // This search uses a longer default reach (24) and the wider 3.0 argument. Only
                // the first entry is marked, so the order Kit.along returns decides the target.
                List<LivingEntity> hit = Kit.along(p, eye, look, a.getFloat("range", 24f), 3.0);
                if (hit.isEmpty()) return false;
                LivingEntity e = hit.get(0);
                // The durations are fixed at 200, 200 and 100 ticks. An amplifier of 1 means level
                // II.
                e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 1));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                l.m_8767_(ParticleTypes.f_123745_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 20, .4, .8, .4, .03);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 0.6f, 1.4f);
            }
            case 4 -> { // nightfall descent
                // A single read (default 200) drives all four self effects.
                int d = a.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, d, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, d, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, d, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, d, 0));
                // Foes within radius 10 take 30 damage by default plus a 100-tick effect. Finding
                // no foes does not fail the cast, so this slot, like slots 1 and 2, always returns
                // true.
                for (LivingEntity e : Kit.foes(p, p.m_20182_(), a.getFloat("radius", 10f))) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), a.getFloat("damage", 30f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
                }
                l.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 80, 3, 1, 3, 0.1);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8f, 0.8f);
            }
            default -> { return false; }
        }
        return true;
    }
}
