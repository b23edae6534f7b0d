/*
 * Registers the riftbound name command tree and a player tick hook, then routes each subcommand to
 * a small handler that resolves the calling player, checks the name id against TrueNameData and
 * NameState, and replies in chat. Handlers return 0 on any failure and 1 or a count on success,
 * which becomes the command result. Tab completion draws on every defined id, the caller's owned
 * ids, or their earned feats. The tick hook polls NameAwards.checkThird so the guaranteed award
 * can arrive without a boss kill.
 */
package com.talnolix.rift.story;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NameCommands {
    private NameCommands() {}

    /**
     * Offers every defined id whether owned or not; used by info and grant.
     */
    private static final SuggestionProvider<CommandSourceStack> ALL_IDS =
            (c, b) -> SharedSuggestionProvider.m_82981_(TrueNameData.ALL.stream().map(TrueNameData.Name::id), b);
    /** IDs of the dungeon feats this player has earned so far. */
    private static final SuggestionProvider<CommandSourceStack> FEAT_IDS = (c, b) -> {
        // If resolving the source as a player throws, an empty suggestion list is returned so
        // completion still works.
        try {
            return SharedSuggestionProvider.m_82970_(FeatNames.earned(c.getSource().m_81375_()), b);
        } catch (Exception e) {
            return b.buildFuture();
        }
    };
    /** IDs this player owns (used by bind/unbind suggestions). */
    private static final SuggestionProvider<CommandSourceStack> OWNED =
            (c, b) -> {
                // Same fallback as FEAT_IDS: an empty suggestion list instead of an exception.
                try {
                    return SharedSuggestionProvider.m_82970_(NameState.owned(c.getSource().m_81375_()), b);
                } catch (Exception e) {
                    return b.buildFuture();
                }
            };

    /** Periodic check for the guaranteed true-name. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs only in the END phase and only for server-side players; client player objects fail
        // the ServerPlayer test and are skipped.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // The remainder test passes only when the counter ends in 7 modulo 100, e.g. 7, 107, 207,
        // spreading the check across ticks.
        if (p.f_19797_ % 100 != 7) return;   // every 5s
        // checkThird returns early once its flag is set, so this polling grants the guaranteed
        // name at most once.
        NameAwards.checkThird(p);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Both a bare name and name list run list; info, bind and unbind each take a single word
        // id.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("name")
                        .executes(c -> list(c.getSource()))
                        .then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
                        .then(Commands.m_82127_("info")
                                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(ALL_IDS)
                                        .executes(c -> info(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("bind")
                                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(OWNED)
                                        .executes(c -> bind(c.getSource(), StringArgumentType.getString(c, "name")))))
                        .then(Commands.m_82127_("unbind")
                                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(OWNED)
                                        .executes(c -> unbind(c.getSource(), StringArgumentType.getString(c, "name")))))
                        // Dungeon feat names.
                        .then(Commands.m_82127_("feats")
                                .executes(c -> {
                                    // Non-player sources get 0 here rather than a thrown error.
                                    ServerPlayer p = player(c.getSource());
                                    return p == null ? 0 : FeatNames.list(p);
                                }))
                        .then(Commands.m_82127_("take")
                                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(FEAT_IDS)
                                        .executes(c -> {
                                            // The feat id is passed through unchecked;
                                            // FeatNames.take handles unknown ids.
                                            ServerPlayer p = player(c.getSource());
                                            return p == null ? 0 : FeatNames.take(p, StringArgumentType.getString(c, "name"));
                                        })))
                        // OP grant — omit the name for a random free one (triggers the bulletin + sound).
                        .then(Commands.m_82127_("grant").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> grant(c.getSource(), EntityArgument.m_91474_(c, "player"), null))
                                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(ALL_IDS)
                                                .executes(c -> grant(c.getSource(), EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "name"))))))
                        // OP reset — clear a player's names.
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> {
                                            // The target is resolved by EntityArgument, so this
                                            // path needs no player() fallback.
                                            ServerPlayer t = EntityArgument.m_91474_(c, "player");
                                            NameState.clear(t);
                                            // The success message goes to the source with the true
                                            // flag, unlike the failure message in grant.
                                            c.getSource().m_288197_(() -> Component.m_237110_(
                                                    "ssriftbound.truename.reset", t.m_7755_()), true);
                                            return 1;
                                        })))));
    }

    /** {@code name [(bound)]} — light purple with a gold marker if slotted, else grey. */
    private static Component entry(TrueNameData.Name n, boolean bound) {
        // Bound names are light purple with a gold suffix appended; unbound ones are plain grey.
        MutableComponent line = Component.m_237115_(n.nameKey())
                .m_130940_(bound ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY);
        if (bound) line.m_7220_(Component.m_237115_("ssriftbound.truename.bound").m_130940_(ChatFormatting.GOLD));
        return line;
    }

    private static void detail(ServerPlayer p, TrueNameData.Name n) {
        p.m_213846_(Component.m_237115_(n.nameKey())
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237115_(n.loreKey()).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        p.m_213846_(Component.m_237110_("ssriftbound.truename.buff", Component.m_237115_(n.buffKey()))
                .m_130940_(ChatFormatting.GREEN));
        p.m_213846_(Component.m_237110_("ssriftbound.truename.debuff", Component.m_237115_(n.debuffKey()))
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * Converting the exception to null lets every handler exit with 0 for a console or other
     * non-player source.
     */
    private static ServerPlayer player(CommandSourceStack s) {
        try { return s.m_81375_(); } catch (Exception e) { return null; }
    }

    private static int list(CommandSourceStack src) {
        // Header shows owned count over total defined, e.g. 1/12, followed by bound count over
        // slot count.
        ServerPlayer p = player(src); if (p == null) return 0;
        List<String> owned = NameState.owned(p);
        p.m_213846_(Component.m_237115_("ssriftbound.truename.header")
                .m_7220_(Component.m_237113_(" " + owned.size() + "/" + TrueNameData.ALL.size()))
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237110_("ssriftbound.truename.slots", NameState.bound(p).size(), NameState.slots(p))
                .m_130940_(ChatFormatting.GOLD));
        if (owned.isEmpty()) {
            p.m_213846_(Component.m_237115_("ssriftbound.truename.none").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // Iterating ALL keeps output in definition order and silently skips owned ids that no
        // longer match any defined name.
        for (TrueNameData.Name n : TrueNameData.ALL) {
            if (owned.contains(n.id())) {
                p.m_213846_(Component.m_237110_("ssriftbound.truename.line",
                        entry(n, NameState.isBound(p, n.id())),
                        Component.m_237113_(" (" + n.id() + ")").m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }
        // The result equals the owned count even if some owned ids were skipped above.
        return owned.size();
    }

    private static int info(CommandSourceStack src, String id) {
        // The lookup runs before the player check but is harmless when the player is null.
        ServerPlayer p = player(src); TrueNameData.Name n = TrueNameData.byId(id);
        if (p == null) return 0;
        if (n == null) { p.m_213846_(Component.m_237115_("ssriftbound.truename.unknown").m_130940_(ChatFormatting.RED)); return 0; }
        // Details are shown only for names the caller owns, not for any valid id.
        if (!NameState.owns(p, id)) { p.m_213846_(Component.m_237115_("ssriftbound.truename.not_owned").m_130940_(ChatFormatting.RED)); return 0; }
        detail(p, n);
        return 1;
    }

    private static int bind(CommandSourceStack src, String id) {
        ServerPlayer p = player(src); TrueNameData.Name n = TrueNameData.byId(id);
        if (p == null) return 0;
        if (n == null) { p.m_213846_(Component.m_237115_("ssriftbound.truename.unknown").m_130940_(ChatFormatting.RED)); return 0; }
        if (!NameState.owns(p, id)) { p.m_213846_(Component.m_237115_("ssriftbound.truename.not_owned").m_130940_(ChatFormatting.RED)); return 0; }
        // A false return from NameState.bind is reported as having no free slot.
        if (!NameState.bind(p, id)) { p.m_213846_(Component.m_237115_("ssriftbound.truename.noslot").m_130940_(ChatFormatting.GOLD)); return 0; }
        p.m_213846_(Component.m_237110_("ssriftbound.truename.bind.ok", Component.m_237115_(n.nameKey()))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int unbind(CommandSourceStack src, String id) {
        ServerPlayer p = player(src); TrueNameData.Name n = TrueNameData.byId(id);
        if (p == null) return 0;
        // An undefined id and a failed unbind share the same unknown message.
        if (n == null || !NameState.unbind(p, id)) {
            p.m_213846_(Component.m_237115_("ssriftbound.truename.unknown").m_130940_(ChatFormatting.RED));
            return 0;
        }
        p.m_213846_(Component.m_237110_("ssriftbound.truename.unbind.ok", Component.m_237115_(n.nameKey()))
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int grant(CommandSourceStack src, ServerPlayer t, String id) {
        // With no id, award uses no home key, so it picks from STORY names; it returns null when
        // the target already owns a name or none are free.
        if (id == null) {
            TrueNameData.Name n = NameAwards.award(t, null, false);
            // Failure feedback is sent with the false flag, so only the caller sees it.
            if (n == null) src.m_288197_(() -> Component.m_237115_("ssriftbound.truename.none_left"), false);
            return n == null ? 0 : 1;
        }
        // Errors below go to the source as failures, not to the target player.
        TrueNameData.Name n = TrueNameData.byId(id);
        if (n == null) { src.m_81352_(Component.m_237115_("ssriftbound.truename.unknown")); return 0; }
        // Passing the target's UUID means a name the target already holds does not count as taken.
        if (NameRegistry.takenByOther(src.m_81377_(), n.id(), t.m_20148_())) {
            src.m_81352_(Component.m_237110_("ssriftbound.truename.taken", Component.m_237115_(n.nameKey())));
            return 0;
        }
        // NameState.replace frees the target's old claim and claims this name for them.
        NameState.replace(t, n.id());      // replace whatever is held with exactly this one
        // Unlike award, this path skips the one-name check and registry claim in NameAwards.give;
        // announce then broadcasts the name and tries to bind it.
        NameAwards.announce(t, n, false);
        src.m_288197_(() -> Component.m_237110_("ssriftbound.truename.granted",
                Component.m_237115_(n.nameKey()), t.m_7755_()), true);
        return 1;
    }
}
