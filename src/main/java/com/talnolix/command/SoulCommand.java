/*
 * Builds the admin command tree under /ss and registers it with the Forge command dispatcher. The
 * tree's level-2 root requirement is handed to AdminCommands, which removes it from the root and
 * adds it to each top-level subcommand except info. Each subcommand resolves its "targets"
 * selector, changes each player's soul data or calls a game system, sends feedback per player and
 * returns a count that becomes the command's result. Most subcommands that only change data go
 * through the shared apply helper. The others loop over their targets themselves because they need
 * per-player branching, success counting or calls outside soul data.
 */
package com.talnolix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.clan.ClanHalls;
import com.talnolix.clan.SpawnVillage;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Clans;
import com.talnolix.spell.SpellEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Admin access to all shadowslave systems under {@code /ss}. Every subcommand except
 *  {@code info} needs permission level 2. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulCommand {

    /**
     * Thrown by rank set when the typed word does not resolve to a rank, aborting the command
     * before any target is touched.
     */
    private static final SimpleCommandExceptionType UNKNOWN_RANK = new SimpleCommandExceptionType(
            Component.m_237115_("commands.shadowslave.error.unknown_rank"));
    /**
     * Thrown by clan rep when the resource location is not one of the known clans, so no
     * reputation is written.
     */
    private static final SimpleCommandExceptionType UNKNOWN_CLAN = new SimpleCommandExceptionType(
            Component.m_237115_("commands.shadowslave.error.unknown_clan"));
    /**
     * Thrown by echo give when the id is not a registered entity type; the check runs before
     * targets are resolved or modified.
     */
    private static final SimpleCommandExceptionType UNKNOWN_ENTITY = new SimpleCommandExceptionType(
            Component.m_237115_("commands.shadowslave.error.unknown_entity"));
    /**
     * Thrown by aspect set when Aspects.isKnown rejects the id.
     */
    private static final SimpleCommandExceptionType UNKNOWN_ASPECT = new SimpleCommandExceptionType(
            Component.m_237115_("commands.shadowslave.error.unknown_aspect"));

    /**
     * Holds only static members, so no instance is ever created.
     */
    private SoulCommand() {
    }

    /**
     * The EventBusSubscriber annotation on the class attaches this to the Forge event bus, so the
     * tree is rebuilt and registered each time the server fires RegisterCommandsEvent.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Delegates to the public register method, which can also be called directly with any
        // dispatcher.
        register(event.getDispatcher());
    }

    /** Builds the {@code /ss} tree with a level-2 root requirement and registers it through
     *  {@link AdminCommands}, which moves that requirement onto every subcommand except
     *  {@code info}, so regular players can look up their own data. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Set.of("info") is the open set passed at the end of this call: info is added unchanged,
        // and every other literal directly under ss gets the root's level-2 check combined with
        // its own requirement. The rebuilt ss literal carries no requirement, so players without
        // level 2 can reach it, but only the info branch works for them. This is why info's own
        // target argument declares its own level-2 requirement: the root gate is not added to it.
        AdminCommands.register(dispatcher,
                Commands.m_82127_("ss").requires(s -> s.m_6761_(2))

                        // info: own data for anyone; admins can also inspect others.
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> info(ctx, ctx.getSource().m_81375_()))
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_()).requires(s -> s.m_6761_(2))
                                        .executes(ctx -> info(ctx, EntityArgument.m_91474_(ctx, "target")))))

                        // rank set
                        .then(Commands.m_82127_("rank")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("rank", StringArgumentType.word())
                                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                                java.util.Arrays.stream(Rank.values()).map(Rank::id), b))
                                                        .executes(SoulCommand::setRank)))))

                        // fragments add / set
                        .then(Commands.m_82127_("fragments")
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                                                        .executes(ctx -> fragments(ctx, true)))))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> fragments(ctx, false))))))

                        // essence fill
                        .then(Commands.m_82127_("essence")
                                .then(Commands.m_82127_("fill")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> {
                                                    // The targets selector accepts multiple players;
                                                    // each one is refilled and reported separately, and
                                                    // the result is the number of players matched.
                                                    java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                                    for (ServerPlayer p : targets) {
                                                        // Abilities.refill is called whether or not the
                                                        // player already has full essence, so a repeated
                                                        // fill still reports success.
                                                        Abilities.refill(p);
                                                        ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                                "commands.shadowslave.essence.fill", p.m_5446_()), true);
                                                    }
                                                    // Returns how many players the selector matched, not
                                                    // how many actually changed.
                                                    return targets.size();
                                                }))))

                        // memory give / clear
                        .then(Commands.m_82127_("memory")
                                .then(Commands.m_82127_("give")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("memory", ResourceLocationArgument.m_106984_())
                                                        .suggests((c, b) -> SharedSuggestionProvider.m_82957_(
                                                                MemoryLoader.all().stream().map(MemoryDef::id), b))
                                                        .executes(ctx -> {
                                                            // Unlike echo give, the memory id is not checked
                                                            // against MemoryLoader here. Memories.grant is left
                                                            // to decide whether the grant succeeds.
                                                            ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "memory");
                                                            // Counts only players for whom Memories.grant
                                                            // returns true. For example, with three targets of
                                                            // whom one fails the grant, the feedback and result
                                                            // are 2.
                                                            int n = 0;
                                                            for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets"))
                                                                if (Memories.grant(p, id, true)) n++;
                                                            // n is changed inside the loop, so it cannot be
                                                            // captured by the feedback lambda; this effectively
                                                            // final copy holds the finished count.
                                                            final int given = n;
                                                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                                    "commands.shadowslave.memory.give", given), true);
                                                            return n;
                                                        }))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> {
                                                    // Clears in two steps: first each memory index is
                                                    // passed to Memories.dismiss so its side effects
                                                    // run, then the stored list is emptied.
                                                    java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                                    for (ServerPlayer p : targets) {
                                                        // Only players whose soul data is present get their
                                                        // memories dismissed; modify below is still called
                                                        // for every target.
                                                        SoulDataHelper.get(p).ifPresent(d -> {
                                                            // The bound re-reads the list size on each pass, so
                                                            // it follows any change Memories.dismiss makes to
                                                            // the list.
                                                            for (int i = 0; i < d.getMemories().size(); i++) {
                                                                // Dismissal goes through Memories by player and
                                                                // index rather than touching the list directly, so
                                                                // its handling beyond the list itself is applied.
                                                                Memories.dismiss(p, i);
                                                            }
                                                        });
                                                        // Drop whatever is left in the list after dismissing.
                                                        SoulDataHelper.modify(p, d -> d.getMemories().clear());
                                                    }
                                                    // One message for the whole batch, carrying the
                                                    // target count, rather than one message per player.
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                            "commands.shadowslave.memory.clear", targets.size()), true);
                                                    // The result counts every matched player, including
                                                    // those without soul data.
                                                    return targets.size();
                                                }))))

                        // echo give <entity-type>
                        .then(Commands.m_82127_("echo")
                                .then(Commands.m_82127_("give")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                                                        .suggests((c, b) -> SharedSuggestionProvider.m_82926_(
                                                                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKeys(), b))
                                                        .executes(ctx -> {
                                                            // The id comes from a free resource location
                                                            // argument, and the suggestions are only hints, so
                                                            // it is validated against the entity type registry
                                                            // before use.
                                                            ResourceLocation type = ResourceLocationArgument.m_107011_(ctx, "entity");
                                                            if (!net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                                                                    .containsKey(type)) {
                                                                // Throwing here aborts the whole command, so no
                                                                // target receives anything when the id is invalid.
                                                                throw UNKNOWN_ENTITY.create();
                                                            }
                                                            // Targets are resolved only after the entity type
                                                            // has been validated.
                                                            java.util.Collection<ServerPlayer> targets =
                                                                    EntityArgument.m_91477_(ctx, "targets");
                                                            // Each player gets at most one new echo per run.
                                                            for (ServerPlayer p : targets) {
                                                                // The change goes through SoulDataHelper.modify so
                                                                // it is applied via the helper rather than on a
                                                                // loose copy.
                                                                SoulDataHelper.modify(p, d -> {
                                                                    // Six is the capacity enforced here: a player who
                                                                    // already holds six or more echoes gets nothing,
                                                                    // with no error.
                                                                    if (d.getEchoes().size() < 6) {
                                                                        // New echoes start with a false flag and a zero long
                                                                        // value in their EchoEntry constructor arguments.
                                                                        d.getEchoes().add(
                                                                                new com.talnolix.memory.EchoEntry(type, false, 0L));
                                                                    }
                                                                });
                                                            }
                                                            // The message and the return value count every
                                                            // target, including players skipped at the six-echo
                                                            // limit.
                                                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                                    "commands.shadowslave.echo.give", type.toString(), targets.size()), true);
                                                            // The count equals the number of matched players.
                                                            return targets.size();
                                                        })))))

                        // spawn village subcommand
                        .then(SpawnVillage.command())

                        // clan halls / rep / compass / hunt
                        .then(Commands.m_82127_("clan")
                                .then(Commands.m_82127_("halls")
                                        .executes(ctx -> {
                                            // Lists the hall position of every clan in Clans.ALL.
                                            // The feedback is not broadcast to other operators,
                                            // because the final argument is false.
                                            for (Clans.Clan clan : Clans.ALL) {
                                                // The hall location is looked up per clan from the
                                                // command source's server, so no target is needed.
                                                BlockPos pos = ClanHalls.location(ctx.getSource().m_81377_(), clan.id());
                                                // The clan name is sent as a translation key, and
                                                // the coordinates are passed as x, y and z.
                                                ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                        "commands.shadowslave.clan.hall", Component.m_237115_(clan.translationKey()),
                                                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), false);
                                            }
                                            // Returns the number of clans listed, whatever their
                                            // positions.
                                            return Clans.ALL.size();
                                        }))
                                .then(Commands.m_82127_("rep")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("clan", ResourceLocationArgument.m_106984_())
                                                        .suggests((c, b) -> SharedSuggestionProvider.m_82957_(
                                                                Clans.ALL.stream().map(Clans.Clan::id), b))
                                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> {
                                                                    // The clan is checked with Clans.isKnown before the
                                                                    // amount is read, so an unknown clan fails before
                                                                    // any data changes.
                                                                    ResourceLocation clan = ResourceLocationArgument.m_107011_(ctx, "clan");
                                                                    // The suggestions only list Clans.ALL ids; a typed
                                                                    // id outside them is rejected here.
                                                                    if (!Clans.isKnown(clan)) throw UNKNOWN_CLAN.create();
                                                                    // The integer argument has a minimum of 0, so the
                                                                    // parser already rejects negative reputation.
                                                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                                    // setReputation replaces the value rather than
                                                                    // adding to it. The clan's translated name and the
                                                                    // amount become the extra message arguments after
                                                                    // the player name.
                                                                    return apply(ctx, d -> d.setReputation(clan, amount),
                                                                            "commands.shadowslave.clan.rep",
                                                                            Component.m_237115_(Clans.translationKey(clan)), amount);
                                                                })))))
                                .then(Commands.m_82127_("compass")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> {
                                                    // Re-arms the compass handout for each target.
                                                    java.util.Collection<ServerPlayer> targets =
                                                            EntityArgument.m_91477_(ctx, "targets");
                                                    // There is no feedback message; the result is only
                                                    // the number of matched players.
                                                    for (ServerPlayer p : targets) {
                                                        // The flag is cleared first so that
                                                        // giveCompassIfNeeded sees the compass as not yet
                                                        // given. This only happens when soul data is
                                                        // present.
                                                        SoulDataHelper.get(p).ifPresent(d -> d.setCompassGiven(false));
                                                        // Whether a compass is actually handed out is
                                                        // decided by ClanEvents.giveCompassIfNeeded.
                                                        com.talnolix.clan.ClanEvents.giveCompassIfNeeded(p);
                                                    }
                                                    return targets.size();
                                                })))
                                .then(Commands.m_82127_("hunt")
                                        .then(Commands.m_82127_("complete")
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> apply(ctx, d -> {
                                                            // A player with no active hunt is left as is, but is
                                                            // still counted and still gets the success message
                                                            // from apply.
                                                            if (d.getHunt() != null) {
                                                                // Setting progress to the required amount marks the
                                                                // hunt as done; whatever checks completion decides
                                                                // what happens next.
                                                                d.getHunt().progress = d.getHunt().required;
                                                            }
                                                        }, "commands.shadowslave.clan.hunt_complete"))))))

                        // aspect roll / set / clear
                        .then(Commands.m_82127_("aspect")
                                .then(Commands.m_82127_("roll")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(SoulCommand::rollAspect)))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("aspect", ResourceLocationArgument.m_106984_())
                                                        .suggests((c, b) -> SharedSuggestionProvider.m_82957_(
                                                                Aspects.POOL.stream().map(Aspects.Entry::id)
                                                                        .filter(id -> !Aspects.SECRET.contains(id)), b))
                                                        .executes(SoulCommand::setAspect))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> apply(ctx, d -> {
                                                    // Clears both the active and the pending aspect, so
                                                    // info afterwards shows none for both.
                                                    d.setAspect(null);
                                                    // Without this line, a pending aspect would survive
                                                    // the clear.
                                                    d.setPendingAspect(null);
                                                }, "commands.shadowslave.aspect.clear")))))

                        // infect: run the infection on each target; reports a failure if already infected.
                        .then(Commands.m_82127_("infect")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(SoulCommand::infect)))

                        // choose: reset infection mode, origin and clan, then reopen the choice screen.
                        .then(Commands.m_82127_("choose")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(SoulCommand::reopenChoice)))

                        // nightmare start/win/fail/abandon
                        .then(Commands.m_82127_("nightmare")
                                .then(nightmareAction("start", FirstNightmare::start))
                                .then(nightmareAction("win", FirstNightmare::win))
                                .then(nightmareAction("fail", FirstNightmare::fail))
                                .then(nightmareAction("abandon", p -> FirstNightmare.abandon(p, true))))

                        // reset: abandon any nightmare, reset the soul data and reopen the choice screen
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> {
                                            // Abandons any nightmare before the data is reset, so
                                            // the abandon runs against the data as it was before
                                            // the reset. The true argument matches the one passed
                                            // by nightmare abandon.
                                            EntityArgument.m_91477_(ctx, "targets").forEach(p -> FirstNightmare.abandon(p, true));
                                            // apply resets each target's soul data and sends one
                                            // reset message per player. Its count is kept as the
                                            // command result.
                                            int n = apply(ctx, SoulData::reset, "commands.shadowslave.reset");
                                            // Reopen the choice screen right away
                                            EntityArgument.m_91477_(ctx, "targets")
                                                    .forEach(SpellEvents::requestScreen);
                                            // The count comes from apply, so it is the number of
                                            // matched players.
                                            return n;
                                        }))), java.util.Set.of("info"));
    }

    // ---- info ----

    private static int info(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // With soul data present, one summary line is sent; without it, an error message is sent
        // instead.
        SoulDataHelper.get(player).ifPresentOrElse(d -> {
            // A missing aspect shows the shared "none" translation instead of building a key from
            // null.
            Component aspect = d.getAspect() == null ? Component.m_237115_("commands.shadowslave.none")
                    : Component.m_237115_(aspectKey(d.getAspect()));
            // The pending aspect gets the same null handling as the active one.
            Component pending = d.getPendingAspect() == null ? Component.m_237115_("commands.shadowslave.none")
                    : Component.m_237115_(aspectKey(d.getPendingAspect()));
            // The arguments are, in order: name, rank, fragments, the rank's capacity from
            // SoulStats, aspect, pending aspect, infection mode id, origin id, clan or "-", nights
            // slept, nightmare stage or "-", and nightmare failures. For example, an active
            // nightmare at stage 2 shows "stage 2".
            ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.info",
                    player.m_5446_(), Component.m_237115_(d.getRank().translationKey()),
                    d.getFragments(), SoulStats.capacity(d.getRank()), aspect, pending,
                    d.getInfectionMode().id(), d.getOrigin().id(),
                    d.getClan() == null ? "-" : d.getClan().toString(),
                    d.getNightsSlept(), d.getNightmare().active ? ("stage " + d.getNightmare().stage) : "-",
                    d.getNightmare().failures), false);
        }, () -> ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.error.no_data")));
        // Always returns 1, even when only the no-data error was sent.
        return 1;
    }

    // ---- nightmare ----

    private static LiteralArgumentBuilder<CommandSourceStack> nightmareAction(String name, java.util.function.Predicate<ServerPlayer> action) {
        // Builds one nightmare sub-literal taking targets. For example, name "win" uses the key
        // commands.shadowslave.nightmare.win on success and
        // commands.shadowslave.nightmare.win.failed on failure.
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(ctx -> {
                            // Only players for whom the action returns true are counted.
                            int count = 0;
                            for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) {
                                // The predicate both performs the action and reports whether it
                                // took effect, so the action is never re-run to check.
                                if (action.test(p)) {
                                    // Each success is counted and reported before the next player
                                    // is handled.
                                    count++;
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                            "commands.shadowslave.nightmare." + name, p.m_5446_()), true);
                                } else {
                                    // A failure is reported for that player but does not stop the
                                    // loop, so the remaining targets are still processed.
                                    ctx.getSource().m_81352_(Component.m_237110_(
                                            "commands.shadowslave.nightmare." + name + ".failed", p.m_5446_()));
                                }
                            }
                            // With, for example, three targets and one failure, the result is 2.
                            return count;
                        }));
    }

    // ---- infect / choose ----

    /** {@code ss infect <targets>}: infects each target; targets that can't be infected
     *  are reported as failures. Returns the number of infected players. */
    private static int infect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The selector result is kept as a collection so each player can be reported by name.
        java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        // Counts only players for whom Spell.infect returns true.
        int count = 0;
        for (ServerPlayer p : targets) {
            // Spell.infect both performs the infection and returns whether it happened; false is
            // reported with the "already" key.
            if (com.talnolix.spell.Spell.infect(p)) {
                count++;
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                        "commands.shadowslave.infect", p.m_5446_()), true);
            } else {
                // The failure is sent per player and does not stop the remaining targets.
                ctx.getSource().m_81352_(Component.m_237110_(
                        "commands.shadowslave.infect.already", p.m_5446_()));
            }
        }
        // The result counts only successful infections, not all targets.
        return count;
    }

    /** {@code ss choose <targets>}: resets infection mode, origin and clan and reopens
     *  the choice screen. */
    private static int reopenChoice(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The result counts every matched player, since this command has no failure case.
        java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        for (ServerPlayer p : targets) {
            // All three fields are reset in one modify call before the screen is requested.
            SoulDataHelper.modify(p, d -> {
                // Infection mode and origin return to UNDECIDED, and clan to null, so the choice
                // screen starts from an empty selection.
                d.setInfectionMode(com.talnolix.soul.InfectionMode.UNDECIDED);
                d.setOrigin(com.talnolix.soul.Origin.UNDECIDED);
                d.setClan(null);
            });
            // The screen request comes after the reset, so the reopened screen sees the undecided
            // state.
            SpellEvents.requestScreen(p);
            // Success is reported for each player after that player's screen request.
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.choose", p.m_5446_()), true);
        }
        // Returns the size of the target collection.
        return targets.size();
    }

    // ---- other handling ----

    private static int setRank(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The rank is a plain word, so any text parses; it is validated against Rank by id below.
        String id = StringArgumentType.getString(ctx, "rank");
        // Rank.byId's result is checked below rather than trusted.
        Rank rank = Rank.byId(id);
        // A NONE result counts as an error only when the typed id differs from NONE's own id, so
        // NONE itself can still be set by name.
        if (rank == Rank.NONE && !id.equals(Rank.NONE.id())) throw UNKNOWN_RANK.create();
        // The rank's translated name is passed as the extra message argument after the player
        // name.
        return apply(ctx, d -> d.setRank(rank), "commands.shadowslave.rank.set",
                Component.m_237115_(rank.translationKey()));
    }

    /**
     * Shared by fragments add and set; the flag chooses the data call and the message key.
     */
    private static int fragments(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        // For add, the parser allows any integer, so negative amounts are accepted; for set, the
        // argument's minimum of 0 applies.
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // The same amount is passed to the data change and to the feedback message.
        return apply(ctx, d -> {
            // add calls addFragments with the amount, and set calls setFragments to replace the
            // value.
            if (add) d.addFragments(amount);
            else d.setFragments(amount);
        }, add ? "commands.shadowslave.fragments.add" : "commands.shadowslave.fragments.set", amount);
    }

    /**
     * Rolls a fresh aspect for each target using that player's own random source and current soul
     * data.
     */
    private static int rollAspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Targets are resolved before any roll.
        java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        // Each player is rolled separately, so targets can end up with different aspects.
        for (ServerPlayer p : targets) {
            // The roll happens inside the modify callback so Aspects.roll can see the player's
            // current data.
            SoulDataHelper.modify(p, d -> {
                // The rolled aspect replaces the active aspect; the pending aspect is left
                // unchanged.
                ResourceLocation rolled = Aspects.roll(p.m_217043_(), d);
                // The aspect is stored on the data before the message that names it is sent.
                d.setAspect(rolled);
                // The message is sent from inside the modify callback, so it goes out only if that
                // callback runs.
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                        "commands.shadowslave.aspect.rolled", p.m_5446_(), Component.m_237115_(aspectKey(rolled))), true);
            });
        }
        // Returns the number of matched players, not the number of rolls that ran.
        return targets.size();
    }

    /**
     * Suggestions leave out Aspects.SECRET ids, but a typed id is checked only by Aspects.isKnown.
     */
    private static int setAspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The id is read as a plain resource location and validated below.
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "aspect");
        // Throws before any target is changed if the aspect is unknown.
        if (!Aspects.isKnown(id)) throw UNKNOWN_ASPECT.create();
        // Only the active aspect is replaced; the pending aspect stays as it was.
        return apply(ctx, d -> d.setAspect(id), "commands.shadowslave.aspect.set",
                Component.m_237115_(aspectKey(id)));
    }

    // ---- shared ----

    /** Applies the modification to all targets, sends feedback and returns the number. */
    private static int apply(CommandContext<CommandSourceStack> ctx, java.util.function.Consumer<SoulData> change,
                             String messageKey, Object... extraArgs) throws CommandSyntaxException {
        // Requires the command to have a "targets" argument, so it can only serve subcommands that
        // declare one.
        java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        // Each player is modified and then reported before the next player is handled.
        for (ServerPlayer p : targets) {
            // The same change consumer is applied to every target.
            SoulDataHelper.modify(p, change);
            // A new array is built for each player because the feedback supplier captures it; a
            // shared array would leave earlier messages showing a later player's name.
            Object[] args = new Object[extraArgs.length + 1];
            // The player's display name always comes first in the message arguments.
            args[0] = p.m_5446_();
            // The extras follow the name. For example, fragments add 5 gives a name followed by 5.
            System.arraycopy(extraArgs, 0, args, 1, extraArgs.length);
            // Each player gets a separate feedback message built from the same message key.
            ctx.getSource().m_288197_(() -> Component.m_237110_(messageKey, args), true);
        }
        // Returns the number of matched players, whether or not the change had any effect.
        return targets.size();
    }

    /**
     * Builds an aspect's translation key from its resource location.
     */
    private static String aspectKey(ResourceLocation id) {
        // Joins "aspect", namespace and path with dots; for example, example:blade becomes
        // aspect.example.blade.
        return "aspect." + id.m_135827_() + "." + id.m_135815_();
    }
}
