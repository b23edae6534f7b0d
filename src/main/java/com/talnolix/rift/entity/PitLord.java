/*
 * Defines a realm boss that passes RealmBoss a tag string for its summons and drives its attacks
 * through that class's ready, ring, strikes, summon and players helpers, using cooldown slots 0 to
 * 3. A ring and strikes run in every phase. Summons and a single-target attack are added from
 * phase 2. In phase 3 an aura around the boss and a particle burst run every 20 ticks. Client-side
 * particles come from the clientParticles override.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import java.util.List;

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

public class PitLord extends RealmBoss {

    public PitLord(EntityType<? extends PitLord> type, Level level) {
        super(type, level, "ssriftbound_pitlord_summon");
        this.f_21364_ = 300;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1050.0)
                .m_22268_(Attributes.f_22281_, 17.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Slot 0 uses a 120 tick interval. Each entity the ring passes to the lambda gets
        // m_20254_(5), and the sound plays only when ring returns true.
        if (ready(0, 120)
                && ring(server, 8.0, 8.0F, 1.3, ParticleTypes.f_123756_, e -> e.m_20254_(5))) {
            sound(SoundEvents.f_11705_, 1.6F, 0.5F);
        }
        // The strike interval shortens as the phase rises: 160, 130 is not used here, the values
        // are 160, 120, then 80 ticks.
        if (ready(1, phase == 1 ? 160 : (phase == 2 ? 120 : 80))) {
            strikes(server, 40, 2.6F, 9.0F, false);
            sound(SoundEvents.f_11874_, 1.4F, 0.6F);
        }
        if (phase >= 2) {
            if (ready(2, 330)) {
                // The summon count argument is 8 in phase 3 and 6 in phase 2. IMP appears twice in
                // the type list, next to one HELLHOUND.
                summon(server,
                        phase == 3 ? 8 : 6,
                        3,
                        ParticleTypes.f_123744_,
                        RiftRegistry.IMP,
                        RiftRegistry.HELLHOUND,
                        RiftRegistry.IMP);
                sound(SoundEvents.f_11868_, 1.4F, 0.5F);
            }
            if (ready(3, 230)) {
                // Chooses one random player from those within 32, who takes 5 damage, gets
                // m_20254_(5) and two 200 tick effects. With an empty list, the particles and
                // sound are skipped.
                List<ServerPlayer> ps = players(server, 32.0);
                if (!ps.isEmpty()) {
                    ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
                    p.m_6469_(this.m_269291_().m_269333_(this), 5.0F);
                    p.m_20254_(5);
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
                    server.m_8767_(ParticleTypes.f_123744_,
                            p.m_20185_(),
                            p.m_20186_() + 1.0,
                            p.m_20189_(),
                            30,
                            0.4,
                            0.6,
                            0.4,
                            0.05);
                    sound(SoundEvents.f_11701_, 1.4F, 0.4F);
                }
            }
        }
        // Both phase 3 blocks test f_19797_ % 20, so they run on the same ticks. Players within 4
        // get m_20254_(3), and the burst spawns even when no one is near.
        if (phase == 3 && this.f_19797_ % 20 == 0)
            for (ServerPlayer p : players(server, 4.0))
                p.m_20254_(3);
        if (phase == 3 && this.f_19797_ % 20 == 0)
            server.m_8767_(ParticleTypes.f_123744_,
                    this.m_20185_(),
                    this.m_20186_() + 1.0,
                    this.m_20189_(),
                    30,
                    2.0,
                    1.0,
                    2.0,
                    0.04);
    }

    @Override
    protected void clientParticles() {
        // Spawns one particle on about half the calls, offset by m_20208_(1.2) and m_20262_(1.2),
        // with a small upward speed of 0.02.
        if (this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123744_,
                    this.m_20208_(1.2),
                    this.m_20187_(),
                    this.m_20262_(1.2),
                    0.0,
                    0.02,
                    0.0);
        }
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }
}
