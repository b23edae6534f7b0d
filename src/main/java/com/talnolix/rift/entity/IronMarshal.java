/*
 * Implements a boss FrontMonster with three countdown-driven attacks: a slam, shell strikes around
 * nearby players and, from phase 2, a reinforcement call. They run in m_8107_ on the server only
 * while m_5448_() is non-null. phase() turns the health ratio into 1 to 3, which picks cooldown
 * lengths and attack variants. Summoned helpers carry SUMMON_TAG, so call() can count them and the
 * death override can remove them. On the client the method only spawns particles.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.front.FrontEvents;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Regiment marshal boss: slams, calls shell strikes, and summons reinforcements. */
public class IronMarshal extends FrontMonster {

    /**
     * Added to every entity call() spawns. Both the live-count cap and removal on death find
     * helpers by this tag and a radius. Any tagged FrontMonster in range matches, including those
     * of another marshal.
     */
    private static final String SUMMON_TAG = "ssriftbound_marshal_summon";

    /**
     * Each counter drops by one per server m_8107_ call while a target exists. The starting values
     * delay the first slam, shell and call by 100, 140 and 240 calls.
     */
    private int slamCooldown = 100;
    private int shellCooldown = 140;
    private int callCooldown = 240;

    public IronMarshal(EntityType<? extends IronMarshal> type, Level level) {
        super(type, level);
        this.f_21364_ = 220;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 800.0).m_22268_(Attributes.f_22281_, 18.0)
                .m_22268_(Attributes.f_22279_, 0.26D).m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 16.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    private int phase() {
        // For example, 500/800 = 0.625 gives phase 2 and 200/800 = 0.25 gives phase 3. Because the
        // tests use <=, a ratio of exactly 0.66 or 0.33 falls into the later phase.
        float r = m_21223_() / m_21233_();
        return r <= 0.33F ? 3 : r <= 0.66F ? 2 : 1;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // The client branch returns before any server logic. A particle appears only when
        // f_19796_.m_188503_(3) returns 0.
        if (m_9236_().f_46443_) {
            if (f_19796_.m_188503_(3) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123762_, m_20208_(0.6), m_20187_(),
                        m_20262_(0.6), 0.0, 0.02, 0.0);
            }
            return;
        }
        // Without a target, every counter stops rather than counting down. They resume from the
        // same values once a target is set.
        if (!(m_9236_() instanceof ServerLevel server) || m_5448_() == null) {
            return;
        }
        int phase = phase();

