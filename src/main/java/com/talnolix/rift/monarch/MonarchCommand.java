/*
 * Registers /monarch and routes its subcommands to MonarchCovenant and MonarchSpawner. status
 * reports the caller's claims and minimum rank, visit and summon ask the spawner for a visit, and
 * reset clears a target's claims and spawn timer. Handlers return 1 on success and 0 after sending
 * an error message.
 */
package com.talnolix.rift.monarch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.dream.DreamRealm;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The covenant's command surface. */
public final class MonarchCommand {

    private MonarchCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Every subcommand except status sits behind the same level-2 permission check.
        d.register(Commands.m_82127_("monarch")
                .then(Commands.m_82127_("status")
                        .executes(c -> status(c.getSource().m_81375_(), c.getSource())))
                .then(Commands.m_82127_("visit").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("monarch", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(Monarch.values()).map(m -> m.key), b))
                                .executes(c -> visit(c.getSource(), StringArgumentType.getString(c, "monarch")))))
                .then(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                        .executes(c -> summon(c.getSource())))
                .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    ServerPlayer t = EntityArgument.m_91474_(c, "player");
                                    // Both pieces of per-player Monarch state are cleared
                                    // together.
                                    MonarchCovenant.resetClaims(t);
                                    MonarchSpawner.resetTimer(t);
                                    // This feedback passes true, while the status lines pass
                                    // false.
                                    c.getSource().m_288197_(() -> Component.m_237110_(
                                            "commands.ssriftbound.monarch.reset", t.m_5446_()), true);
                                    return 1;
                                }))));
    }

    /**
     * Sends a header, then one met or unmet line per Monarch in declaration order, then the
     * covenant's minimum rank; it always returns 1.
     */
    private static int status(ServerPlayer p, CommandSourceStack src) {
        src.m_288197_(() -> Component.m_237115_("commands.ssriftbound.monarch.status.head"), false);
        for (Monarch m : Monarch.values()) {
            // Kept in a local because the message lambda can only capture an effectively final
            // value.
            boolean done = MonarchCovenant.hasClaimed(p, m);
            src.m_288197_(() -> Component.m_237110_(
                    done ? "commands.ssriftbound.monarch.status.met"
                            : "commands.ssriftbound.monarch.status.unmet",
                    Component.m_237115_("entity.ssriftbound." + m.key + "_monarch")), false);
        }
        src.m_288197_(() -> Component.m_237110_("commands.ssriftbound.monarch.status.rank",
                Component.m_237115_(MonarchCovenant.minRank().translationKey())), false);
        return 1;
    }

    private static int visit(CommandSourceStack src, String key)
            throws CommandSyntaxException {
        // The key is checked before any player lookup; an unknown key is echoed back in the error,
        // and the command returns 0.
        Monarch m = Monarch.byKey(key);
        if (m == null) {
            src.m_81352_(Component.m_237110_("commands.ssriftbound.monarch.unknown", key));
            return 0;
        }
        ServerPlayer p = src.m_81375_();
        // A null result from the spawner means no place was found for the visit.
        if (MonarchSpawner.visit(p, m) == null) {
            src.m_81352_(Component.m_237115_("commands.ssriftbound.monarch.nospot"));
            return 0;
        }
        return 1;
    }

    private static int summon(CommandSourceStack src)
            throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        // Unlike visit, summon requires the caller to be in the dream realm and takes no Monarch
        // argument.
        if (!DreamRealm.isInDream(p)) {
            src.m_81352_(Component.m_237115_("commands.ssriftbound.monarch.not_in_dream"));
            return 0;
        }
        // Passes null where visit passes the chosen Monarch.
        if (MonarchSpawner.visit(p, null) == null) {
            src.m_81352_(Component.m_237115_("commands.ssriftbound.monarch.nospot"));
            return 0;
        }
        return 1;
    }
}
