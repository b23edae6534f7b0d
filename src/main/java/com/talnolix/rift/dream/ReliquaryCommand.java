/*
 * Builds the /reliquary command tree. Status and enter act on the calling player taken from
 * m_81375_, and the admin branch, behind m_6761_(2), writes the override fields of ReliquaryData
 * or clears a player's cooldown. Handlers return 1, except enter, which returns 0 when
 * ReliquaryGate.tryEnter refuses and then sends the reason built by describe. Admin open and close
 * each zero the opposite override before setting their own, then mark the data with m_77762_.
 */
package com.talnolix.rift.dream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.dream.DreamRealm;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** {@code /reliquary} - player-facing status + entry, plus an admin block. */
public final class ReliquaryCommand {

    private ReliquaryCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Without an argument, admin open passes ReliquaryGate.days(72000), which is 3 because
        // 72000 ticks is exactly three 24000-tick days; the days argument accepts 1 to 365.
        d.register(Commands.m_82127_("reliquary")
                .then(Commands.m_82127_("status")
                        .executes(c -> status(c.getSource().m_81375_())))
                .then(Commands.m_82127_("enter")
                        .executes(c -> enter(c.getSource().m_81375_())))
                .then(Commands.m_82127_("admin")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("open")
                                .executes(c -> open(c.getSource(), ReliquaryGate.days(72000)))
                                .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 365))
                                        .executes(c -> open(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "days")))))
                        .then(Commands.m_82127_("close")
                                .executes(c -> close(c.getSource())))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> reset(c.getSource(),
                                                EntityArgument.m_91474_(c, "player")))))));
    }

    private static int enter(ServerPlayer p) {
        ReliquaryGate.Result r = ReliquaryGate.tryEnter(p);
        // Only failures send a message here, because on success tryEnter has already sent its own
        // title, chat line and sound.
        if (r != ReliquaryGate.Result.OK) {
            p.m_213846_(ReliquaryGate.describe(r, p));
        }
        return r == ReliquaryGate.Result.OK ? 1 : 0;
    }

    private static int status(ServerPlayer p) {
        MinecraftServer s = p.m_20194_();
        boolean open = ReliquaryGate.isOpen(s);
        // Remaining time goes through days(), which rounds up, so an open window with 100 ticks
        // left reads as 1 day.
        p.m_213846_(open
                ? Component.m_237110_("ssriftbound.gate.status.open",
                        ReliquaryGate.days(ReliquaryGate.ticksOpenLeft(s))).m_130940_(ChatFormatting.GOLD)
                : Component.m_237110_("ssriftbound.gate.status.closed",
                        ReliquaryGate.days(ReliquaryGate.ticksUntilOpen(s))).m_130940_(ChatFormatting.GRAY));
        p.m_213846_(Component.m_237110_("ssriftbound.gate.status.rank",
                Component.m_237115_(ReliquaryGate.minRank().translationKey()),
                Component.m_237115_(ReliquaryGate.rankOk(p) ? "ssriftbound.gate.yes" : "ssriftbound.gate.no"))
                .m_130940_(ChatFormatting.GRAY));
        // cooldownLeft is 0 when the player has no stored entry time or the cooldown has run out,
        // and that selects the ready line.
        long cd = ReliquaryGate.cooldownLeft(p);
        p.m_213846_((cd > 0
                ? Component.m_237110_("ssriftbound.gate.status.cooldown", ReliquaryGate.days(cd))
                : Component.m_237115_("ssriftbound.gate.status.ready"))
                .m_130940_(ChatFormatting.GRAY));
        // This mirrors the NOT_IN_DREAM check of tryEnter, shown only while the gate is open.
        if (open && !DreamRealm.isInDream(p)) {
            p.m_213846_(Component.m_237115_("ssriftbound.gate.fail.not_in_dream")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return 1;
    }

    private static int open(CommandSourceStack src, int days) {
        MinecraftServer s = src.m_81377_();
        ReliquaryData d = ReliquaryData.get(s);
        // isOpen tests forcedClosedUntil first, so an earlier admin close would keep winning
        // unless it is zeroed here. For example, 2 days at game time 10,000 sets forcedOpenUntil
        // to 10,000 + 48,000 = 58,000.
        d.forcedClosedUntil = 0;
        // days is an int multiplied by the long DAY, so the product is long; 365 days gives
        // 8,760,000 ticks.
        d.forcedOpenUntil = ReliquaryGate.now(s) + days * ReliquaryGate.DAY;
        d.m_77762_();
        src.m_288197_(() -> Component.m_237110_("ssriftbound.gate.admin.open", days), true);
        return 1;
    }

    private static int close(CommandSourceStack src) {
        MinecraftServer s = src.m_81377_();
        ReliquaryData d = ReliquaryData.get(s);
        d.forcedOpenUntil = 0;
        // A forced close always lasts 30 days (720,000 ticks) from now. forcedOpenUntil is zeroed
        // so a longer open override cannot resume once the close ends.
        d.forcedClosedUntil = ReliquaryGate.now(s) + 30 * ReliquaryGate.DAY;
        d.m_77762_();
        src.m_288197_(() -> Component.m_237115_("ssriftbound.gate.admin.close"), true);
        return 1;
    }

    private static int reset(CommandSourceStack src, ServerPlayer target) {
        // Only the stored last-entry time is removed; rank and gate state are untouched.
        ReliquaryGate.resetCooldown(target);
        src.m_288197_(() -> Component.m_237110_("ssriftbound.gate.admin.reset", target.m_5446_()), true);
        return 1;
    }
}
