package com.talnolix.rung;

import com.talnolix.command.AdminCommands;
import com.talnolix.gathering.Gathering;
import com.talnolix.keys.Keys;
import com.talnolix.party.Parties;
import com.talnolix.seventh.Ending;
import com.talnolix.seventh.SeventhNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * THE SEVENTH DOOR - the capstone as a <b>door you can see</b>.
 *
 * {@code /door} lists the readiness checks for the seventh nightmare,
 * {@code /door open} tries to open it through {@link SeventhNightmare#tryOpen},
 * and {@code /ss seventh} holds the admin commands. The checks only read
 * state; they consume nothing.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SeventhDoor {

    private SeventhDoor() {}

    /** Largest online party the door accepts. */
    public static final int MAX_GROUP = 10;

    /** Number of keys in total, the seventh included. */
    public static final int KEYS = 7;

    /** Keys a rank is worth: one per rank above sleeper, at most six. */
    public static int keys(SoulData data) {
        // Ranks at or below SLEEPER give zero; e.g. three ranks above SLEEPER gives 3, and
        // anything past six is capped at 6.
        int n = Math.max(0, data.getRank().ordinal() - Rank.SLEEPER.ordinal());
        return Math.min(6, n);
    }

    /** One readiness line: met or not, and how. */
    public record Check(boolean ok, Component line) {}

    /**
     * The readiness lines {@code /door} shows: rank, keys, the seventh key,
     * group size, group ranks and lanterns.
     */
    public static List<Check> check(ServerPlayer sp) {
        List<Check> out = new ArrayList<>();
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A player without soul data is treated as NONE, so the rank check fails instead of
        // throwing.
        Rank rank = data == null ? Rank.NONE : data.getRank();
        boolean divine = rank.atLeast(Rank.DIVINE);
        out.add(new Check(divine, Component.m_237110_(
                "rung.shadowslave.ready.rank",
                Component.m_237115_(rank.translationKey()))));

        // Keys one to six held by the player.
        int keys = 0;
        // Counts keys one to six one by one, so the number shown is how many are held, not the
        // highest.
        for (int n = 1; n <= 6; n++) {
            if (Keys.has(sp, n)) {
                keys++;
            }
        }
        // The patron wording is only a different line for untethered players; the rule stays six
        // keys.
        out.add(new Check(keys >= 6, Component.m_237110_(
                Untethered.is(sp) ? "rung.shadowslave.ready.keys_patron"
                        : "rung.shadowslave.ready.keys", keys, 6)));

        // The seventh key.
        out.add(new Check(Keys.has(sp, Keys.KEEPER), Component.m_237115_(
                "rung.shadowslave.ready.keeper")));

        // The online party must hold one to MAX_GROUP players.
        List<ServerPlayer> group = Parties.online(sp);
        // The lower bound fails when the online party list is empty, e.g. if it need not include
        // the caller.
        boolean groupOk = group.size() >= 1 && group.size() <= MAX_GROUP;
        out.add(new Check(groupOk, Component.m_237110_(
                "rung.shadowslave.ready.group", group.size(), MAX_GROUP)));

        // Every party member must be divine; shown only for parties of more than one.
        int notDivine = 0;
        for (ServerPlayer m : group) {
            // Members with no soul data count as not divine.
            if (!SoulDataHelper.get(m).map(d -> d.getRank().atLeast(Rank.DIVINE)).orElse(false)) {
                notDivine++;
            }
        }
        // A lone player is already covered by the rank check, so the line is skipped and the check
        // total shrinks by one.
        if (group.size() > 1) {
            out.add(new Check(notDivine == 0, Component.m_237110_(
                    "rung.shadowslave.ready.group_divine", group.size() - notDivine, group.size())));
        }

        // Lanterns lit on the server, out of seven.
        int lit = Gathering.lanterns(sp.f_8924_);
        // Server-wide, not per party: every player sees the same lantern count.
        out.add(new Check(lit >= Gathering.LANTERNS, Component.m_237110_(
                "rung.shadowslave.ready.lanterns", lit, Gathering.LANTERNS)));

        return out;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("door").executes(ctx -> {
            // Throws a command error for non-player sources, so only players can run /door.
            ServerPlayer sp = ctx.getSource().m_81375_();
            sp.m_213846_(Component.m_237115_("rung.shadowslave.ready.header")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            int ok = 0;
            List<Check> checks = check(sp);
            // The footer tallies passed checks against checks.size(), which is five solo and six
            // in a party.
            for (Check c : checks) {
                if (c.ok()) {
                    ok++;
                }
                sp.m_213846_(
                        Component.m_237113_(c.ok() ? "  \u2714 " : "  \u2718 ")
                                .m_130940_(c.ok() ? ChatFormatting.GREEN : ChatFormatting.RED)
                                .m_7220_(c.line().m_6881_().m_130940_(ChatFormatting.WHITE)));
            }
            sp.m_213846_(Component.m_237110_("rung.shadowslave.ready.footer_open",
                    ok, checks.size()).m_130940_(ChatFormatting.GRAY));
            // Viewing the checks sets the flag whether or not any pass.
            Ladder.story(sp, "ready");
            return 1;
        }).then(
                // /door open tries to open the seventh nightmare.
                Commands.m_82127_("open").executes(ctx ->
                        SeventhNightmare.tryOpen(ctx.getSource().m_81375_()))));

        AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("seventh")
                                .then(Commands.m_82127_("status").executes(ctx -> {
                                    Ending.Data d = Ending.Data.get(ctx.getSource().m_81377_());
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                            "seventh.shadowslave.status", SeventhNightmare.runs().size(),
                                            d.wins,
                                            d.first.isEmpty() ? "-" : String.join(", ", d.first)), false);
                                    return 1;
                                }))
                                .then(Commands.m_82127_("reset")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                                            ServerPlayer t = EntityArgument.m_91474_(ctx, "player");
                                            // Only clears failedAt; the rest of the player's
                                            // record is kept.
                                            SeventhNightmare.record(t).m_128473_("failedAt");
                                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                    "seventh.shadowslave.reset", t.m_36316_().getName()), true);
                                            return 1;
                                        })))
                                .then(Commands.m_82127_("stop").executes(ctx -> {
                                    SeventhNightmare.stopAll(ctx.getSource().m_81377_());
                                    return 1;
                                }))));
    }
}
