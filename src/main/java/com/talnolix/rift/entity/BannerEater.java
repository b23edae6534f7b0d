/*
 * Scripts a yellow-bar realm boss that sustains itself and drags players in: a ring whose callback
 * heals the boss, a pull built on BarBoss.pull, a charge from phase 2 that fires only with a
 * target between 4 and 22 away, and a phase-3 debuff, each behind its own ready slot.
 */
package com.talnolix.rift.entity;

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

public class BannerEater extends BarBoss {
    public BannerEater(EntityType<? extends BannerEater> type, Level level) {
        super(type, level, "banner_eater", BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 800.0D)
            .m_22268_(Attributes.f_22281_, 17.0D)
            .m_22268_(Attributes.f_22279_, 0.3D)
            .m_22268_(Attributes.f_22277_, 40.0D)
            .m_22268_(Attributes.f_22284_, 8.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * The ring callback ignores the hit entity and runs m_5634_(3.0F) on the boss, so a ring that
     * reaches four entities restores 12 in one go.
     */
    @Override
    protected void abilities(ServerLevel s, int p) {
        // ring that heals the boss for each entity hit
        if (ready(0, 110) && ring(s, 6, 9.0F, 1.0D, ParticleTypes.f_123797_, e -> m_5634_(3.0F)))
            sound(SoundEvents.f_12357_, 1.3F, 0.7F);
        // pull nearby players in
        if (ready(1, p == 1 ? 220 : 150)) {
            // Every player within 18 is pulled with strength 1.2; the interval is 220 in phase 1
            // and 150 otherwise, and the sound plays even when no player is in range.
            for (ServerPlayer pl : players(s, 18)) pull(pl, 1.2D);
            sound(SoundEvents.f_215772_, 1.2F, 0.8F);
        }
        // charge
        if (p >= 2 && ready(2, 160) && charge(4, 22, 1.5D)) sound(SoundEvents.f_12363_, 1.3F, 0.9F);
        // P3: debuff nearby players
        if (p == 3 && ready(3, 200)) {
            // The phase-3 debuff gives players within 24 a 160-tick effect at amplifier 0, with no
            // sound or particles.
            for (ServerPlayer pl : players(s, 24)) pl.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 0));
        }
    }

    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_12360_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12359_; }
}
