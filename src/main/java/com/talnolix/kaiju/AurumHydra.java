/*
 * Defines a KG-strain titan whose special attack depends on a call counter: every third call
 * knocks back and damages fighters within 10 blocks, and the other calls beam, damage and apply
 * two effects to up to three fighters within 24 blocks. Both paths return a 100-tick cooldown.
 * CellTitan's AI step drives special() and titanTick(). Once the base class sets lastPhase,
 * titanTick strikes a random fighter within 32 blocks with lightning every 80 ticks. The counter
 * is saved with the entity, so the shockwave rhythm survives a reload.
 */
package com.talnolix.kaiju;

import com.talnolix.config.SoulConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The Aurum Hydra: beams at up to three fighters within 24 blocks, and every third special a point-blank shockwave. */
public class AurumHydra extends CellTitan {

    /**
     * Counts special() calls and is persisted as "Attacks", so the every-third shockwave keeps its
     * place across saves.
     */
    private int attacks;

    public AurumHydra(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets health 700, damage 14, armor 12 and speed 0.26 through the shared builder;
        // scaleHealth later replaces max health from baseHealth() at spawn.
        return titanAttributes(700, 14, 12, 0.26);
    }

    @Override public CellStrain strain() { return CellStrain.KG; }
    @Override protected int baseHealth() { return SoulConfig.HYDRA_HEALTH.get(); }

    @Override
    protected int special(ServerLevel level, @Nullable LivingEntity target) {
        // Incremented before the check, so calls 3, 6, 9 are shockwaves and the rest are beams: 1
        // beam, 2 beam, 3 shockwave, 4 beam.
        attacks++;
        if (attacks % 3 == 0) { // point-blank shockwave
            level.m_5594_(null, m_20183_(), SoundEvents.f_11893_, SoundSource.HOSTILE, 4f, 0.6f);
            for (ServerPlayer p : fighters(level, 10)) {
                // The push is the unit vector from the titan to the player, scaled by 2.2; only
                // its x and z are used, and the vertical part is replaced by a fixed 0.6 below.
                Vec3 away = p.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(2.2);
                p.m_5997_(away.f_82479_, 0.6, away.f_82481_);
                // Marks the player's motion as changed so the new velocity reaches the client.
                p.f_19864_ = true;
                p.m_6469_(m_269291_().m_269333_(this), 6f);
            }
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 2, m_20189_(), 40, 4, 1, 4, 0.3);
            return 100;
        }
        // beams at up to three fighters within 24 blocks
        List<LivingEntity> targets = new ArrayList<>(fighters(level, 24));
        // Falls back to the AI target only when no fighter is in range, such as a mob that hurt
        // the titan; with neither, no beam fires but the sound still plays and the 100-tick
        // cooldown still applies.
        if (targets.isEmpty() && target != null) targets.add(target);
        Vec3 head = headPos();
        // Fires at most three beams. Origins are offset along the world x axis by (i-1)*1.5, so
        // targets 0, 1 and 2 get -1.5, 0 and +1.5 from the head point, and each beam ends at the
        // target's mid-height.
        for (int i = 0; i < Math.min(3, targets.size()); i++) {
            LivingEntity t = targets.get(i);
            beam(level, head.m_82520_((i - 1) * 1.5, 0, 0), t.m_20182_().m_82520_(0, t.m_20206_() / 2f, 0), strain());
            t.m_6469_(m_269291_().m_269104_(this, this), 8f);
            t.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 1));
            t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12521_, SoundSource.HOSTILE, 3f, 1.4f);
        return 100;
    }

    @Override protected void lastPhase(ServerLevel level) {
        shoutTo(level, "entity.shadowslave.aurum_hydra.last_phase");
        level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 5f, 0.8f);
    }

    // Last phase: calls down lightning on a random fighter every 4s.
    private int stormIn = 80;
    @Override protected void titanTick(ServerLevel level) {
        // The short-circuit means the countdown only runs once lastPhase is true; the first bolt
        // comes 80 ticks after the phase starts and then one every 80 ticks.
        if (!lastPhase || --stormIn > 0) return;
        stormIn = 80;
        List<ServerPlayer> near = fighters(level, 32);
        if (near.isEmpty()) return;
        // Picks uniformly among the fighters found.
        ServerPlayer p = near.get(this.f_19796_.m_188503_(near.size()));
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return;
        bolt.m_6027_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        // The bolt is visual only, so the separate 6-damage hit below is the damage the player
        // takes.
        bolt.m_20874_(true);
        bolt.m_20049_("shadowslave_visual");
        level.m_7967_(bolt);
        p.m_6469_(m_269291_().m_269548_(), 6f);
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Attacks", attacks); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); attacks = tag.m_128451_("Attacks"); }
}
