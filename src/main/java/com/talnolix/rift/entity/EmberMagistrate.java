/*
 * Defines a boss whose abilities override gets a server level and a phase number and runs three
 * timed attacks: a brand on one random nearby player, a fire ring and, from phase 2, strikes. The
 * brand lives in three fields and advances once a second in tickBrand. Each pulse damages the
 * branded player, and the brand ends when it expires, when the player becomes invalid, or after
 * three straight seconds with a partner close by.
 */
package com.talnolix.rift.entity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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

/**
 * Fire boss. Brands a random nearby player, who burns and takes damage every
 * second until the brand runs out or they stay next to another player for
 * three seconds, which breaks it and wounds the boss. Also throws fire rings
 * and, from phase 2, strikes.
 */
public class EmberMagistrate extends BarBoss {

    /**
     * The current brand target, null when no brand is active; it also gates picking a new one.
     */
    private ServerPlayer branded;
    /**
     * Seconds of brand left, decremented once per pulse.
     */
    private int brandLeft;
    /**
     * Consecutive pulses with a partner nearby; any pulse spent alone resets it to zero.
     */
    private int partnerSeconds;

    public EmberMagistrate(EntityType<? extends EmberMagistrate> type, Level level) {
        super(type, level, "ember_magistrate", BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0)
                .m_22268_(Attributes.f_22281_, 15.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Runs before the new-brand check, so a brand that ends here can be replaced on the same
        // call if ready allows.
        if (branded != null) tickBrand(server);

        // Short-circuit evaluation skips ready(0, ...) while a brand is active; the period is 160
        // in phase 3 and 260 otherwise.
        if (branded == null && ready(0, phase == 3 ? 160 : 260)) {
            List<ServerPlayer> ps = players(server, 24);
            if (!ps.isEmpty()) {
                // Uniform pick among the players returned for radius 24; with none, no brand
                // starts.
                branded = ps.get(f_19796_.m_188503_(ps.size()));
                // 12 one-second pulses, matching the 240-tick effect below (12 × 20).
                brandLeft = 12;
                partnerSeconds = 0;
                branded.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 240, 0));
                branded.m_213846_(Component.m_237113_("The Magistrate brands you: "
                        + "stay near a partner to break it.").m_130940_(ChatFormatting.RED));
                sound(SoundEvents.f_11668_, 1.4f, 0.5f);
            }
        }
        // The sound plays only when ring returns true.
        if (ready(1, 120) && ring(server, 7, 11f, 1.5, ParticleTypes.f_123744_,
                e -> e.m_20254_(3))) {
            sound(SoundEvents.f_11671_, 1.4f, 0.5f);
        }
        // The period is 180 in phase 2 and 120 in phase 3 or above.
        if (phase >= 2 && ready(2, phase == 2 ? 180 : 120)) {
            strikes(server, 40, 2.6f, 10, false);
            sound(SoundEvents.f_11874_, 1.4f, 0.6f);
        }
    }

    private void tickBrand(ServerLevel server) {
        // Only ticks where the boss's tick count is a multiple of 20 get past this, giving one
        // pulse per second.
        if (f_19797_ % 20 != 0) return;
        ServerPlayer b = branded;
        // Expiry is checked before the decrement, so brandLeft 12 gives 12 pulses of 2 damage (24
        // in all), and the 13th call clears the brand.
        if (b == null || !b.m_6084_() || b.m_9236_() != server || brandLeft <= 0) {
            branded = null;
            return;
        }
        brandLeft--;
        b.m_6469_(m_269291_().m_269333_(this), 2f);
        b.m_20254_(2);
        server.m_8767_(ParticleTypes.f_123744_, b.m_20185_(), b.m_20186_() + 1, b.m_20189_(),
                8, 0.3, 0.5, 0.3, 0.02);
        boolean partner = false;
        // Any other living, non-spectator player inside the box inflated by 3 counts, and one is
        // enough.
        for (ServerPlayer o : server.m_6443_(ServerPlayer.class, b.m_20191_().m_82400_(3),
                x -> x != b && x.m_6084_() && !x.m_5833_())) partner = true;
        // Counted after this pulse's damage, so breaking takes three straight partnered pulses and
        // costs the branded player at least 6 damage.
        partnerSeconds = partner ? partnerSeconds + 1 : 0;
        if (partnerSeconds >= 3) {
            b.m_213846_(Component.m_237113_("The brand breaks.").m_130940_(ChatFormatting.GOLD));
            // The boss takes 4% of its max health: 36 with the 900 base health, if nothing else
            // changes that value.
            m_6469_(m_269291_().m_269425_(), m_21233_() * 0.04f);
            branded = null;
        }
    }

    /**
     * Fixed sound events; the override taking a damage source ignores it.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11704_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11703_; }
}
