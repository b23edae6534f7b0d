/*
 * Defines a boss with fixed base stats and a white bar, whose abilities method runs up to five
 * attacks depending on the phase it is given. Each of the first four attacks asks ready with its
 * own index (0 to 3) and an interval, so their timings stay separate. The closing aura instead
 * fires whenever f_19797_ is a multiple of 40. Phases 2 and 3 add the strikes and the summon, and
 * phase 3 also shortens the ring and strike intervals and turns on the aura.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WhitewindMatriarch extends BarBoss {
    public WhitewindMatriarch(EntityType<? extends WhitewindMatriarch> type, Level level) {
        super(type, level, "whitewind_matriarch", BossEvent.BossBarColor.WHITE);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 780.0)
                .m_22268_(Attributes.f_22281_, 13.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 7.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Frost ring: freezes and slows everything it hits
        if (ready(0, phase == 3 ? 90 : 130) && ring(server, 7.0, 9.0f, 1.2, ParticleTypes.f_175821_, e -> {
            e.m_146917_(e.m_146891_() + 60);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
        })) {
            sound(SoundEvents.f_144200_, 1.4f, 0.6f);
        }
        if (ready(1, 190)) {
            for (ServerPlayer p : players(server, 22.0)) pull(p, 0.9);
            server.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + 1.0, m_20189_(), 80, 4.0, 1.0, 4.0, 0.1);
            sound(SoundEvents.f_11886_, 1.5f, 0.6f);
        }
        // Phase 2 passes 180 to ready and phase 3 passes 120, so the strikes come more often in
        // the final phase.
        if (phase >= 2 && ready(2, phase == 2 ? 180 : 120)) {
            strikes(server, 40, 2.6f, 9.0f, false);
            sound(SoundEvents.f_11983_, 1.4f, 0.5f);
        }
        if (phase >= 2 && ready(3, 420)) summon(server, 3, 2, ParticleTypes.f_175821_, RiftRegistry.SNOW_STALKER);
        // Final phase: constant freezing aura around the boss
        if (phase == 3 && f_19797_ % 40 == 0) for (ServerPlayer p : players(server, 16.0)) {
            // Each player within 16 gains 40 on the m_146917_ counter and gets the same effect as
            // the ring, 60 long at amplifier 1.
            p.m_146917_(p.m_146891_() + 40);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12283_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12282_;
    }
}
