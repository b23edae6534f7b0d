/*
 * Implements five slot-numbered abilities for a third aspect, plus a damage-taken modifier and an
 * on-kill reward. use() reads tunables by name with inline defaults and gathers foes or allies
 * through Kit. It applies damage, knockback or effects, then particles and a sound. It returns
 * false for an unknown slot or when slots 0, 1 or 3 find no target. Slot 3 picks one primary
 * target and chains out to foes around it, and slot 4 registers a Kit.zone callback that pulses at
 * fixed steps and ends in a finale when left reaches 0.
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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Choir aspect: sound-based blasts, debuffs, ally support and a timed finale.
 */
public final class ChoirBehavior implements AspectBehavior {

    /**
     * Single shared instance with no fields.
     */
    public static final ChoirBehavior INSTANCE = new ChoirBehavior();

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel lv = p.m_284548_();
        switch (slot) {
            case 0 -> { // sonic blast that knocks nearby foes away
                List<LivingEntity> foes = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 8.0F));
                if (foes.isEmpty()) return false;
                for (LivingEntity f : foes) {
                    // Damage here uses a source built from p alone, unlike the two-argument source
                    // in slot 4's pulses.
                    f.m_6469_(p.m_269291_().m_269285_(p), ab.getFloat("damage", 7.0F));
                    // The x and z deltas point from the foe toward the player, giving only a
                    // horizontal direction; per the slot comment, this pushes foes away from the
                    // caster.
                    f.m_147240_(ab.getFloat("knockback", 1.6F), p.m_20185_() - f.m_20185_(), p.m_20189_() - f.m_20189_());
                }
                lv.m_8767_(ParticleTypes.f_235902_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 1, 0, 0, 0, 0);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.4F, 1.1F);
            }
            case 1 -> { // debuffs every foe in range
                List<LivingEntity> foes = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 12.0F));
                if (foes.isEmpty()) return false;
                int dur = ab.getInt("duration", 120);
                for (LivingEntity f : foes) {
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 1));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 0));
                    // Marker particles sit just above each foe's head, at its height plus 0.3.
                    lv.m_8767_(ParticleTypes.f_123758_, f.m_20185_(), f.m_20186_() + f.m_20206_() + 0.3,
                            f.m_20189_(), 4, 0.3, 0.2, 0.3, 1.0);
                }
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0F, 0.5F);
            }
            case 2 -> { // buffs nearby allies
                int dur = ab.getInt("duration", 120);
                // The slot returns true even when Kit.allies finds nobody, so casting alone still
                // counts as a use.
                for (Player ally : Kit.allies(p, ab.getFloat("radius", 10.0F))) {
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, dur, 1));
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                    lv.m_8767_(ParticleTypes.f_123758_, ally.m_20185_(), ally.m_20186_() + 2.1,
                            ally.m_20189_(), 5, 0.4, 0.2, 0.4, 1.0);
                }
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 2.0F, 0.8F);
            }
            case 3 -> { // strikes the first foe ahead, then chains to foes around it
                Vec3 e = p.m_146892_();
                List<LivingEntity> ahead = Kit.along(p, e, p.m_20154_(), ab.getFloat("range", 20.0F), 2.0);
                if (ahead.isEmpty()) return false;
                // Element 0 of the list is taken as the primary target; any other foes on the line
                // are not hit directly.
                LivingEntity t = ahead.get(0);
                t.m_6469_(p.m_269291_().m_269285_(p), ab.getFloat("damage", 14.0F));
                // to is the target's mid-height, the start of every chain line, so arcs leave the
                // body rather than the feet.
                Vec3 to = t.m_20182_().m_82520_(0, t.m_20206_() / 2.0, 0);
                Kit.line(lv, ParticleTypes.f_123758_, e.m_82492_(0, 0.3, 0), to, 0.8);
                // The ring is centred on the target, and the primary is skipped so it is not hit
                // again at ring damage; e.g. with ring_radius 7, a foe 5 blocks from the target
                // takes 8 while the target takes 14.
                for (LivingEntity near : Kit.foes(p, t.m_20182_(), ab.getFloat("ring_radius", 7.0F))) {
                    if (near == t) continue;
                    near.m_6469_(p.m_269291_().m_269285_(p), ab.getFloat("ring_damage", 8.0F));
                    Kit.line(lv, ParticleTypes.f_123758_, to, near.m_20182_().m_82520_(0, near.m_20206_() / 2.0, 0), 0.8);
                }
                lv.m_8767_(ParticleTypes.f_235902_, to.f_82479_, to.f_82480_, to.f_82481_, 1, 0, 0, 0, 0);
                lv.m_5594_(null, t.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2F, 1.5F);
            }
            case 4 -> { // pulses every second for the duration, with a final blast when it ends
                int dur = ab.getInt("duration", 160);
                double r = ab.getFloat("radius", 12.0F);
                float pulse = ab.getFloat("pulse", 6.0F);
                float finale = ab.getFloat("damage", 30.0F);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1));
                // r, pulse and finale are captured at cast, while positions come from owner on
                // each call; the left == 0 branch returns early, so the last call gives only the
                // finale and no pulse, even though 0 is a multiple of 20.
                Kit.zone(p, dur, (w, owner, left) -> {
                    if (left == 0) {
                        for (LivingEntity f : Kit.foes(owner, owner.m_20182_(), r))
                            f.m_6469_(w.m_269111_().m_269285_(owner), finale);
                        w.m_8767_(ParticleTypes.f_235902_, owner.m_20185_(), owner.m_20186_() + 1.2, owner.m_20189_(), 1, 0, 0, 0, 0);
                        w.m_5594_(null, owner.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 0.6F);
                        return;
                    }
                    // The particle check (every 4) and the pulse check (every 20) are independent,
                    // so a pulse step also shows particles, e.g. left 40 passes both.
                    if (left % 4 == 0)
                        w.m_8767_(ParticleTypes.f_123758_, owner.m_20185_(), owner.m_20186_() + 2.3, owner.m_20189_(),
                                2, r / 3, 0.4, r / 3, 1.0);
                    if (left % 20 != 0) return;
                    for (LivingEntity f : Kit.foes(owner, owner.m_20182_(), r)) {
                        f.m_6469_(w.m_269111_().m_269104_(owner, owner), pulse);
                        f.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
                        f.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0));
                    }
                    w.m_5594_(null, owner.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.5F, 0.6F);
                });
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 2.0F, 0.5F);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource src, float amount, AspectTuning tuning) {
        // Any of the three damage types or the tag counts as resonant; resonant_extra 0.25 turns
        // an 8-point hit into 10.
        boolean sonic = src.m_276093_(DamageTypes.f_268515_) || src.m_276093_(DamageTypes.f_268530_)
                || src.m_269533_(DamageTypeTags.f_268415_) || src.m_276093_(DamageTypes.f_268679_);
        return sonic ? amount * (1F + tuning.flaw().getFloat("resonant_extra", 0.25F)) : amount;
    }

    /**
     * Each kill grants the effect for 100 ticks at amplifier 0, with no check on the victim.
     */
    @Override
    public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100));
    }
}
