/*
 * Implements a RealmBoss whose abilities() hook runs up to five abilities, each gated by
 * ready(slot, interval) on its own slot from 0 to 4. Some are only checked in later phases.
 * RealmBoss supplies ring, strikes, summon, players and sound and receives the summon tag in the
 * constructor. This class only picks their arguments. shadowStep moves the boss next to a random
 * nearby player, and clientParticles adds ambient particles.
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

/** Realm boss: shadow rings, strikes, a shadowstep and a rally of hounds/creepers. */
public class LongShadow extends RealmBoss {

    public LongShadow(EntityType<? extends LongShadow> type, Level level) {
        super(type, level, "ssriftbound_shadow_summon");
        this.f_21364_ = 260;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0).m_22268_(Attributes.f_22281_, 15.0)
                .m_22268_(Attributes.f_22279_, 0.28D).m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 8.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // With && short-circuiting, ring is only called when slot 0 is ready, and the sound plays
        // only if ring returns true. The callback gives each affected entity effects of durations
        // 100 and 60.
        if (ready(0, 120) && ring(server, 7.0, 7.0F, 1.0, ParticleTypes.f_123765_, e -> {
            e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
        })) {
            sound(SoundEvents.f_215771_, 1.0F, 1.4F);
        }
        // Slot 1's interval shortens with phase: 170, 130, then 90.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(server, 40, 2.6F, 9.0F, true);
            sound(SoundEvents.f_215750_, 1.0F, 0.6F);
        }
        if (phase >= 2) {
            if (ready(2, 200)) {
                shadowStep(server);
            }
            if (ready(3, 340)) {
                // Count 8 in phase 3, otherwise 6. The list holds DUSK_CREEPER twice and
                // SHADE_HOUND once.
                summon(server, phase == 3 ? 8 : 6, 3, ParticleTypes.f_123765_,
                        RiftRegistry.DUSK_CREEPER, RiftRegistry.SHADE_HOUND, RiftRegistry.DUSK_CREEPER);
                sound(SoundEvents.f_11868_, 1.4F, 0.5F);
            }
        }
        // The phase test comes first, so slot 4 is never polled before phase 3.
        if (phase == 3 && ready(4, 220)) {
            // Every player returned for radius 28 gets three effects lasting 50, 160 and 60 ticks.
            for (ServerPlayer p : players(server, 28.0)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 160, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
            }
            server.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 1.5, m_20189_(), 120, 5.0, 1.5, 5.0, 0.03);
            sound(SoundEvents.f_215769_, 1.4F, 0.6F);
        }
    }

    private void shadowStep(ServerLevel server) {
        List<ServerPlayer> ps = players(server, 24.0);
        if (ps.isEmpty()) {
            return;
        }
        // The player is picked by a random index into the list.
        ServerPlayer p = ps.get(f_19796_.m_188503_(ps.size()));
        double yaw = Math.toRadians(p.m_146908_());
        // With yaw θ the point is (x + 2 sin θ, z − 2 cos θ): θ = 0 gives (x, z − 2), θ = 90
        // degrees gives (x + 2, z). The player's y is used unchanged.
        double bx = p.m_20185_() + Math.sin(yaw) * 2.0;
        double bz = p.m_20189_() - Math.cos(yaw) * 2.0;

        // The first burst must come before m_6021_ so it marks the old position; the second marks
        // the new one.
        server.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 1.0, m_20189_(), 30, 0.4, 0.8, 0.4, 0.05);
        m_6021_(bx, p.m_20186_(), bz);
        server.m_8767_(ParticleTypes.f_123765_, bx, p.m_20186_() + 1.0, bz, 30, 0.4, 0.8, 0.4, 0.05);
        // 7 damage follows straight after the move to the chosen player, with no further range or
        // line check.
        p.m_6469_(m_269291_().m_269333_(this), 7.0F);
        sound(SoundEvents.f_11852_, 1.2F, 0.6F);
    }

    @Override
    protected void clientParticles() {
        // One particle is spawned only when f_19796_.m_188503_(2) returns 0.
        if (f_19796_.m_188503_(2) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123765_, m_20208_(1.0), m_20187_(),
                    m_20262_(1.0), 0.0, 0.01, 0.0);
        }
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215776_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_215763_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
}
