/*
 * Builds a three-phase RealmBoss that mirrors AntlerKing's layout with stronger numbers. It has
 * more f_22276_ and f_22281_, a wider 10.0 ring, and summons DEEP_DELVER, RUNE_CONSTRUCT and
 * SLAG_BORER. Abilities unlock by phase in the same way, and the phase-3 burst also calls m_20254_
 * on each player it reaches. It has no rank-scaling override, so the inherited setting applies.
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

public class AnvilKing extends RealmBoss {
    public AnvilKing(EntityType<? extends AnvilKing> type, Level level) {
        super(type, level, "ssriftbound_anvil_king_summon");
        this.f_21364_ = 280;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1050.0)
                .m_22268_(Attributes.f_22281_, 17.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }
    @Override
    protected void abilities(ServerLevel s, int phase) {
        // ring is reached only when ready(0, 120) is true, and the sound only when ring returns
        // true. Its 10.0 and 1.6 exceed AntlerKing's 8.0 and 1.2, and each entity handed to the
        // lambda gets 80 ticks at level III.
        if (ready(0, 120) && ring(s, 10.0, 9f, 1.6, ParticleTypes.f_123756_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2)))) sound(SoundEvents.f_11668_, 1.6f, 0.7f);
        // The interval goes 170, 130, 90 across phases 1 to 3, with any other phase value taking
        // 90; the strikes arguments match AntlerKing's exactly.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) { strikes(s, 40, 2.6f, 9f, false); sound(SoundEvents.f_11669_, 1.4f, 0.8f); }
        // phase >= 2 is tested before ready(2, 330), so that ready call is skipped entirely in
        // phase 1; the first count is 8 in phase 3 and 6 in phase 2.
        if (phase >= 2 && ready(2, 330)) { summon(s, phase == 3 ? 8 : 6, 3, ParticleTypes.f_123744_, RiftRegistry.DEEP_DELVER, RiftRegistry.RUNE_CONSTRUCT, RiftRegistry.SLAG_BORER); sound(SoundEvents.f_11868_, 1.4f, 0.8f); }
        // Each player gets 140 ticks at level III, 100 ticks at level II, and m_20254_(4); only
        // then do the single particle burst and the sound play.
        if (phase == 3 && ready(3, 200)) { for (ServerPlayer p : players(s, 24)) { p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 140, 2)); p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1)); p.m_20254_(4); }
            s.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 120, 5, 1.5, 5, 0.1); sound(SoundEvents.f_11736_, 1.6f, 0.5f); }
    }
    @Override
    protected void clientParticles() { if (this.f_19796_.m_188503_(2) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123744_, this.m_20208_(1.0), this.m_20187_(), this.m_20262_(1.0), 0, 0.02, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12363_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11669_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11665_; }
}
