/*
 * A three-phase realm boss built on RealmBoss. The constructor passes a summon key string up to
 * the parent, and attributes() supplies its stat block. abilities() is called with the current
 * phase and can fire up to five attacks, each gated by ready with its own slot index from 0 to 4.
 * Phase 1 runs the ring and the strike volley. From phase 2 it adds a heal and a summon, and phase
 * 3 adds a heavy strike plus an effect on nearby players.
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

public class Seraph extends RealmBoss {
    public Seraph(EntityType<? extends Seraph> type, Level level) {
        super(type, level, "ssriftbound_seraph_summon");
        this.f_21364_ = 280;
    }

    /**
     * Starts from the base monster attribute set and overrides six attributes. The first value,
     * 1000.0, is far above every other entity in this package, where that value ranges from 12 to
     * 70.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1000.0D).m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.27D).m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D).m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void abilities(ServerLevel level, int phase) {
        // The ring result gates the sound, so the sound plays only when ring returns true. The
        // lambda gives each entity passed to it an effect for 40 ticks (2 seconds) at amplifier 0.
        if (ready(0, 120) && ring(level, 9.0D, 6.0F, 2.0D, ParticleTypes.f_123796_,
                p -> p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0)))) {
            sound(SoundEvents.f_11886_, 1.6F, 0.5F);
        }
        
        // The second argument shrinks as the phase rises: 160 in phase 1 and 120 in phase 2. Any
        // other phase value, such as 3 or an unexpected 0, falls through to the fastest value, 90.
        if (ready(1, phase == 1 ? 160 : (phase == 2 ? 120 : 90))) {
            strikes(level, 40, 2.4F, 10.0F, false);
            sound(SoundEvents.f_12090_, 0.8F, 1.6F);
        }
        
        // Because these checks sit inside this block, ready is not called for slots 2 and 3 at all
        // during phase 1.
        if (phase >= 2) {
            if (ready(2, 260)) {
                // Heals by 18, then sends two particle bursts at the boss: 12 particles two blocks
                // up and 40 particles one block up.
                m_5634_(18.0F);
                level.m_8767_(ParticleTypes.f_123750_, m_20185_(), m_20186_() + 2.0D, m_20189_(), 12, 1.0D, 1.0D, 1.0D, 0.05D);
                level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 40, 1.0D, 1.5D, 1.0D, 0.05D);
                sound(SoundEvents.f_11739_, 1.4F, 1.0F);
            }
            
            if (ready(3, 340)) {
                // Passes 8 in phase 3 and 6 in phase 2, since this block runs only for phases 2
                // and up. CHOIR_KNIGHT appears twice among the three types passed.
                summon(level, (phase == 3 ? 8 : 6), 3, ParticleTypes.f_123810_, 
                       RiftRegistry.CHOIR_KNIGHT, RiftRegistry.CHERUB_SENTINEL, RiftRegistry.CHOIR_KNIGHT);
                sound(SoundEvents.f_11868_, 1.4F, 1.8F);
            }
        }
        // A stronger strike call than slot 1 (70, 4.5 and 14.0 against 40, 2.4 and 10.0). After
        // it, every player that players returns for the 28.0 argument gets a 140-tick effect.
        if (phase == 3 && ready(4, 210)) {
            strikes(level, 70, 4.5F, 14.0F, false);
            for (ServerPlayer p : players(level, 28.0D)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 140, 0));
            }
            sound(SoundEvents.f_11736_, 1.6F, 0.4F);
        }
    }

    @Override
    protected void clientParticles() {
        // m_188503_(2) yields 0 or 1, so this spawns a particle on about half of the calls.
        if (this.f_19796_.m_188503_(2) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20208_(1.2D), m_20187_(), m_20262_(1.2D), 0.0D, 0.03D, 0.0D);
        }
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_11737_;
    }

    /**
     * The damage source is ignored, so every kind of hit plays the same sound.
     */
    protected SoundEvent m_7975_(DamageSource dmg) {
        return SoundEvents.f_144245_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_11738_;
    }
}
