/*
 * Tracks each player's quest progress in the QuestLog held by their SoulData, judges it on the
 * server and reports it to chat, to notices and to the client. Kill and event hooks raise
 * per-objective counters and mark the player in QUEUED, and the server tick drains that set into
 * evaluate(), which starts and completes story chapters and announces side jobs and dailies that
 * are ready. Giver interactions and player actions (accept, abandon, turn in, track) change the
 * log directly and then re-judge or push the tracker. The journal and HUD tracker are built as NBT
 * from the same log, and admin commands reset, complete or adjust research and the server goal.
 * Three static collections keyed by player UUID (QUEUED, LAST_TRACKER, HINTED) are shared by these
 * paths and cleared for a player on logout.
 */
package com.talnolix.quest;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.Creatures;
import com.talnolix.creature.Research;
import com.talnolix.network.JournalStatePacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.TrackerPacket;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Quests — story, side and daily — defined by {@link QuestDef} data.
 * <p>
 * Progress arrives through {@link #onKill} and {@link #event}; players with
 * new progress are queued for a re-judge on the next server tick, and a
 * staggered recheck every two seconds catches the objectives that are looked
 * up rather than counted.
 * <p>
 * Story quests complete automatically. Side jobs and dailies need an explicit
 * turn-in, side jobs with their giver in reach.
 * <p>
 * The journal and the tracker travel to the client as NBT, with chat
 * {@link Component}s serialized to JSON.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Quests {

    private Quests() {}

    // ===== Objective events ================================================

    public static final String HUNT_CLAIMED      = "hunt_claimed";
    /**
     * Event keys matched against EVENT objectives in event(), which compares them with equals
     * against o.event(), and also forwarded to ServerGoals.onEvent.
     */
    public static final String MEMORY_GAINED     = "memory_gained";
    public static final String MEMORY_GROWN      = "memory_grown";
    public static final String MEMORY_REFORGED   = "memory_reforged";
    public static final String MEMORY_FORGED     = "memory_forged";
    public static final String MEMORY_SOLD       = "memory_sold";
    public static final String ECHO_CAPTURED     = "echo_captured";
    public static final String ECHO_FED          = "echo_fed";
    public static final String ECHO_EVOLVED      = "echo_evolved";
    public static final String SHARD_ABSORBED    = "shard_absorbed";
    public static final String PLAYER_TRADE      = "player_trade";
    public static final String NIGHTMARE_CLEARED = "nightmare_cleared";
    public static final String WORLD_BOSS        = "world_boss";
    public static final String REGION_BOSS       = "region_boss";
    public static final String DUEL_WON          = "duel_won";

    /** The closed set of event keys. */
    public static final Set<String> EVENTS = Set.of(
            HUNT_CLAIMED, MEMORY_GAINED, MEMORY_GROWN, MEMORY_REFORGED, MEMORY_FORGED, MEMORY_SOLD,
            ECHO_CAPTURED, ECHO_FED, ECHO_EVOLVED, SHARD_ABSORBED, PLAYER_TRADE,
            NIGHTMARE_CLEARED, WORLD_BOSS, REGION_BOSS, DUEL_WON);

    // ===== Quest states ====================================================

    public static final int OFFERED = 0;
    /**
     * Journal entry states written as the "state" int in entry(); READY marks an active side job
     * or daily whose objectives are all met but which waits for a turn-in.
     */
    public static final int ACTIVE  = 1;
    public static final int READY   = 2;
    public static final int DONE    = 3;

    /** Tracker key for the server goal. */
    public static final String GOAL_ID = "goal";

    /** Minimum ticks between two giver hints for one player. */
    private static final int HINT_COOLDOWN_TICKS = 600;

    /**
     * If reading the config throws IllegalStateException, quests count as disabled, so every hook
     * below returns early or sends an empty tracker.
     */
    public static boolean enabled() {
        try { return SoulConfig.QUESTS.get(); } catch (IllegalStateException early) { return false; }
    }

    // ===== Hot path: observation ===========================================

    private static final Set<UUID> QUEUED = new HashSet<>();

    /**
     * Null when the player has no SoulData; callers return or skip that player on null.
     */
    @Nullable
    private static QuestLog log(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(SoulData::getQuests).orElse(null);
    }

    /** A player's progress array, grown or trimmed to fit the quest's objectives. */
    private static int[] progress(QuestLog log, QuestDef q) {
        // The stored array is returned and mutated in place by onKill and event(), so increments
        // land directly in the log. Otherwise a prefix is carried over: a stored [3, 1] for a
        // quest now having three objectives becomes [3, 1, 0], and a stored [3, 1, 2] for two
        // objectives becomes [3, 1].
        var p = log.active.get(q.id());
        if (p != null && p.length == q.objectives().size()) return p;
        var sized = new int[q.objectives().size()];
        if (p != null) System.arraycopy(p, 0, sized, 0, Math.min(p.length, sized.length));
        // Writing the resized array back keeps later calls from resizing again and makes it the
        // one that gets incremented.
        log.active.put(q.id(), sized);
        return sized;
    }

    /** A kill, resolved once by the hook. Credits kill objectives and the server goal. */
    public static void onKill(ServerPlayer sp, Mob mob, @Nullable CreatureDef def) {
        if (!enabled()) return;
        var log = log(sp);
        if (log == null) return;
        boolean changed = false;
        // Iterates over a copy of the keys because progress() can put into log.active while the
        // loop runs.
        for (var id : List.copyOf(log.active.keySet())) {
            var q = QuestLoader.get(id);
            if (q == null) continue;
            var p = progress(log, q);
            for (int i = 0; i < p.length; i++) {
                var o = q.objectives().get(i);
                // The p[i] < need check stops a kill from pushing a counter past its target; each
                // matching kill adds exactly one, and one kill can advance several objectives and
                // several quests at once.
                if (p[i] < o.need() && o.matchesKill(mob, def)) {
                    p[i]++;
                    changed = true;
                }
            }
        }
        // The server goal is credited on every kill that gets this far, whether or not any quest
        // objective changed.
        ServerGoals.onKill(sp, mob, def);
        if (changed) queue(sp);
    }

    /** A countable check-off; the mechanic that earns it calls here, carrying the tag. */
    public static void event(ServerPlayer sp, String event) { event(sp, event, 1); }

    /** A counted check-off, for the mechanics that produce them in bulk. */
    public static void event(ServerPlayer sp, String event, int n) {
        // A count of zero or less is ignored outright, so a mechanic can pass a computed amount
        // without guarding it.
        if (!enabled() || n <= 0 || sp.f_8924_ == null) return;
        var log = log(sp);
        if (log == null) return;
        boolean changed = false;
        for (var id : List.copyOf(log.active.keySet())) {
            var q = QuestLoader.get(id);
            if (q == null) continue;
            var p = progress(log, q);
            for (int i = 0; i < p.length; i++) {
                var o = q.objectives().get(i);
                if (o.kind() == Objective.Kind.EVENT && event.equals(o.event()) && p[i] < o.need()) {
                    // Bulk counts are clamped to the target: need 5, progress 3, n 4 gives min(5,
                    // 7) = 5.
                    p[i] = Math.min(o.need(), p[i] + n);
                    changed = true;
                }
            }
        }
        // ServerGoals gets the event with the full n, independently of whether any quest objective
        // took it.
        ServerGoals.onEvent(sp, event, n);
        if (changed) queue(sp);
    }

    /** Research changes what bears checking. */
    public static void onResearch(ServerPlayer sp) { queue(sp); }

    /** A milestone was reached; re-judge the player's quests. */
    public static void onMilestone(ServerPlayer sp) { queue(sp); }

    /** Marks the player for a re-judge on the next server tick. */
    private static void queue(ServerPlayer sp) { QUEUED.add(sp.m_20148_()); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires at both phases; acting only at END keeps this work to once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) return;
        var server = event.getServer();
        // The goal ticks on its own timings, quests enabled or not.
        ServerGoals.tick(server);
        if (!QUEUED.isEmpty()) {
            // The set is copied and cleared before evaluating, so any player queued during these
            // evaluations waits for the next tick instead of being lost or processed in this loop.
            var due = new ArrayList<>(QUEUED);
            QUEUED.clear();
            for (var id : due) {
                var p = server.m_6846_().m_11259_(id);
                // A queued player who is no longer found online yields null and is skipped.
                if (p != null) evaluate(p, false);
            }
        }
        int tick = server.m_129921_();
        for (var p : server.m_6846_().m_11314_()) {
            // Staggers the recheck by player: hash & 63 gives an offset 0..63, and a player runs
            // whenever tick plus offset is a multiple of 40. With offset 5 that is ticks 35, 75,
            // 115 and so on, once every 40 ticks, so players spread across different ticks rather
            // than all on one.
            if ((tick + (p.m_20148_().hashCode() & 63)) % 40 != 0) continue;
            // Dailies are refreshed before evaluating so a day that has just turned has its new
            // dailies judged in the same pass.
            refreshDailies(p);
            evaluate(p, false);
        }
    }

    /** Last tracker snapshot sent to each player, so unchanged pushes are skipped. */
    private static final Map<UUID, String> LAST_TRACKER = new HashMap<>();

    /** Tick of each player's last giver hint. Pure memory — nothing to persist. */
    private static final Map<UUID, Integer> HINTED = new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Forgets any snapshot from an earlier session so the first push after login compares
            // against nothing.
            LAST_TRACKER.remove(sp.m_20148_());
            ServerGoals.onLogin(sp);
            refreshDailies(sp);
            evaluate(sp, true);
            // The forced push reaches the client even when evaluate returned early because
            // SoulData was absent, since sendTracker sends an empty entry list in that case.
            sendTracker(sp, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_TRACKER.remove(id);
        HINTED.remove(id);
        // Removing the player here keeps the next tick from looking up and evaluating someone who
        // has left.
        QUEUED.remove(id);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Re-judge after travel between dimensions.
        if (event.getEntity() instanceof ServerPlayer sp) queue(sp);
    }

    // ===== Offering, starting, completing ==================================

    /** Rank reached, path walked, and every required quest done unless its path isn't walked. */
    private static boolean unlocked(ServerPlayer sp, SoulData data, QuestLog log, QuestDef q) {
        // A required quest blocks only if it is undone and its path is walked: with requires [a,
        // b], a done and b undone on a path this player doesn't walk, the quest is still unlocked.
        if (!data.getRank().atLeast(q.minRank())) return false;
        if (!QuestPaths.walks(sp, q.id())) return false;
        for (var r : q.requires()) {
            if (!log.isDone(r) && QuestPaths.walks(sp, r)) return false;
        }
        return true;
    }

    /** What an objective counts for this player now. */
    private static int have(ServerPlayer sp, QuestDef q, int[] p, int i) {
        var o = q.objectives().get(i);
        // Counted objectives read the stored counter; others are looked up live from the player
        // through o.lookUp. Either way the value is capped at need, so collecting 12 of a needed
        // 10 reports 10.
        return Math.min(o.need(), o.counted() ? p[i] : o.lookUp(sp));
    }

    /**
     * True when every objective's have() reaches its need; a quest with no objectives passes at
     * once because the loop never runs.
     */
    private static boolean meets(ServerPlayer sp, QuestLog log, QuestDef q) {
        var p = progress(log, q);
        for (int i = 0; i < p.length; i++) {
            if (have(sp, q, p, i) < q.objectives().get(i).need()) return false;
        }
        return true;
    }

    /**
     * The heart of the pass: walk the story forward (starting and finishing
     * chapters repeatedly, so chains cascade in one go), drop quests that no
     * longer apply, and announce side jobs and dailies that have just become
     * ready.
     */
    static void evaluate(ServerPlayer sp, boolean login) {
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // Disabled quests still push a tracker, which sendTracker builds with an empty entry list
        // when enabled() is false.
        if (!enabled()) { sendTracker(sp, false); return; } // disabled: still push an empty tracker
        var log = data.getQuests();

        var started = new ArrayList<QuestDef>();
        var finished = new ArrayList<QuestDef>();
        var ready = new ArrayList<QuestDef>();

        // In each pass, unlocked story quests start first and met active ones complete second, so
        // a chapter whose objectives are already satisfied starts and finishes in the same pass.
        // Its completion can unlock the next chapter for the following pass. A pass with no start,
        // drop or completion ends the loop; 64 is the ceiling on how far one call can cascade.
        for (int pass = 0; pass < 64; pass++) { // bounded number of cascade passes
            boolean any = false;
            for (var q : QuestLoader.of(QuestDef.Type.STORY)) {
                // Skipping done and active quests keeps a chapter from being restarted; only the
                // start loop adds to started.
                if (log.isDone(q.id()) || log.isActive(q.id())) continue;
                if (!unlocked(sp, data, log, q)) continue;
                log.start(q);
                started.add(q);
                any = true;
                // With a chosen tracker that holds no story quest and has room,
                // the new chapter goes to the front.
                if (log.trackChosen && log.tracked.size() < 3 && log.tracked.stream()
                        .map(QuestLoader::get).noneMatch(t -> t != null && t.type() == QuestDef.Type.STORY)) {
                    // Index 0 puts the new chapter at the top of the player's chosen list.
                    log.tracked.add(0, q.id());
                }
            }
            // Vanished quests are dropped, except dailies; quests on a path not
            // walked are dropped too; met story quests complete.
            for (var id : List.copyOf(log.active.keySet())) {
                var q = QuestLoader.get(id);
                if (q == null) {
                    // An id that no longer resolves is dropped unless it is one of today's
                    // dailies; those stay until refreshDailies drops the whole set on the next
                    // day. This drop does not set any, so it never forces another pass.
                    if (!log.dailies.contains(id)) log.drop(id);
                    continue;
                }
                // An active quest whose path the player no longer walks is removed from both the
                // log and the explicit tracker list.
                if (!QuestPaths.walks(sp, id)) {
                    log.drop(id);
                    log.tracked.remove(id);
                    any = true;
                    continue;
                }
                if (q.type() == QuestDef.Type.STORY && meets(sp, log, q)) {
                    complete(sp, log, q);
                    finished.add(q);
                    any = true;
                }
            }
            if (!any) break;
        }

        // Side jobs and dailies are announced once per readiness, after the
        // cascade has settled.
        for (var id : List.copyOf(log.active.keySet())) {
            var q = QuestLoader.get(id);
            if (q == null || q.type() == QuestDef.Type.STORY) continue;
            boolean met = meets(sp, log, q);
            // announcedReady.add returns true only the first time, so a ready quest is announced
            // once until it becomes unmet again.
            if (met && log.announcedReady.add(id)) ready.add(q);
            else if (!met) log.announcedReady.remove(id); // rearm only once truly unmet
        }

        tell(sp, started, finished, ready, login);
        sendTracker(sp, false);
    }

    /** Takes consumed Collect items, then finishes and rewards the quest. */
    private static void complete(ServerPlayer sp, QuestLog log, QuestDef q) {
        // Consumed Collect items are taken before the log records completion and before the
        // rewards are given.
        for (var o : q.objectives()) {
            if (o.kind() == Objective.Kind.COLLECT && o.consume()) o.take(sp);
        }
        log.finish(q);
        q.rewards().give(sp);
    }

    /**
     * Chat and notices. More than two completions at once collapse into a
     * single summary, and then only the last started chapter is announced.
     */
    private static void tell(ServerPlayer sp, List<QuestDef> started, List<QuestDef> finished,
                             List<QuestDef> ready, boolean login) {
        // Example: four chapters finished and five started at once produce one caught_up line with
        // the count 4, and at 384 only the fifth started chapter gets its begin message.
        if (finished.size() > 2) {
            sp.m_213846_(Component.m_237110_("quest.shadowslave.caught_up", finished.size())
                    .m_130940_(ChatFormatting.GOLD).m_130946_(" ").m_7220_(journalLink()));
            Notices.quest(sp, new ItemStack(Items.f_42614_),
                    Component.m_237110_("notice.shadowslave.quest.caught_up", finished.size()),
                    Component.m_237115_("notice.shadowslave.quest.caught_up.body"));
        } else {
            for (var q : finished) {
                sp.m_213846_(Component.m_237110_("quest.shadowslave.chapter_complete", q.fullTitle())
                        .m_130940_(ChatFormatting.GOLD));
                sp.m_213846_(q.doneText()
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
                if (!q.rewards().isEmpty()) {
                    sp.m_213846_(Component.m_237110_("quest.shadowslave.rewarded", q.rewards().describe())
                            .m_130940_(ChatFormatting.YELLOW));
                }
                Notices.quest(sp, q.icon(),
                        Component.m_237110_("notice.shadowslave.quest.chapter_done", q.titleText()),
                        q.rewards().describe());
            }
        }
        for (var q : started) {
            // Compares by reference against the last element, the most recently started chapter in
            // cascade order.
            if (finished.size() > 2 && q != started.get(started.size() - 1)) continue;
            sp.m_213846_(Component.m_237110_("quest.shadowslave.chapter_begins", q.fullTitle())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE).m_130946_(" ").m_7220_(journalLink()));
            sp.m_213846_(q.descText()
                    .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
            Notices.quest(sp, q.icon(),
                    Component.m_237110_("notice.shadowslave.quest.chapter", q.order()), q.titleText());
        }
        for (var q : ready) {
            boolean side = q.type() == QuestDef.Type.SIDE;
            // The ready message names the giver for side jobs; dailies use a fixed text since
            // turnIn needs no giver for them.
            Component how = side
                    ? Component.m_237110_("quest.shadowslave.ready.side", QuestDef.giverName(q.giver()))
                    : Component.m_237115_("quest.shadowslave.ready.daily");
            sp.m_213846_(Component.m_237110_("quest.shadowslave.ready", q.titleText(), how)
                    .m_130940_(ChatFormatting.GREEN));
            Notices.quest(sp, q.icon(), Component.m_237110_("notice.shadowslave.quest.ready", q.titleText()), how);
        }
    }

    /**
     * Clicking the link runs /journal, registered below, which sends the journal with open set to
     * true.
     */
    static MutableComponent journalLink() {
        return Component.m_237115_("quest.shadowslave.journal_link").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/journal"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237110_("quest.shadowslave.journal_link.hover",
                                Component.m_237117_("key.shadowslave.journal")))));
    }

    // ===== Dailies =========================================================

    /** The “today” the dailies turn over on — a calendar date, or world time. */
    private static long day(ServerPlayer sp) {
        // With world time, 24000 ticks make a day: a world time of 50,000 gives day 2 by floorDiv.
        return realDay() ? LocalDate.now().toEpochDay()
                : Math.floorDiv(sp.f_8924_.m_129783_().m_46468_(), 24_000L);
    }

    private static boolean realDay() {
        try { return SoulConfig.DAILY_REAL_DAY.get(); } catch (IllegalStateException early) { return true; }
    }

    /** Ticks until the next reset, for the journal's countdown. */
    private static long ticksToReset(ServerPlayer sp) {
        // World-time mode: at 50,000 the remainder is 2,000, so 22,000 ticks remain; at an exact
        // multiple of 24000 this returns a full 24,000.
        if (!realDay()) return 24_000L - Math.floorMod(sp.f_8924_.m_129783_().m_46468_(), 24_000L);
        var now = LocalDateTime.now();
        long ms = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
        // Milliseconds to midnight are divided by 50 to get ticks at 20 per second: 90 minutes,
        // 5,400,000 ms, gives 108,000. The result is never below 20.
        return Math.max(20L, ms / 50L);
    }

    /**
     * Rolls the day's dailies when today has turned: a deterministic
     * per-player draw from the unlocked dailies. The draw reruns only on a new
     * day. The very first roll is silent; later rolls are announced.
     */
    static void refreshDailies(ServerPlayer sp) {
        if (!enabled()) return;
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        var log = data.getQuests();
        long day = day(sp);
        // Returns at once when dailies were already rolled for this day, so the draw runs only
        // once per day per player.
        if (log.dailyDay == day) return;

        // A negative dailyDay counts as never rolled; that first roll adds dailies without a chat
        // line or notice.
        boolean hadDay = log.dailyDay >= 0;
        // Yesterday's dailies are dropped from the active set while log.dailies still lists them,
        // before the list is cleared.
        for (var id : log.dailies) log.drop(id);
        log.dailies.clear();
        log.dailiesClaimed.clear();
        log.dailyDay = day;

        int want;
        // Three dailies are drawn if the config can't be read.
        try { want = SoulConfig.QUEST_DAILIES.get(); } catch (IllegalStateException e) { want = 3; }
        var pool = new ArrayList<>(QuestLoader.of(QuestDef.Type.DAILY).stream()
                .filter(q -> unlocked(sp, data, log, q)).toList());
        // Seeded from the day and the player: the same today, the same draw.
        UUID u = sp.m_20148_();
        // The day is multiplied by a fixed constant and XORed with both halves of the player's
        // UUID, so the same player on the same day shuffles the pool in the same order, while the
        // order changes when the day or the player changes.
        Collections.shuffle(pool, new Random(day * -7046029254386353131L
                ^ u.getMostSignificantBits() ^ u.getLeastSignificantBits()));
        // Takes the first want quests of the shuffled pool, or all of them if fewer are unlocked;
        // an empty pool gives no dailies and no announcement.
        for (var q : pool.subList(0, Math.min(want, pool.size()))) {
            log.start(q);
            log.dailies.add(q.id());
        }
        if (hadDay && !log.dailies.isEmpty()) {
            sp.m_213846_(Component.m_237110_("quest.shadowslave.new_dailies", log.dailies.size())
                    .m_130940_(ChatFormatting.GREEN).m_130946_(" ").m_7220_(journalLink()));
            Notices.quest(sp, new ItemStack(Items.f_42524_), Component.m_237115_("notice.shadowslave.quest.dailies"),
                    Component.m_237110_("notice.shadowslave.quest.dailies.body", log.dailies.size()));
        }
    }

    // ===== Givers ==========================================================

    /** Which giver an entity answers as, or null if it isn't one. */
    @Nullable
    public static String giverOf(Entity e) {
        // Entities for which e.m_6084_() is false are not treated as givers.
        if (!e.m_6084_()) return null;
        if (e.m_6095_() == ModEntities.QUARTERMASTER.get()) return "quartermaster";
        if (e.m_6095_() == ModEntities.MEMORY_VENDOR.get()) return "memory_vendor";
        if (e.m_6095_() == ModEntities.SAINT.get())         return "saint";
        // Both guard entity types answer as the single giver "guard", so a side job with that
        // giver accepts either.
        if (e.m_6095_() == ModEntities.AWAKENED_GUARD.get() || e.m_6095_() == ModEntities.TRANSCENDENT_GUARD.get()) {
            return "guard";
        }
        return null;
    }

    private static int giverRange() {
        // Eight blocks of reach when the config can't be read.
        try { return SoulConfig.QUEST_GIVER_RANGE.get(); } catch (IllegalStateException e) { return 8; }
    }

    /** The givers within reach of the player. */
    static Set<String> giversNear(ServerPlayer sp) {
        // The set removes duplicates, so two quartermasters in reach still give one
        // "quartermaster" entry.
        var out = new LinkedHashSet<String>();
        // Searches the player's bounding box grown by giverRange() in every direction; the
        // predicate keeps only entities that answer as a giver.
        for (var e : sp.m_9236_().m_6249_((Entity) null,
                sp.m_20191_().m_82400_(giverRange()), e -> giverOf(e) != null)) {
            out.add(giverOf(e));
        }
        return out;
    }

    /** Side jobs held right now, for the cap and the journal's bookkeeping. */
    private static int sideActive(QuestLog log) {
        // Counts active quests whose definition resolves to SIDE; active ids with no definition
        // are not counted toward the cap.
        int n = 0;
        for (var id : log.active.keySet()) {
            var q = QuestLoader.get(id);
            if (q != null && q.type() == QuestDef.Type.SIDE) n++;
        }
        return n;
    }

    private static int maxSide() {
        // Five concurrent side jobs when the config can't be read.
        try { return SoulConfig.QUEST_MAX_SIDE.get(); } catch (IllegalStateException e) { return 5; }
    }

    /** Approach a giver: chat nudges, throttled, and only about quests you could act on. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Handling only the main hand keeps one interaction from being processed once per hand.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!enabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        String giver = giverOf(event.getTarget());
        if (giver == null) return;
        Integer last = HINTED.get(sp.m_20148_());
        int now = sp.f_8924_.m_129921_();
        // Example: a hint sent at tick 1000 blocks further hints until tick 1600. The cooldown is
        // recorded only when a hint is actually sent at 535, so a silent giver starts no cooldown.
        if (last != null && now - last < HINT_COOLDOWN_TICKS) return;
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        var log = data.getQuests();
        int offers = 0, due = 0;
        for (var q : QuestLoader.of(QuestDef.Type.SIDE)) {
            if (!giver.equals(q.giver())) continue;
            // Active jobs from this giver count as due when met; jobs neither active nor done but
            // unlocked count as offers. Due jobs win the message at 536.
            if (log.isActive(q.id())) { if (meets(sp, log, q)) due++; }
            else if (!log.isDone(q.id()) && unlocked(sp, data, log, q)) offers++;
        }
        if (offers == 0 && due == 0) return; // say nothing rather than chatter
        HINTED.put(sp.m_20148_(), now);
        String key = due > 0 ? "quest.shadowslave.hint.due" : "quest.shadowslave.hint.offers";
        sp.m_213846_(Component.m_237110_(key, QuestDef.giverName(giver), due > 0 ? due : offers)
                .m_130940_(ChatFormatting.YELLOW).m_130946_(" ").m_7220_(journalLink()));
    }

    /** Take a side job from its giver, standing within reach. */
    public static void accept(ServerPlayer sp, ResourceLocation id) {
        var data = SoulDataHelper.get(sp).orElse(null);
        var q = QuestLoader.get(id);
        if (data == null || q == null || q.type() != QuestDef.Type.SIDE || !enabled()) return;
        var log = data.getQuests();
        // Quests already held or finished, or still locked, are ignored without any message.
        if (log.isActive(id) || log.isDone(id) || !unlocked(sp, data, log, q)) return;
        if (!giversNear(sp).contains(q.giver())) {
            sp.m_5661_(Component.m_237110_("quest.shadowslave.need_giver",
                    QuestDef.giverName(q.giver())).m_130940_(ChatFormatting.RED), true);
            return;
        }
        // With the cap at 5 and five side jobs held, the sixth is refused.
        if (sideActive(log) >= maxSide()) {
            sp.m_5661_(Component.m_237110_("quest.shadowslave.too_many", maxSide())
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        log.start(q);
        // Adds the job to the explicit list if there is room. Until the player's first track()
        // call this list is ignored by tracked() and then replaced by the derived defaults.
        if (log.tracked.size() < 3 && !log.tracked.contains(id)) log.tracked.add(id);
        sp.m_213846_(Component.m_237110_("quest.shadowslave.accepted", q.titleText())
                .m_130940_(ChatFormatting.GOLD));
        // Judging right away lets a job whose objectives are already met be announced as ready at
        // once.
        evaluate(sp, false); // judge the new job right away
    }

    /** Drop an active side job, freeing its slot. */
    public static void abandon(ServerPlayer sp, ResourceLocation id) {
        var log = log(sp);
        var q = QuestLoader.get(id);
        // Only an active side job can be abandoned; story quests and dailies are left alone.
        if (log == null || q == null || q.type() != QuestDef.Type.SIDE || !log.isActive(id)) return;
        log.drop(id);
        sp.m_213846_(Component.m_237110_("quest.shadowslave.abandoned", q.titleText())
                .m_130940_(ChatFormatting.GRAY));
        // A stale id left in log.tracked is pruned by tracked() during this push, since it removes
        // ids that are no longer active.
        sendTracker(sp, false);
    }

    /**
     * Report in. Side jobs need their giver in reach; side jobs and dailies
     * complete here once their objectives are met.
     */
    public static void turnIn(ServerPlayer sp, ResourceLocation id) {
        var log = log(sp);
        var q = QuestLoader.get(id);
        if (log == null || q == null || !log.isActive(id) || !enabled()) return;
        if (q.type() == QuestDef.Type.SIDE && !giversNear(sp).contains(q.giver())) {
            sp.m_5661_(Component.m_237110_("quest.shadowslave.need_giver",
                    QuestDef.giverName(q.giver())).m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Story quests are never turned in here; evaluate completes them on its own.
        if (q.type() != QuestDef.Type.SIDE && q.type() != QuestDef.Type.DAILY) return;
        if (!meets(sp, log, q)) return;
        complete(sp, log, q);
        sp.m_213846_(Component.m_237110_("quest.shadowslave.complete", q.titleText())
                .m_130940_(ChatFormatting.GOLD));
        if (!q.rewards().isEmpty()) {
            sp.m_213846_(Component.m_237110_("quest.shadowslave.rewarded", q.rewards().describe())
                    .m_130940_(ChatFormatting.YELLOW));
        }
        Notices.quest(sp, q.icon(), Component.m_237110_("notice.shadowslave.quest.done", q.titleText()),
                q.rewards().describe());
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.3f);
        // Completing this quest can satisfy a story chapter's requirements, so the cascade runs
        // again at once.
        evaluate(sp, false);
    }

    // ===== Tracker =========================================================

    /**
     * Toggle a tracker slot. Keys come back from the client: "goal" for the
     * server goal, anything else a quest id. The first toggle of a quest
     * turns the derived defaults into an explicit choice; only active quests
     * can be tracked.
     */
    public static void track(ServerPlayer sp, String id) {
        var log = log(sp);
        if (log == null) return;
        // The "goal" key only flips the flag, and sendTracker includes the goal only when a goal
        // is also active.
        if ("goal".equals(id)) {
            log.trackGoal = !log.trackGoal;
        } else {
            var rl = ResourceLocation.m_135820_(id);
            // A key that doesn't parse as a resource location, giving null, or names a quest that
            // isn't active is ignored.
            if (rl == null || !log.isActive(rl)) return;
            if (!log.trackChosen) {
                // The first quest toggle replaces the list with the current defaults, so the
                // player starts from what they already saw on the HUD.
                log.tracked.clear();
                log.tracked.addAll(autoTracked(log));
                log.trackChosen = true;
            }
            // remove returns true when the quest was tracked, which untracks it; otherwise it is
            // added if fewer than three are tracked. With [a, b, c], toggling d is refused and
            // toggling b leaves [a, c].
            if (!log.tracked.remove(rl)) {
                if (log.tracked.size() < 3) log.tracked.add(rl);
                else sp.m_5661_(Component.m_237110_("quest.shadowslave.track_full", 3)
                        .m_130940_(ChatFormatting.RED), true);
            }
        }
        sendTracker(sp, false);
    }

    /** Priority order of the defaults: story, then side, then daily, three slots. */
    private static List<ResourceLocation> autoTracked(QuestLog log) {
        var out = new ArrayList<ResourceLocation>();
        // Example: active story s1, side jobs x and y, and dailies d1 and d2 yield [s1, x, y].
        // Within one type, order follows log.active's iteration order.
        for (var type : new QuestDef.Type[]{QuestDef.Type.STORY, QuestDef.Type.SIDE, QuestDef.Type.DAILY}) {
            for (var id : log.active.keySet()) {
                var q = QuestLoader.get(id);
                if (q != null && q.type() == type && out.size() < 3) out.add(id);
            }
        }
        return out;
    }

    /** The tracked set: explicit if the player chose, derived until they do. */
    private static List<ResourceLocation> tracked(QuestLog log) {
        if (!log.trackChosen) return autoTracked(log);
        // Prunes ids that are no longer active from the stored list itself, then returns a copy
        // that can't be changed.
        log.tracked.removeIf(id -> !log.isActive(id));
        return List.copyOf(log.tracked);
    }

    // ===== Protocol =======================================================

    /** Ships the journal to a player; {@code open} asks the client to open it. */
    public static void sendJournal(ServerPlayer sp, boolean open) {
        ModNetwork.sendToPlayer(new JournalStatePacket(journal(sp), open), sp);
    }

    private static CompoundTag journal(ServerPlayer sp) {
        var t = new CompoundTag();
        var data = SoulDataHelper.get(sp).orElse(null);
        boolean on = enabled();
        t.m_128379_("enabled", on);
        if (data != null && on) {
            var log = data.getQuests();
            // Dailies are refreshed before listing so a journal opened just after the day turns
            // shows the new set.
            refreshDailies(sp);
            var near = giversNear(sp);
            var tracked = tracked(log);

            var story = new ListTag();
            int locked = 0;
            // Story chapters neither done nor active are sent only as a count, without titles.
            for (var q : QuestLoader.of(QuestDef.Type.STORY)) {
                if (log.isDone(q.id()))        story.add(entry(sp, log, q, DONE, near, tracked));
                else if (log.isActive(q.id())) story.add(entry(sp, log, q, ACTIVE, near, tracked));
                else locked++;
            }
            t.m_128365_("story", story);
            t.m_128405_("story_locked", locked);

            var side = new ListTag();
            for (var q : QuestLoader.of(QuestDef.Type.SIDE)) {
                // Side jobs appear active (READY when met), done, or offered; locked side jobs are
                // omitted entirely.
                if (log.isActive(q.id()))      side.add(entry(sp, log, q, meets(sp, log, q) ? READY : ACTIVE, near, tracked));
                else if (log.isDone(q.id()))   side.add(entry(sp, log, q, DONE, near, tracked));
                else if (unlocked(sp, data, log, q)) side.add(entry(sp, log, q, OFFERED, near, tracked));
            }
            t.m_128365_("side", side);
            t.m_128405_("side_active", sideActive(log));
            t.m_128405_("side_max", maxSide());

            var daily = new ListTag();
            for (var id : log.dailies) {
                var q = QuestLoader.get(id);
                if (q == null) continue;
                // A daily counts as DONE once claimed or once it is no longer active; otherwise
                // READY when met or ACTIVE.
                int state = log.dailiesClaimed.contains(id) ? DONE
                        : !log.isActive(id) ? DONE
                        : meets(sp, log, q) ? READY : ACTIVE;
                daily.add(entry(sp, log, q, state, near, tracked));
            }
            t.m_128365_("daily", daily);
            t.m_128356_("daily_reset", ticksToReset(sp));

            // The goal section comes from ServerGoals, with the player's goal-tracking flag added.
            var goal = ServerGoals.get(sp.f_8924_).journal(sp);
            goal.m_128379_("tracked", log.trackGoal);
            t.m_128365_("goal", goal);
        }
        // The bestiary is research, sent whether quests are enabled or not.
        t.m_128365_("bestiary", Research.bestiary(sp));
        t.m_128385_("thresholds", Research.thresholds());
        return t;
    }

    private static CompoundTag entry(ServerPlayer sp, QuestLog log, QuestDef q, int state,
                                     Set<String> near, List<ResourceLocation> tracked) {
        var e = new CompoundTag();
        e.m_128359_("id", q.id().toString());
        e.m_128359_("type", q.type().id());
        e.m_128405_("order", q.order());
        e.m_128405_("state", state);
        // Chat components are stored as JSON strings so the client can rebuild them with their
        // translation keys and styles.
        e.m_128359_("title", Component.Serializer.m_130703_(q.fullTitle()));
        e.m_128359_("desc", Component.Serializer.m_130703_(q.descText()));
        if (q.type() == QuestDef.Type.STORY && state == DONE) {
            e.m_128359_("done", Component.Serializer.m_130703_(q.doneText()));
        }
        // The icon is sent as the item's registry name and omitted when the registry gives no key.
        var icon = ForgeRegistries.ITEMS.getKey(q.icon().m_41720_());
        if (icon != null) e.m_128359_("icon", icon.toString());
        if (q.giver() != null) {
            e.m_128359_("giver", q.giver());
            e.m_128359_("giver_name", Component.Serializer.m_130703_(QuestDef.giverName(q.giver())));
            e.m_128379_("near", near.contains(q.giver()));
        }
        var objectives = new ListTag();
        // Progress is read only for active quests, since progress() would otherwise put an entry
        // into log.active.
        int[] p = log.isActive(q.id()) ? progress(log, q) : null;
        for (int i = 0; i < q.objectives().size(); i++) {
            var o = q.objectives().get(i);
            var ot = new CompoundTag();
            ot.m_128359_("text", Component.Serializer.m_130703_(o.describe()));
            ot.m_128405_("need", o.need());
            // Done quests show every objective as full, and inactive quests that aren't done show
            // 0: a done quest with need 10 shows 10/10, an offered one 0/10.
            ot.m_128405_("have", state == DONE ? o.need() : (p == null ? 0 : have(sp, q, p, i)));
            objectives.add(ot);
        }
        e.m_128365_("objectives", objectives);
        e.m_128359_("rewards", Component.Serializer.m_130703_(q.rewards().describe()));
        e.m_128379_("tracked", tracked.contains(q.id()));
        return e;
    }

    /**
     * Pushes the HUD tracker. Deduplicated on the server: a snapshot equal to
     * the last one sent is skipped unless {@code force} is set.
     */
    public static void sendTracker(ServerPlayer sp, boolean force) {
        var t = new CompoundTag();
        var entries = new ListTag();
        var data = SoulDataHelper.get(sp).orElse(null);
        if (data != null && enabled()) {
            var log = data.getQuests();
            for (var id : tracked(log)) {
                var q = QuestLoader.get(id);
                if (q == null) continue;
                var p = progress(log, q);
                var e = new CompoundTag();
                e.m_128359_("title", Component.Serializer.m_130703_(q.titleText()));
                e.m_128359_("type", q.type().id());
                var lines = new ListTag();
                boolean all = true;
                // p has one slot per objective because progress() sizes it to the quest.
                for (int i = 0; i < p.length; i++) {
                    var o = q.objectives().get(i);
                    int have = have(sp, q, p, i);
                    if (have < o.need()) all = false;
                    var l = new CompoundTag();
                    l.m_128359_("text", Component.Serializer.m_130703_(o.describe()));
                    l.m_128405_("have", have);
                    l.m_128405_("need", o.need());
                    lines.add(l);
                }
                e.m_128365_("lines", lines);
                // Side jobs and dailies whose lines are all met get a "ready" text telling the
                // player how to turn in; story quests never do, since they complete on their own.
                if (all && q.type() != QuestDef.Type.STORY) {
                    Component how = q.type() == QuestDef.Type.SIDE
                            ? Component.m_237110_("quest.shadowslave.ready.side", QuestDef.giverName(q.giver()))
                            : Component.m_237115_("quest.shadowslave.ready.daily");
                    e.m_128359_("ready", Component.Serializer.m_130703_(how));
                }
                entries.add(e);
            }
            var goals = ServerGoals.get(sp.f_8924_);
            var goal = goals.activeDef();
            if (log.trackGoal && goal != null) {
                var g = new CompoundTag();
                g.m_128359_("title", Component.Serializer.m_130703_(goal.titleText()));
                // Only the goal's first objective is described on the HUD.
                g.m_128359_("objective", Component.Serializer.m_130703_(goal.objectives().get(0).describe()));
                g.m_128356_("progress", goals.progress());
                g.m_128356_("target", goals.target());
                g.m_128356_("mine", goals.contributed(sp.m_20148_()));
                g.m_128356_("ends_at", goals.endsAt());
                t.m_128365_("goal", g);
            }
        }
        t.m_128365_("entries", entries);

        // The tag's string form is the dedup key: identical content yields an identical string, so
        // an unchanged tracker is never resent unless forced.
        String key = t.toString();
        if (!force && key.equals(LAST_TRACKER.get(sp.m_20148_()))) return;
        // The snapshot is stored before sending, so the next identical push is skipped.
        LAST_TRACKER.put(sp.m_20148_(), key);
        ModNetwork.sendToPlayer(new TrackerPacket(t), sp);
    }

    // ===== Commands ========================================================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var d = event.getDispatcher();
        // /journal carries no requires clause and sends the journal with open set to true.
        d.register(Commands.m_82127_("journal").executes(ctx -> {
            sendJournal(ctx.getSource().m_81375_(), true);
            return 1;
        }));
        var root = Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("quests")
                    .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(ctx -> {
                            var players = EntityArgument.m_91477_(ctx, "targets");
                            for (var p : players) {
                                // Players without SoulData are skipped by ifPresent but still have
                                // their tracker snapshot removed and are still re-rolled and
                                // evaluated.
                                SoulDataHelper.get(p).ifPresent(sd -> sd.getQuests().clear());
                                // Forgetting the snapshot guarantees that the cleared tracker is
                                // pushed.
                                LAST_TRACKER.remove(p.m_20148_());
                                refreshDailies(p); // a fresh log gets fresh dailies right away
                                evaluate(p, true); // story restarts from chapter one
                            }
                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                    "commands.shadowslave.quests.reset", players.size()), true);
                            // The command result is the number of players targeted.
                            return players.size();
                        })))
                    .then(Commands.m_82127_("complete")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                            .then(Commands.m_82129_("quest", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82957_(questIds(), b))
                                .executes(ctx -> {
                                    var id = ResourceLocationArgument.m_107011_(ctx, "quest");
                                    var q = QuestLoader.get(id);
                                    // Server goal definitions are refused here; they go through
                                    // the goal subcommands instead.
                                    if (q == null || q.type() == QuestDef.Type.GOAL) {
                                        ctx.getSource().m_81352_(Component.m_237110_(
                                                "commands.shadowslave.quests.unknown", id.toString()));
                                        return 0;
                                    }
                                    var players = EntityArgument.m_91477_(ctx, "targets");
                                    for (var p : players) {
                                        var log = log(p);
                                        if (log == null) continue;
                                        if (!log.isActive(id)) log.start(q); // accept-and-finish in one stroke
                                        // Unlike complete(), this takes no Collect items: it
                                        // finishes and rewards directly, then evaluate cascades
                                        // into any chapters this unlocks.
                                        log.finish(q);
                                        q.rewards().give(p);
                                        evaluate(p, false);
                                    }
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                            "commands.shadowslave.quests.completed", id.toString(), players.size()), true);
                                    return players.size();
                                }))))
                    .then(Commands.m_82127_("goal")
                        .then(Commands.m_82127_("start")
                            .executes(ctx -> startGoal(ctx.getSource(), null))
                            .then(Commands.m_82129_("goal", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82957_(
                                        QuestLoader.of(QuestDef.Type.GOAL).stream().map(QuestDef::id), b))
                                .executes(ctx -> startGoal(ctx.getSource(),
                                        ResourceLocationArgument.m_107011_(ctx, "goal")))))
                        .then(Commands.m_82127_("stop").executes(ctx -> {
                            // stop and finish both end the active goal, passing false here and
                            // true at 882; both fail with goal.none when no goal is running.
                            var g = ServerGoals.get(ctx.getSource().m_81377_());
                            var def = g.activeDef();
                            if (def == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.goal.none"));
                                return 0;
                            }
                            g.end(ctx.getSource().m_81377_(), def, false);
                            ctx.getSource().m_288197_(() -> Component.m_237115_("commands.shadowslave.goal.stopped"), true);
                            return 1;
                        }))
                        .then(Commands.m_82127_("finish").executes(ctx -> {
                            var g = ServerGoals.get(ctx.getSource().m_81377_());
                            var def = g.activeDef();
                            if (def == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.goal.none"));
                                return 0;
                            }
                            g.end(ctx.getSource().m_81377_(), def, true);
                            ctx.getSource().m_288197_(() -> Component.m_237115_("commands.shadowslave.goal.finished"), true);
                            return 1;
                        }))))
                .then(Commands.m_82127_("research")
                    .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("how", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("reveal", "master", "reset"), b))
                            .executes(ctx -> {
                                String how = StringArgumentType.getString(ctx, "how");
                                int[] th = Research.thresholds();
                                // reveal and master take entries 2 and 3 of Research.thresholds();
                                // reset means 0, and any other word maps to -1 and is rejected.
                                int kills = switch (how) {
                                    case "reveal" -> th[2];
                                    case "master" -> th[3];
                                    case "reset"  -> 0;
                                    default -> -1;
                                };
                                if (kills < 0) {
                                    ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.research.how"));
                                    return 0;
                                }
                                var players = EntityArgument.m_91477_(ctx, "targets");
                                for (var p : players) {
                                    SoulDataHelper.modify(p, sd -> {
                                        for (var def : Creatures.all()) {
                                            // reset writes 0 for every creature; the other options
                                            // only raise a count. With kills 10, a creature at 25
                                            // stays at 25 and one at 4 becomes 10.
                                            if (kills == 0) sd.setResearchKills(def.entity(), 0);
                                            else sd.setResearchKills(def.entity(), Math.max(sd.getResearchKills(def.entity()), kills));
                                        }
                                    });
                                    queue(p); // research just changed what bears checking
                                }
                                ctx.getSource().m_288197_(() -> Component.m_237110_(
                                        "commands.shadowslave.research.done", how, players.size()), true);
                                return players.size();
                            }))));

        // The finished /ss tree is handed to AdminCommands.register together with the dispatcher.
        AdminCommands.register(d, root);
    }

    /**
     * Suggests story, side and daily ids in that order, leaving out goal definitions, which
     * complete refuses.
     */
    private static Stream<ResourceLocation> questIds() {
        var out = new ArrayList<ResourceLocation>();
        for (var type : new QuestDef.Type[]{QuestDef.Type.STORY, QuestDef.Type.SIDE, QuestDef.Type.DAILY}) {
            for (var q : QuestLoader.of(type)) out.add(q.id());
        }
        return out.stream();
    }

    /**
     * A null id is passed when no goal argument is given, and g.start decides what that starts.
     */
    private static int startGoal(CommandSourceStack src, @Nullable ResourceLocation id) {
        var g = ServerGoals.get(src.m_81377_());
        var current = g.activeDef();
        // Any running goal is ended with false first, so the old goal has already ended even if
        // the new one then fails to start.
        if (current != null) g.end(src.m_81377_(), current, false);
        if (!g.start(src.m_81377_(), id)) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.goal.cant_start"));
            return 0;
        }
        src.m_288197_(() -> Component.m_237115_("commands.shadowslave.goal.started"), true);
        return 1;
    }
}
