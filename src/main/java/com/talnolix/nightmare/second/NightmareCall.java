/*
 * Runs server-side group gatherings for a Second Nightmare, each held as a Call in the static
 * CALLS map. use either opens a call and invites eligible nearby players, or acts on the call
 * already at that seed block. answer, joinLatest and join add players. onServerTick counts calls
 * down and drops offline players, then calls finish. finish calls end to unregister the call,
 * checks the seed and the busy flag again, and passes the surviving group to the open callback.
 * Clients get NightmareCallPacket updates: mode 0 when invited, 1 when the count changes, 2 when
 * the call ends.
 */
package com.talnolix.nightmare.second;

import com.talnolix.dream.DreamConfig;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.NightmareCallPacket;
import com.talnolix.party.Parties;
import com.talnolix.registry.ModBlocks;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Gathering nearby players at the seed before a Second Nightmare begins.
 *
 * <p>The caller opens a call; every eligible nearby player who is not already in another call is invited,
 * gets a chat link and a countdown screen, and may join or decline. When everyone has answered, the group
 * is full, or the time runs out, the gathered group is entered together. With nobody to invite the caller
 * is entered alone.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NightmareCall {

    /**
     * Keyed by call id and kept in insertion order. callAt and joinedElsewhere return the oldest
     * match, while joinLatest's loop ends on the newest.
     */
    private static final Map<Long, Call> CALLS = new LinkedHashMap<>();
    /**
     * Starts at 1 and goes up by one for each opened call. onServerStopping clears CALLS but does
     * not reset this counter.
     */
    private static long nextId = 1;

    private static final class Call {
        final long id;
        final ServerLevel level;
        final BlockPos at;
        final int tier;
        /**
         * Checked when the call opens and again in finish, because the seed may become busy during
         * the wait.
         */
        final BooleanSupplier busy;
        /**
         * Receives the final group at most once, from finish, and only if the group is not empty.
         */
        final Consumer<List<ServerPlayer>> open;
        /**
         * Always a member of joined while the call is registered. withdraw and onServerTick hand
         * it to the first remaining member in insertion order.
         */
        UUID leader;
        /**
         * Includes the leader. An empty set ends the call without opening anything.
         */
        final Set<UUID> joined = new LinkedHashSet<>();
        /**
         * Everyone invited, plus anyone who joined. end sends the closing packet to all of them,
         * decliners included.
         */
        final Set<UUID> asked = new LinkedHashSet<>();
        /**
         * Invited players who have not answered yet. The call keeps waiting only while this set is
         * non-empty.
         */
        final Set<UUID> waiting = new LinkedHashSet<>();
        /**
         * Counts down in steps of 10, because onServerTick only acts on every tenth server tick.
         */
        int ticksLeft;

        Call(long id, ServerLevel level, BlockPos at, int tier, BooleanSupplier busy,
             Consumer<List<ServerPlayer>> open) {
            this.id = id;
            this.level = level;
            this.at = at;
            this.tier = tier;
            this.busy = busy;
            this.open = open;
        }
    }

    private NightmareCall() {
    }

    /** The most that can go in: ten at tier 22, otherwise the configured group size. */
    private static int max(int tier) {
        // Example: tier 22 allows ten players whatever the config says. Any other tier uses
        // SN_GROUP_MAX, so a value of 1 makes use enter the caller alone.
        return tier == 22 ? 10 : DreamConfig.SN_GROUP_MAX.get();
    }

    private static boolean inRange(ServerPlayer p, Call c) {
        return inRange(p, c.level, c.at);
    }

    private static boolean inRange(ServerPlayer p, ServerLevel level, BlockPos at) {
        double range = DreamConfig.SN_GROUP_RANGE.get();
        // Compares squared distances, which avoids a square root. A range of 8 accepts a squared
        // distance of up to 64. The level is compared by identity.
        return p.m_9236_() == level && p.m_20238_(Vec3.m_82512_(at)) <= range * range;
    }

    /**
     * @param open run with whoever ends up in the group. Called at most once.
     */
    public static void use(ServerPlayer sp, BlockPos at, int tier, BooleanSupplier busy,
                           Consumer<List<ServerPlayer>> open) {
        ServerLevel level = sp.m_284548_();

        // Using a seed that already has a call does not open a second one. The leader ends the
        // wait early and anyone else tries to join.
        Call here = callAt(level, at);
        if (here != null) {
            if (sp.m_20148_().equals(here.leader)) {
                finish(sp.f_8924_, here);
            } else {
                join(sp, here);
            }
            return;
        }

        if (!NightmareTiers.eligible(sp, tier, true)) {
            return;
        }
        if (busy.getAsBoolean()) {
            Spell.whisper(sp, "second_nightmare.shadowslave.seed.busy");
            return;
        }

        // Leave any other call before opening a new one.
        withdraw(sp, null);

        List<ServerPlayer> nearby = new ArrayList<>();
        Set<UUID> party = new LinkedHashSet<>();
        for (ServerPlayer m : Parties.online(sp)) {
            party.add(m.m_20148_());
        }
        for (ServerPlayer p : level.m_6907_()) {
            if (p == sp || p.m_5833_() || !inRange(p, level, at)) {
                continue;
            }
            if (NightmareTiers.eligible(p, tier, false)) {
                // Players already in another call are not invited. Ineligible players are never
                // invited, but ineligible party members get a left_behind whisper.
                if (joinedElsewhere(p) == null) {
                    nearby.add(p);
                }
                continue;
            }
            if (party.contains(p.m_20148_())) {
                Spell.whisper(p, "second_nightmare.shadowslave.seed.left_behind", NightmareTiers.name(tier));
            }
        }

        // Nobody to invite, or a group limit of 1 or less: open runs at once with the caller
        // alone, and no call is stored.
        if (nearby.isEmpty() || max(tier) <= 1) {
            List<ServerPlayer> alone = new ArrayList<>();
            alone.add(sp);
            open.accept(alone);
            return;
        }

        Call call = new Call(nextId++, level, at.m_7949_(), tier, busy, open);
        call.leader = sp.m_20148_();
        call.joined.add(sp.m_20148_());
        // Example: a 30-second wait gives 600 ticks.
        call.ticksLeft = DreamConfig.SN_GROUP_WAIT.get() * 20;
        CALLS.put(call.id, call);

        int seconds = DreamConfig.SN_GROUP_WAIT.get();
        for (ServerPlayer p : nearby) {
            call.asked.add(p.m_20148_());
            call.waiting.add(p.m_20148_());
            Spell.say(p, "second_nightmare.shadowslave.call.invite", sp.m_5446_(), NightmareTiers.name(tier));
            p.m_213846_(joinLink());
            // The mode 0 packet starts the invitee's countdown screen with the full wait time.
            send(p, 0, call, sp.m_5446_(), seconds);
        }
        Spell.say(sp, "second_nightmare.shadowslave.call.opened", nearby.size(), NightmareTiers.name(tier), seconds);
    }

    /** The clickable chat line that runs {@code /nightmare join}. */
    private static Component joinLink() {
        return Component.m_237115_("second_nightmare.shadowslave.call.link")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nightmare join"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("second_nightmare.shadowslave.call.link.hover"))));
    }

    private static void send(ServerPlayer p, int mode, Call c, Component from, int seconds) {
        // Every packet carries the current joined count and the limit, so screens can show
        // progress.
        ModNetwork.sendToPlayer(new NightmareCallPacket(mode, c.id, from, c.tier, seconds,
                c.joined.size(), max(c.tier)), p);
    }

    @Nullable
    private static Call callAt(ServerLevel level, BlockPos at) {
        for (Call c : CALLS.values()) {
            if (c.level == level && c.at.equals(at)) {
                return c;
            }
        }
        return null;
    }

    /** The open call this player has joined, if any. */
    @Nullable
    private static Call joinedElsewhere(ServerPlayer p) {
        for (Call c : CALLS.values()) {
            if (c.joined.contains(p.m_20148_())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Is this player bound to a call that has not ended yet?
     */
    static boolean gathering(ServerPlayer p) {
        return joinedElsewhere(p) != null;
    }

    /** Take a player out of every open call except {@code except}, passing on leadership or ending a call left empty. */
    private static void withdraw(ServerPlayer p, @Nullable Call except) {
        // Iterates a copy because end removes entries from CALLS during the loop.
        for (Call c : new ArrayList<>(CALLS.values())) {
            // The && chain means leadership changes only when this player was actually removed and
            // was the leader. Example: joined {A, B}, A withdraws, so B leads. If nobody remains,
            // end runs and open is never called.
            if (c != except && c.joined.remove(p.m_20148_()) && p.m_20148_().equals(c.leader)) {
                c.leader = c.joined.stream().findFirst().orElse(null);
                if (c.leader == null) {
                    end(p.f_8924_, c);
                }
            }
        }
    }

    public static void answer(ServerPlayer sp, long id, boolean accept) {
        Call c = CALLS.get(id);
        // Ignores ids of calls that have ended and players who were never invited.
        if (c == null || !c.asked.contains(sp.m_20148_())) {
            return;
        }
        if (accept) {
            join(sp, c);
        } else if (c.waiting.remove(sp.m_20148_())) {
            tellGroup(sp.f_8924_, c, "second_nightmare.shadowslave.call.stays", sp.m_5446_());
        }
    }

    /**
     * {@code /nightmare join} and the clickable call prompt — join the newest call you were asked to and
     * have not joined yet. Returns false when there is none.
     */
    public static boolean joinLatest(ServerPlayer sp) {
        Call latest = null;
        for (Call c : CALLS.values()) {
            // LinkedHashMap iterates oldest first, so the last match kept is the newest call.
            if (c.asked.contains(sp.m_20148_()) && !c.joined.contains(sp.m_20148_())) {
                latest = c;
            }
        }
        if (latest == null) {
            return false;
        }
        join(sp, latest);
        return true;
    }

    private static void join(ServerPlayer sp, Call c) {
        if (c.joined.contains(sp.m_20148_())) {
            return;
        }
        if (c.joined.size() >= max(c.tier)) {
            Spell.whisper(sp, "second_nightmare.shadowslave.call.full", max(c.tier));
            return;
        }
        // Joining needs the player at the seed.
        if (!inRange(sp, c)) {
            Spell.whisper(sp, "second_nightmare.shadowslave.call.too_far");
            return;
        }
        if (!NightmareTiers.eligible(sp, c.tier, true)) {
            return;
        }
        // Leaves other calls first, so a player is in at most one joined set.
        withdraw(sp, c);
        // A call that is no longer registered is left untouched, so nobody is added to a call that
        // has ended.
        if (!CALLS.containsKey(c.id)) {
            return;
        }

        c.joined.add(sp.m_20148_());
        c.asked.add(sp.m_20148_());
        c.waiting.remove(sp.m_20148_());
        tellGroup(sp.f_8924_, c, "second_nightmare.shadowslave.call.joined", sp.m_5446_(), c.joined.size(), max(c.tier));

        // Update the waiting players' screens with the new count.
        int seconds = (c.ticksLeft + 19) / 20;
        for (UUID u : c.waiting) {
            ServerPlayer p = sp.f_8924_.m_6846_().m_11259_(u);
            if (p != null) {
                send(p, 1, c, Component.m_237119_(), seconds);
            }
        }

        // Reaching the limit starts the Nightmare at once instead of waiting out the timer.
        if (c.joined.size() >= max(c.tier)) {
            finish(sp.f_8924_, c);
        }
    }

    private static void tellGroup(MinecraftServer server, Call c, String key, Object... args) {
        for (UUID u : c.joined) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) {
                Spell.say(p, key, args);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase and skips all work when no call is open.
        if (event.phase != TickEvent.Phase.END || CALLS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Runs on every tenth tick, which matches the step of 10 below.
        if (server.m_129921_() % 10 != 0) {
            return;
        }

        // Iterates a copy because end and finish remove calls from CALLS.
        for (Call c : new ArrayList<>(CALLS.values())) {
            c.ticksLeft -= 10;
            // Offline players drop out of the call without announcement.
            c.joined.removeIf(id -> server.m_6846_().m_11259_(id) == null);
            c.waiting.removeIf(id -> server.m_6846_().m_11259_(id) == null);

            if (c.joined.isEmpty()) {
                end(server, c);
                continue;
            }
            if (!c.joined.contains(c.leader)) {
                c.leader = c.joined.iterator().next();
            }
            // Keeps waiting while time remains and someone is still undecided. Otherwise the loop
            // falls through to finish.
            if (c.ticksLeft > 0 && !c.waiting.isEmpty()) {
                // On every other pass, that is once per second, each joined player gets a status
                // line. The leader gets a different key.
                if (server.m_129921_() % 20 == 0) {
                    int seconds = (c.ticksLeft + 19) / 20;
                    for (UUID u : c.joined) {
                        ServerPlayer p = server.m_6846_().m_11259_(u);
                        if (p == null) {
                            continue;
                        }
                        p.m_5661_(Component.m_237110_(u.equals(c.leader)
                                        ? "second_nightmare.shadowslave.call.bar.leader"
                                        : "second_nightmare.shadowslave.call.bar",
                                NightmareTiers.name(c.tier), seconds, c.joined.size(), max(c.tier))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
                    }
                }
                continue;
            }
            // Out of time, or nobody left to wait for.
            finish(server, c);
        }
    }

    /** End the call and open the Nightmare for the gathered group. */
    private static void finish(MinecraftServer server, Call c) {
        // Unregisters the call first, so a use or join during open finds no call. It also sends
        // the mode 2 packet.
        end(server, c);
        List<ServerPlayer> joined = new ArrayList<>();
        for (UUID u : c.joined) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) {
                joined.add(p);
            }
        }
        // Below tier 20 the seed block must still be there.
        if (c.tier < 20 && !c.level.m_8055_(c.at).m_60713_(ModBlocks.NIGHTMARE_SEED.get())) {
            joined.forEach(player -> Spell.whisper(player, "second_nightmare.shadowslave.seed.dead"));
            return;
        }
        if (c.busy.getAsBoolean()) {
            joined.forEach(player -> Spell.whisper(player, "second_nightmare.shadowslave.seed.busy"));
            return;
        }
        // Only living, in-range, eligible players go in.
        List<ServerPlayer> group = new ArrayList<>();
        for (ServerPlayer p : joined) {
            // Dead players also get the too_far whisper and are left out.
            if (!p.m_6084_() || !inRange(p, c)) {
                Spell.whisper(p, "second_nightmare.shadowslave.call.too_far");
                continue;
            }
            // Ineligible players are dropped here. The call itself says nothing to them.
            if (NightmareTiers.eligible(p, c.tier, true)) {
                group.add(p);
            }
        }
        // If nobody qualifies, open is not called at all.
        if (!group.isEmpty()) {
            c.open.accept(group);
        }
    }

    private static void end(MinecraftServer server, Call c) {
        CALLS.remove(c.id);
        for (UUID u : c.asked) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) {
                // The mode 2 packet with 0 seconds goes to every invitee and joiner who is online.
                send(p, 2, c, Component.m_237119_(), 0);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops open calls without sending closing packets or calling open.
        CALLS.clear();
    }
}
