/*
 * Scripts a flying world boss: abilities runs five attacks, each behind its own ready slot, 0 to
 * 4, and the phase p. A shock ring and a charge run from the start, a wider ring and strikes join
 * from phase 2, and phase 3 adds an upward launch of nearby players.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AuricSquall extends WorldBoss {
    public AuricSquall(EntityType<? extends AuricSquall> type, Level level) {
        super(type, level, "auric_squall", BossEvent.BossBarColor.GREEN);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1300.0D)
            .m_22268_(Attributes.f_22281_, 17.0D)
            .m_22268_(Attributes.f_22279_, 0.30D)
            .m_22268_(Attributes.f_22280_, 0.6D)
            .m_22268_(Attributes.f_22277_, 64.0D)
            .m_22268_(Attributes.f_22284_, 9.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override protected boolean flying() { return true; }

    /**
     * Both ring calls pass null where other bosses pass a per-entity callback. The charge interval
     * drops from 150 to 90 in phase 3.
     */
    @Override
    protected void abilities(ServerLevel s, int p) {
        // shock ring
        if (ready(0, 100) && ring(s, 10, 7.0F, 2.4D, ParticleTypes.f_123796_, null)) sound(SoundEvents.f_12230_, 1.8F, 0.6F);
        // charge
        if (ready(1, p == 3 ? 90 : 150) && charge(5, 32, 1.9D)) sound(SoundEvents.f_11886_, 1.8F, 0.8F);
        // phase 2+: wider ring and strikes
        if (p >= 2) {
            // The phase-2 ring uses a first argument of 14 against the base ring's 10, and its
            // sound is pitched lower at 0.4.
            if (ready(2, 240) && ring(s, 14, 5.0F, 3.0D, ParticleTypes.f_123759_, null)) sound(SoundEvents.f_12230_, 2.0F, 0.4F);
            if (ready(3, 190)) {
                strikes(s, 36, 2.2F, 9.0F, false);
                sound(SoundEvents.f_12317_, 1.6F, 1.4F);
            }
        }
        // P3: launch nearby players upward
        if (p == 3 && ready(4, 300)) {
            for (ServerPlayer pl : players(s, 30)) {
                // The launch adds 1.4 to each player's current vertical motion rather than
                // replacing it, so a player falling at -0.5 ends up rising at 0.9, and horizontal
                // motion is kept.
                pl.m_20256_(pl.m_20184_().m_82520_(0.0D, 1.4D, 0.0D));
                pl.f_19864_ = true;
            }
            // The burst and sound run once per launch, even when no player is within 30.
            s.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_(), m_20189_(), 120, 8.0D, 2.0D, 8.0D, 0.4D);
            sound(SoundEvents.f_11886_, 2.0F, 0.5F);
        }
    }

    @Override protected SoundEvent m_7975_(DamageSource d) { return SoundEvents.f_12231_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11891_; }
}
