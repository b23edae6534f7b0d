/*
 * A boss that runs up to four abilities from abilities(level, phase), each gated by a ready call
 * with its own first argument (0 to 3) and its own interval. The ring and strikes run in every
 * phase, summons join from phase 2, and a chill on nearby players comes only in phase 3. The ring,
 * strikes, summon, players and sound helpers are inherited and called unqualified. clientParticles
 * adds an ambient particle trail.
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

//Rift frost boss with a freezing ring, strikes, guard summons and a final-phase chill on nearby players.
public class Rimeheart extends RealmBoss {

    public Rimeheart(EntityType<? extends Rimeheart> type, Level level) {
        // The string id is handed to the RealmBoss constructor along with the type and level.
        super(type, level, "ssriftbound_rimeheart_summon");
        this.f_21364_ = 260;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0D)
                .m_22268_(Attributes.f_22281_, 15.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void abilities(ServerLevel level, int phase) {
        // Because of short-circuit order, ring runs only when ready(0, 120) is true, and the sound
        // plays only when ring returns true. The callback adds f_19597_ at amplifier 2 for 80 and
        // raises m_146891_ by 80 for each entity ring passes to it.
        if (ready(0, 120) && ring(level, 8.0D, 8.0F, 1.2D, ParticleTypes.f_175821_, living -> {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
            living.m_146917_(living.m_146891_() + 80);
        })) {
            sound(SoundEvents.f_11983_, 1.6F, 0.6F);
        }

        // The interval shrinks with phase: 170 in phase 1, 130 in phase 2, and 90 for any other
        // phase value.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 130 : 90)) {
            strikes(level, 40, 2.6F, 9.0F, false);
            sound(SoundEvents.f_11983_, 1.4F, 1.2F);
        }

        // ready(2, 330) is not consulted before phase 2, because && stops at the phase check.
        // Phase 3 summons 8 instead of 6, drawn from the three registry types listed.
        if (phase >= 2 && ready(2, 330)) {
            summon(level, phase == 3 ? 8 : 6, 3, ParticleTypes.f_175821_,
                RiftRegistry.RIME_GUARD,
                RiftRegistry.ICE_WRAITH,
                RiftRegistry.SNOW_STALKER);
            sound(SoundEvents.f_11868_, 1.4F, 0.8F);
        }

        if (phase == 3 && ready(3, 200)) {
            // Every player returned by players(level, 24.0D) gets all three effects. The particle
            // burst and sound follow even when the list is empty.
            for (ServerPlayer player : players(level, 24.0D)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 1));
                player.m_146917_(player.m_146891_() + 100);
            }
            // 120 particles centred 1.5 above the boss, spread 5 horizontally and 1.5 vertically.
            level.m_8767_(ParticleTypes.f_175821_, this.m_20185_(), this.m_20186_() + 1.5D, this.m_20189_(), 120, 5.0D, 1.5D, 5.0D, 0.1D);
            sound(SoundEvents.f_11736_, 1.6F, 0.5F);
        }
    }

    @Override
    protected void clientParticles() {
        // Emits one particle only when m_188503_(2) returns 0.
        if (this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_175821_,
                this.m_20208_(1.0D), this.m_20187_(), this.m_20262_(1.0D),
                0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11894_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_11985_;
    }

    @Override
    protected SoundEvent m_5592_() {
        // Returns the same event that the ring and strike abilities play.
        return SoundEvents.f_11983_;
    }
}
