/*
 * Defines a RealmBoss subtype whose abilities hook runs five timed attacks, each passed to ready
 * under its own index from 0 to 4. A ring pulse and a strike volley run in any phase, a pull
 * toward the boss and a minion wave start at phase 2, and a player-wide effect burst runs only in
 * phase 3. All checks run in order on every call, so several attacks can fire on the same call.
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

public class Thalassarch extends RealmBoss {
    public Thalassarch(EntityType<? extends Thalassarch> type, Level level) { super(type, level, "ssriftbound_thalassarch_summon"); f_21364_ = 280; }
    public static AttributeSupplier.Builder attributes() {
        // Same six attribute pairs as UnsettingSun apart from the first value, which is 1000.0
        // here against 950.0 there.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1000.0).m_22268_(Attributes.f_22281_, 16.0).m_22268_(Attributes.f_22279_, 0.26).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 10.0).m_22268_(Attributes.f_22278_, 1.0);
    }
    @Override protected void abilities(ServerLevel server, int phase) {
        // Short-circuit order: ring runs only once ready(0, 120) passes, and the sound plays only
        // if ring then returns true.
        if (ready(0, 120) && ring(server, 9.0, 7.0F, 1.8, ParticleTypes.f_123769_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)))) sound(SoundEvents.f_12278_, 1.6F, 0.5F);
        // The interval shrinks with phase: 160 in phase 1, 120 in phase 2 and 85 for any other
        // phase value.
        if (ready(1, phase == 1 ? 160 : phase == 2 ? 120 : 85)) { strikes(server, 40, 2.6F, 9.0F, false); sound(SoundEvents.f_12521_, 1.0F, 1.2F); }
        if (phase >= 2) {
            // dx and dz run from the player toward this boss. len is floored at 1.0, so a player
            // standing almost on top of it is not flung by dividing by a tiny distance. Example:
            // dx 3 and dz 4 give len 5 and an added (0.66, 0.25, 0.88).
            if (ready(2, 260)) { for (ServerPlayer p : players(server, 30.0)) { double dx = m_20185_() - p.m_20185_(), dz = m_20189_() - p.m_20189_(); double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz)); p.m_20256_(p.m_20184_().m_82520_(dx / len * 1.1, 0.25, dz / len * 1.1)); p.f_19864_ = true; } server.m_8767_(ParticleTypes.f_123772_, m_20185_(), m_20186_() + 1.0, m_20189_(), 80, 5.0, 1.0, 5.0, 0.1); sound(SoundEvents.f_11776_, 1.6F, 0.6F); }
            // The count argument is 8 in phase 3 and 6 in phase 2. TIDE_HOPLITE is passed twice
            // alongside one SIREN_CHANTER.
            if (ready(3, 340)) { summon(server, phase == 3 ? 8 : 6, 3, ParticleTypes.f_123772_, RiftRegistry.TIDE_HOPLITE, RiftRegistry.SIREN_CHANTER, RiftRegistry.TIDE_HOPLITE); sound(SoundEvents.f_11868_, 1.4F, 0.8F); }
        }
        // In phase 3 only, each player within 28.0 gets two effects. One particle burst and the
        // sound follow whether or not any player was found.
        if (phase == 3 && ready(4, 210)) { for (ServerPlayer p : players(server, 28.0)) { p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0)); p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 160, 1)); } server.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 1.5, m_20189_(), 120, 5.0, 1.5, 5.0, 0.1); sound(SoundEvents.f_11917_, 1.6F, 0.4F); }
    }
    @Override protected void clientParticles() { if (f_19796_.m_188503_(2) == 0) m_9236_().m_7106_(ParticleTypes.f_123795_, m_20208_(1.0), m_20187_(), m_20262_(1.0), 0, 0.03, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11815_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11819_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11817_; }
}
