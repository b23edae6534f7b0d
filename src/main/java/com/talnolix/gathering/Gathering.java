/*
 * Keeps one saved, server-wide effort total that grows from closed White Gates, unnamed kills and
 * held Last Defences, and lights seven lanterns as it passes each seventh of the configured goal.
 * Gate, kill and defence events arrive through the static hooks, which route points through add()
 * so that the honours list, the domain standings and the lantern announcements stay in step. A
 * server tick paced at one or two seconds runs any live defence, tries the nightly automatic
 * trigger and refreshes a boss bar. Admin commands can push, light, reset or force defences
 * through the same paths.
 */
package com.talnolix.gathering;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.domain.Domains;
import com.talnolix.domain.War;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.gate.Gates;
import com.talnolix.gate.WhiteGates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Gathering: the shared effort that lights the seven lanterns. Closed White Gates,
 * slain unnamed and held Last Defences fill one meter; the lanterns light in even steps
 * up to the effort goal. While a White Gate is open or a defence runs, a truce holds.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Gathering {

    /**
     * The fixed lantern count; add() and light() split the effort goal into this many equal steps,
     * so lantern k needs effort of at least k/7 of the goal.
     */
    public static final int LANTERNS = 7;

    private Gathering() {}

    // ---- state ----

    public static final class Data extends SavedData {
        /**
         * effort is the running total and lit the number of lanterns announced so far, 0 to
         * LANTERNS; the other three count events for the status report only.
         */
        int effort, lit, gatesClosed, unnamedKilled, defencesHeld;

        /** {uuid: {name, points}} - the honours list. */
        final CompoundTag players = new CompoundTag();
        /** {domain_id: points} - the domain standings. */
        final CompoundTag domains = new CompoundTag();

        // The live Last Defence, if any.
        boolean defence;
        /**
         * Game time at which defenceTick ends the defence as not forced, whether or not the target
         * was reached.
         */
        long defenceEnds;
        /**
         * defenceKills counts only mobs tagged with the "defence" kind; defenceTarget is fixed
         * when the defence starts and does not follow later logins.
         */
        int defenceKills, defenceTarget;
        /**
         * {uuid: kills} for the live defence, cleared at each start; endDefence reads it for each
         * player's message and reward.
         */
        final CompoundTag defenceKillers = new CompoundTag();
        /** Server day of the last defence, or -1 if there was none. */
        long lastDefenceDay = -1L;

        /**
         * Fetches the single saved record named shadowslave_gathering, building it with load()
         * when stored data exists and with the constructor otherwise, so every caller shares and
         * mutates the same instance.
         */
        public static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "shadowslave_gathering");
        }

        /**
         * Reads back every key that the save method writes; lastDefenceDay alone falls back to -1
         * when absent, so older data with no record of a defence does not block the automatic
         * trigger.
         */
        static Data load(CompoundTag t) {
            Data d = new Data();
            d.effort = t.m_128451_("effort");
            d.lit = t.m_128451_("lit");
            d.gatesClosed = t.m_128451_("gatesClosed");
            d.unnamedKilled = t.m_128451_("unnamedKilled");
            d.defencesHeld = t.m_128451_("defencesHeld");
            d.players.m_128391_(t.m_128469_("players"));
            d.domains.m_128391_(t.m_128469_("domains"));
            d.defence = t.m_128471_("defence");
            d.defenceEnds = t.m_128454_("defenceEnds");
            d.defenceKills = t.m_128451_("defenceKills");
            d.defenceTarget = t.m_128451_("defenceTarget");
            d.defenceKillers.m_128391_(t.m_128469_("defenceKillers"));
            d.lastDefenceDay = t.m_128441_("lastDefenceDay") ? t.m_128454_("lastDefenceDay") : -1L;
            return d;
        }

        /**
         * Writes all fields under the keys load() expects; the two CompoundTag maps are stored as
         * they are, not copied.
         */
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128405_("effort", effort);
            t.m_128405_("lit", lit);
            t.m_128405_("gatesClosed", gatesClosed);
            t.m_128405_("unnamedKilled", unnamedKilled);
            t.m_128405_("defencesHeld", defencesHeld);
            t.m_128365_("players", players);
            t.m_128365_("domains", domains);
            t.m_128379_("defence", defence);
            t.m_128356_("defenceEnds", defenceEnds);
            t.m_128405_("defenceKills", defenceKills);
            t.m_128405_("defenceTarget", defenceTarget);
            t.m_128365_("defenceKillers", defenceKillers);
            t.m_128356_("lastDefenceDay", lastDefenceDay);
            return t;
        }
    }

    /**
     * These three readers load the shared record on each call and do not cache it.
     */
    public static int effort(MinecraftServer server) { return Data.get(server).effort; }
    public static int lanterns(MinecraftServer server) { return Data.get(server).lit; }
    public static boolean defenceRunning(MinecraftServer server) { return Data.get(server).defence; }

    /** The truce: true while the world is grey (a defence or any White Gate open). */
    public static boolean truce(MinecraftServer server) {
        // Either config switch being off means no truce at all, even during a defence or with
        // gates open.
        if (!SoulConfig.GATHERING_ENABLED.get() || !SoulConfig.TRUCE.get()) return false;
        return Data.get(server).defence || WhiteGates.openCount(server) > 0;
    }

    // ---- contributions ----

    /** Sets a persisted story flag on the player. */
    public static void story(ServerPlayer sp, String flag) {
        // Flags live under PlayerPersisted, then the STORY tag, each one a boolean keyed by its
        // name; both levels are created on first use, and setting a flag twice leaves it true.
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new CompoundTag());
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    /**
     * Key of the per-player tag that story() fills under PlayerPersisted.
     */
    public static final String STORY = "shadowslave_gathering_story";

    /**
     * Points of zero or less and a disabled Gathering are dropped at once, leaving even the save
     * flag untouched; callers with counters of their own therefore save afterwards themselves.
     */
    public static void add(MinecraftServer server, @Nullable ServerPlayer by, int n) {
        if (n <= 0 || !SoulConfig.GATHERING_ENABLED.get()) return;
        Data d = Data.get(server);
        d.effort += n;
        if (by != null) {
            // Honours are keyed by the UUID string; the name is overwritten on every contribution
            // so the report shows the latest one, and the tag is put back so a first-time
            // contributor gets stored.
            CompoundTag me = d.players.m_128469_(by.m_20149_());
            me.m_128359_("name", by.m_36316_().getName());
            me.m_128405_("points", me.m_128451_("points") + n);
            d.players.m_128365_(by.m_20149_(), me);
            String domain = Domains.of(by);
            // Players with no domain add to the total and the honours list but to no domain
            // standing.
            if (!domain.isEmpty()) d.domains.m_128405_(domain, d.domains.m_128451_(domain) + n);
        }
        int goal = SoulConfig.EFFORT_GOAL.get();
        // Lanterns earned so far, capped at seven and computed in long so effort times seven
        // cannot overflow; goal 700 with effort 250 gives 250*7/700 = 2, and a goal below one is
        // treated as one.
        int lit = (int) Math.min(LANTERNS, (long) d.effort * LANTERNS / Math.max(1, goal));
        // Announces each lantern crossed in turn, so one large jump from 1 to 4 sends three
        // messages; lit is never lowered here, only by the reset command.
        while (d.lit < lit) {
            d.lit++;
            lanternLit(server, d.lit);
        }
        d.m_77762_();
    }

    private static void lanternLit(MinecraftServer server, int n) {
        // The seventh lantern uses a separate message key; the ordinal key is built from n, so
        // lanterns 1 to 7 each need their own translation.
        Component msg = Component.m_237110_(n >= LANTERNS
                ? "gathering.shadowslave.lantern_all" : "gathering.shadowslave.lantern",
                Component.m_237115_("gathering.shadowslave.ordinal." + n))
                .m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(msg);
            // Pitch rises 0.08 per lantern: 0.88 for the first, 1.36 for the seventh.
            p.m_6330_(SoundEvents.f_11736_, SoundSource.MASTER, 0.8F, 0.8F + n * 0.08F);
            story(p, "lantern");
        }
        TalnoLix.LOGGER.info("Shadow Slave: lantern {} of {} lit", n, LANTERNS);
    }

    // ---- world events that feed the Gathering ----

    public static void whiteGateOpened(MinecraftServer server) {
        // No truce notice while a defence runs, since the world is already grey from the defence.
        if (!SoulConfig.TRUCE.get() || Data.get(server).defence) return;
        if (WhiteGates.openCount(server) > 1) return; // the world was already grey
        // The first grey in a while: say so for the server, if the war is on.
        if (War.active(server)) truceMessage(server, true);
    }

    /**
     * Called once per closed gate with the players found inside; the order of that list decides
     * who gets the full share.
     */
    public static void whiteGateClosed(MinecraftServer server, BlockPos pos, List<ServerPlayer> inside) {
        Data d = Data.get(server);
        d.gatesClosed++;
        int share = SoulConfig.EFFORT_GATE.get();
        // A gate closed with nobody inside still credits one anonymous share to the total.
        if (inside.isEmpty()) add(server, null, share);
        for (int i = 0; i < inside.size(); i++) {
            ServerPlayer sp = inside.get(i);
            // The first player inside gets the full share, everyone else a quarter of it.
            add(server, sp, i == 0 ? share : Math.max(1, share / 4));
            // Each player inside, not only the first, receives a book from Unnamed.book on top of
            // the points.
            Wallet.give(sp, Unnamed.book(sp.m_217043_()));
            story(sp, "white_gate");
            // The message shows the total after this player's add(), so later players in the list
            // see a larger figure.
            sp.m_213846_(Component.m_237110_("gathering.shadowslave.white_closed",
                    effort(server), SoulConfig.EFFORT_GOAL.get()).m_130940_(ChatFormatting.WHITE));
        }
        // Saves the gatesClosed increment even when add() returned early because the Gathering is
        // disabled.
        d.m_77762_();
        // Lets the truce end notice go out if this was the last open gate.
        whiteGateEnded(server);
    }

    public static void whiteGateEnded(MinecraftServer server) {
        // Returns while more than one gate is counted open or a defence still runs, because the
        // world stays grey; endDefence clears the defence flag before calling here so this check
        // can pass.
        if (WhiteGates.openCount(server) > 1 || Data.get(server).defence) return;
        if (SoulConfig.TRUCE.get() && War.active(server)) truceMessage(server, false);
    }

    /**
     * Sent only to players with a war side; begins picks both the message key and the colour.
     */
    private static void truceMessage(MinecraftServer server, boolean begins) {
        Component msg = Component.m_237115_(begins
                ? "gathering.shadowslave.truce_begins" : "gathering.shadowslave.truce_ends")
                .m_130940_(begins ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // The existing check means players outside the war never see truce notices.
            if (!War.side(p).isEmpty()) p.m_213846_(msg); // warring players only
        }
    }

    /** Credits an unnamed kill and, during a defence, the defence tally. */
    static void unnamedKilled(ServerPlayer sp, Mob m) {
        // The kill is counted and the story flag set even when add() ignores the points because
        // the Gathering is disabled.
        MinecraftServer server = sp.f_8924_;
        Data d = Data.get(server);
        d.unnamedKilled++;
        story(sp, "unnamed");
        add(server, sp, SoulConfig.EFFORT_UNNAMED.get());
        // Only mobs tagged with the "defence" kind by defenceTick count toward the defence tally;
        // ordinary unnamed killed during a defence add effort but not progress.
        if (d.defence && "defence".equals(m.getPersistentData().m_128461_("shadowslave_unnamed_kind"))) {
            d.defenceKills++;
            d.defenceKillers.m_128405_(sp.m_20149_(), d.defenceKillers.m_128451_(sp.m_20149_()) + 1);
            story(sp, "defence");
        }
        // Saves the counters here because add() may have returned without saving.
        d.m_77762_();
    }

    // ---- the Last Defence ----

    /** Start a Last Defence; returns false if one is already running. */
    public static boolean startDefence(MinecraftServer server) {
        Data d = Data.get(server);
        if (d.defence) return false;
        net.minecraft.server.level.ServerLevel ow = server.m_129783_();
        // Run until dawn; a defence started by day lasts 11000 ticks.
        long day = ow.m_46468_() % 24000L;
        // Ticks until dawn at 1000: at day time 15000 this is 24000-15000 = 9000, at 500 it is
        // 500, and at 6000, in daylight, it is the fixed 11000.
        long untilDawn = day >= 13000L ? (24000L - day) : (day < 1000L ? (1000L - day) : 11000L);
        // Counts the level's players that pass the filter, with a floor of one so the target is
        // never zero; three such players with 20 kills each per player gives a target of 60.
        int players = (int) Math.max(1L, ow.m_6907_().stream().filter(p -> !p.m_5833_()).count());
        d.defence = true;
        d.defenceEnds = ow.m_46467_() + untilDawn;
        d.defenceKills = 0;
        d.defenceTarget = players * SoulConfig.DEFENCE_KILLS_PER_PLAYER.get();
        // Copies the key set before removing keys so the loop does not change the set it walks.
        for (String k : new java.util.ArrayList<>(d.defenceKillers.m_128431_())) d.defenceKillers.m_128473_(k);
        // Stores the day number; autoDefence compares it against the configured spacing.
        d.lastDefenceDay = ow.m_46468_() / 24000L;
        d.m_77762_();
        Component msg = Component.m_237110_("gathering.shadowslave.defence_begins", d.defenceTarget)
                .m_130940_(ChatFormatting.RED);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(msg);
            p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        // Announces the truce only when no White Gate is open, since an open gate would already
        // have started it.
        if (War.active(server) && SoulConfig.TRUCE.get() && WhiteGates.openCount(server) == 0) {
            truceMessage(server, true);
        }
        TalnoLix.LOGGER.info("Shadow Slave: a Last Defence began ({} to kill)", d.defenceTarget);
        return true;
    }

    /**
     * A forced stop never counts as held, whatever the tally; calling it with no defence running
     * does nothing.
     */
    public static void endDefence(MinecraftServer server, boolean forced) {
        Data d = Data.get(server);
        if (!d.defence) return;
        d.defence = false;
        boolean held = !forced && d.defenceKills >= d.defenceTarget;
        // Fade whatever is left of the defence wave.
        net.minecraft.server.level.ServerLevel ow = server.m_129783_();
        // Searches the whole box from everywhere() for unnamed still tagged "defence" and fades
        // each, so no wave is left over once the defence is over.
        for (Mob m : ow.m_6443_(Mob.class, everywhere(ow),
                mob -> Unnamed.is(mob) && "defence".equals(mob.getPersistentData().m_128461_("shadowslave_unnamed_kind")))) {
            Unnamed.fade(ow, m);
        }
        if (held) {
            d.defencesHeld++;
            // A held defence adds EFFORT_DEFENCE to the total anonymously, with no player or
            // domain credited.
            add(server, null, SoulConfig.EFFORT_DEFENCE.get());
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Kills come from this defence's tally keyed by UUID, so players with none see zero.
            int mine = d.defenceKillers.m_128451_(p.m_20149_());
            p.m_213846_(Component.m_237110_(held
                    ? "gathering.shadowslave.defence_held" : "gathering.shadowslave.defence_lost",
                    d.defenceKills, d.defenceTarget, mine).m_130940_(held ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            if (held && mine >= 5) {
                // Reward those who killed at least five.
                Wallet.give(p, Unnamed.book(p.m_217043_()));
                // Coins are 250 per kill, capped at 40 kills: 12 kills give 3000 and any count
                // from 40 up gives 10000.
                Wallet.add(p, Currency.COINS, 250L * Math.min(40, mine));
            }
        }
        // Hides the boss bar at once instead of waiting for the next updateBar call.
        if (bar != null) bar.m_7706_();
        d.m_77762_();
        // Sends the truce end notice if no White Gate keeps the world grey.
        whiteGateEnded(server);
        TalnoLix.LOGGER.info("Shadow Slave: the Last Defence ended, {} ({} of {})",
                held ? "held" : "not held", d.defenceKills, d.defenceTarget);
    }

    /**
     * A box 30,000,000 blocks each way on both horizontal axes, spanning the vertical range that
     * the level's two calls return, so a mob search through it finds defence mobs wherever they
     * stand.
     */
    private static net.minecraft.world.phys.AABB everywhere(net.minecraft.server.level.ServerLevel l) {
        return new net.minecraft.world.phys.AABB(-30_000_000, l.m_141937_(), -30_000_000,
                30_000_000, l.m_151558_(), 30_000_000);
    }

    private static void defenceTick(MinecraftServer server, Data d, int tick) {
        net.minecraft.server.level.ServerLevel ow = server.m_129783_();
        // The end check runs on every paced call, so a defence can close up to a second after its
        // end time.
        if (ow.m_46467_() >= d.defenceEnds) {
            endDefence(server, false);
            return;
        }
        // Calls come on ticks ending in 7 within each 20 or on multiples of 40; a tick with
        // remainder 7 is odd and so never a multiple of 40, making spawns run only on the
        // multiples of 40.
        if (tick % 40 != 0) return; // spawn rounds every two seconds
        net.minecraft.util.RandomSource r = ow.m_213780_();
        for (ServerPlayer p : ow.m_6907_()) {
            // Players failing any of these three checks get no spawns.
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            if (WhiteGates.inGate(p)) continue; // players inside a White Gate are left alone
            int near = ow.m_6443_(Mob.class, p.m_20191_().m_82377_(40, 20, 40),
                    m -> Unnamed.is(m) && m.m_6084_()).size();
            // Holds back once six or more living unnamed are within 40 blocks sideways and 20 up
            // or down, so waves do not pile up around one player.
            if (near >= 6) continue;
            // The bound is redrawn each pass, so each round spawns one or two mobs, never more
            // than two.
            for (int i = 0; i < 1 + r.m_188503_(2); i++) {
                double a = r.m_188500_() * Math.PI * 2;
                // Spawns land on a ring 14 to 26 blocks from the player at a random angle, at the
                // heightmap surface for that column.
                double dist = 14 + r.m_188500_() * 12;
                BlockPos at = ow.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        BlockPos.m_274561_(p.m_20185_() + Math.cos(a) * dist, 0, p.m_20189_() + Math.sin(a) * dist));
                // A spot failing the first check, or whose block or block below fails the
                // emptiness test, is skipped, not retried, so a round may spawn nothing.
                if (!ow.m_46749_(at) || !ow.m_6425_(at).m_76178_() || !ow.m_6425_(at.m_7495_()).m_76178_()) continue;
                // The rank comes from WhiteGates at the player's position, and the "defence" tag
                // is what unnamedKilled and endDefence look for.
                Unnamed.spawn(ow, at, WhiteGates.unnamedRank(ow, p.m_20183_()), "defence");
            }
        }
    }

    // ---- the automatic trigger ----

    /** At nightfall, once four lanterns are lit, start a Last Defence unless the last one
     *  was fewer than {@code DEFENCE_EVERY_DAYS} days ago. */
    private static void autoDefence(MinecraftServer server, Data d) {
        // Needs auto defences enabled, no live defence and at least four lanterns lit.
        if (!SoulConfig.DEFENCE_AUTO.get() || d.defence || d.lit < 4) return;
        net.minecraft.server.level.ServerLevel ow = server.m_129783_();
        long time = ow.m_46468_() % 24000L;
        // The window is 600 ticks; since this runs only on ticks where tick % 200 == 7, it is
        // checked about three times each nightfall.
        if (time < 13000L || time > 13600L) return; // only as the night falls
        // Never starts with nobody in the level.
        if (ow.m_6907_().isEmpty()) return;
        long day = ow.m_46468_() / 24000L;
        // With spacing 3 and the last defence on day 10, day 12 is refused and day 13 starts one;
        // -1 means none has ever run.
        if (d.lastDefenceDay >= 0L && day - d.lastDefenceDay < SoulConfig.DEFENCE_EVERY_DAYS.get()) return;
        startDefence(server);
    }

    // ---- the tick: clock-paced work only ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works in the END phase only, then passes through to the paced work on ticks 7 mod 20 and
        // multiples of 40.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();
        if (tick % 20 != 7 && tick % 40 != 0) return;
        if (!SoulConfig.GATHERING_ENABLED.get()) {
            // Turning the Gathering off hides an existing bar but leaves any live defence as it
            // is.
            if (bar != null) bar.m_7706_();
            return;
        }
        Data d = Data.get(server);
        if (d.defence) defenceTick(server, d, tick);
        if (tick % 20 != 7) return;
        // autoDefence and updateBar run once a second on ticks 7 mod 20, the trigger only on every
        // tenth of those.
        if (tick % 200 == 7) autoDefence(server, d);
        updateBar(server, d);
    }

    /**
     * One bar held in a static field, not in saved data; it is created on first need and reused,
     * and only its players and contents change.
     */
    private static ServerBossEvent bar = null;

    private static void updateBar(MinecraftServer server, Data d) {
        // The bar shows only during a defence or while a White Gate is open.
        boolean show = d.defence || WhiteGates.openCount(server) > 0;
        if (!show) {
            if (bar != null) bar.m_7706_();
            return;
        }
        if (bar == null) bar = new ServerBossEvent(Component.m_237119_(),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_6);
        if (d.defence) {
            // Time left is shown as minutes and seconds: 2460 ticks give 2460/1200 = 2 minutes and
            // 2460/20 % 60 = 3 seconds.
            long left = Math.max(0, d.defenceEnds - server.m_129783_().m_46467_());
            bar.m_6456_(Component.m_237110_("gathering.shadowslave.bar_defence",
                    d.defenceKills, d.defenceTarget, left / 1200, left / 20 % 60).m_130940_(ChatFormatting.RED));
            bar.m_6451_(BossEvent.BossBarColor.RED);
            // Progress is kills over target, capped at full when the target is beaten.
            bar.m_142711_(Math.min(1F, d.defenceKills / (float) Math.max(1, d.defenceTarget)));
        } else {
            int goal = SoulConfig.EFFORT_GOAL.get();
            bar.m_6456_(Component.m_237110_("gathering.shadowslave.bar",
                    d.effort, goal, d.lit, LANTERNS).m_130940_(ChatFormatting.WHITE));
            bar.m_6451_(BossEvent.BossBarColor.WHITE);
            // Outside a defence the bar tracks effort over goal, full once the goal is reached
            // even if effort goes on growing.
            bar.m_142711_(Math.min(1F, d.effort / (float) Math.max(1, goal)));
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players whose dimension key equals Level.f_46428_ are added each second and everyone
            // else is removed, so the bar follows players as they move between dimensions.
            if (p.m_9236_().m_46472_() == Level.f_46428_) bar.m_6543_(p);
            else bar.m_6539_(p);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp
                && SoulConfig.GATHERING_ENABLED.get()
                && Data.get(sp.f_8924_).lit > 0) {
            // Gives the lantern flag to players who were offline when a lantern was lit and so
            // missed the broadcast.
            story(sp, "lantern"); // everyone knows the lanterns are lit
        }
    }

    // ---- the honours, the domains, the status ----

    static List<Component> report(MinecraftServer server) {
        // Builds the status lines in fixed order: totals, lantern row, counters, open gates, live
        // defence, truce, domains, then the top five players.
        Data d = Data.get(server);
        List<Component> out = new ArrayList<>();
        int goal = SoulConfig.EFFORT_GOAL.get();
        out.add(Component.m_237110_("gathering.shadowslave.status", d.effort, goal, d.lit, LANTERNS)
                .m_130940_(ChatFormatting.WHITE));
        StringBuilder seven = new StringBuilder();
        // Uses the first mark for each lit lantern and the second for the rest; trim removes the
        // trailing space.
        for (int i = 1; i <= LANTERNS; i++) seven.append(i <= d.lit ? "\u25c6 " : "\u25c7 ");
        out.add(Component.m_237113_(seven.toString().trim()).m_130940_(ChatFormatting.GOLD));
        out.add(Component.m_237110_("gathering.shadowslave.status_counts",
                d.gatesClosed, d.unnamedKilled, d.defencesHeld).m_130940_(ChatFormatting.GRAY));
        for (BlockPos p : WhiteGates.openAt(server)) {
            out.add(Component.m_237110_("gathering.shadowslave.status_gate", p.m_123341_(), p.m_123343_())
                    .m_130940_(ChatFormatting.WHITE));
        }
        if (d.defence) {
            out.add(Component.m_237110_("gathering.shadowslave.status_defence",
                    d.defenceKills, d.defenceTarget).m_130940_(ChatFormatting.RED));
        }
        // The truce line is shown only while the war is active, even if truce() is true.
        if (truce(server) && War.active(server)) {
            out.add(Component.m_237115_("gathering.shadowslave.status_truce")
                    .m_130940_(ChatFormatting.AQUA));
        }
        // Domains appear in the tag's own key order, not sorted by points.
        if (!d.domains.m_128456_()) {
            MutableComponent dom = Component.m_237115_("gathering.shadowslave.status_domains");
            for (String k : d.domains.m_128431_()) {
                dom.m_7220_(Component.m_237113_("  ")).m_7220_(Domains.name(server, k))
                        .m_130946_(": " + d.domains.m_128451_(k));
            }
            out.add(dom.m_130940_(ChatFormatting.YELLOW));
        }
        List<Map.Entry<String, Integer>> top = new ArrayList<>();
        for (String k : d.players.m_128431_()) {
            top.add(Map.entry(d.players.m_128469_(k).m_128461_("name"),
                    d.players.m_128469_(k).m_128451_("points")));
        }
        // Sorts by points, highest first; ties keep no fixed order because the honours tag decides
        // the starting order.
        top.sort(java.util.Comparator.comparing(e -> -e.getValue()));
        if (!top.isEmpty()) {
            MutableComponent t = Component.m_237115_("gathering.shadowslave.status_top");
            for (int i = 0; i < Math.min(5, top.size()); i++) {
                t.m_7220_(Component.m_237113_("  " + (i + 1) + ". " + top.get(i).getKey()
                        + " " + top.get(i).getValue()));
            }
            out.add(t.m_130940_(ChatFormatting.GRAY));
        }
        return out;
    }

    /**
     * Builds the key under gathering.shadowslave.command. and passes true so the feedback also
     * goes to other listeners; returns 1 as the command result.
     */
    private static int say(CommandSourceStack src, String key, Object... args) {
        src.m_288197_(() -> Component.m_237110_("gathering.shadowslave.command." + key, args), true);
        return 1;
    }

    /** Grant enough effort to reach the target lantern count. */
    static int light(CommandSourceStack src, int n) {
        MinecraftServer server = src.m_81377_();
        Data d = Data.get(server);
        int goal = Math.max(1, SoulConfig.EFFORT_GOAL.get());
        // Smallest effort that yields n lanterns, by ceiling division: n=3 with goal 1000 gives
        // (3000+6)/7 = 429, and 429*7/1000 = 3.
        long need = ((long) n * goal + LANTERNS - 1) / LANTERNS;
        // Effort already at or above the need is left alone, so this command never lowers the
        // total.
        if (d.effort < need) {
            // Route the jump through add() only if the system would add anything at all.
            boolean was = SoulConfig.GATHERING_ENABLED.get();
            if (was) add(server, null, (int) Math.min(Integer.MAX_VALUE, need - d.effort));
            else d.effort = (int) need;
        }
        // Lights any lanterns add() did not reach, as when effort was already high enough but lit
        // lags behind, or on the disabled path.
        while (d.lit < n) {
            d.lit++;
            lanternLit(server, d.lit);
        }
        d.m_77762_();
        return say(src, "lit", lanterns(server), LANTERNS);
    }

    @SubscribeEvent
    public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        // The bare /gathering command has no permission check and sends the report lines only to
        // the caller.
        event.getDispatcher().register(Commands.m_82127_("gathering")
                // The status report, open to every player.
                .executes(ctx -> {
                    for (Component c : report(ctx.getSource().m_81377_())) ctx.getSource().m_243053_(c);
                    return 1;
                }));

        // Admin tree under /ss gathering, gated by the source check at level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("gathering")
                        .then(Commands.m_82127_("whitegate").executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            // forceNext is called before Gates.open; a null id means no gate
                            // opened, reported as no room with result 0.
                            WhiteGates.forceNext();
                            java.lang.Integer id = Gates.open(sp, null, java.lang.Boolean.FALSE);
                            if (id == null) {
                                ctx.getSource().m_81352_(Component.m_237115_(
                                        "gathering.shadowslave.command.no_room"));
                                return 0;
                            }
                            return say(ctx.getSource(), "white_opened", id);
                        }))
                        .then(Commands.m_82127_("add").then(Commands.m_82129_("points", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(ctx -> {
                                    // The argument range 1 to 1,000,000 keeps the value inside
                                    // what add() accepts, though add() still ignores it while
                                    // disabled.
                                    add(ctx.getSource().m_81377_(), null, IntegerArgumentType.getInteger(ctx, "points"));
                                    return say(ctx.getSource(), "added", effort(ctx.getSource().m_81377_()));
                                })))
                        .then(Commands.m_82127_("light")
                                .executes(ctx -> light(ctx.getSource(), LANTERNS))
                                .then(Commands.m_82129_("lanterns", IntegerArgumentType.integer(1, LANTERNS))
                                        .executes(ctx -> light(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "lanterns")))))
                        .then(Commands.m_82127_("reset").executes(ctx -> {
                            // Reset clears only effort and lit; counters, honours, domain
                            // standings and any live defence are left as they are.
                            Data d = Data.get(ctx.getSource().m_81377_());
                            d.effort = 0;
                            d.lit = 0;
                            d.m_77762_();
                            return say(ctx.getSource(), "reset");
                        }))
                        .then(Commands.m_82127_("defence")
                                .then(Commands.m_82127_("start").executes(ctx ->
                                        startDefence(ctx.getSource().m_81377_())
                                                ? say(ctx.getSource(), "defence_started") : 0))
                                .then(Commands.m_82127_("stop").executes(ctx -> {
                                    // Forced, so the defence ends as not held and no effort or
                                    // rewards are given.
                                    endDefence(ctx.getSource().m_81377_(), true);
                                    return say(ctx.getSource(), "defence_stopped");
                                })))));
    }
}
