/*
 * A boss built on BarBoss, passing its id and a purple bar color, whose attacks are declared in
 * abilities(server, phase). Each attack is gated by ready with its own index from 0 to 3 and a
 * cooldown that depends on phase. It then calls BarBoss helpers such as ring, players, pull,
 * strikes and summon.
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

public class RiftWarden extends BarBoss {
    public RiftWarden(EntityType<? extends RiftWarden> type, Level level) {
        super(type, level, "rift_warden", BossEvent.BossBarColor.PURPLE);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 850.0)
                .m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 9.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Because of the && order, ring runs only when ready(0, ...) is true, and the sound plays
        // only when ring returns true. The cooldown passed is 90 in phase 3 and 140 otherwise, and
        // entities the ring reaches get a 100-long effect through the lambda.
        if (this.ready(0, phase == 3 ? 90 : 140) && this.ring(
                server,
                7.0,
                10.0F,
                1.4,
                ParticleTypes.f_123789_,
                e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0))
        )) {
            this.sound(SoundEvents.f_11850_, 1.2F, 0.6F);
        }

        if (this.ready(1, 200)) {
            // Every player from players(server, 20.0) is pulled with strength 1.0. The particles
            // and sound follow even when that list is empty.
            for (ServerPlayer p : this.players(server, 20.0)) {
                this.pull(p, 1.0);
            }

            server.m_8767_(
                    ParticleTypes.f_123760_,
                    this.m_20185_(),
                    this.m_20186_() + 1.0,
                    this.m_20189_(),
                    70,
                    3.0,
                    1.0,
                    3.0,
                    0.2
            );

            this.sound(SoundEvents.f_11852_, 1.4F, 0.5F);
        }

        // The phase test comes before ready, so in phase 1 the timers for indexes 2 and 3 are
        // never queried. Strikes use a cooldown of 190 in phase 2 and 130 in phase 3.
        if (phase >= 2 && this.ready(2, phase == 2 ? 190 : 130)) {
            this.strikes(server, 40, 2.4F, 9.0F, true);
            this.sound(SoundEvents.f_144050_, 1.6F, 0.5F);
        }

        if (phase >= 2 && this.ready(3, phase == 2 ? 400 : 260)) {
            // Phase 2 passes 3 and phase 3 passes 5 as the first count, paired with cooldowns of
            // 400 and 260.
            this.summon(
                    server,
                    phase == 2 ? 3 : 5,
                    2,
                    ParticleTypes.f_123760_,
                    RiftRegistry.RIFT_WRAITH
            );
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11849_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11900_;
    }
}
