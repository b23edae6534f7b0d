/*
 * Defines a phased boss whose abilities hook gets the current phase and runs up to six abilities,
 * each gated by ready with its own slot index and period. Slots 0 and 1 run in every phase, slots
 * 2–4 only from phase 2, and slot 5 only in phase 3. Later phases therefore add abilities instead
 * of replacing them. The drain block and mistStep each pick one random player from the list
 * returned by players.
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

/** Realm boss whose abilities escalate with each phase. */
public class Valmorrow extends RealmBoss {

    public Valmorrow(EntityType<? extends Valmorrow> type, Level level) {
        super(type, level, "ssriftbound_valmorrow_summon");
        this.f_21364_ = 290;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1000.0D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 9.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Withering ring; heals when it lands (all phases).
        if (ready(0, 120) && ring(server, 8.0, 8.0f, 1.2,
                ParticleTypes.f_123798_,
                e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0)))) {
            // Healing and the sound run only when ready(0, 120) and then ring both return true;
            // because && short-circuits, ring is never called while slot 0 isn't ready.
            this.m_5634_(6.0f);
            sound(SoundEvents.f_12558_, 1.4f, 0.6f);
        }

        // The period shrinks with phase: 160 in phase 1, 120 in phase 2, and 85 for phase 3 or any
        // other value, since the last branch catches everything that is not 1 or 2.
        if (ready(1, phase == 1 ? 160 : phase == 2 ? 120 : 85)) {
            strikes(server, 40, 2.6f, 9.0f, true);
            sound(SoundEvents.f_215750_, 1.0f, 0.5f);
        }

        // Phase 1 skips this block; phase 3 still enters it, so slots 2–4 keep firing alongside
        // slot 5.
        if (phase >= 2) {
            // Mist step behind a random nearby player.
            if (ready(2, 200)) {
                mistStep(server);
            }
            // Drain a random nearby player and heal.
            if (ready(3, 240)) {
                List<ServerPlayer> ps = players(server, 30.0);
                // The guard keeps ps non-empty, so ps.size() is at least one when the next line
                // picks an index.
                if (!ps.isEmpty()) {
                    ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
                    // The result of the damage call is ignored, so the effect, the m_5634_(20.0f)
                    // call, the particles and the sound follow even when it returns false.
                    p.m_6469_(this.m_269291_().m_269333_(this), 6.0f);
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19612_,
                            160, 1));
                    this.m_5634_(20.0f);
                    server.m_8767_(ParticleTypes.f_123798_, p.m_20185_(),
                            p.m_20186_() + 1.0, p.m_20189_(), 20, 0.4, 0.6, 0.4, 0.05);
                    sound(SoundEvents.f_215772_, 1.2f, 0.8f);
                }
            }
            // Summon command.
            if (ready(4, 340)) {
                // Phase 3 passes 8 instead of 6 as the first count; BONE_KNIGHT is listed twice
                // beside one VESPER_ACOLYTE.
                summon(server, phase == 3 ? 8 : 6, 3,
                        ParticleTypes.f_123746_,
                        RiftRegistry.BONE_KNIGHT,
                        RiftRegistry.VESPER_ACOLYTE,
                        RiftRegistry.BONE_KNIGHT);
                sound(SoundEvents.f_11868_, 1.4f, 0.5f);
            }
        }

        // Slot 5 is checked only in phase 3; && keeps ready(5, 220) from being called in other
        // phases.
        if (phase == 3 && ready(5, 220)) {
            // Blind and weaken everyone nearby.
            for (ServerPlayer p : players(server, 28.0)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                        160, 0));
            }
            server.m_8767_(ParticleTypes.f_123745_, this.m_20185_(),
                    this.m_20186_() + 1.5, this.m_20189_(), 120, 5.0, 1.5, 5.0, 0.05);
            sound(SoundEvents.f_12563_, 1.0f, 1.4f);
        }
    }

    /**
     * Returns without effect when no player is within 24.0. The landing point sits 2 blocks from
     * the chosen player along the angle from m_146908_: at 0 degrees bx is the player's x and bz
     * is z minus 2, and at 90 degrees bx is x plus 2 and bz is z. The first burst reads this
     * entity's coordinates before m_6021_ is called, so it marks the old spot. The second burst
     * uses the computed point, and the 7 damage comes last.
     */
    private void mistStep(ServerLevel server) {
        List<ServerPlayer> ps = players(server, 24.0);
        if (ps.isEmpty()) return;
        ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size()));
        double yaw = Math.toRadians(p.m_146908_());
        double bx = p.m_20185_() + Math.sin(yaw) * 2.0;
        double bz = p.m_20189_() - Math.cos(yaw) * 2.0;
        server.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0,
                this.m_20189_(), 30, 0.4, 0.8, 0.4, 0.05);
        this.m_6021_(bx, p.m_20186_(), bz);
        server.m_8767_(ParticleTypes.f_123796_, bx, p.m_20186_() + 1.0, bz,
                30, 0.4, 0.8, 0.4, 0.05);
        p.m_6469_(this.m_269291_().m_269333_(this), 7.0f);
        sound(SoundEvents.f_11852_, 1.2f, 0.7f);
    }

    @Override
    protected void clientParticles() {
        // A particle is added only on calls where m_188503_(2) returns 0.
        if (this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123746_, this.m_20208_(1.0),
                    this.m_20187_(), this.m_20262_(1.0), 0.0, 0.02, 0.0);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12554_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12557_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }
}
