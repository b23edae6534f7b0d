/*
 * Runs a sea-giant boss on top of SeaMonster. Spawn setup starts its DeepStorm and notifies
 * SeaGiants, and each server update ticks the storm and SeaGiants.beat before any combat. With a
 * target it rams at middle distance and periodically whirls nearby players inward. Below half
 * health it frenzies: it keeps itself buffed, both cooldowns shorten and its melee hits fling
 * targets. The rush and whirl counters only move while it has a target.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.worldboss.SeaGiants;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/** Amphibious sea giant with a ram and a whirl; below half health it frenzies
 *  and its hits fling targets away. */
public class ChainLeviathan extends SeaMonster {

    private int rush = 100;
    private int whirl = 200;
    /**
     * One storm per entity. begin is called during spawn setup and tick on every server update.
     */
    private final DeepStorm storm = new DeepStorm(50, 2);

    public ChainLeviathan(EntityType<? extends ChainLeviathan> type, Level level) {
        super(type, level);
        this.f_21364_ = 120;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 420.0D)
                .m_22268_(Attributes.f_22281_, 14.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.8D);
    }

    /**
     * Hook values read by SeaMonster.
     */
    @Override protected boolean scalesWithRank() { return true; }
    @Override protected boolean amphibious() { return true; }
    @Override protected double waterBoost() { return 3.3D; }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType reason,
            SpawnGroupData data, CompoundTag tag) {
        // Storm and SeaGiants setup run before the inherited spawn setup.
        storm.begin(this);
        SeaGiants.onSpawn(this, reason);
        return super.m_6518_(level, diff, reason, data, tag);
    }

    @Override public boolean m_6072_() { return false; }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Flinging needs a landed hit and health strictly below half of max.
        if (hit && target instanceof LivingEntity le && this.m_21223_() < this.m_21233_() * 0.5f) {
            Vec3 d = le.m_20182_().m_82546_(m_20182_()).m_82541_();
            // Adds 1.0 times the x and z of the unit vector from the leviathan to the target, plus
            // 0.5 upward, to the target's current velocity. The direction's own y is not used.
            le.m_20256_(le.m_20184_().m_82520_(d.f_82479_ * 1.0, 0.5, d.f_82481_ * 1.0));
            le.f_19864_ = true;
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel server)) return;
        // Storm and beat run before the target check, so they continue even with no target.
        storm.tick(this);
        SeaGiants.beat(this);
        if (this.m_5448_() == null) return;
        boolean frenzy = this.m_21223_() < this.m_21233_() * 0.5f;
        // Same refresh pattern as a 60-long buff renewed every 20 updates, active only while
        // frenzied.
        if (frenzy && this.f_19797_ % 20 == 0) {
            this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }
        LivingEntity t = this.m_5448_();
        double dist = this.m_20270_(t);

        // the ram
        if (--rush <= 0 && dist > 6 && dist < 22) {
            rush = frenzy ? 90 : 140;
            Vec3 d = t.m_146892_().m_82546_(m_20182_()).m_82541_();
            // Adds 1.7 times the unit vector toward the target to its own velocity, on top of any
            // current motion.
            this.m_20256_(this.m_20184_().m_82549_(d.m_82490_(1.7)));
            server.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_() + 1, m_20189_(), 40, 1, 1, 1, 0.2);
            this.m_5496_(SoundEvents.f_11805_, 1.6F, 0.5F);
        }
        // the whirl
        if (--whirl <= 0) {
            // The whirl fires on schedule regardless of distance. Each player from playersNear(18)
            // is pulled with strength 0.9, takes 6 damage and gets a 60-long effect at amplifier
            // 1.
            whirl = frenzy ? 160 : 240;
            for (Player p : playersNear(18)) {
                pull(p, 0.9);
                p.m_6469_(m_269291_().m_269333_(this), 6);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            }
            for (int i = 0; i < 24; i++) {
                // Twenty-four steps of π/12 make one full ring of particles at radius 6.
                double a = i * Math.PI / 12;
                server.m_8767_(ParticleTypes.f_123809_, m_20185_() + Math.cos(a) * 6,
                        m_20186_() + 0.5, m_20189_() + Math.sin(a) * 6, 3, 0.1, 0.4, 0.1, 0.3);
            }
            server.m_8767_(ParticleTypes.f_123772_, m_20185_(), m_20186_() + 1, m_20189_(), 80, 5, 1.5, 5, 0.1);
            this.m_5496_(SoundEvents.f_11776_, 2.0F, 0.5F);
        }
    }

    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12005_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12002_; }

}
