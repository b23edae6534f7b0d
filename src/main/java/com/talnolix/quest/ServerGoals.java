/*
 * Runs one server-wide goal at a time and persists it as world saved data. The once-a-second tick
 * ends an expired goal or starts a new one after the configured gap, but only when players are
 * online. Kill and event hooks add to the shared tally and record each player's share. Reaching
 * the target pays every contributor, either at once or at their next login. Journal and tracker
 * readouts expose the running goal and the verdict of the previous one. trackersStale batches
 * tracker refreshes so that a burst of progress triggers one resend.
 */
package com.talnolix.quest;

import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.notice.Notices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The standing server goal: ONE goal runs at a time, and every matching kill
 * or event by any player adds to its tally. Everyone whose work moved the
 * tally is paid when it lands.
 */
public final class ServerGoals extends SavedData {

    /**
     * Key under which the state is stored in the overworld's saved data.
     */
    private static final String NAME = "shadowslave_server_goals";

    /** A minecraft day, the unit the pacing config is written in. */
    private static final long DAY = 24000L;

    /**
     * Id of the running goal, or null between goals.
     */
    @Nullable private ResourceLocation active;
    /**
     * progress never exceeds target, because add caps it; endsAt is the gameTime at which tick
     * fails the goal.
     */
    private long progress, target, startedAt, endsAt;
    /**
     * Running total per player for the current goal, in order of first contribution; its size is
     * the helper count.
     */
    private final Map<UUID, Long> contributors = new LinkedHashMap<>();
    /** gameTime when the next goal may start; -1 = not yet scheduled. */
    private long nextStart = -1L;
    /** The last goal's verdict, so the journal can still read it out after it ends. */
    @Nullable private ResourceLocation last;
    /**
     * The lastX fields snapshot the ended goal, because end resets progress, target and
     * contributors right after recording them.
     */
    private boolean lastReached;
    private long lastProgress, lastTarget;
    private int lastHelpers;
    /** Contributors who were offline at completion, paid at their next login. */
    private final Map<UUID, List<ResourceLocation>> owed = new HashMap<>();

    /**
     * Not saved; it tells tick to resend trackers on the next 100-tick boundary instead of on
     * every contribution.
     */
    private boolean trackersStale;

    public static ServerGoals get(MinecraftServer server) {
        // Loads the saved instance under NAME, or creates a fresh one, so every caller shares one
        // object per server.
        return server.m_129783_().m_8895_().m_164861_(ServerGoals::load, ServerGoals::new, NAME);
    }

    // ================= config =================

