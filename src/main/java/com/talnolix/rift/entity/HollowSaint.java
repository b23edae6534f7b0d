/*
 * An arena boss that, on the server, refreshes its boss bar and its list of players inside the
 * arena on every m_8107_ call, then uses that list for one-way health phases and three countdown
 * abilities. Arena membership comes from the box given to setArena or, when none is set, from a
 * distance test. The same list drives bar visibility, phase messages, the hymn, and an empty-arena
 * timer that heals and finally removes the Saint. m_6469_ caps incoming amounts, m_6667_ reports
 * the kill to HollowSaintFight, and the arena and phase survive save and load under ssr_arena and
 * ssr_phase.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.clan.HollowSaintFight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Hollow Saint: an arena boss with a boss bar and three health phases. It
 * slams nearby targets, sings a damaging hymn from phase two and calls
 * wraiths in phase three.
 */
public class HollowSaint extends FrontMonster {
    /**
     * Shown only to players inside the arena: membership is reconciled every 10 calls in m_8107_,
     * and m_7706_ drops everyone on death and again on removal.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("boss.ssriftbound.hollow_saint.title"),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Optional bounds set through setArena and saved under ssr_arena; while null, inside falls
     * back to a distance test around the Saint.
     */
    private AABB arena;
    /**
     * Ability countdowns, touched only when at least one player is inside. slam counts down on
     * every such call, hymn only from phase 2, and call only in phase 3.
     */
    private int slam = 80;
    private int hymn = 160;
    private int call = 200;
    private int empty;
    /**
     * Only ever rises from 1 to 3, driven by the health ratio in m_8107_ and saved as ssr_phase,
     * so healing back above a threshold never lowers it.
     */
    private int phase = 1;

    public HollowSaint(EntityType<? extends HollowSaint> type, Level level) {
        super(type, level);
        this.f_21364_ = 400;
        bar.m_7003_(false);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 1600.0D)
                .m_22268_(Attributes.f_22281_, 22.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22284_, 16.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public void setArena(AABB a) { this.arena = a; }
    public AABB arena() { return arena; }

    private boolean inside(Entity e) {
        // Without an arena, the fallback compares m_20280_ with 576, which is 24 squared.
        return arena != null ? arena.m_82390_(e.m_20182_()) : e.m_20280_(this) < 576.0D;
    }

    private List<ServerPlayer> players(ServerLevel sl) {
        List<ServerPlayer> out = new ArrayList<>();
        // Filters the level's whole player list rather than querying a box, so membership rests
        // only on inside together with the m_5833_ and m_6084_ checks.
        for (ServerPlayer p : sl.m_6907_()) {
            if (!p.m_5833_() && p.m_6084_() && inside(p)) out.add(p);
        }
        return out;
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Each hit is capped at 6% of max health unless the source carries the exempt damage-type tag.
        if (!src.m_269533_(DamageTypeTags.f_268738_)) {
            // Worked example: if m_21233_ returns 1600, the cap is 96, so a 200-point hit is cut
            // to 96 while a 50-point hit passes unchanged.
            amount = Math.min(amount, this.m_21233_() * 0.06f);
        }
        return super.m_6469_(src, amount);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel sl)) return;
        bar.m_142711_(Math.max(0.0f, Math.min(1.0f, this.m_21223_() / this.m_21233_())));
        List<ServerPlayer> in = players(sl);
        // Bar membership is reconciled every 10 calls rather than every call: each player is added
        // if inside and missing, or removed if outside and present, so entering or leaving shows
        // within 10 calls.
        if (this.f_19797_ % 10 == 0) {
            for (ServerPlayer p : sl.m_6907_()) {
                boolean show = in.contains(p);
                if (show && !bar.m_8324_().contains(p)) bar.m_6543_(p);
                else if (!show && bar.m_8324_().contains(p)) bar.m_6539_(p);
            }
        }
        // With no players in the arena the Saint slowly regenerates and eventually despawns.
        if (in.isEmpty()) {
            // empty counts consecutive calls with nobody inside. After 100 it calls m_5634_ with
            // 2% of m_21233_ whenever f_19797_ is a multiple of 20, and after 400 it removes the
            // Saint; the reset below restarts both windows once any player is back.
            if (++empty > 400) { this.m_146870_(); return; }
            if (empty > 100 && this.f_19797_ % 20 == 0) this.m_5634_(this.m_21233_() * 0.02f);
            return;
        }
        empty = 0;

        float ratio = this.m_21223_() / this.m_21233_();
        // The two checks run in order within one call, so a drop from above 0.66 to below 0.33
        // moves through phase 2 to phase 3 at once and sends both messages.
        if (phase == 1 && ratio < 0.66f) { phase = 2; say(in, 2); }
        // Setting call to 20 makes the first wraith summon come 20 calls after phase 3 begins,
        // rather than after the starting 200.
        if (phase == 2 && ratio < 0.33f) { phase = 3; say(in, 3); call = 20; }

