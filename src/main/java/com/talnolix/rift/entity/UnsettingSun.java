/*
 * Defines a RealmBoss subtype with four timed abilities, passed to ready under indices 0 to 3. A
 * ring pulse and a strike volley run in any phase, a minion summon starts at phase 2, and a
 * player-wide effect burst runs only in phase 3. It follows Thalassarch's layout but has no pull
 * step, so its indices stop one earlier.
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

public class UnsettingSun extends RealmBoss {
    public UnsettingSun(EntityType<? extends UnsettingSun> type, Level level) { super(type, level, "ssriftbound_sun_summon"); f_21364_ = 260; }
    /**
     * Identical to Thalassarch's attributes apart from the first value, 950.0 instead of 1000.0.
     */
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 950.0).m_22268_(Attributes.f_22281_, 16.0).m_22268_(Attributes.f_22279_, 0.26).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 10.0).m_22268_(Attributes.f_22278_, 1.0); }
    @Override protected void abilities(ServerLevel server, int phase) {
        // The ring callback applies m_20254_(4) and f_19610_ for 60 ticks to each entity it is
        // given. The sound plays only when ready passes and ring then returns true.
        if (ready(0, 120) && ring(server, 8.0, 8.0F, 1.2, ParticleTypes.f_123744_, e -> { e.m_20254_(4); e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0)); })) sound(SoundEvents.f_11705_, 1.6F, 0.6F);
        // Intervals are 170, 130 and 90 for phase 1, phase 2 and anything else. Each is 5 to 10
        // ticks longer than Thalassarch's 160, 120 and 85.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) { strikes(server, 40, 2.6F, 9.0F, false); sound(SoundEvents.f_11739_, 1.4F, 1.4F); }
        // Eight are requested in phase 3 and six in phase 2. SUN_SPRITE is listed twice with one
        // HALO_GUARD.
        if (phase >= 2 && ready(2, 330)) { summon(server, phase == 3 ? 8 : 6, 3, ParticleTypes.f_123810_, RiftRegistry.SUN_SPRITE, RiftRegistry.HALO_GUARD, RiftRegistry.SUN_SPRITE); sound(SoundEvents.f_11868_, 1.4F, 1.6F); }
        // Players within 24.0 get f_19610_ for 50 ticks and f_19619_ for 200. The particles and
        // sound follow even when the player list is empty.
        if (phase == 3 && ready(3, 200)) { for (ServerPlayer p : players(server, 24.0)) { p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0)); p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0)); } server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.5, m_20189_(), 120, 5.0, 1.5, 5.0, 0.1); sound(SoundEvents.f_11736_, 1.6F, 0.5F); }
    }
    /**
     * Spawns a particle only when m_188503_(2) returns 0, with motion arguments 0, 0.02 and 0,
     * slightly lower than Thalassarch's 0.03.
     */
    @Override protected void clientParticles() { if (f_19796_.m_188503_(2) == 0) m_9236_().m_7106_(ParticleTypes.f_123810_, m_20208_(1.0), m_20187_(), m_20262_(1.0), 0, 0.02, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11737_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11985_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11738_; }
}
