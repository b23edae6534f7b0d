/*
 * Implements five slot-numbered abilities for another aspect, along with a once-per-second heal
 * and a damage-taken modifier. use() reads tunables by name with inline defaults, finds targets
 * through Kit and applies damage and effects, then shows particles and a sound. It returns false
 * for an unknown slot, or when slots 0, 2 or 3 find no foes. Slot 4 hands Kit.zone a callback that
 * reads the owner's position on each call, so the field moves with the player. tickSecond and
 * onTakeDamage take their numbers from the flaw section of the tuning.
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

/**
 * Blightbone aspect: a piercing line attack, self-buffs, a pull, withering and a lingering damage field.
 */
public final class BlightboneBehavior implements AspectBehavior {

    /**
     * Single shared instance; per-cast state lives in locals and in the zone lambda.
     */
    public static final BlightboneBehavior INSTANCE = new BlightboneBehavior();

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel lv = p.m_284548_();
        // Eye position and look direction are read once before the switch; slot 0 is the only
        // user.
        Vec3 e = p.m_146892_(), look = p.m_20154_();
        switch (slot) {
            case 0 -> { // hits every foe along the look line
                double range = ab.getFloat("range", 8.0F);
                // Every foe within 2.0 of the look line out to range is hit; no ray against blocks
                // is cast here, and the particle trail is always drawn at full range.
                List<LivingEntity> foes = Kit.along(p, e, look, range, 2.0);
                if (foes.isEmpty()) return false;
                for (LivingEntity f : foes) {
                    f.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 9.0F));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60));
                }
                Kit.line(lv, ParticleTypes.f_123797_, e.m_82520_(0, -0.4, 0), e.m_82549_(look.m_82490_(range)), 0.4);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11708_, SoundSource.PLAYERS, 1.4F, 0.6F);
            }
            case 1 -> { // self-buffs
                int dur = ab.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1));
                lv.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50453_.m_49966_()),
                        p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11711_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            case 2 -> { // damages nearby foes and pulls them toward the player
                List<LivingEntity> foes = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 7.0F));
                if (foes.isEmpty()) return false;
                for (LivingEntity f : foes) {
                    f.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 5.0F));
                    // Damage lands before the pull, and each foe is drawn toward the player's
                    // position at cast time with strength 0.9.
                    Kit.pull(f, p.m_20182_(), 0.9);
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3));
                }
                lv.m_8767_(ParticleTypes.f_123746_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 2.5, 0.8, 2.5, 0.05);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_12423_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            case 3 -> { // debuffs every foe in range
                List<LivingEntity> foes = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 10.0F));
                if (foes.isEmpty()) return false;
                for (LivingEntity f : foes) {
                    // Only the first effect's length is tunable, through wither_ticks; the second
                    // stays fixed at 100 ticks.
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19615_, ab.getInt("wither_ticks", 100), 1));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
                lv.m_8767_(ParticleTypes.f_123783_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 100, 4.0, 1.0, 4.0, 0.05);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_12554_, SoundSource.PLAYERS, 0.8F, 0.6F);
            }
            case 4 -> { // opening burst, then a field around the player that hurts foes every second
                int dur = ab.getInt("duration", 160);
                float radius = ab.getFloat("radius", 8.0F);
                float dmg = ab.getFloat("damage", 6.0F);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 1));
                // The opening burst hits foes present at cast with the burst value, default 25,
                // kept apart from the per-pulse damage; it runs even when no foes are found, so
                // this slot always returns true.
                for (LivingEntity f : Kit.foes(p, p.m_20182_(), radius)) {
                    f.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("burst", 25.0F));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
                    f.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 1));
                }
                // radius and dmg are fixed at cast, but the centre comes from owner on each call;
                // particles show every call, while damage and the 40-tick effect apply only when
                // left is a multiple of 20, so each effect overlaps the next strike.
                Kit.zone(p, dur, (w, owner, left) -> {
                    w.m_8767_(ParticleTypes.f_123783_, owner.m_20185_(), owner.m_20186_() + 1, owner.m_20189_(),
                            4, radius / 3.0, 0.8, radius / 3.0, 0.02);
                    if (left % 20 != 0) return;
                    for (LivingEntity f : Kit.foes(owner, owner.m_20182_(), radius)) {
                        f.m_6469_(owner.m_269291_().m_269104_(owner, owner), dmg);
                        f.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40));
                    }
                });
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11708_, SoundSource.PLAYERS, 1.6F, 0.4F);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Heals only below max health and only on the same block type used for slot 1's particles,
     * adding bone_heal per call, e.g. 1.0 gives at most 1 point a second.
     */
    @Override
    public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
        // Heals while standing on the aspect's block
        if (p.m_21223_() < p.m_21233_()
                && p.m_9236_().m_8055_(p.m_20183_().m_7495_()).m_60713_(Blocks.f_50453_))
            p.m_5634_(tuning.flaw().getFloat("bone_heal", 1.0F));
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource src, float amount, AspectTuning tuning) {
        // explosion_extra 0.3 turns a 10-point hit into 13; every other source passes through
        // unchanged.
        if (src.m_269533_(DamageTypeTags.f_268415_))
            return amount * (1F + tuning.flaw().getFloat("explosion_extra", 0.3F));
        return amount;
    }
}
