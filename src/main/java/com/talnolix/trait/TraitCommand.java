/*
 * Registers admin subcommands under "/ss attributes" that read and change players' trait lists
 * directly, with no costs, shards or proximity checks. Each subcommand needs permission level 2.
 * list reports one player's traits (by default the player running the command). reroll, add and
 * clear act on a set of player targets. Each subcommand returns a count to the command system:
 * traits listed or players affected.
 */
package com.talnolix.trait;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.talnolix.command.AdminCommands;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ss attributes - admin commands to list, reroll, add or clear players' traits.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TraitCommand {
    private TraitCommand() {
    }

    /**
     * Thrown by the add subcommand when the given id has no trait definition, which aborts the
     * command before any player is changed.
     */
    private static final SimpleCommandExceptionType UNKNOWN =
            new SimpleCommandExceptionType(Component.m_237115_("commands.shadowslave.error.unknown_attribute"));

    /**
     * Runs on Forge's command-registration event and hands the dispatcher to register.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every branch sits under the "ss" literal and inherits the permission-level-2 requirement
        // checked on the root.
        AdminCommands.register(dispatcher,
                Commands.m_82127_("ss")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("attributes")
                                .then(Commands.m_82127_("list")
                                        .executes(ctx -> list(ctx.getSource(), ctx.getSource().m_81375_()))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                .executes(ctx -> list(ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "target")))))
                                .then(Commands.m_82127_("reroll")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> {
                                                    // Calls TraitEvents.grant once for each resolved
                                                    // player, then reports how many players were
                                                    // processed.
                                                    Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                                    for (ServerPlayer p : targets) {
                                                        TraitEvents.grant(p);
                                                    }
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237110_("commands.shadowslave.attributes.reroll", targets.size()), true);
                                                    return targets.size();
                                                })))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .then(Commands.m_82129_("attribute", ResourceLocationArgument.m_106984_())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider
                                                                .m_82957_(Traits.all().stream().map(TraitDef::id), b))
                                                        .executes(ctx -> {
                                                            ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "attribute");
                                                            // The id is checked before targets are resolved, so
                                                            // an unknown trait changes nobody and reports an
                                                            // error.
                                                            if (Traits.get(id) == null) {
                                                                throw UNKNOWN.create();
                                                            }
                                                            Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                                            for (ServerPlayer p : targets) {
                                                                SoulDataHelper.modify(p, d -> {
                                                                    // Skips players who already own the trait, so no
                                                                    // duplicates are added.
                                                                    if (!d.getTraits().contains(id)) {
                                                                        d.getTraits().add(id);
                                                                    }
                                                                });
                                                            }
                                                            ctx.getSource().m_288197_(
                                                                    () -> Component.m_237110_("commands.shadowslave.attributes.add",
                                                                            Traits.name(id), targets.size()), true);
                                                            // The count is of all targets, including those who
                                                            // already had the trait and were left unchanged.
                                                            return targets.size();
                                                        }))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> {
                                                    Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                                    for (ServerPlayer p : targets) {
                                                        // Delegates wiping to SoulData::clearTraits for each
                                                        // target inside a modify call.
                                                        SoulDataHelper.modify(p, SoulData::clearTraits);
                                                    }
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237110_("commands.shadowslave.attributes.clear", targets.size()), true);
                                                    return targets.size();
                                                })))));
    }

    private static int list(CommandSourceStack source, ServerPlayer target) {
        SoulData data = SoulDataHelper.get(target).orElse(null);
        // A player with no soul data makes the command report nothing and return 0.
        if (data == null) {
            return 0;
        }
        // An empty list is shown as the "none" translation instead of passing an empty list to
        // Traits.describe.
        Component names = data.getTraits().isEmpty()
                ? Component.m_237115_("soul_attribute.shadowslave.none")
                : Traits.describe(data.getTraits());
        // The final false means this message goes only to the command source and is not broadcast
        // to other admins.
        source.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.attributes.list", target.m_5446_(), names), false);
        return data.getTraits().size();
    }
}