        LivingEntity target = this.m_5448_();
        // Reliquary Slam: a point-blank shockwave that hurts and knocks back everything nearby.
        if (--slam <= 0 && target != null && this.m_20280_(target) < 49.0D) {
            for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(6.0),
                    x -> x != this && !(x instanceof RiftMonster))) {
                e.m_6469_(this.m_269291_().m_269333_(this), 12.0f);
                e.m_147240_(1.4, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
            }
            sl.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_() + 0.3,
                    this.m_20189_(), 70, 3.0, 0.2, 3.0, 0.05);
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215771_,
                    this.m_5720_(), 1.4f, 0.5f);
            // Reset only after firing: 100 calls in phases 1 and 2, 70 in phase 3.
            slam = phase == 3 ? 70 : 100;
        }
        // The Hymn: damages and debuffs every player in the arena.
        if (phase >= 2 && --hymn <= 0) {
            // Because phase >= 2 is tested first, hymn keeps its starting 160 until phase 2 and
            // only then begins to count down.
            for (ServerPlayer p : in) {
                p.m_6469_(this.m_269291_().m_269425_(), 8.0f);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                sl.m_8767_(ParticleTypes.f_235898_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                        14, 0.4, 0.8, 0.4, 0.02);
            }
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_215762_,
                    this.m_5720_(), 2.0f, 0.5f);
            hymn = 180;
        }
        // Shepherd's Call: summons up to two wraiths, keeping at most six around.
        if (phase == 3 && --call <= 0) {
            // Counts wraiths in the arena box, or within 24 of the Saint when no arena is set.
            // With 5 near, i = 0 spawns one wraith and i = 1 stops, since 5 + 1 is not below 6.
            int near = this.m_9236_().m_45976_(RiftWraith.class,
                    arena != null ? arena : this.m_20191_().m_82400_(24.0)).size();
            for (int i = 0; i < 2 && near + i < 6; i++) {
                RiftWraith w = RiftRegistry.RIFT_WRAITH.get()
                        .m_20615_(this.m_9236_());
                // A null from m_20615_ skips only that wraith; call is still reset to 300 below.
                if (w != null) {
                    w.m_7678_(this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 8.0, this.m_20186_(),
                            this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 8.0,
                            this.f_19796_.m_188501_() * 360.0f, 0.0f);
                    sl.m_7967_(w);
                }
            }
            call = 300;
        }
    }

    private void say(List<ServerPlayer> in, int p) {
        for (ServerPlayer pl : in) {
            // The key is built from the phase number, and say is only called with 2 and 3, giving
            // ssriftbound.saint.phase.2 and ssriftbound.saint.phase.3.
            pl.m_213846_(Component.m_237115_("ssriftbound.saint.phase." + p)
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        }
    }

    @Override
    public void m_6667_(DamageSource src) {
        super.m_6667_(src);
        // HollowSaintFight.slain is told of the death only on a ServerLevel; the bar is cleared
        // afterwards in every case.
        if (this.m_9236_() instanceof ServerLevel sl && !this.m_9236_().f_46443_) {
            HollowSaintFight.slain(sl, this);
        }
        bar.m_7706_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears the bar before the superclass removal runs, which covers removals that never pass
        // through m_6667_.
        bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag t) {
        super.m_7380_(t);
        if (arena != null) {
            ListTag l = new ListTag();
            // The six bounds are written in a fixed order that m_7378_ reads back by index 0 to 5.
            for (double v : new double[]{arena.f_82288_, arena.f_82289_, arena.f_82290_,
                    arena.f_82291_, arena.f_82292_, arena.f_82293_}) l.add(DoubleTag.m_128500_(v));
            t.m_128365_("ssr_arena", l);
        }
        t.m_128405_("ssr_phase", phase);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        // 6 is the NBT tag id for doubles; any list whose size is not 6 leaves arena unchanged, so
        // an unsaved arena keeps the distance fallback.
        ListTag a = t.m_128437_("ssr_arena", 6);
        if (a.size() == 6) {
            arena = new AABB(a.m_128772_(0), a.m_128772_(1), a.m_128772_(2),
                    a.m_128772_(3), a.m_128772_(4), a.m_128772_(5));
        }
        // Math.max turns a missing key, read as 0, into phase 1. Only arena and phase are saved,
        // so the ability countdowns and empty restart from their field initialisers after a load.
        phase = Math.max(1, t.m_128451_("ssr_phase"));
    }

    @Override public boolean m_6785_(double distance) { return false; }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215776_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_215763_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
}
