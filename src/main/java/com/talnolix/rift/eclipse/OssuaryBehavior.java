/*
 * Implements a second aspect's abilities and passive hooks, with a timed ultimate whose state is
 * kept through DualAspect. use dispatches on the slot: the line and nearest-foe attacks use
 * Kit.along and Kit.foes, slot 3 registers a Kit.zone callback that runs until its counter reaches
 * zero, and slot 4 records an end tick through DualAspect.setUltEnd. tickSecond, onDealDamage and
 * onKill read that tick back with DualAspect.ultEnd to show particles, boost outgoing damage and
 * heal on kills while it lies in the future, and tickSecond fires a one-time burst once it has
 * passed.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OssuaryBehavior implements AspectBehavior {

    public static final OssuaryBehavior INSTANCE = new OssuaryBehavior();
    /**
     * A single block-particle option, built once and reused by several abilities and by the ending
     * burst.
     */
    private static final ParticleOptions BONE =
            new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50453_.m_49966_());

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel l = p.m_284548_();
        switch (slot) {
            case 0 -> {                          // pierce line: damage and slow every foe along the look ray
                Vec3 eye = p.m_146892_();
                Vec3 look = p.m_20154_();
                double range = ab.getFloat("range", 12);
                List<LivingEntity> hit = Kit.along(p, eye, look, range, ab.getFloat("width", 1.2F));
                // Particles run from 1 block out to the full range every 0.7 blocks, one block
                // below the eye line, whether or not anything was hit.
                for (double t = 1; t <= range; t += 0.7) {
                    Vec3 at = eye.m_82549_(look.m_82490_(t)).m_82492_(0, 1, 0);
                    l.m_8767_(BONE, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.3, 0.5, 0.3, 0.1);
                }
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12381_, SoundSource.PLAYERS, 1.4F, 0.5F);
                // Unlike the other targeted slots, the visuals and sound above have already played
                // when this returns false for an empty ray.
                if (hit.isEmpty()) return false;
                // Every mob on the ray is hit, not only the first.
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 12));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
            }
            case 1 -> {                          // drain the nearest foe and heal
                // Only the first, nearest foe within range is drained.
                List<LivingEntity> near = Kit.foes(p, p.m_20182_(), ab.getFloat("range", 10));
                if (near.isEmpty()) return false;
                LivingEntity t = near.get(0);
                t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 8));
                // The heal amount is independent of the damage actually dealt.
                p.m_5634_(ab.getFloat("heal", 6));
                // The particle line runs from the target's mid-height to one block above the
                // player's feet.
                Kit.line(l, ParticleTypes.f_123746_, t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0),
                        p.m_20182_().m_82520_(0, 1, 0), 0.4);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.2F, 0.7F);
            }
            case 2 -> {                          // defensive buffs + shove close foes away
                int dur = ab.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1));
                // The 3.5-block shove radius is fixed rather than tuned; the knockback call gets
                // the vector from the mob to the player and, by that method's convention, pushes
                // the mob the opposite way, away from p.
                for (LivingEntity e : Kit.foes(p, p.m_20182_(), 3.5)) e.m_147240_(1.4,
                        p.m_20185_() - e.m_20185_(), p.m_20189_() - e.m_20189_());
                l.m_8767_(BONE, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 0.6, 0.9, 0.6, 0.1);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12423_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            case 3 -> {                          // ground field at the aimed point, afflicts foes every second
                double range = ab.getFloat("range", 12);
                double r = ab.getFloat("radius", 6);
                Vec3 eye = p.m_146892_();
                Vec3 look = p.m_20154_();
                // The ray stops at solid block shapes and ignores fluids; on a miss, the field is
                // centred at full range in mid-air.
                BlockHitResult hit = l.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                Vec3 at = hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(range)) : hit.m_82450_();
                // at and r are captured, so the field stays where it was aimed even if the player
                // moves, while the owner is re-resolved by Kit on each tick.
                Kit.zone(p, ab.getInt("duration", 120), (lv, owner, left) -> {
                    lv.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                            8, r / 2, 0.4, r / 2, 0);
                    lv.m_8767_(ParticleTypes.f_123746_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                            2, r / 2, 0.2, r / 2, 0.02);
                    // Particles appear on every call, but effects apply only when left is a
                    // multiple of 20; with the default 120, that gives seven pulses at 120, 100,
                    // ..., 0.
                    if (left % 20 != 0) return;
                    for (LivingEntity e : Kit.foes(owner, at, r)) {
                        // Both effects last 40 ticks, longer than the 20-tick gap between pulses,
                        // so they stay on while a foe remains in the field.
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 0));
                    }
                });
                l.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.4F, 0.5F);
            }
            case 4 -> {                          // ultimate: timed empowerment that ends in a burst (see tickSecond)
                int dur = ab.getInt("duration", 240);
                // The end tick is absolute game time: a cast at tick 1000 with the default 240
                // gives 1240, and the effect below lasts the same 240 ticks.
                DualAspect.setUltEnd(p, l.m_46467_() + dur);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 0));
                l.m_8767_(BONE, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 100, 1, 1.2, 1, 0.2);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12559_, SoundSource.PLAYERS, 1.4F, 0.5F);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
        // Zero or less means no active ultimate; zero is also the value written back once the
        // burst fires.
        long end = DualAspect.ultEnd(p);
        if (end <= 0) return;
        ServerLevel l = p.m_284548_();
        // Before the end tick, the ultimate is still running and only particles are shown.
        if (l.m_46467_() < end) {
            l.m_8767_(ParticleTypes.f_123746_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 8, 0.5, 0.9, 0.5, 0.02);
            return;
        }
        // ultimate has run out: damage nearby foes once
        DualAspect.setUltEnd(p, 0);
        // Radius and damage come from the slot-4 ability settings (defaults 10 and 30), and every
        // foe in that sphere around the player's current position is hit.
        AspectTuning.Ability ab = tuning.ability(4);
        double r = ab.getFloat("radius", 10);
        for (LivingEntity e : Kit.foes(p, p.m_20182_(), r))
            e.m_6469_(l.m_269111_().m_269104_(p, p), ab.getFloat("damage", 30));
        l.m_8767_(BONE, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 200, r / 3, 1.5, r / 3, 0.4);
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_12424_, SoundSource.PLAYERS, 2.0F, 0.5F);
    }

    @Override
    public float onDealDamage(ServerPlayer p, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        // The comparison is strict, so no bonus applies at the end tick itself; while the ultimate
        // is active, a 10-point hit becomes 12.5 with the default bonus of 0.25.
        return DualAspect.ultEnd(p) > p.m_9236_().m_46467_()
                ? amount * (1.0F + tuning.ability(4).getFloat("damage_bonus", 0.25F)) : amount;
    }

    @Override
    public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        // This uses the same active test as onDealDamage, so once the burst has reset the end tick
        // to 0, kills no longer heal.
        if (DualAspect.ultEnd(p) > p.m_9236_().m_46467_())
            p.m_5634_(tuning.ability(4).getFloat("kill_heal", 4));
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource source, float amount, AspectTuning tuning) {
        // Damage from sources in this tag is raised by fall_extra; with the default 0.5, a 4-point
        // hit becomes 6.
        return source.m_269533_(DamageTypeTags.f_268549_)
                ? amount * (1.0F + tuning.flaw().getFloat("fall_extra", 0.5F)) : amount;
    }
}
