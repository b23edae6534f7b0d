/*
 * Registers the chat commands for skill trees each time the command-registration event fires. It
 * adds a bare /skills that sends an OpenScreenPacket, and a /riftbound skills tree whose leaves
 * call list, info, spend, respec, grant and reset, or hand off to MemoryCraft and SkillActives.
 * Tree ids come from SkillData, and per-player levels, points and purchases go through SkillState,
 * so the class holds no state beyond two suggestion providers. Each handler reports through say,
 * which returns 1, or fail, which returns 0, and that number becomes the command's result.
 */
package com.talnolix.rift.skill;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.net.OpenScreenPacket;
import com.talnolix.rift.net.RiftNet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Skill tree commands: a player tree that lists, inspects, spends and respecs, plus OP-only
 * grant and reset.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SkillCommands {

    private SkillCommands() {
    }

    /**
     * Suggests the ids of the currently loaded trees; SkillData is read on every call, so
     * suggestions follow the latest reload.
     */
    private static final SuggestionProvider<CommandSourceStack> TREES = (c, b) ->
            SharedSuggestionProvider.m_82981_(SkillData.all().stream().map(SkillTree::id), b);

    /**
     * Suggests node ids for the tree already typed into the tree argument; an unknown tree gives
     * an empty suggestion set rather than an error.
     */
    private static final SuggestionProvider<CommandSourceStack> NODES = (c, b) -> {
        SkillTree t = SkillData.get(StringArgumentType.getString(c, "tree"));
        return t == null ? b.buildFuture()
                : SharedSuggestionProvider.m_82981_(t.nodes().stream().map(SkillTree.Node::id), b);
    };

    /**
     * Both the top-level skills literal and the screen subcommand send the same
     * OpenScreenPacket(0) to the executing source's player.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // /skills opens the tree screen directly.
        e.getDispatcher().register(Commands.m_82127_("skills")
                .executes(c -> {
                    RiftNet.sendTo(c.getSource().m_81375_(),
                            new OpenScreenPacket(0));
                    return 1;
                }));

        // Bare /riftbound skills and /riftbound skills list both run list. The grant and reset
        // nodes below carry a requires check at level 3 on the source, so sources failing it
        // cannot run them. Reset has two executes: without a tree it passes null to clear every
        // tree, and with one it passes that id.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("skills")
                        // List every tree with your levels and points.
                        .executes(c -> list(c.getSource()))
                        .then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
                        // Open the tree screen.
                        .then(Commands.m_82127_("screen").executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            RiftNet.sendTo(p, new OpenScreenPacket(0));
                            return 1;
                        }))
                        .then(Commands.m_82127_("craft")
                                // Memory Craft.
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    // The outcome of MemoryCraft.use is not inspected, so this
                                    // command always reports 1; the same holds for use and next
                                    // below.
                                    MemoryCraft.use(p);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("use")
                                // Use the selected active ability.
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    SkillActives.use(p);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("next")
                                // Cycle to the next active ability.
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    // Passes a step of 1 to SkillActives.cycle.
                                    SkillActives.cycle(p, 1);
                                    return 1;
                                }))
                        // Details for one tree.
                        .then(Commands.m_82127_("info")
                                .then(Commands.m_82129_("tree", StringArgumentType.word()).suggests(TREES)
                                        .executes(c -> info(c.getSource(),
                                                StringArgumentType.getString(c, "tree")))))
                        // Spend one point.
                        .then(Commands.m_82127_("spend")
                                .then(Commands.m_82129_("tree", StringArgumentType.word()).suggests(TREES)
                                        .then(Commands.m_82129_("node", StringArgumentType.word()).suggests(NODES)
                                                .executes(c -> spend(c.getSource(),
                                                        StringArgumentType.getString(c, "tree"),
                                                        StringArgumentType.getString(c, "node"))))))
                        // Forget everything in one tree and hand the points back.
                        .then(Commands.m_82127_("respec")
                                .then(Commands.m_82129_("tree", StringArgumentType.word()).suggests(TREES)
                                        .executes(c -> respec(c.getSource(),
                                                StringArgumentType.getString(c, "tree")))))
                        // --- OP-only ---
                        .then(Commands.m_82127_("grant").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("tree", StringArgumentType.word()).suggests(TREES)
                                                .then(Commands.m_82129_("xp", IntegerArgumentType.integer(1))
                                                        .executes(c -> grant(c.getSource(),
                                                                EntityArgument.m_91474_(c, "player"),
                                                                StringArgumentType.getString(c, "tree"),
                                                                IntegerArgumentType.getInteger(c, "xp")))))))
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> reset(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"), null))
                                        .then(Commands.m_82129_("tree", StringArgumentType.word()).suggests(TREES)
                                                .executes(c -> reset(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "tree"))))))));
    }

    /**
     * Sends the text in the given colour to the source, building the component inside a supplier,
     * and returns 1 so a handler can end with return say(...).
     */
    private static int say(CommandSourceStack s, String text, ChatFormatting color) {
        s.m_288197_(() -> Component.m_237113_(text).m_130940_(color), false);
        return 1;
    }

    /**
     * Sends the text through m_81352_ with no colour set here, and returns 0 so the command
     * reports no success.
     */
    private static int fail(CommandSourceStack s, String text) {
        s.m_81352_(Component.m_237113_(text));
        return 0;
    }

    /**
     * Prints a gold header, then one gray line per tree in SkillData order with the player's
     * level, progress toward the next level and unspent points. Example: 340 XP at level 3 of 10
     * prints 340/ followed by t.xpFor(4) and xp; at level 10 of 10 it prints max instead.
     */
    private static int list(CommandSourceStack s) {
        ServerPlayer p;
        try {
            p = s.m_81375_();
        } catch (Exception ex) {
            return fail(s, "Players only.");
        }
        // Checked before the header, so an empty registry gives a failure result of 0 instead of a
        // header with nothing under it.
        if (SkillData.all().isEmpty()) {
            return fail(s, "No skill trees are loaded.");
        }
        say(s, "Skill trees (press K to open the screen):", ChatFormatting.GOLD);
        for (SkillTree t : SkillData.all()) {
            long xp = SkillState.xp(p, t);
            int lvl = SkillState.level(p, t);
            // Because lvl is below maxLevel on this branch, xpFor is only ever asked for levels up
            // to maxLevel.
            String next = lvl >= t.maxLevel() ? "max" : xp + "/" + t.xpFor(lvl + 1) + " xp";
            say(s, " " + t.id() + ": " + t.name() + ", level " + lvl + "/" + t.maxLevel()
                    + " (" + next + "), " + SkillState.available(p, t) + " point(s) to spend",
                    ChatFormatting.GRAY);
        }
        return 1;
    }

    /**
     * Shows one tree: a gold header with the description appended only when it is non-empty, the
     * player's level and points, then one line per node in t.nodes() order.
     */
    private static int info(CommandSourceStack s, String treeId) {
        ServerPlayer p;
        try {
            p = s.m_81375_();
        } catch (Exception ex) {
            return fail(s, "Players only.");
        }
        SkillTree t = SkillData.get(treeId);
        if (t == null) {
            return fail(s, "No such tree: " + treeId);
        }
        say(s, t.name() + (t.desc().isEmpty() ? "" : ": " + t.desc()), ChatFormatting.GOLD);
        say(s, " Level " + SkillState.level(p, t) + "/" + t.maxLevel() + ", "
                + SkillState.available(p, t) + " point(s) to spend", ChatFormatting.GRAY);
        for (SkillTree.Node n : t.nodes()) {
            int lvl = SkillState.nodeLevel(p, t.id(), n.id());
            // Prerequisite ids are joined with commas, e.g. requires [a, b] gives (needs a, b); a
            // node with no requirements gets no suffix.
            String req = n.requires().isEmpty() ? ""
                    : " (needs " + String.join(", ", n.requires()) + ")";
            // A node the player holds at least one level in prints green, any other node gray.
            say(s, " " + n.id() + " " + lvl + "/" + n.maxLevel() + ", cost " + n.cost()
                    + req + ": " + n.desc(), lvl > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY);
        }
        return 1;
    }

    /**
     * The purchase rules live in SkillState.buy; this method resolves the player and tree, relays
     * buy's error text, and on success looks the node up again to report its new level.
     */
    private static int spend(CommandSourceStack s, String treeId, String nodeId) {
        ServerPlayer p;
        try {
            p = s.m_81375_();
        } catch (Exception ex) {
            return fail(s, "Players only.");
        }
        SkillTree t = SkillData.get(treeId);
        if (t == null) {
            return fail(s, "No such tree: " + treeId);
        }
        // A non-null result from buy is shown word for word as the failure message.
        String err = SkillState.buy(p, t, nodeId);
        if (err != null) {
            return fail(s, err);
        }
        // The level is read after the purchase, so buying the second rank of a five-rank node
        // prints 2/5.
        return say(s, "Learned " + t.node(nodeId).name() + " ("
                + SkillState.nodeLevel(p, treeId, nodeId) + "/" + t.node(nodeId).maxLevel() + ").",
                ChatFormatting.GREEN);
    }

    /**
     * The config check runs before the tree lookup, so with respec off a player failing the level
     * 3 check gets the disabled message even for an unknown tree id; a source that passes the
     * check ignores the switch.
     */
    private static int respec(CommandSourceStack s, String treeId) {
        ServerPlayer p;
        try {
            p = s.m_81375_();
        } catch (Exception ex) {
            return fail(s, "Players only.");
        }
        if (!RiftConfig.SKILLS_RESPEC.get() && !s.m_6761_(3)) {
            return fail(s, "Respeccing is turned off on this server.");
        }
        SkillTree t = SkillData.get(treeId);
        if (t == null) {
            return fail(s, "No such tree: " + treeId);
        }
        SkillState.respec(p, t);
        return say(s, "Every point in " + t.name() + " is back in your pool.", ChatFormatting.GREEN);
    }

    /**
     * Acts on the target from the player argument, so the source need not be a player; the
     * argument type guarantees xp is at least 1. The amount goes to SkillState.addRaw, not to the
     * award call the kill handler uses.
     */
    private static int grant(CommandSourceStack s, ServerPlayer target, String treeId, int xp) {
        SkillTree t = SkillData.get(treeId);
        if (t == null) {
            return fail(s, "No such tree: " + treeId);
        }
        SkillState.addRaw(target, t, xp);
        return say(s, "Gave " + target.m_7755_().getString() + " " + xp + " " + t.name() + " XP.",
                ChatFormatting.GREEN);
    }

    /**
     * A null treeId clears every loaded tree; otherwise only trees whose id equals treeId are
     * cleared.
     */
    private static int reset(CommandSourceStack s, ServerPlayer target, String treeId) {
        for (SkillTree t : SkillData.all()) {
            if (treeId == null || t.id().equals(treeId)) {
                SkillState.clear(target, t);
            }
        }
        return say(s, "Reset " + (treeId == null ? "every tree" : treeId) + " for "
                + target.m_7755_().getString() + ".", ChatFormatting.GREEN);
    }
}
