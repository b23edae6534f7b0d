/*
 * Decides when the Reliquary gate is open and whether a player may pass, then moves the player and
 * sends the notices. The schedule comes from game time: cycle() and window() turn config day
 * counts into ticks, and isOpen applies the ReliquaryData overrides before the modular test.
 * ticksOpenLeft and ticksUntilOpen call isOpen first, so they agree with it. Per-player state is
 * one last-entry time in a compound under the player's persistent data; tryEnter writes it and
 * cooldownLeft reads it. tryEnter returns the first failing Result, which describe turns into a
 * message.
 */
package com.talnolix.rift.dream;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.RegionBosses;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.front.GateAspects;
import com.talnolix.rift.net.GatePopup;
import com.talnolix.rift.net.RiftNet;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The recurring Reliquary gate: while open, players may travel into the Cinder region.
 *
 * The gate is OPEN for {@code OPEN_DAYS} out of every {@code CYCLE_DAYS} days of game time.
 * Admin {@code /reliquary admin} overrides are stored in ReliquaryData and take precedence;
 * otherwise the schedule is purely a function of game time.
 */
public final class ReliquaryGate {

    private ReliquaryGate() {
    }

    public enum Result { OK, NOT_IN_DREAM, RANK, CLOSED, COOLDOWN, IN_FIGHT, ALREADY_INSIDE }

    private static final String PERSIST = "PlayerPersisted";
    private static final String LAST_ENTRY = "ssriftbound_reliquary_last_entry";

    /**
     * Every day count in this class is multiplied by this tick length.
     */
    public static final long DAY = 24000L;

    public static long now(MinecraftServer s) {
        return s.m_129783_().m_46467_();
    }

    private static long cycle() {
        // For example, a CYCLE_DAYS of 8 gives 192,000 ticks.
        return RiftConfig.CYCLE_DAYS.get() * DAY;
    }

    private static long window() {
        // OPEN_DAYS is capped at CYCLE_DAYS, so the window never exceeds the cycle. If the two are
        // equal, t % c is always below the window, and the gate stays open from the first boundary
        // on.
        return Math.min(RiftConfig.OPEN_DAYS.get(), RiftConfig.CYCLE_DAYS.get()) * DAY;
    }

    /** Ceiling-days for player-facing text: "less than a day" must never read as "0 days". */
    public static int days(long ticks) {
        // Adding DAY - 1 before integer division rounds up: 1 tick gives 1, 24000 gives 1, 24001
        // gives 2. Negative input is clamped, so it gives 0.
        return (int) ((Math.max(0, ticks) + DAY - 1) / DAY);
    }

    public static boolean isOpen(MinecraftServer s) {
        long t = now(s);
        ReliquaryData d = ReliquaryData.get(s);
        // The close override is tested before the open override, so the gate reads closed while
        // both are in the future.
        if (d.forcedClosedUntil > t) return false;
        if (d.forcedOpenUntil > t) return true;
        // With a cycle of 192,000 and a window of 48,000, t = 200,000 gives t % c = 8,000, which
        // is below the window, so the gate is open; t = 100,000 is below c, so it is closed.
        long c = cycle();
        // The gate stays shut until the first cycle boundary; admins can still force it open.
        return t >= c && (t % c) < window();
    }

    /** 0 if closed. */
    public static long ticksOpenLeft(MinecraftServer s) {
        if (!isOpen(s)) return 0;
        long t = now(s);
        ReliquaryData d = ReliquaryData.get(s);
        // A forced-open window reports its own end; otherwise the end of this cycle's window is
        // used, e.g. 48,000 - 8,000 = 40,000 at t = 200,000.
        if (d.forcedOpenUntil > t) return d.forcedOpenUntil - t;
        return window() - (t % cycle());
    }

    /** 0 if already open. */
    public static long ticksUntilOpen(MinecraftServer s) {
        if (isOpen(s)) return 0;
        long t = now(s);
        // With c = 192,000 and t = 100,000: 191,999 / c + 1 = 1, so 192,000 - 100,000 = 92,000. At
        // t = 250,000 the result is 2 × 192,000 - 250,000 = 134,000. The outer max keeps the
        // result at least 1.
        long c = cycle();
        // max(t, c-1) keeps pre-window (fresh-world) calls on the first cycle boundary
        return Math.max(1, ((Math.max(t, c - 1) / c) + 1) * c - t);
    }

