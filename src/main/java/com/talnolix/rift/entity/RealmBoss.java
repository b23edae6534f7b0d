/*
 * Boss base. On the server, and only while it has a target, its per-tick step works out a health
 * phase, keeps phase-3 self-buffs up, plays a sting when the phase rises, then hands the phase to
 * the subclass's abilities(). Subclasses gate each ability with ready() on one of eight cooldown
 * slots and call helpers for shockwave rings, telegraphed strikes and capped summons. The summon
 * tag links the summon cap count and the cleanup on death, so bosses sharing a tag count and
 * remove each other's minions.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.dream.front.FrontEvents;
import com.talnolix.rift.sound.BossMusic;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Shared boss framework: three health phases, independent ability cooldowns,
 and summon-tagged minion cleanup. */
public abstract class RealmBoss extends FrontMonster {
    private final String summonTag;
    /**
     * A slot counts down only when ready() is called for it, so an ability not polled in the
     * current phase keeps its remaining time.
     */
    private final int[] cd = new int[8];
    /**
     * 0 means no phase seen yet, so the first phase is stored without a sting.
     */
    private int lastPhase = 0;

    protected RealmBoss(EntityType<? extends Monster> type, Level level, String summonTag) {
        super(type, level);
        this.summonTag = summonTag;
        for (int i = 0; i < cd.length; ++i) {
            // Slot i first fires after 80 + 30·i calls: slot 0 after 80, slot 7 after 290.
            cd[i] = 80 + i * 30; // stagger first casts
        }
    }

    protected final int phase() {
        // Example: 45 of 100 health gives 0.45, which is phase 2; 33 health gives exactly 0.33,
        // which is phase 3.
        float r = this.m_21223_() / this.m_21233_();
        return r <= 0.33f ? 3 : (r <= 0.66f ? 2 : 1);
    }

    /** Fires and resets an ability when its cooldown hits zero. */
    protected final boolean ready(int i, int next) {
        // With cd at 1, a call drops it to 0 and returns false, and the next call returns true and
        // reloads it, so an ability fires once every next + 1 calls.
        if (this.cd[i] > 0) {
            --this.cd[i];
            return false;
        }
        this.cd[i] = next;
        return true;
    }

    protected abstract void abilities(ServerLevel level, int phase);

    protected void clientParticles() { }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            this.clientParticles();
            return;
        }
        // With no target, phase tracking, buffs and abilities all pause, and so do any cooldowns
        // polled inside abilities().
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_5448_() == null) return;

        // phase 3: keep self-buffs up; a sting plays on every later phase change
        if (this.phase() == 3 && this.f_19797_ % 20 == 0) {
            this.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 60, 0, true, false));
            this.m_7292_(new MobEffectInstance(
                    MobEffects.f_19600_, 60, 0, true, false));
        }
        int ph = this.phase();
        // Only rises count. Healing back to a lower phase leaves lastPhase unchanged, so dropping
        // again plays no second sting.
        if (ph > this.lastPhase) {
            if (this.lastPhase > 0) {
                BossMusic.sting(this, "boss.phase");
            }
            this.lastPhase = ph;
        }

        this.abilities(server, ph);
    }

    /** Damaging shockwave ring around the boss. */
    protected final boolean ring(ServerLevel server, double radius, float damage, double knock,
                                 ParticleOptions fx, Consumer<LivingEntity> extra) {
        // The box search is trimmed to a sphere by the distance filter. The boss itself and every
        // FrontMonster, summons included, are left out.
        List<LivingEntity> near = this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(radius),
                x -> x != this && !(x instanceof FrontMonster) && this.m_20280_(x) <= radius * radius);
        // When nothing is in range, no damage or particles happen and false is returned.
        if (near.isEmpty()) return false;
        for (LivingEntity e : near) {
            e.m_6469_(this.m_269291_().m_269333_(this), damage);
            if (knock > 0.0) e.m_147240_(knock, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            if (extra != null) extra.accept(e);
        }
        // 48 points at steps of π/24 make a full circle, drawn one block inside the damage radius.
        for (int i = 0; i < 48; ++i) {
            double a = i * Math.PI / 24.0;
            server.m_8767_(fx, this.m_20185_() + Math.cos(a) * (radius - 1), this.m_20186_() + 0.6,
                    this.m_20189_() + Math.sin(a) * (radius - 1), 2, 0.1, 0.3, 0.1, 0.03);
        }
        return true;
    }

    /** Telegraphed strikes under every survival player within 28 blocks. */
    protected final void strikes(ServerLevel server, int delay, float radius, float damage, boolean dark) {
        // The box reaches 28 blocks along each axis, so players near its corners, slightly past 28
        // blocks in straight-line distance, are included. Spectators and creative players are
        // skipped.
        for (ServerPlayer p : server.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(28.0))) {
            if (p.m_5833_() || p.m_7500_()) continue;
            FrontEvents.strike(server, p.m_20185_(), p.m_20189_(), delay, radius, damage, dark);
        }
    }

    /** Summons tagged minions around the boss, up to a live-minion cap. */
    @SafeVarargs
    protected final void summon(ServerLevel server, int cap, int count, ParticleOptions fx,
                                Supplier<? extends EntityType<? extends FrontMonster>>... types) {
        // The live count uses a 32-block box while death cleanup reaches 48, so minions 32 to 48
        // blocks out don't count toward the cap but are still removed.
        int existing = server.m_6443_(FrontMonster.class,
                this.m_20191_().m_82400_(32.0), h -> h.m_19880_().contains(this.summonTag)).size();
        // Spawns min(count, cap − existing). For cap 6, existing 4 and count 3, it spawns two, at
        // i = 4 and 5. Types rotate by i, so the rotation starts at existing.
        for (int i = existing; i < cap && i < existing + count; ++i) {
            FrontMonster m = types[i % types.length].get().m_20615_(server);
            // A null result ends the loop early and also skips the particle burst.
            if (m == null) return;
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            m.m_7678_(this.m_20185_() + Math.cos(a) * 6.0, this.m_20186_(), this.m_20189_() + Math.sin(a) * 6.0,
                    this.f_19796_.m_188501_() * 360.0f, 0.0f);
            m.m_20049_(this.summonTag);
            m.m_6710_(this.m_5448_());
            server.m_7967_(m);
        }
        // The burst still plays when the cap was already reached and nothing spawned.
        server.m_8767_(fx, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 50, 3.0, 1.0, 3.0, 0.06);
    }

    protected final List<ServerPlayer> players(ServerLevel server, double r) {
        return server.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(r),
                p -> !p.m_5833_() && !p.m_7500_());
    }

    /** Alive summons die with the boss. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel server) {
            for (FrontMonster h : server.m_6443_(FrontMonster.class,
                    this.m_20191_().m_82400_(48.0), x -> x.m_19880_().contains(this.summonTag))) {
                h.m_146870_();
            }
        }
    }

    protected final void sound(SoundEvent s, float vol, float pitch) {
        this.m_9236_().m_5594_(null, this.m_20183_(), s, this.m_5720_(), vol, pitch);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }
}
