/*
 * Runs a blight outbreak as a state machine kept in BlightWorld: idle until nextOutbreak, then
 * active, then cleansing back to nothing. tick calls run on each END phase and stops after three
 * thrown failures. run uses the value t to spread the work out: the gate is checked when t is a
 * multiple of 5, the outbreak when it is a multiple of 20, and sickness and creature spawning on
 * rarer multiples. Spread, sickness, creatures and the boss bar read and change the same
 * BlightWorld fields, and the gate code shares the static LAST_DREAM and LAST_TRIP maps with
 * leave. stopped clears all of the static state.
 */
package com.talnolix.rift.dream.blight;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;
import com.talnolix.rift.entity.FrontMonster;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;

/**
 * Drives the Blight Outbreak.
 *
 * Once the configured first day has come, an outbreak starts at a site found
 * around one of the players in the overworld. While active it spreads outward
 * (slowed by ranked players standing in the Blight region), sickens players
 * inside it, spawns creatures on blighted ground and shows its progress on a
 * boss bar; once cured it is cleansed back from the edge. The blocks
 * themselves are handled by {@link BlightSpread}.
 *
 * The site's gate also leads into the Blight front of the dream realm.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BlightEvents {

    /**
     * Holds only static handlers and state, so no instance is ever made.
     */
    private BlightEvents() {}

    /**
     * Created lazily by progress and dropped by hideBar or stopped, so a new bar is built after
     * either.
     */
    private static ServerBossEvent bar;
    /**
     * Per player UUID, the value of now when that player was last seen in DREAM_REALM; portalTick
     * ignores the gate for 120 after it.
     */
    private static final Map<UUID, Long> LAST_DREAM = new HashMap<>();
    /**
     * Shared cooldown stamp: portalTick refuses entry for 60 after it and leave refuses for 40
     * after it.
     */
    private static final Map<UUID, Long> LAST_TRIP = new HashMap<>();
    /**
     * Counts failed ticks; once it reaches 3, tick stops calling run until stopped resets it.
     */
    private static int faults;
    /**
     * Radius that start sets for each new outbreak.
     */
    private static final double START_RADIUS = 7.0;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Three strikes. Without the guard a persistent failure would throw
        // again on every tick and flood the log with identical stack traces.
        if (e.phase != TickEvent.Phase.END || faults >= 3) return;
        try {
            run(e);
        } catch (Throwable t) {
            // Throwable, not Exception, so errors raised during the tick are
            // counted too.
            faults++;
            // The switch-off notice is added only to the third failure's message, and the
            // Throwable goes last so log4j prints its stack trace.
            LogManager.getLogger("ssriftbound")
                .error("Blight Outbreak tick failed ({}/3){}", faults,
                    faults >= 3 ? "; the outbreak is switched off until the server restarts" : "", t);
        }
    }

    /**
     * With t = 40 this runs the gate, the main step and sicken; with t = 100 it runs the gate, the
     * main step and creatures but not sicken, since 100 % 40 is 20; t = 200 runs everything.
     */
    private static void run(TickEvent.ServerTickEvent e) {
        MinecraftServer srv = e.getServer();
        int t = srv.m_129921_();

        if (t % 5 == 0) portalTick(srv);
        if (t % 20 != 0) return;

        // Turning the config off hides the bar and freezes all state, but the gate check above
        // still runs.
        if (!RiftConfig.BLIGHT_ENABLED.get()) { hideBar(); return; }

        ServerLevel ow = srv.m_129783_();
        BlightWorld w = BlightWorld.get(srv);

        // Only players whose level key equals Level.f_46428_ are collected, and every later step,
        // message and bar update uses only this list.
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            if (p.m_9236_().m_46472_() == Level.f_46428_) here.add(p);

        long now = ow.m_46467_();

        if (!w.active && !w.cleansing) {
            hideBar();
            // A negative nextOutbreak means none is scheduled yet; it is set once to
            // BLIGHT_FIRST_DAY times 24000, so a value of 3 gives 72000.
            if (w.nextOutbreak < 0) {
                w.nextOutbreak = RiftConfig.BLIGHT_FIRST_DAY.get() * 24000L;
                w.m_77762_();
            }
            // start picks its player from here, so a due outbreak waits until the list has at
            // least one player.
            if (now >= w.nextOutbreak && here.isEmpty()) return;
            if (now >= w.nextOutbreak) start(srv, ow, w, here);
            return;
        }

        if (w.active) {
            double hold = holdBack(srv);
            spread(ow, w, here, hold);
            if (t % 40 == 0) sicken(ow, w, here);
            if (t % 100 == 0) creatures(ow, w, here);
            progress(srv, w, here, now);
        } else if (w.cleansing) {
            cleanse(ow, w);
        }
    }

    // ================= outbreak =================

    private static void start(MinecraftServer srv, ServerLevel ow, BlightWorld w, List<ServerPlayer> here) {
        // Somebody has to be who the site is built around.
        ServerPlayer who = here.get(ow.f_46441_.m_188503_(here.size()));
        // If no site is located yet, locate must succeed around the chosen player; otherwise
        // nothing changes and start is tried again on the next 20-step pass.
        if (!w.located && !BlightSite.locate(ow, who, w)) return;

        // A site that cannot be restored does not start an outbreak. It is
        // tried again later at the same site; 'located' stays set.
        if (w.located && w.outbreaks > 0 && !BlightSite.restore(ow, w)) return;

        // Resets all per-outbreak fields: no warnings sent, no overrun, and overrunAt set
        // BLIGHT_OVERRUN_DAYS times 24000 ahead, so 5 means 120000 after now.
        w.active = true;
        w.cleansing = false;
        w.overrun = false;
        w.warned = 0;
        w.radius = START_RADIUS;
        w.helpers.clear();
        w.overrunAt = ow.m_46467_() + RiftConfig.BLIGHT_OVERRUN_DAYS.get() * 24000L;
        w.outbreaks++;
        w.m_77762_();

        // Rounds the announced coordinates to the nearest 50: sx = 1234 gives 24.68, then 25, then
        // 1250; sz = -1260 gives -25.2, then -25, then -1250.
        int ax = Math.round(w.sx / 50f) * 50;
        int az = Math.round(w.sz / 50f) * 50;
        for (ServerPlayer p : here) {
            title(p, Component.m_237115_("ssriftbound.blight.start.title")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237110_("ssriftbound.blight.start.sub", ax, az)
                .m_130940_(ChatFormatting.RED));
            p.m_213846_(Component.m_237110_("ssriftbound.blight.start.chat", ax, az)
                .m_130940_(ChatFormatting.RED));
            p.m_6330_(SoundEvents.f_215781_, SoundSource.AMBIENT, 1f, 0.6f);
        }
    }

    /** Fraction of the spread speed held back by the ranks of everyone standing in the Blight region. */
    private static double holdBack(MinecraftServer srv) {
        // Each player in the BLIGHT region adds one BLIGHT_HOLD_PER_RANK for every rank step above
        // ASPIRANT. This counts the whole player list, not only here. Players without soul data
        // count as 0 but still get the message.
        double per = RiftConfig.BLIGHT_HOLD_PER_RANK.get();
        double total = 0;
        List<ServerPlayer> inside = new ArrayList<>();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (p.m_5833_() || Regions.of(p) != FrontRegion.BLIGHT) continue;
            int steps = SoulDataHelper.get(p).map(d ->
                Math.max(0, d.getRank().ordinal() - Rank.ASPIRANT.ordinal())).orElse(0);
            total += steps * per;
            inside.add(p);
        }
        total = Math.min(total, RiftConfig.BLIGHT_HOLD_MAX.get());

        // With a per-rank value of 0.1 and players two and three steps above ASPIRANT, total is
        // 0.5 and 50 is shown in gold; green appears only from 100.
        long pct = Math.round(total * 100);
        for (ServerPlayer p : inside)
            p.m_5661_(Component.m_237110_("ssriftbound.blight.hold", pct)
                .m_130940_(pct >= 100 ? ChatFormatting.GREEN
                    : ChatFormatting.GOLD), true);
        return total;
    }

    private static void spread(ServerLevel ow, BlightWorld w, List<ServerPlayer> here, double hold) {
        // speed is what the hold leaves, so a hold of 0.25 gives 0.75, and a hold of 1 or more
        // stops growth and infection entirely.
        double speed = 1.0 - hold;
        if (speed <= 0) return;                 // held: nothing moves
        double max = RiftConfig.BLIGHT_MAX_RADIUS.get();

        // Only spreads while someone in the overworld is near enough to
        // witness it.
        boolean witnessed = false;
        // A player counts as a witness within the radius plus 90 blocks of the site, measured
        // flat.
        for (ServerPlayer p : here)
            if (flat(p.m_20185_(), p.m_20189_(), w) <= w.radius + 90) { witnessed = true; break; }
        if (!witnessed) return;

        if (w.radius < max) {
            // Growth per pass is 320 / (BLIGHT_DAYS_PER_CHUNK × 24000), tripled when overrun and
            // scaled by speed; with 2 days and speed 1 that is about 0.0067, and the radius never
            // passes max.
            w.radius = Math.min(max, w.radius + 320.0 / (RiftConfig.BLIGHT_DAYS_PER_CHUNK.get() * 24000.0)
                * (w.overrun ? 3 : 1) * speed);
            w.m_77762_();
        }

        // Speed also scales the infection attempts: 12 (24 when overrun) at speed 1, 6 at 0.5, and
        // 0 once 12 × speed rounds down.
        int tries = (int) Math.round((w.overrun ? 24 : 12) * speed);
        for (int i = 0; i < tries; i++) {
            // Seven draws in ten land in the 9-block band just inside the edge and the rest
            // anywhere inside; Math.max clamps a negative distance to the centre when the radius
            // is under 9.
            boolean edge = ow.f_46441_.m_188503_(10) < 7;
            double d = edge ? w.radius - ow.f_46441_.m_188500_() * 9 : ow.f_46441_.m_188500_() * w.radius;
            double a = ow.f_46441_.m_188500_() * Math.PI * 2;
            BlightSpread.infect(ow, w.sx + (int) Math.round(Math.cos(a) * Math.max(0, d)),
                w.sz + (int) Math.round(Math.sin(a) * Math.max(0, d)));
        }
    }

    /**
     * Does not change active; it only works the cleansing state down, so a radius of 100 needs 63
     * passes at 1.6 each before the centre is cleared.
     */
    private static void cleanse(ServerLevel ow, BlightWorld w) {
        // Shrink the radius each pass and clear a band just outside it.
        w.radius = Math.max(0, w.radius - 1.6);
        for (int i = 0; i < 90; i++) {
            // Each pass cleans 90 random points in the band from the radius to 12 beyond it, so
            // the area just left behind is cleaned again on the next pass.
            double d = w.radius + ow.f_46441_.m_188500_() * 12;
            double a = ow.f_46441_.m_188500_() * Math.PI * 2;
            BlightSpread.cleanse(ow, w.sx + (int) Math.round(Math.cos(a) * d), w.sz + (int) Math.round(Math.sin(a) * d));
        }
        // The final sweep covers every column with dx² + dz² ≤ 81, a full disc of radius 9 around
        // the site.
        if (w.radius <= 0) {
            // Clear the centre last, then stop.
            for (int dx = -9; dx <= 9; dx++)
                for (int dz = -9; dz <= 9; dz++)
                    if (dx * dx + dz * dz <= 81) BlightSpread.cleanse(ow, w.sx + dx, w.sz + dz);
            w.cleansing = false;
        }
        w.m_77762_();
    }

    /**
     * Called every 40 steps of t; players for whom m_5833_ or m_7500_ is true are skipped, as is
     * anyone beyond the radius.
     */
    private static void sicken(ServerLevel ow, BlightWorld w, List<ServerPlayer> here) {
        for (ServerPlayer p : here) {
            if (p.m_5833_() || p.m_7500_()) continue;
            if (flat(p.m_20185_(), p.m_20189_(), w) > w.radius) continue;
            // Only on blighted ground, or at least six blocks below the
            // site's level.
            if (!BlightSpread.isBlighted(ow, p.m_146903_(), p.m_146907_()) && p.m_20186_() > w.sy - 6) continue;
            // Every affected player gets the first effect, and during an overrun also the second,
            // each for 100 at amplifier 0.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, true, false, true));
            if (w.overrun)
                p.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 100, 0, true, false, true));
        }
    }

    /**
     * Spawns at most one creature per player per pass, and only for players within the radius plus
     * 12 whose 40-block box holds fewer than 7 FrontMonsters, or 14 when overrun.
     */
    private static void creatures(ServerLevel ow, BlightWorld w, List<ServerPlayer> here) {
        for (ServerPlayer p : here) {
            if (p.m_5833_()) continue;
            if (flat(p.m_20185_(), p.m_20189_(), w) > w.radius + 12) continue;

            AABB box = p.m_20191_().m_82400_(40);
            int cap = w.overrun ? 14 : 7;
            if (ow.m_45976_(FrontMonster.class, box).size() >= cap) continue;

            // Up to six tries pick a point 12 to 26 blocks away; the point must lie inside the
            // radius and be blighted, and the first that passes spawns and stops the loop.
            for (int tries = 0; tries < 6; tries++) {
                double a = ow.f_46441_.m_188500_() * Math.PI * 2;
                double d = 12 + ow.f_46441_.m_188500_() * 14;
                int x = (int) (p.m_20185_() + Math.cos(a) * d);
                int z = (int) (p.m_20189_() + Math.sin(a) * d);
                if (flat(x, z, w) > w.radius) continue;
                if (!BlightSpread.isBlighted(ow, x, z)) continue;

                int y = ow.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // k from 0 to 9 gives SPORE_HUSK for 0–4 (50%), BLIGHT_STALKER for 5–7 (30%) and
                // BLOOMCASTER for 8–9 (20%).
                int k = ow.f_46441_.m_188503_(10);
                EntityType<? extends FrontMonster> type = k < 5 ? RiftRegistry.SPORE_HUSK.get()
                    : k < 8 ? RiftRegistry.BLIGHT_STALKER.get() : RiftRegistry.BLOOMCASTER.get();

                FrontMonster m = type.m_20615_(ow);
                // A null entity ends the whole method, so players later in the list get no spawn
                // this pass.
                if (m == null) return;
                m.m_7678_(x + 0.5, y, z + 0.5, ow.f_46441_.m_188501_() * 360f, 0);
                m.m_6518_(ow, ow.m_6436_(m.m_20183_()),
                    MobSpawnType.EVENT, null, null);
                ow.m_7967_(m);
                break;
            }
        }
    }

    // =============== warnings, bar, overrun ===============

    private static void progress(MinecraftServer srv, BlightWorld w, List<ServerPlayer> here, long now) {
        double max = RiftConfig.BLIGHT_MAX_RADIUS.get();
        // frac is the radius as a share of max, capped at 1, and drives the warnings, the bar fill
        // and the percentages shown.
        float frac = (float) Math.min(1.0, w.radius / max);

        // Overrun: from this point it spreads at triple speed and the
        // creature cap doubles.
        if (!w.overrun && now >= w.overrunAt) {
            w.overrun = true;
            w.m_77762_();
            for (ServerPlayer p : here) {
                title(p, Component.m_237115_("ssriftbound.blight.overrun.title")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.m_237115_("ssriftbound.blight.overrun.sub")
                    .m_130940_(ChatFormatting.RED));
                p.m_6330_(SoundEvents.f_215769_, SoundSource.AMBIENT, 1f, 0.7f);
            }
        }

        // Thresholds warn once per outbreak and never repeat, one bit per step.
        int bit = frac >= 0.90f ? 4 : frac >= 0.75f ? 2 : frac >= 0.50f ? 1 : 0;
        for (int b = 1; b <= bit; b <<= 1) {
            if ((w.warned & b) != 0) continue;
            w.warned |= b;
            w.m_77762_();
            for (ServerPlayer p : here)
                p.m_213846_(Component.m_237110_("ssriftbound.blight.warn." + b,
                    Math.round(frac * 100)).m_130940_(ChatFormatting.RED));
        }

        // Whole days by integer division, so 50000 left shows 2; it is clamped at 0 once overrunAt
        // has passed.
        long daysLeft = Math.max(0, (w.overrunAt - now) / 24000);
        Component name = w.overrun
            ? Component.m_237110_("ssriftbound.blight.bar.overrun", Math.round(frac * 100))
            : Component.m_237110_("ssriftbound.blight.bar", Math.round(frac * 100), daysLeft);

        // The bar is built once and then updated in place each pass; it turns purple on overrun.
        if (bar == null) bar = new ServerBossEvent(name, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.m_6456_(name);
        bar.m_142711_(frac);
        bar.m_6451_(w.overrun ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
        // Removes players no longer in here, looping over a copy so the removals do not touch the
        // collection being read.
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_()))
            if (!here.contains(p)) bar.m_6539_(p);
        for (ServerPlayer p : here) bar.m_6543_(p);
    }

    /**
     * Calls m_7706_ before dropping the reference, so the next progress builds a fresh bar.
     */
    private static void hideBar() {
        if (bar != null) { bar.m_7706_(); bar = null; }
    }

    /** Hides the bar and tells every player the blight is cured. */
    public static void announceCured(MinecraftServer srv) {
        hideBar();
        // Goes to every player on the server, not just those in the list used elsewhere.
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            title(p, Component.m_237115_("ssriftbound.blight.cured.title")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.m_237115_("ssriftbound.blight.cured.sub")
                .m_130940_(ChatFormatting.GRAY));
            p.m_6330_(SoundEvents.f_12496_, SoundSource.AMBIENT, 1f, 1f);
        }
    }

    // These fields are static, so they are reset when the server stops; this
    // also re-arms the failure guard for the next start.
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        faults = 0;
        bar = null;
        LAST_DREAM.clear();
        LAST_TRIP.clear();
    }

    /**
     * Horizontal distance from the site, with y ignored: an offset of (3, 4) gives 5.
     */
    private static double flat(double x, double z, BlightWorld w) {
        return Math.sqrt((x - w.sx) * (x - w.sx) + (z - w.sz) * (z - w.sz));
    }

    private static void title(ServerPlayer p, Component main, Component sub) {
        // Sends the timing (10, 90, 30) and the subtitle first, then the title text, so the
        // subtitle is in place when the title shows.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 90, 30));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(main));
    }

    // ================= the way in =================

    private static void portalTick(MinecraftServer srv) {
        BlightWorld w = BlightWorld.get(srv);
        // Nothing happens until a site has been located, which start does on the first outbreak.
        if (!w.located) return;
        long now = srv.m_129783_().m_46467_();
        AABB box = BlightSite.portalBox(w);

        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
                // Remember when they were last in the dream realm, so someone
                // just back is not sent straight through the gate again.
                LAST_DREAM.put(p.m_20148_(), now);
                continue;
            }
            if (p.m_9236_().m_46472_() != Level.f_46428_ || p.m_5833_()) continue;

            // Gate particles for players within 20 blocks.
            if (p.m_20275_(w.sx, w.floorY, w.sz - 10) < 400 && srv.m_129921_() % 10 == 0) {
                BlockPos pp = BlightSite.portalPos(w);
                ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123760_,
                    pp.m_123341_() + 0.5, pp.m_123342_() + 0.3, pp.m_123343_() + 0.5, 12, 0.7, 1.0, 0.1, 0.4);
            }

            if (!p.m_20191_().m_82381_(box)) continue;
            // A player with no entry gets -1000, so both cooldown tests pass on the first visit.
            if (now - LAST_DREAM.getOrDefault(p.m_20148_(), -1000L) < 120) continue;
            if (now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 60) continue;

            // The stamp is set before enter, so a player standing in the box while it is sealed or
            // refused gets the message at most once every 60.
            LAST_TRIP.put(p.m_20148_(), now);
            enter(p);
        }
    }

    private static void enter(ServerPlayer p) {
        BlightWorld w = BlightWorld.get(p.f_8924_);

        if (!w.active) {
            // Rounds the days left up and never shows fewer than 1: 30000 left gives (30000 +
            // 23999) / 24000 = 2.
            long left = Math.max(1, (w.nextOutbreak - p.m_9236_().m_46467_() + 23999) / 24000);
            p.m_5661_(Component.m_237110_("ssriftbound.blight.gate.sealed", left)
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // A refusal from FrontRules returns without any message from this method.
        if (!FrontRules.mayEnter(p, FrontRegion.BLIGHT)) return;

        // Clear any earlier court trip before entering.
        CourtTrip.clear(p);

        // travel runs only after beginTrip succeeds; on failure the player gets the refused notice
        // and stays put.
        if (!DreamRealm.beginTrip(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.blight.gate.refused")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        DreamRealm.travel(p, FrontRegion.BLIGHT,
            FrontRegion.BLIGHT.arrival(), FrontRegion.BLIGHT.arrivalYaw());
    }

    /**
     * Ignores calls within 40 of the player's last entry or leave, measured on the clock of the
     * player's own level; the stamp is set before DreamRealm.leave, so a failed leave also starts
     * the cooldown.
     */
    public static void leave(ServerPlayer p) {
        long now = p.m_9236_().m_46467_();
        if (now - LAST_TRIP.getOrDefault(p.m_20148_(), -1000L) < 40) return;
        LAST_TRIP.put(p.m_20148_(), now);
        if (!DreamRealm.leave(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.blight.gate.stuck")
                .m_130940_(ChatFormatting.GRAY), true);
        }
    }
}