    static boolean enabled() {
        try {
            // An unloaded config counts as disabled, so nothing starts before configs are ready.
            return SoulConfig.GOALS.get() && Quests.enabled();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    public @Nullable QuestDef activeDef() {
        return active == null ? null : QuestLoader.get(active);
    }

    // ================= lifecycle =================

    static void tick(MinecraftServer server) {
        // All scheduling runs once every 20 ticks; time comparisons use world gameTime, not this
        // counter.
        if (server.m_129921_() % 20 != 0) return;
        ServerGoals state = get(server);
        long now = server.m_129783_().m_46467_();

        if (state.active != null) {
            QuestDef def = state.activeDef();
            // The tally, and anyone's claim on it, is abandoned without a verdict, and the next
            // goal may start on the next pass.
            if (def == null) { // its definition is no longer loaded: the tally goes too
                state.active = null;
                state.nextStart = now;
                state.m_77762_();
            } else if (now >= state.endsAt) {
                state.end(server, def, false);
            }
        } else if (enabled()) {
            if (state.nextStart < 0) {
                // Scheduled only once after a fresh world or load without a schedule; 1200 ticks
                // is one minute.
                state.nextStart = now + 1200L; // one minute in
                state.m_77762_();
            }
            // A goal does not start for an empty server.
            if (now >= state.nextStart && !server.m_6846_().m_11314_().isEmpty()) {
                // When no goal is loaded, start returns false and nextStart stays in the past, so
                // this retries every second.
                state.start(server, null);
            }
        }
        // Because tick runs only on multiples of 20, this check passes on every fifth run.
        if (state.trackersStale && server.m_129921_() % 100 == 0) {
            state.trackersStale = false;
            for (ServerPlayer p : server.m_6846_().m_11314_()) Quests.sendTracker(p, false);
        }
    }

    /**
     * Start {@code id}, or a random goal when null. Target scales with
     * config: the first player sets the bar, every other online player raises it.
     */
    public boolean start(MinecraftServer server, @Nullable ResourceLocation id) {
        List<QuestDef> goals = QuestLoader.of(QuestDef.Type.GOAL);
        QuestDef def = id != null ? QuestLoader.get(id) : null;
        if (def == null || def.type() != QuestDef.Type.GOAL) {
            // An explicit id that is unknown or not a goal fails outright instead of falling back
            // to a random pick.
            if (id != null) return false;
            List<QuestDef> pool = new ArrayList<>(goals);
            // Repeats are avoided only while another goal exists; a single goal may run back to
            // back.
            if (pool.size() > 1) pool.removeIf(q -> q.id().equals(last)); // not the same goal twice in a row
            if (pool.isEmpty()) return false;
            def = pool.get(server.m_129783_().m_213780_().m_188503_(pool.size()));
        }

        long now = server.m_129783_().m_46467_();
        // Clamped to at least 1, so an empty server gets the base target and never a lower one.
        int online = Math.max(1, server.m_6846_().m_11309_());
        double scale, perPlayer; int days;
        try {
            scale = SoulConfig.GOAL_TARGET_SCALE.get();
            perPlayer = SoulConfig.GOAL_PER_PLAYER.get();
            days = SoulConfig.GOAL_DAYS.get();
        } catch (IllegalStateException notLoaded) {
            // Fallbacks used when the config is not loaded.
            scale = 1.0; perPlayer = 0.5; days = 3;
        }

        active = def.id();
        progress = 0;
        // Only the first objective is used. Example: count 50, scale 1.0, perPlayer 0.5, 3 online
        // gives 50 × 1 × (1 + 0.5 × 2) = 100. The result is never below 1.
        target = Math.max(1, Math.round(def.objectives().get(0).count() * scale * (1 + perPlayer * (online - 1))));
        startedAt = now;
        // days is widened to long by DAY, so 3 days ends 72000 ticks after start.
        endsAt = now + days * DAY;
        // Starting a goal over a running one discards the old tally and its contributors without
        // payment.
        contributors.clear();
        trackersStale = true;
        m_77762_();

        Component title = def.titleText();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237110_("goal.shadowslave.started", title, target,
                    def.objectives().get(0).describe()).m_130940_(ChatFormatting.GOLD));
            Notices.goal(p, def.icon(), Component.m_237110_("notice.shadowslave.goal.started", title),
                    Component.m_237110_("notice.shadowslave.goal.started.body", target), endsAt);
            Quests.sendTracker(p, false);
        }
        return true;
    }

    public void end(MinecraftServer server, QuestDef def, boolean reached) {
        long now = server.m_129783_().m_46467_();
        int gap; try { gap = SoulConfig.GOAL_GAP_DAYS.get(); } catch (IllegalStateException notLoaded) { gap = 1; }

        // The verdict is captured before the fields below are reset, so the journal and the chat
        // lines can still show it.
        last = def.id(); lastReached = reached; lastProgress = progress; lastTarget = target; lastHelpers = contributors.size();
        if (reached) {
            for (UUID id : contributors.keySet()) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // Offline contributors are queued by goal id, so one player can be owed several
                // goals.
                if (p != null) pay(p, def);
                else owed.computeIfAbsent(id, k -> new ArrayList<>()).add(def.id());
            }
        }
        Component title = def.titleText();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            boolean helped = contributors.containsKey(p.m_20148_());
            p.m_213846_(Component.m_237110_(reached ? "goal.shadowslave.reached" : "goal.shadowslave.failed",
                    title, lastHelpers).m_130940_(reached ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            Notices.goal(p, def.icon(),
                    Component.m_237110_(reached ? "notice.shadowslave.goal.reached" : "notice.shadowslave.goal.failed", title),
                    reached && helped ? def.rewards().describe()
                            : Component.m_237110_(reached ? "notice.shadowslave.goal.reached.body" : "notice.shadowslave.goal.failed.body",
                            progress, target), 0);
        }

        active = null;
        contributors.clear();
        target = 0; progress = 0;
        // Counted from the moment the goal ends, whether it was reached or failed.
        nextStart = now + gap * DAY;
        trackersStale = true;
        m_77762_();
        for (ServerPlayer p : server.m_6846_().m_11314_()) Quests.sendTracker(p, false);
    }

