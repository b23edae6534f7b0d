/*
 * Defines a RealmBoss subclass with its attribute values, a phase-aware ability routine, client
 * particles and sound overrides. The inherited abilities hook receives the phase, and each ability
 * is gated by its own ready slot, 0 to 3. The ring and strikes have no phase check. Summons need
 * phase 2 or higher, and the player burst needs exactly phase 3.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Realm boss: a slowing ring, telegraphed strikes, summons from phase 2 on,
 * and in phase 3 a debuff burst on all nearby players.
 */
public class GemQueen extends RealmBoss {
    /**
     * Passes the summon string to RealmBoss, then sets the inherited f_21364_ field to 280 after
     * the super call.
     */
    public GemQueen(EntityType<? extends GemQueen> t, Level l) { super(t, l, "ssriftbound_gem_queen_summon"); this.f_21364_ = 280; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 960.0)
                .m_22268_(Attributes.f_22281_, 15.0).m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void abilities(ServerLevel s, int p) {
        // The sound plays only when ring returns true; each entity it reaches gets f_19597_ for 70
        // ticks at amplifier 1.
        if (ready(0, 120)) { if (ring(s, 9, 8, 1.4, ParticleTypes.f_123771_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1)))) { sound(SoundEvents.f_144050_, 1.6f, 0.7f); } }
        // The ready value shrinks by phase: phase 1 gives 170, phase 2 gives 130, and any other
        // phase, including 3, gives 90.
        if (ready(1, p == 1 ? 170 : p == 2 ? 130 : 90)) { strikes(s, 40, 2.6f, 9, false); sound(SoundEvents.f_144245_, 1.4f, 0.8f); }
        // Reached only from phase 2 on; the count passed is 6 in phase 2 and 8 in phase 3, drawn
        // from the three registry types.
        if (p >= 2 && ready(2, 330)) { summon(s, p == 3 ? 8 : 6, 3, ParticleTypes.f_123810_, RiftRegistry.SHARD_SKITTER, RiftRegistry.PRISM_STALKER, RiftRegistry.GEODE_BRUTE); sound(SoundEvents.f_11868_, 1.4f, 0.8f); }
        if (p == 3 && ready(3, 200)) {
            // Each player from players(s, 24) gets f_19610_ for 80 ticks at amplifier 0 and
            // f_19613_ for 120 ticks at amplifier 1.
            for (ServerPlayer pl : players(s, 24)) { pl.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0)); pl.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1)); }
            // The 120-particle burst and the sound run even when no player was found.
            s.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.5, m_20189_(), 120, 5, 1.5, 5, 0.1); sound(SoundEvents.f_11736_, 1.6f, 0.5f);
        }
    }
    /**
     * Adds at most one particle per call, only when m_188503_(2) returns 0.
     */
    @Override protected void clientParticles() { if (f_19796_.m_188503_(2) == 0) m_9236_().m_7106_(ParticleTypes.f_123810_, m_20208_(1), m_20187_(), m_20262_(1), 0, 0.02, 0); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_11894_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_144245_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_144242_; }
}
