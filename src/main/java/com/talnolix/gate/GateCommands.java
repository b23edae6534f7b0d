/*
 * Builds the admin command tree under "ss gate" when commands are registered, and sends each
 * subcommand to a private handler. Handlers resolve their arguments, act through Gates and
 * GateData, and report through translation keys. The close, break, tp and enter handlers share
 * find, which accepts only gates in the OPEN state, so a closed, broken or missing id fails the
 * same way. Each handler returns 0 on failure. On success, open returns the new gate's id, list
 * returns the gate count, and the others return 1.
 */
package com.talnolix.gate;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.talnolix.command.AdminCommands;
import com.talnolix.creature.CreatureRank;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ss gate ... — admin commands for opening, listing, closing, breaking,
 * visiting and entering gates, and for making a player's next gate due now.
 *
 * Closing and breaking take the id printed when the gate opened, not
 * "the gate near you"; several gates can be open at once.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GateCommands {

    private GateCommands() {}

    /** Ranks a gate can be forced open at: everything up to Corrupted. */
    private static final String[] RANKS = java.util.Arrays.stream(CreatureRank.values())
            .limit(CreatureRank.CORRUPTED.ordinal() + 1)
            .map(CreatureRank::id)
            .toArray(String[]::new);

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The root's requires check on the source guards every subcommand below it. Each "id"
        // argument uses IntegerArgumentType.integer(1), so ids below 1 are rejected by the parser
        // before any handler runs.
        var d = event.getDispatcher();
        // "open" has four forms. With no argument it opens near the command source's own player.
        // The others add a player, then a rank, then the "great" literal, and only that last form
        // passes great as true.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.m_82127_("ss")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("gate")
                                .then(Commands.m_82127_("open")
                                        .executes(ctx -> open(ctx, ctx.getSource().m_81375_(), null))
                                        .then(Commands.m_82129_("player",
                                                        EntityArgument.m_91466_())
                                                .executes(ctx -> open(ctx, EntityArgument.m_91474_(ctx, "player"), null))
                                                .then(Commands.m_82129_("rank",
                                                                StringArgumentType.word())
                                                        .suggests((c, b) -> SharedSuggestionProvider
                                                                .m_82967_(RANKS, b))
                                                        .executes(ctx -> open(ctx,
                                                                EntityArgument.m_91474_(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "rank")))
                                                        .then(Commands.m_82127_("great")
                                                                .executes(ctx -> open(ctx,
                                                                        EntityArgument.m_91474_(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "rank"),
                                                                        true))))))
                                .then(Commands.m_82127_("list")
                                        .executes(GateCommands::list))
                                .then(Commands.m_82127_("close")
                                        .then(Commands.m_82129_("id",
                                                        IntegerArgumentType.integer(1))
                                                .executes(ctx -> end(ctx, true))))
                                .then(Commands.m_82127_("break")
                                        .then(Commands.m_82129_("id",
                                                        IntegerArgumentType.integer(1))
                                                .executes(ctx -> end(ctx, false))))
                                .then(Commands.m_82127_("tp")
                                        .then(Commands.m_82129_("id",
                                                        IntegerArgumentType.integer(1))
                                                .executes(GateCommands::tp)))
                                .then(Commands.m_82127_("enter")
                                        .then(Commands.m_82129_("id",
                                                        IntegerArgumentType.integer(1))
                                                .executes(GateCommands::enter)))
                                .then(Commands.m_82127_("soon")
                                        .then(Commands.m_82129_("player",
                                                        EntityArgument.m_91466_())
                                                .executes(ctx -> {
                                                    // "soon" only calls Gates.dueNow and announces it,
                                                    // so it reports success whatever the player's gate
                                                    // state was.
                                                    var p = EntityArgument.m_91474_(ctx, "player");
                                                    Gates.dueNow(p);
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237110_(
                                                                    "commands.shadowslave.gate.soon",
                                                                    p.m_5446_()), true);
                                                    return 1;
                                                }))));
        // The finished tree goes to AdminCommands.register together with the dispatcher, not
        // straight to the dispatcher.
        AdminCommands.register(d, root);
    }

    private static int open(CommandContext<CommandSourceStack> ctx, net.minecraft.server.level.ServerPlayer near,
                            @org.jetbrains.annotations.Nullable String rankId) {
        // Every form except the "great" literal reaches the full overload through here with great
        // set to false.
        return open(ctx, near, rankId, false);
    }

    private static int open(CommandContext<CommandSourceStack> ctx, net.minecraft.server.level.ServerPlayer near,
                            @org.jetbrains.annotations.Nullable String rankId, boolean great) {
        // A null rank is passed on to Gates.open unchanged when no rank was typed.
        CreatureRank rank = null;
        if (rankId != null) {
            // The fallback is null, so an unknown id is rejected and never replaced by a default
            // rank. RANKS uses the same Corrupted cut-off as the check below, so every suggested
            // id passes it. A valid rank above Corrupted still gets bad_rank.
            rank = CreatureRank.byId(rankId, null);
            // Only ranks up to Corrupted can be forced open.
            if (rank == null || rank.ordinal() > CreatureRank.CORRUPTED.ordinal()) {
                ctx.getSource().m_81352_(Component.m_237110_(
                        "commands.shadowslave.gate.bad_rank", rankId));
                return 0;
            }
        }
        // A null id means Gates.open placed no gate, which is reported as no_room for the named
        // player.
        Integer id = Gates.open(near, rank, great);
        if (id == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "commands.shadowslave.gate.no_room", near.m_5446_()));
            return 0;
        }
        // Reads the new gate back from GateData to print its rank and position. This relies on
        // Gates.open having stored it under the id it returned.
        var g = GateData.get(near.f_8924_).gates.get(id);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.gate.opened",
                g.id, Component.m_237115_(g.rank.translationKey()),
                g.pos.m_123341_(), g.pos.m_123342_(), g.pos.m_123343_()), true);
        // The gate id doubles as the command result, so opening gate 3 returns 3.
        return id;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        var data = GateData.get(server);
        // Deadlines are compared against this tick count, and list converts the difference to
        // seconds at 20 ticks each.
        long now = server.m_129783_().m_46467_();

        // With nothing open, the reply shows the lifetime closed and broken totals and returns 0.
        if (data.gates.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.gate.none_open",
                    data.closedTotal, data.brokenTotal), false);
            return 0;
        }
        for (var g : data.gates.values()) {
            // The remaining time is clamped at 0, so overdue gates show 0:00. For example,
            // deadline minus now of 2450 ticks gives 122 seconds, which prints as "2:02".
            long left = Math.max(0, g.deadline - now) / 20;
            String time = "%d:%02d".formatted(left / 60, left % 60);
            // A gate that is not OPEN shows its lowercased state name instead of a countdown, and
            // a gate with no keeperType shows "-".
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.gate.line",
                    g.id, Component.m_237115_(g.rank.translationKey()),
                    g.dim.m_135782_().toString(),
                    g.pos.m_123341_(), g.pos.m_123342_(), g.pos.m_123343_(),
                    g.state == Gate.State.OPEN ? time : g.state.name().toLowerCase(),
                    Gates.insideCount(server, g),
                    g.keeperType == null ? "-" : g.keeperType.toString()), false);
        }
        // The result is the number of lines printed, one per stored gate, in the map's insertion
        // order.
        return data.gates.size();
    }

    /** Resolves the id argument to an open gate, or reports the id as unknown. */
    @org.jetbrains.annotations.Nullable
    private static Gate find(CommandContext<CommandSourceStack> ctx) {
        // Both a missing id and a non-open gate produce the same "unknown" error, and the caller
        // then gets null.
        int id = IntegerArgumentType.getInteger(ctx, "id");
        var g = GateData.get(ctx.getSource().m_81377_()).gates.get(id);
        // Only open gates are valid command targets.
        if (g == null || g.state != Gate.State.OPEN) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "commands.shadowslave.gate.unknown", id));
        }
        return g != null && g.state == Gate.State.OPEN ? g : null;
    }

    private static int end(CommandContext<CommandSourceStack> ctx, boolean close) {
        // Both close and break end here. The close flag picks between Gates.close and
        // Gates.breakGate, and it also picks the message.
        Gate g = find(ctx);
        if (g == null) return 0;
        var server = ctx.getSource().m_81377_();
        if (close) {
            Gates.close(server, g);
        } else {
            // Unlike close, breakGate also receives the GateData instance.
            Gates.breakGate(server, GateData.get(server), g);
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_(close
                ? "commands.shadowslave.gate.closed" : "commands.shadowslave.gate.broken",
                g.id), true);
        return 1;
    }

    private static int tp(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The calling player is resolved before the gate lookup.
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_81375_();
        Gate g = find(ctx);
        if (g == null) return 0;
        // Teleports next to the gate without entering it.
        var level = sp.f_8924_.m_129880_(g.dim);
        // If the gate's dimension yields no level, the command returns 0 without any message.
        if (level == null) return 0;
        // The target is the centre of the block three east of the gate, facing west (yaw 90) back
        // toward it.
        sp.m_8999_(level, g.pos.m_123341_() + 3.5, g.pos.m_123342_(), g.pos.m_123343_() + 0.5, 90, 0);
        return 1;
    }

    private static int enter(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_81375_();
        Gate g = find(ctx);
        if (g == null) return 0;
        // All entry handling is left to Gates.enter, so this command returns 1 whether or not that
        // call changes anything.
        Gates.enter(sp, g);
        return 1;
    }
}