    private static void pay(ServerPlayer p, QuestDef def) {
        // Every contributor gets the full reward, whatever the size of their share.
        def.rewards().give(p);
        p.m_213846_(Component.m_237110_("goal.shadowslave.paid", def.titleText(), def.rewards().describe())
                .m_130940_(ChatFormatting.YELLOW));
    }

    // ================= contribution =================

    static void onKill(ServerPlayer sp, Mob mob, @Nullable CreatureDef def) {
        if (!enabled()) return;
        ServerGoals state = get(sp.f_8924_);
        QuestDef goal = state.activeDef();
        // A matching kill always counts as one toward the tally.
        if (goal != null && goal.objectives().get(0).matchesKill(mob, def)) state.add(sp, goal, 1);
    }

    static void onEvent(ServerPlayer sp, String event, int n) {
        // Zero or negative counts are ignored, so the tally never goes down.
        if (!enabled() || n <= 0) return;
        ServerGoals state = get(sp.f_8924_);
        QuestDef goal = state.activeDef();
        if (goal == null) return;
        Objective o = goal.objectives().get(0);
        if (o.kind() == Objective.Kind.EVENT && event.equals(o.event())) state.add(sp, goal, n);
    }

    private void add(ServerPlayer sp, QuestDef goal, int n) {
        // The tally is capped at target, but the contributor's share records the full n. For
        // example, target 100, progress 98 and n 5 give progress 100, a share of +5, and the goal
        // ends as reached.
        progress = Math.min(target, progress + n);
        contributors.merge(sp.m_20148_(), (long) n, Long::sum);
        trackersStale = true;
        m_77762_();
        // end runs inside this call, so the state is already reset when the kill or event hook
        // returns.
        if (progress >= target) end(sp.f_8924_, goal, true);
    }

    /** Pays out the goal rewards {@code sp} was owed while offline. */
    static void onLogin(ServerPlayer sp) {
        ServerGoals state = get(sp.f_8924_);
        // The entry is removed before payment, so each owed goal is paid once; goals whose
        // definitions are no longer loaded are dropped unpaid.
        List<ResourceLocation> due = state.owed.remove(sp.m_20148_());
        if (due == null) return;
        state.m_77762_();
        for (ResourceLocation id : due) {
            QuestDef def = QuestLoader.get(id);
            if (def != null) pay(sp, def);
        }
    }

    // ================= readouts =================

    public long progress() { return progress; }
    public long target() { return target; }
    public long endsAt() { return endsAt; }
    public long contributed(UUID player) { return contributors.getOrDefault(player, 0L); }

    /**
     * Journal data for {@code sp}: the standing goal and their own part in it,
     * the time until the next one, and how the last one ended.
     */
    CompoundTag journal(ServerPlayer sp) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("enabled", enabled());
        long now = sp.f_8924_.m_129783_().m_46467_();

        QuestDef def = activeDef();
        if (def != null) {
            CompoundTag a = new CompoundTag();
            a.m_128359_("id", def.id().toString());
            a.m_128359_("title", Component.Serializer.m_130703_(def.titleText()));
            a.m_128359_("desc", Component.Serializer.m_130703_(def.descText()));
            a.m_128359_("objective", Component.Serializer.m_130703_(def.objectives().get(0).describe()));
            // The icon is sent as its registry id string.
            a.m_128359_("icon", ForgeRegistries.ITEMS.getKey(def.icon().m_41720_()).toString());
            a.m_128356_("progress", progress);
            a.m_128356_("target", target);
            a.m_128356_("mine", contributed(sp.m_20148_()));
            a.m_128405_("helpers", contributors.size());
            // Remaining ticks, clamped at zero once the deadline has passed but tick has not yet
            // ended the goal.
            a.m_128356_("ends_in", Math.max(0, endsAt - now));
            a.m_128359_("rewards", Component.Serializer.m_130703_(def.rewards().describe()));
            tag.m_128365_("active", a);
        } else if (nextStart >= 0) {
            tag.m_128356_("next_in", Math.max(0, nextStart - now));
        }

