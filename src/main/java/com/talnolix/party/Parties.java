/*
 * Keeps parties and pending invites in two static maps and drives them from the /party command
 * tree. The command handlers (invite, accept, decline, leave, kick, list) check their
 * preconditions in order and send a red failure message and return 0 at the first one that fails.
 * Otherwise they change the maps, message the players involved and push party state packets to
 * online members through sync. A server-tick handler re-syncs every party every tenth tick, and a
 * login handler re-syncs the joining player's party. A server-stop handler wipes both maps, so
 * nothing survives a restart.
 */
package com.talnolix.party;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.config.SoulConfig;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.PartyStatePacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** In-memory parties + invites, plus the /party command tree. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Parties {

    /**
     * One party shared by reference among all its members' entries in BY_MEMBER, so a change made
     * through any member's entry is seen by every member.
     */
    public static final class Party {
        /**
         * Mutable so remove can hand leadership to another member when the leader leaves.
         */
        UUID leader;
        /**
         * Insertion order matters: list prints members in join order, and remove promotes the
         * earliest remaining member to leader.
         */
        final Set<UUID> members = new LinkedHashSet<>();
        Party(UUID leader) { this.leader = leader; this.members.add(leader); }

        public UUID leader() { return leader; }
        /**
         * Returns a copy, so callers outside the class cannot change the membership.
         */
        public Set<UUID> members() { return Set.copyOf(members); }
    }

    /**
     * The sender's UUID and the server counter value at sending time, which accept compares
     * against INVITE_TICKS.
     */
    private record Invite(UUID from, long at) {}

    /**
     * Maps each partied player to their Party; a player with no entry is unpartied.
     */
    private static final Map<UUID, Party> BY_MEMBER = new HashMap<>();
    /**
     * Keyed by the invited player, so each target holds at most one pending invite, and a newer
     * invite from anyone replaces the older one.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    private static final long INVITE_TICKS = 20L * 60L; // invites expire after a minute

    private Parties() {}

    @Nullable
    public static Party of(UUID player) { return BY_MEMBER.get(player); }

    /**
     * A player is always in the same party as themselves, even when they have no party.
     */
    public static boolean sameParty(UUID a, UUID b) {
        if (a.equals(b)) return true;
        Party p = BY_MEMBER.get(a);
        return p != null && p.members.contains(b);
    }

    /** Party members of {@code sp} currently online (just {@code sp} if unpartied). */
    public static List<ServerPlayer> online(ServerPlayer sp) {
        // Offline members are skipped, so the list can be shorter than the member set.
        Party p = BY_MEMBER.get(sp.m_20148_());
        if (p == null) return List.of(sp);
        var out = new ArrayList<ServerPlayer>();
        for (UUID id : p.members) {
            ServerPlayer m = sp.f_8924_.m_6846_().m_11259_(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    /**
     * Widens a set of credited players with each credited player's online party members in the
     * same level as the entity and within PARTY_SHARE_RANGE blocks of it.
     */
    public static Set<UUID> withNearbyParty(Collection<UUID> credited,
                                            MinecraftServer server, Entity where) {
        // Starts from every credited UUID, so credited players stay in the result even when they
        // are offline, far away or unpartied.
        Set<UUID> out = new LinkedHashSet<>(credited);
        int range = SoulConfig.PARTY_SHARE_RANGE.get();
        for (UUID id : credited) {
            Party p = BY_MEMBER.get(id);
            if (p == null) continue;
            for (UUID m : p.members) {
                ServerPlayer mp = server.m_6846_().m_11259_(m);
                if (mp != null && mp.m_9236_() == where.m_9236_()
                        && mp.m_20280_(where) <= (double) range * range) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    public static int invite(ServerPlayer sp, ServerPlayer target) {
        if (target == sp) return fail(sp, "party.shadowslave.self");
        Party mine = BY_MEMBER.get(sp.m_20148_());
        // An unpartied inviter is allowed; their party is only created when the invite is
        // accepted.
        if (mine != null && !mine.leader.equals(sp.m_20148_()))
            return fail(sp, "party.shadowslave.not_leader");
        if (BY_MEMBER.containsKey(target.m_20148_()))
            return fail(sp, "party.shadowslave.already_in", target.m_5446_());
        // The size check only applies to an existing party, and accept checks it again because the
        // party may fill up while the invite is pending.
        if (mine != null && mine.members.size() >= SoulConfig.PARTY_SIZE.get())
            return fail(sp, "party.shadowslave.full");

        // Stores the invite against the target, replacing any invite they already held.
        INVITES.put(target.m_20148_(), new Invite(sp.m_20148_(), sp.f_8924_.m_129921_()));
        tell(sp, "party.shadowslave.invited", target.m_5446_());
        target.m_213846_(Component.m_237110_("party.shadowslave.invite", sp.m_5446_())
                .m_130940_(ChatFormatting.GOLD));
        target.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 1f, 1.2f);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Joins the inviter's party, creating a two-person party when the inviter has none.
     */
    public static int accept(ServerPlayer sp) {
        // The invite is removed before any check, so a failed accept still uses it up.
        Invite inv = INVITES.remove(sp.m_20148_());
        // With INVITE_TICKS at 1200, an invite sent at 5000 is still valid at 6200 (difference
        // 1200) but fails at 6201.
        if (inv == null || sp.f_8924_.m_129921_() - inv.at() > INVITE_TICKS)
            return fail(sp, "party.shadowslave.no_invite");
        if (BY_MEMBER.containsKey(sp.m_20148_()))
            return fail(sp, "party.shadowslave.leave_first");

        // The party is looked up from the inviter's current entry, not from anything saved in the
        // invite.
        Party p = BY_MEMBER.get(inv.from());
        if (p == null) {
            // The inviter becomes leader and first member of the new party.
            p = new Party(inv.from());
            BY_MEMBER.put(inv.from(), p);
        }
        if (p.members.size() >= SoulConfig.PARTY_SIZE.get())
            return fail(sp, "party.shadowslave.full");

        p.members.add(sp.m_20148_());
        // Both the member set and the map entry must be updated, because sameParty and the
        // handlers read the map while sync and broadcast walk the set.
        BY_MEMBER.put(sp.m_20148_(), p);
        broadcast(sp.f_8924_, p, Component.m_237110_("party.shadowslave.joined", sp.m_5446_()));
        sync(sp.f_8924_, p);
        return Command.SINGLE_SUCCESS;
    }

    public static int decline(ServerPlayer sp) {
        Invite inv = INVITES.remove(sp.m_20148_());
        if (inv == null) return fail(sp, "party.shadowslave.no_invite");
        // The decline notice reaches the inviter only if they are online now.
        ServerPlayer from = sp.f_8924_.m_6846_().m_11259_(inv.from());
        if (from != null) tell(from, "party.shadowslave.declined", sp.m_5446_());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The leaving player's own message is sent after remove, so it is not part of the party
     * broadcast.
     */
    public static int leave(ServerPlayer sp) {
        Party p = BY_MEMBER.get(sp.m_20148_());
        if (p == null) return fail(sp, "party.shadowslave.none");
        remove(sp.f_8924_, p, sp.m_20148_());
        tell(sp, "party.shadowslave.left_you");
        return Command.SINGLE_SUCCESS;
    }

    public static int kick(ServerPlayer sp, ServerPlayer target) {
        Party p = BY_MEMBER.get(sp.m_20148_());
        if (p == null) return fail(sp, "party.shadowslave.none");
        if (!p.leader.equals(sp.m_20148_())) return fail(sp, "party.shadowslave.not_leader");
        // The leader cannot kick themselves; they have to use leave.
        if (!p.members.contains(target.m_20148_()) || target == sp)
            return fail(sp, "party.shadowslave.not_member", target.m_5446_());
        remove(sp.f_8924_, p, target.m_20148_());
        tell(target, "party.shadowslave.kicked");
        return Command.SINGLE_SUCCESS;
    }

    public static int list(ServerPlayer sp) {
        Party p = BY_MEMBER.get(sp.m_20148_());
        if (p == null) return fail(sp, "party.shadowslave.none");
        // The header is given the current member count and the configured size limit.
        tell(sp, "party.shadowslave.list_header", p.members.size(), SoulConfig.PARTY_SIZE.get());
        for (UUID id : p.members) {
            ServerPlayer m = sp.f_8924_.m_6846_().m_11259_(id);
            Component name = m != null ? m.m_5446_()
                    : Component.m_237115_("party.shadowslave.offline");
            // A star marks the leader and a bullet marks everyone else, with offline members shown
            // by a translated placeholder.
            sp.m_213846_(Component.m_237113_(id.equals(p.leader) ? " ★ " : " • ").m_7220_(name));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Removes one member, clears their HUD, then either disbands the party or reassigns the leader
     * and notifies and re-syncs the rest.
     */
    private static void remove(MinecraftServer server, Party p, UUID who) {
        p.members.remove(who);
        BY_MEMBER.remove(who);
        // Clear the party vitals bars for whoever just left (removed from the
        // member map before this, so the syncs below didn't see them).
        ServerPlayer gone = server.m_6846_().m_11259_(who);
        if (gone != null)
            ModNetwork.sendToPlayer(PartyStatePacket.EMPTY, gone);
        // With one member or none left, every remaining entry is dropped and their HUD is cleared.
        if (p.members.size() <= 1) {
            // a party of one is disbanded
            for (UUID m : p.members) {
                BY_MEMBER.remove(m);
                ServerPlayer last = server.m_6846_().m_11259_(m);
                if (last != null) {
                    ModNetwork.sendToPlayer(PartyStatePacket.EMPTY, last);
                    last.m_213846_(Component.m_237115_("party.shadowslave.disbanded")
                            .m_130940_(ChatFormatting.GRAY));
                }
            }
            // Emptying the set also stops any tick sync that still holds this Party object from
            // sending to the former members.
            p.members.clear();
            return;
        }
        // Leadership passes to the earliest-joined remaining member.
        if (p.leader.equals(who)) p.leader = p.members.iterator().next();
        ServerPlayer goneP = server.m_6846_().m_11259_(who);
        broadcast(server, p, Component.m_237110_("party.shadowslave.left",
                goneP != null ? goneP.m_5446_() : Component.m_237113_("?")));
        sync(server, p);
    }

    private static void broadcast(MinecraftServer server, Party p, Component msg) {
        for (UUID id : p.members) {
            ServerPlayer m = server.m_6846_().m_11259_(id);
            if (m != null) m.m_213846_(msg.m_6881_().m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Returning 0 reports the command as not successful to Brigadier, while SINGLE_SUCCESS reports
     * success.
     */
    private static int fail(ServerPlayer sp, String key, Object... args) {
        sp.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED));
        return 0;
    }

    private static void tell(ServerPlayer sp, String key, Object... args) {
        sp.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.AQUA));
    }

    /** Pushes current party members' vitals to each online member's HUD. */
    private static void sync(MinecraftServer server, Party p) {
        List<PartyStatePacket.Member> list = new ArrayList<>();
        for (UUID id : p.members) {
            ServerPlayer m = server.m_6846_().m_11259_(id);
            if (m == null) {
                // Offline members still get a row with a "?" name, zero health values and the
                // online flag false, so HUD rows stay in place.
                list.add(new PartyStatePacket.Member(
                        id, "?", 0, 0, false, id.equals(p.leader)));
                continue;
            }
            list.add(new PartyStatePacket.Member(
                    id, m.m_36316_().getName(), m.m_21223_(), m.m_21233_(),
                    true, id.equals(p.leader)));
        }
        for (UUID id : p.members) {
            ServerPlayer m = server.m_6846_().m_11259_(id);
            if (m != null) ModNetwork.sendToPlayer(
                    new PartyStatePacket(list), m);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and only when the counter is a multiple of 10, for example at
        // 10, 20 and 30.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) return;
        // sync every party twice a second
        Set<Party> seen = new HashSet<>(BY_MEMBER.values());
        for (Party p : seen) sync(event.getServer(), p);
    }

    /**
     * Only players who are still in BY_MEMBER get a sync here.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Send fresh party state to a (re)joining member so their HUD is correct.
        if (event.getEntity() instanceof ServerPlayer sp && BY_MEMBER.containsKey(sp.m_20148_()))
            sync(sp.f_8924_, BY_MEMBER.get(sp.m_20148_()));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they are cleared here to stop parties carrying over into the
        // next server start in the same process.
        BY_MEMBER.clear();
        INVITES.clear();
    }

    // ---------------- /party ----------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Both the invite and kick subcommands take a single-player argument named "player", and every
     * subcommand runs as the player who issued it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("party")
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> invite(ctx.getSource().m_81375_(),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("accept").executes(ctx -> accept(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("decline").executes(ctx -> decline(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("leave").executes(ctx -> leave(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> kick(ctx.getSource().m_81375_(),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource().m_81375_()))));
    }
}
