/*
 * Builds a three-phase RealmBoss without the rank-scaling override, driven by ready-gated
 * abilities in abilities. Every phase gets a ring that adds an effect and a strikes volley that
 * comes faster as the phase rises. From phase 2 it summons BRIAR_WOLF, THORN_DRYAD and MOSS_TROLL
 * from RiftRegistry, and in phase 3 it adds a wide debuff on nearby players. The client particle
 * falls instead of rising.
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

public class AntlerKing extends RealmBoss {
    public AntlerKing(EntityType<? extends AntlerKing> type, Level level) {
        super(type, level, "ssriftbound_antler_king_summon");
        this.f_21364_ = 260;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 880.0)
                .m_22268_(Attributes.f_22281_, 14.0).m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 9.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }
    @Override
    protected void abilities(ServerLevel s, int phase) {
        // ring runs only after ready(0, 120) succeeds, and its boolean result decides whether the
        // sound plays. Every entity passed to the lambda gets 80 ticks at amplifier 2, which is
        // level III.
        if (ready(0, 120) && ring(s, 8.0, 8f, 1.2, ParticleTypes.f_175833_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2)))) sound(SoundEvents.f_144206_, 1.6f, 0.6f);
        // The interval steps from 170 to 130 to 90 as the phase goes from 1 to 3; the false last
        // argument is where AbyssKnight passes true.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) { strikes(s, 40, 2.6f, 9f, false); sound(SoundEvents.f_144073_, 1.4f, 0.8f); }
        // Both conditions have to hold, and phase is checked first, so in phase 1 ready(2, 330) is
        // never called; the first count is 8 in phase 3 and 6 in phase 2.
        if (phase >= 2 && ready(2, 330)) { summon(s, phase == 3 ? 8 : 6, 3, ParticleTypes.f_175833_, RiftRegistry.BRIAR_WOLF, RiftRegistry.THORN_DRYAD, RiftRegistry.MOSS_TROLL); sound(SoundEvents.f_11868_, 1.4f, 0.8f); }
        // Each player from players(s, 24) gets 100 ticks of level IV and 80 ticks of level II; the
        // burst and the sound happen once, after the loop.
        if (phase == 3 && ready(3, 200)) { for (ServerPlayer p : players(s, 24)) { p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 3)); p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1)); }
            s.m_8767_(ParticleTypes.f_175833_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 120, 5, 1.5, 5, 0.1); sound(SoundEvents.f_11736_, 1.6f, 0.5f); }
    }
    @Override
    protected void clientParticles() { if (this.f_19796_.m_188503_(2) == 0) this.m_9236_().m_7106_(ParticleTypes.f_175833_, this.m_20208_(1.0), this.m_20187_(), this.m_20262_(1.0), 0, -0.02, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12363_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_144056_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_144206_; }
}