        // In phase 3, two effects with duration 60 are reapplied whenever f_19797_ is a multiple
        // of 20. The true and false arguments are MobEffectInstance's ambient and visible flags.
        if (phase == 3 && f_19797_ % 20 == 0) {
            m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false));
            m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false));
        }

        // When slam finds nobody it returns false and the cooldown stays at 0, so it retries on
        // the next call instead of waiting out a full cooldown.
        if (slamCooldown > 0) {
            slamCooldown--;
        } else if (slam(server)) {
            slamCooldown = phase == 1 ? 150 : 110;
        }

        // Shells reset the cooldown whether or not any player was in range: 170, 130 or 100 for
        // phases 1 to 3.
        if (shellCooldown > 0) {
            shellCooldown--;
        } else {
            shells(server, phase);
            shellCooldown = phase == 1 ? 170 : phase == 2 ? 130 : 100;
        }

        // The call counter only counts in phases 2 and 3. It still holds 240 the first time phase
        // 2 is reached.
        if (phase >= 2) {
            if (callCooldown > 0) {
                callCooldown--;
            } else {
                call(server, phase);
                callCooldown = 320;
            }
        }
    }

    private boolean slam(ServerLevel server) {
        // The box is the bounding box grown by 7, minus this boss and every FrontMonster. The
        // m_20280_(e) <= 49.0 test then narrows the box result further.
        List<LivingEntity> near = m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82400_(7.0), e -> e != this && !(e instanceof FrontMonster) && m_20280_(e) <= 49.0);
        if (near.isEmpty()) {
            return false;
        }
        for (LivingEntity e : near) {
            // Each listed entity takes 10 damage and gets knockback of strength 1.3, built from
            // the x and z offset from that entity to the boss.
            e.m_6469_(m_269291_().m_269333_(this), 10.0F);
            e.m_147240_(1.3, m_20185_() - e.m_20185_(), m_20189_() - e.m_20189_());
        }
        // 48 points spaced PI/24 (7.5 degrees) apart span one full circle of radius 6.5 around the
        // boss.
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI / 24.0;
            server.m_8767_(ParticleTypes.f_123777_, m_20185_() + Math.cos(a) * 6.5, m_20186_() + 0.3,
                    m_20189_() + Math.sin(a) * 6.5, 1, 0.1, 0.1, 0.1, 0.02);
        }
        server.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 1.0, m_20189_(), 1, 0, 0, 0, 0);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11913_, m_5720_(), 1.4F, 0.6F);
        return true;
    }

    private void shells(ServerLevel server, int phase) {
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, m_20191_().m_82400_(28.0))) {
            // Players for whom m_5833_() or m_7500_() is true get no strike.
            if (p.m_5833_() || p.m_7500_()) {
                continue;
            }
            // Each remaining player gets one strike at their own x and z with 40 as the third
            // argument. In phase 2 or 3, two more land at a random angle and distance d from them,
            // with 45 and 55 instead.
            FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), 40, 2.6F, 10.0F, false);
            if (phase >= 2) {
                for (int i = 0; i < 2; i++) {
                    double a = f_19796_.m_188500_() * Math.PI * 2.0;
                    double d = 3.0 + f_19796_.m_188500_() * 4.0;
                    FrontEvents.strike(server, p.m_20185_() + Math.cos(a) * d,
                            p.m_20189_() + Math.sin(a) * d, 45 + i * 10, 2.6F, 10.0F, false);
                }
            }
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11874_, m_5720_(), 1.5F, 0.5F);
    }

    private void call(ServerLevel server, int phase) {
        // Only tagged helpers within 32 count, so helpers that wander farther no longer hold back
        // new spawns.
        int existing = server.m_6443_(FrontMonster.class, m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains(SUMMON_TAG)).size();
        // Spawns at most 3 per call and tops up to 6 in range. With 0 existing it spawns for i =
        // 0, 1, 2; with 4 existing, i = 4, 5; with 6 or more, none. In phase 3, odd i picks
        // BOLT_GUNNER, so the mix depends on the existing count.
        for (int i = existing; i < 6 && i < existing + 3; i++) {
            FrontMonster m = phase == 3 && (i % 2 == 1)
                    ? RiftRegistry.BOLT_GUNNER.get().m_20615_(server)
                    : RiftRegistry.IRON_ZEALOT.get().m_20615_(server);
            // If the entity type yields null, the rest of the loop and the closing particles and
            // sound are skipped.
            if (m == null) {
                return;
            }
            double a = f_19796_.m_188500_() * Math.PI * 2.0;
            m.m_7678_(m_20185_() + Math.cos(a) * 5.0, m_20186_(), m_20189_() + Math.sin(a) * 5.0,
                    f_19796_.m_188501_() * 360.0F, 0.0F);
            // Tag and target are set before the helper is added, so the next call() counts it.
            m.m_20049_(SUMMON_TAG);
            m.m_6710_(m_5448_());
            server.m_7967_(m);
        }
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 1.0, m_20189_(), 30, 3.0, 1.0, 3.0, 0.05);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12355_.get(), m_5720_(), 3.0F, 0.9F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // After the superclass death handling, every tagged FrontMonster within 48 is removed with
        // m_146870_, even if another marshal summoned it.
        super.m_6667_(source);
        if (m_9236_() instanceof ServerLevel server) {
            for (FrontMonster h : server.m_6443_(FrontMonster.class,
                    m_20191_().m_82400_(48.0), x -> x.m_19880_().contains(SUMMON_TAG))) {
                h.m_146870_();
            }
        }
    }

    /** Never despawns when far from players. */
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12010_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }
}
