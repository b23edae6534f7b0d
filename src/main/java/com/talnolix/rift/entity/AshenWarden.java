/*
 * Scripts a red-bar realm boss: abilities receives the server level and the phase p, which the
 * code branches on at 2 and 3, and fires each attack only when ready agrees for that attack's own
 * slot, 0 to 3. Passing "ashen_warden" to BarBoss yields the summon key
 * "ssriftbound_ashen_warden_summon" and the bar title key "boss.ssriftbound.ashen_warden.title".
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AshenWarden extends BarBoss {
    public AshenWarden(EntityType<? extends AshenWarden> type, Level level) {
        super(type, level, "ashen_warden", BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1000.0D)
            .m_22268_(Attributes.f_22281_, 16.0D)
            .m_22268_(Attributes.f_22279_, 0.24D)
            .m_22268_(Attributes.f_22277_, 40.0D)
            .m_22268_(Attributes.f_22284_, 12.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void abilities(ServerLevel s, int p) {
        // shockwave ring
        if (ready(0, p == 3 ? 100 : 150)
            && ring(s, p == 3 ? 9 : 7, 12.0F, 1.6D, ParticleTypes.f_123755_, e -> {
                if (p == 3) e.m_20254_(4);
            }))
            sound(SoundEvents.f_11668_, 1.5F, 0.4F);
        // charge
        if (ready(1, 150) && charge(5, 24, 1.3D)) sound(SoundEvents.f_12363_, 1.3F, 0.7F);
        // strikes
        if (p >= 2 && ready(2, p == 2 ? 200 : 140)) {
            // Strikes begin in phase 2 with 200 and drop to 140 in phase 3; the sound plays every
            // time strikes is issued.
            strikes(s, 45, 2.6F, 10.0F, false);
            sound(SoundEvents.f_11874_, 1.4F, 0.6F);
        }
        // summon Hellhounds
        if (p >= 2 && ready(3, 420)) summon(s, 3, 2, ParticleTypes.f_123744_, RiftRegistry.HELLHOUND);
    }

    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }
}
