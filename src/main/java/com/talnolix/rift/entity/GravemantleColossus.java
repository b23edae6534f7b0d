/*
 * Defines a WorldBoss subclass that gives the base an id string and a yellow boss bar colour, sets
 * seven attribute values, and runs phase-gated abilities from the inherited abilities hook. Ready
 * slots 0, 1, 2 and 4 gate, in order: a ring, strikes, a pull-and-damage wave from phase 2, and a
 * wider second ring in phase 3.
 */
package com.talnolix.rift.entity;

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
 * World boss: a slowing ring, telegraphed strikes, a damaging pull from
 * phase 2 on, and in phase 3 a wide ring that launches targets upward.
 */
public class GravemantleColossus extends WorldBoss {
    public GravemantleColossus(EntityType<? extends GravemantleColossus> t, Level l) {
        // Unlike the other types here, this constructor does not set f_21364_.
        super(t, l, "gravemantle_colossus", net.minecraft.world.BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1800)
                .m_22268_(Attributes.f_22281_, 22).m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22284_, 16)
                .m_22268_(Attributes.f_22285_, 6).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void abilities(ServerLevel s, int phase) {
        // Same slot and value as GemQueen's ring, but called with 12 and 1.6 and a 60-tick
        // f_19597_ at amplifier 1. The sound plays only when ring returns true.
        if (ready(0, 120)) { if (ring(s, 9, 12, 1.6, ParticleTypes.f_123813_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)))) { sound(SoundEvents.f_11913_, 1.6f, 0.5f); } }
        // Phase 1 gives 170, phase 2 gives 130 and any other phase gives 90; the strike call uses
        // 2.8f and 11.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) { strikes(s, 40, 2.8f, 11, false); sound(SoundEvents.f_12442_, 1.6f, 0.5f); }
        if (phase >= 2 && ready(2, 300)) {
            // Each player from players(s, 20) is first pulled with 1.3, then takes 6 damage with
            // this boss as attacker, then gets f_19597_ for 40 ticks at amplifier 1.
            for (ServerPlayer p : players(s, 20)) { pull(p, 1.3); p.m_6469_(m_269291_().m_269333_(this), 6); p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1)); }
            // The burst and the sound after it play whenever slot 2 fires, with or without players
            // in range.
            s.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 1.5, m_20189_(), 120, 7, 2, 7, 0.3);
            sound(SoundEvents.f_11737_, 1.8f, 0.4f);
        }
        if (phase == 3 && ready(4, 220)) {
            // Called with 14 and 16 against the first ring's 9 and 12. Each entity reached gets
            // 0.9 added to the vertical part of its motion vector and has f_19864_ set, the same
            // pair of steps HammerWarden uses after its lift.
            if (ring(s, 14, 16, 2.2, ParticleTypes.f_123759_,
                    e -> { e.m_20256_(e.m_20184_().m_82520_(0, 0.9, 0)); e.f_19864_ = true; })) sound(SoundEvents.f_11913_, 2.0f, 0.4f);
        }
    }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_12008_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_12059_; }
}
