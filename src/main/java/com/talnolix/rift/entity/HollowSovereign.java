/*
 * Defines a boss whose loop lives in RealmBoss: it passes its summon tag to the superclass
 * constructor and overrides abilities, which receives the server level and current phase, and
 * clientParticles. Abilities checks four ready slots in order, and each slot guards one attack
 * with its own interval.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** HOLLOW SOVEREIGN — realm boss: withering ring, strikes, summons from phase 2 and a curse on nearby players at phase 3. */
public class HollowSovereign extends RealmBoss {

    public HollowSovereign(EntityType<? extends HollowSovereign> type, Level level) {
        super(type, level, "ssriftbound_hollow_sovereign_summon");
        this.f_21364_ = 280;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1250.0D)
                .m_22268_(Attributes.f_22281_, 19.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Ring runs only when ready(0, 120) is true, because of the short-circuit, and the sound
        // plays only when ring also returns true.
        if (ready(0, 120) && ring(server, 10, 10.0F, 1.5D, ParticleTypes.f_123760_,
                e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0))))
            sound(SoundEvents.f_11852_, 1.6F, 0.7F);
        // The interval shrinks with phase: 170, then 130, then 90.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(server, 40, 2.6F, 9.0F, true);
            sound(SoundEvents.f_12557_, 1.4F, 0.8F);
        }
        // Phase is tested first, so ready(2, 330) is not called at all in phase 1. Likewise,
        // ready(3, 200) is not called outside phase 3.
        if (phase >= 2 && ready(2, 330)) {
            // The first count argument is 8 in phase 3 and 6 otherwise, and the three registry
            // entries are the types handed to summon.
            summon(server, phase == 3 ? 8 : 6, 3,
                    ParticleTypes.f_123789_, RiftRegistry.BROKEN_HERALD,
                    RiftRegistry.SHARD_KNIGHT,
                    RiftRegistry.VOID_COURTIER);
            sound(SoundEvents.f_11868_, 1.4F, 0.8F);
        }
        if (phase == 3 && ready(3, 200)) {
            // Players returned by players() within 24 get three effects lasting 120, 80 and 40.
            // The particles and sound follow even when the list is empty.
            for (ServerPlayer p : players(server, 24.0)) { // wither, blind and lift nearby players
                p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 0));
            }
            server.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 120, 5.0, 1.5, 5.0, 0.1);
            sound(SoundEvents.f_11736_, 1.6F, 0.5F);
        }
    }

    @Override
    protected void clientParticles() {
        // Spawns one particle on about half of the calls, as chosen by m_188503_(2).
        if (this.f_19796_.m_188503_(2) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123789_,
                this.m_20208_(1.0D), this.m_20187_(), this.m_20262_(1.0D), 0.0D, 0.02D, 0.0D);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12554_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12557_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12556_; }
}