        // The last verdict is omitted when its definition is no longer loaded.
        QuestDef prev = last == null ? null : QuestLoader.get(last);
        if (prev != null) {
            CompoundTag l = new CompoundTag();
            l.m_128359_("title", Component.Serializer.m_130703_(prev.titleText()));
            l.m_128379_("reached", lastReached);
            l.m_128356_("progress", lastProgress);
            l.m_128356_("target", lastTarget);
            l.m_128405_("helpers", lastHelpers);
            tag.m_128365_("last", l);
        }
        return tag;
    }

    // ================= persistence =================

    private static ServerGoals load(CompoundTag tag) {
        ServerGoals goals = new ServerGoals();
        goals.active = tag.m_128441_("active") ? ResourceLocation.m_135820_(tag.m_128461_("active")) : null;
        goals.progress = tag.m_128454_("progress");
        goals.target = tag.m_128454_("target");
        goals.startedAt = tag.m_128454_("started_at");
        goals.endsAt = tag.m_128454_("ends_at");
        CompoundTag cs = tag.m_128469_("contributors");
        for (String key : cs.m_128431_()) {
            // Keys that are not valid UUIDs are skipped instead of failing the whole load.
            try { goals.contributors.put(UUID.fromString(key), cs.m_128454_(key)); } catch (IllegalArgumentException ignored) {}
        }
        // Absence means never scheduled, which matches the -1 default in the field.
        goals.nextStart = tag.m_128441_("next_start") ? tag.m_128454_("next_start") : -1L;
        goals.last = tag.m_128441_("last") ? ResourceLocation.m_135820_(tag.m_128461_("last")) : null;
        goals.lastReached = tag.m_128471_("last_reached");
        goals.lastProgress = tag.m_128454_("last_progress");
        goals.lastTarget = tag.m_128454_("last_target");
        goals.lastHelpers = tag.m_128451_("last_helpers");
        CompoundTag ow = tag.m_128469_("owed");
        for (String key : ow.m_128431_()) {
            try {
                List<ResourceLocation> ids = new ArrayList<>();
                // Reads each entry as a list of string tags, type 8 in NBT.
                for (Tag t : ow.m_128437_(key, 8)) {
                    ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
                    if (id != null) ids.add(id);
                }
                // Players whose lists come out empty are not restored.
                if (!ids.isEmpty()) goals.owed.put(UUID.fromString(key), ids);
            } catch (IllegalArgumentException ignored) {}
        }
        return goals;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (active != null) tag.m_128359_("active", active.toString());
        tag.m_128356_("progress", progress);
        tag.m_128356_("target", target);
        tag.m_128356_("started_at", startedAt);
        tag.m_128356_("ends_at", endsAt);
        CompoundTag cs = new CompoundTag();
        contributors.forEach((id, n) -> cs.m_128356_(id.toString(), n));
        tag.m_128365_("contributors", cs);
        // Always written, including -1, so an unscheduled state survives a reload unchanged.
        tag.m_128356_("next_start", nextStart);
        if (last != null) tag.m_128359_("last", last.toString());
        tag.m_128379_("last_reached", lastReached);
        tag.m_128356_("last_progress", lastProgress);
        tag.m_128356_("last_target", lastTarget);
        tag.m_128405_("last_helpers", lastHelpers);
        CompoundTag ow = new CompoundTag();
        owed.forEach((id, ids) -> {
            // Each player's owed goals are stored as a string list keyed by UUID, which is the
            // shape load expects.
            ListTag list = new ListTag();
            for (ResourceLocation quest : ids) list.add(StringTag.m_129297_(quest.toString()));
            ow.m_128365_(id.toString(), list);
        });
        tag.m_128365_("owed", ow);
        return tag;
    }
}