    // ---------------------------------------------------------------------
    // per-player cooldown + rank gate
    // ---------------------------------------------------------------------

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // If no compound is stored under PERSIST, an empty one is put there first, so callers
        // always get a compound kept in the player's data.
        if (!root.m_128425_(PERSIST, Tag.TAG_COMPOUND)) {
            root.m_128365_(PERSIST, new CompoundTag());
        }
        return root.m_128469_(PERSIST);
    }

    public static Rank minRank() {
        Rank r = Rank.byId(RiftConfig.MIN_RANK.get());
        // an unknown or NONE rank in the config falls back to ASCENDED
        return (r == null || r == Rank.NONE) ? Rank.ASCENDED : r;
    }

    public static boolean rankOk(ServerPlayer p) {
        Rank need = minRank();
        // if enabled, holding the Reliquary gate aspect bypasses the rank requirement
        if (RiftConfig.ASPECT_OPENS_GATES.get()
                && GateAspects.holds(p, List.of(GateAspects.RELIQUARY)))
            return true;
        // A player with no soul data gets an empty Optional and fails the check.
        return SoulDataHelper.get(p)
                .map(d -> d.getRank().atLeast(need))
                .orElse(false);
    }

    /** Ticks until this player may enter (0 = now). */
    public static long cooldownLeft(ServerPlayer p) {
        CompoundTag t = persisted(p);
        if (!t.m_128441_(LAST_ENTRY)) return 0;
        // For example, a last entry at 10,000 with COOLDOWN_DAYS 3 gives until = 82,000; at game
        // time 50,000 the player waits 32,000 ticks, which days() shows as 2.
        long until = t.m_128454_(LAST_ENTRY) + (long) RiftConfig.COOLDOWN_DAYS.get() * DAY;
        return Math.max(0, until - now(p.m_20194_()));
    }

    public static void resetCooldown(ServerPlayer p) {
        // Once the key is gone, cooldownLeft returns 0 at once.
        persisted(p).m_128473_(LAST_ENTRY);
    }

    public static boolean eligible(ServerPlayer p) {
        // Neither gate state nor location is checked; announce uses this only to pick the locked
        // subtitle and to add the entry link.
        return rankOk(p) && cooldownLeft(p) == 0;
    }

    // ---------------------------------------------------------------------
    // entry
    // ---------------------------------------------------------------------

    public static Result tryEnter(ServerPlayer p) {
        MinecraftServer s = p.m_20194_();
        // A player with no server gets CLOSED rather than a null failure later.
        if (s == null) return Result.CLOSED;

        // The order decides which single reason is reported. A low-rank player outside the dream
        // hears NOT_IN_DREAM. Rank is tested before gate state, so a player below rank learns that
        // even while the gate is closed.
        if (!DreamRealm.isInDream(p)) return Result.NOT_IN_DREAM;
        if (Regions.of(p)
                == CinderRegion.INSTANCE) return Result.ALREADY_INSIDE;
        if (!rankOk(p)) return Result.RANK;
        if (!isOpen(s)) return Result.CLOSED;
        if (RegionBosses.inFight(p)) return Result.IN_FIGHT;
        if (cooldownLeft(p) > 0) return Result.COOLDOWN;

        CinderRegion region = CinderRegion.INSTANCE;
        // The entry time is written before travel, so the cooldown counts from this tick.
        persisted(p).m_128356_(LAST_ENTRY, now(s));
        DreamRealm.travel(p, region, region.arrival(), region.arrivalYaw());

        title(p, Component.m_237115_("ssriftbound.gate.enter.title").m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("ssriftbound.gate.enter.subtitle").m_130940_(ChatFormatting.RED));
        p.m_213846_(Component.m_237115_("ssriftbound.gate.enter.chat")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        p.m_6330_(SoundEvents.f_12287_, SoundSource.PLAYERS, 0.4F, 1.2F);
        return Result.OK;
    }

    public static Component describe(Result r, ServerPlayer p) {
        MinecraftServer s = p.m_20194_();
        // OK maps to an empty component; enter never sends it, because it shows text only for
        // failures.
        return switch (r) {
            case NOT_IN_DREAM -> Component.m_237115_("ssriftbound.gate.fail.not_in_dream")
                    .m_130940_(ChatFormatting.RED);
            case RANK -> Component.m_237110_("ssriftbound.gate.fail.rank",
                    Component.m_237115_(minRank().translationKey())).m_130940_(ChatFormatting.RED);
            case CLOSED -> Component.m_237110_("ssriftbound.gate.fail.closed",
                    days(ticksUntilOpen(s))).m_130940_(ChatFormatting.RED);
            case COOLDOWN -> Component.m_237110_("ssriftbound.gate.fail.cooldown",
                    days(cooldownLeft(p))).m_130940_(ChatFormatting.RED);
            case IN_FIGHT -> Component.m_237115_("ssriftbound.gate.fail.fight")
                    .m_130940_(ChatFormatting.RED);
            case ALREADY_INSIDE -> Component.m_237115_("ssriftbound.gate.fail.inside")
                    .m_130940_(ChatFormatting.GRAY);
            case OK -> Component.m_237119_();
        };
    }

    // ---------------------------------------------------------------------
    // cinematic
    // ---------------------------------------------------------------------

    /** Sends a vanilla title and subtitle with fixed fade-in, stay and fade-out times. */
    public static void title(ServerPlayer p, Component title, Component sub) {
        // The timing packet goes first, then the subtitle, then the title, so the subtitle is
        // already set when the title appears. The timings are 10, 90 and 30 ticks for fade-in,
        // stay and fade-out.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 90, 30));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    /**
     * Gate announcement for one player. kind: 0 open, 1 closing (warn), 2 closed.
     * Every kind sends a popup, a title and a sound; only OPEN also posts a chat line, with a
     * clickable entry link when the player is eligible.
     */
    public static void announce(ServerPlayer p, int kind) {
        MinecraftServer s = p.m_20194_();
        boolean ok = eligible(p);
        // For kind 2, daysLeft is fixed at 0; otherwise it is the rounded-up remaining window,
        // e.g. 40,000 ticks gives 2.
        int daysLeft = kind == 2 ? 0 : days(ticksOpenLeft(s));

        RiftNet.sendTo(p, new GatePopup(kind, ok, daysLeft));

        if (kind == 0) {
            title(p, Component.m_237115_("ssriftbound.gate.open.title").m_130940_(ChatFormatting.GOLD),
                    Component.m_237110_(ok ? "ssriftbound.gate.open.sub" : "ssriftbound.gate.open.sub_locked",
                            daysLeft, Component.m_237115_(minRank().translationKey())).m_130940_(ChatFormatting.RED));
            p.m_6330_(SoundEvents.f_11700_, SoundSource.AMBIENT, 1.2F, 0.5F);
            MutableComponent line = Component.m_237110_("ssriftbound.gate.open.chat", daysLeft).m_130940_(ChatFormatting.GOLD);
            // The link runs /reliquary enter, which goes through every tryEnter check again.
            if (ok) {
                line.m_7220_(Component.m_237113_(" ")).m_7220_(
                        Component.m_237115_("ssriftbound.gate.open.click").m_130938_(st -> st
                                .m_131140_(ChatFormatting.AQUA).m_131162_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/reliquary enter"))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237115_("ssriftbound.gate.open.hover")))));
            }
            p.m_213846_(line);
        } else if (kind == 1) {
            title(p, Component.m_237115_("ssriftbound.gate.closing.title").m_130940_(ChatFormatting.YELLOW),
                    Component.m_237115_("ssriftbound.gate.closing.sub").m_130940_(ChatFormatting.GRAY));
            p.m_6330_(SoundEvents.f_11699_, SoundSource.AMBIENT, 1.0F, 0.6F);
        } else {
            title(p, Component.m_237115_("ssriftbound.gate.closed.title").m_130940_(ChatFormatting.DARK_RED),
                    Component.m_237115_("ssriftbound.gate.closed.sub").m_130940_(ChatFormatting.GRAY));
            p.m_6330_(SoundEvents.f_11738_, SoundSource.AMBIENT, 1.0F, 0.6F);
        }
    }

    public static void broadcast(MinecraftServer s, int kind) {
        // Each online player gets a separate announce call, so eligibility and the entry link are
        // worked out per player.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            announce(p, kind);
        }
    }
}
