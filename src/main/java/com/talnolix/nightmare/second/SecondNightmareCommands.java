/*
 * Registers the "nightmare" command tree: leave and join for any player, plus permission-level-2
 * subcommands to start a run or raid, stop a raid, and list gates, seeds, runs and raids. Each
 * handler hands off to the nightmare classes and turns their boolean or list result into the
 * command's integer result: 1 or a line count on success, 0 on failure, usually with an error
 * message. When no tier is given the tier is 2, and when no number is given one is generated from
 * the executing player.
 */
package com.talnolix.nightmare.second;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.dream.DreamDimensions;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SecondNightmareCommands {

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        final CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // The tier argument is limited to 2..5 by the integer argument type, so lower or higher
        // tiers are rejected before start or raid runs, while number accepts any long, including
        // negative values.
        d.register(Commands.m_82127_("nightmare")
            .then(Commands.m_82127_("leave").executes(ctx -> {
                final ServerPlayer sp = ctx.getSource().m_81375_();
                // leave reports false when the player has nothing to leave; returning 0 marks the
                // command as failed.
                if (!SecondNightmare.leave(sp)) {
                    ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.nightmare.not_in"));
                    return 0;
                }
                return 1;
            }))
            .then(Commands.m_82127_("join").executes(ctx -> {
                // joins the most recent nightmare call
                if (!NightmareCall.joinLatest(ctx.getSource().m_81375_())) {
                    ctx.getSource().m_81352_(Component.m_237115_("second_nightmare.shadowslave.call.none"));
                    return 0;
                }
                return 1;
            }))
            .then(Commands.m_82127_("start")
                .requires(s -> s.m_6761_(2))
                .executes(ctx -> start(ctx.getSource(), 2,
                    ctx.getSource().m_81375_().m_217043_().m_188505_()))
                .then(Commands.m_82129_("number", LongArgumentType.longArg())
                    .executes(ctx -> start(ctx.getSource(), 2, LongArgumentType.getLong(ctx, "number"))))
                .then(Commands.m_82127_("tier")
                    .then(Commands.m_82129_("tier", IntegerArgumentType.integer(2, 5))
                        .executes(ctx -> start(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "tier"),
                            ctx.getSource().m_81375_().m_217043_().m_188505_()))
                        .then(Commands.m_82129_("number", LongArgumentType.longArg())
                            .executes(ctx -> start(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "tier"),
                                LongArgumentType.getLong(ctx, "number")))))))
            .then(Commands.m_82127_("gates").requires(s -> s.m_6761_(2))
                .executes(ctx -> list(ctx.getSource(),
                    OverworldGates.describe(ctx.getSource().m_81377_().m_129783_()))))
            .then(Commands.m_82127_("seeds").requires(s -> s.m_6761_(2))
                .executes(ctx -> {
                    // The dream dimension can be absent from the server's levels; in that case the
                    // command returns 0 without sending any message.
                    final ServerLevel dream = ctx.getSource().m_81377_()
                        .m_129880_(DreamDimensions.DREAM_REALM);
                    if (dream == null) return 0;
                    return list(ctx.getSource(), NightmareSeeds.describe(dream));
                }))
            .then(Commands.m_82127_("runs").requires(s -> s.m_6761_(2))
                .executes(ctx -> list(ctx.getSource(), SecondNightmare.describe(ctx.getSource().m_81377_()))))
            .then(Commands.m_82127_("raids").requires(s -> s.m_6761_(2))
                .executes(ctx -> list(ctx.getSource(), NightmareRaid.describe(ctx.getSource().m_81377_()))))
            .then(Commands.m_82127_("raid").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("start")
                    .executes(ctx -> raid(ctx.getSource(), 2,
                        ctx.getSource().m_81375_().m_217043_().m_188505_()))
                    .then(Commands.m_82129_("tier", IntegerArgumentType.integer(2, 5))
                        .executes(ctx -> raid(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "tier"),
                            ctx.getSource().m_81375_().m_217043_().m_188505_()))
                        .then(Commands.m_82129_("number", LongArgumentType.longArg())
                            .executes(ctx -> raid(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "tier"),
                                LongArgumentType.getLong(ctx, "number"))))))
                .then(Commands.m_82127_("stop").executes(ctx -> {
                    final ServerPlayer sp = ctx.getSource().m_81375_();
                    // stop fails when the player has no raid to stop, which is reported with the
                    // "no_raid" message.
                    if (!NightmareRaid.stop(sp)) {
                        ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.nightmare.no_raid"));
                        return 0;
                    }
                    return 1;
                }))));
    }

    /**
     * Refuses a player already in a run before anything else, then starts a run for that single
     * player with null and -1 as the last two arguments. Success feedback is sent only when start
     * reports true, with the second flag set so it is also broadcast.
     */
    private static int start(final CommandSourceStack src, final int tier, final long number)
            throws CommandSyntaxException {
        final ServerPlayer sp = src.m_81375_();
        if (SecondNightmare.inRun(sp)) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.nightmare.already"));
            return 0;
        }
        final boolean ok = SecondNightmare.start(List.of(sp), tier, number, null, -1);
        if (ok) src.m_288197_(() -> Component.m_237110_(
            "commands.shadowslave.nightmare.started", NightmareTiers.name(tier), number), true);
        return ok ? 1 : 0;
    }

    /**
     * Same guard as start, but NightmareRaid.begin takes the number before the tier, unlike
     * SecondNightmare.start; a false result yields "raid_failed" instead of silent failure.
     */
    private static int raid(final CommandSourceStack src, final int tier, final long number)
            throws CommandSyntaxException {
        final ServerPlayer sp = src.m_81375_();
        if (SecondNightmare.inRun(sp)) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.nightmare.already"));
            return 0;
        }
        if (!NightmareRaid.begin(sp, number, tier)) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.nightmare.raid_failed"));
            return 0;
        }
        src.m_288197_(() -> Component.m_237110_(
            "commands.shadowslave.nightmare.raid_started", NightmareTiers.name(tier), number), true);
        return 1;
    }

    /**
     * An empty list sends one "none" message and returns 0; otherwise each string becomes one
     * literal feedback line, not broadcast, and the line count is the result, so three gate slots
     * give 3.
     */
    private static int list(final CommandSourceStack src, final List<String> lines) {
        if (lines.isEmpty())
            src.m_288197_(() -> Component.m_237115_("commands.shadowslave.nightmare.none"), false);
        for (String l : lines)
            src.m_288197_(() -> Component.m_237113_(l), false);
        return lines.size();
    }

    /**
     * Private constructor, so the class only serves its static handlers.
     */
    private SecondNightmareCommands() {
    }
}
