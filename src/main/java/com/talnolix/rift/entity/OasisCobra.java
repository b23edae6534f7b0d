/*
 * Defines a RealmBoss whose abilities hook tries up to four timed moves per call, each keyed to
 * its own ready slot from 0 to 3 with an interval. The phase shortens the strike interval, unlocks
 * summoning from phase 2, and adds player-wide effects in phase 3. clientParticles supplies
 * ambient particles, and the summon identifier string goes to the RealmBoss constructor.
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

/**
 * Oasis Cobra — realm boss. Fangs & Coils: a poison Nova ring, strikes that come
 * faster each phase, summoned desert kin from phase 2 and a blinding rampage in phase 3.
 */
public class OasisCobra extends RealmBoss {

    public OasisCobra(EntityType<? extends OasisCobra> type, Level level) {
        super(type, level, "ssriftbound_oasis_cobra_summon");
        this.f_21364_ = 280;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1100.0)
                .m_22268_(Attributes.f_22281_, 17.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Poison Nova — a ring of venom, every phase.
        if (ready(0, 120) && ring(server, 10.0, 9.0F, 1.6, ParticleTypes.f_123759_,
                e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 90, 1)))) {
            // The sound plays only when ring returns true, and ring is called only after ready(0,
            // 120) returns true, because && stops at a false operand.
            sound(SoundEvents.f_12363_, 1.6F, 0.7F);
        }

        // Precarious Strike — quicker each phase.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            // The interval depends on phase: 170 in phase 1, 130 in phase 2, and 90 for any other
            // value. The sound here follows strikes without depending on its result.
            strikes(server, 40, 2.6F, 9.0F, false);
            sound(SoundEvents.f_12360_, 1.4F, 0.8F);
        }

        // Desert kin answer the call in phase 2+.
        if (phase >= 2 && ready(2, 60 * 5 + 30)) {
            // Because phase >= 2 is tested first, ready(2, ...) is never called in phase 1. The
            // interval is 60 * 5 + 30 = 330. Phase 3 passes a count of 8 and phase 2 passes 6,
            // together with the three listed types.
            summon(server, phase == 3 ? 8 : 6, 3, ParticleTypes.f_123796_, RiftRegistry.DUNE_ASP,
                    RiftRegistry.SCARAB_REAVER, RiftRegistry.MIRAGE_NOMAD);
            sound(SoundEvents.f_11868_, 1.4F, 0.8F);
        }

        // Rampage — phase 3 blinding fury.
        if (phase == 3 && ready(3, 200)) {
            // Each player returned by players(server, 24.0) gets three effects lasting 80, 100 and
            // 80 ticks, then 120 particles spread 5.0 wide around the boss.
            for (ServerPlayer p : players(server, 24.0)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1));
            }
            server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 1.5, m_20189_(),
                    120, 5.0, 1.5, 5.0, 0.1);
            sound(SoundEvents.f_11736_, 1.6F, 0.5F);
        }
    }

    @Override
    protected void clientParticles() {
        // Ambient particles appear on calls where m_188503_(2) returns 0, offset within 1.0
        // horizontally.
        if (f_19796_.m_188503_(2) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123796_, m_20208_(1.0), m_20187_(), m_20262_(1.0),
                    0.0, 0.02, 0.0);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
