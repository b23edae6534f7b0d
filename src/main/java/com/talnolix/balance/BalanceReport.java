package com.talnolix.balance;

import com.talnolix.command.AdminCommands;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.creature.TierTable;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The balance sheet: every soul rank's creature counterpart, and how many hits apart they are. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BalanceReport {

    private BalanceReport() {}

    /** The creature rank a soul of this rank meets. */
    static CreatureRank meets(Rank r) {
        return switch (r) {
            // The three lowest soul ranks all face dormant creatures, and the top two both face
            // unholy ones.
            case NONE, ASPIRANT, SLEEPER -> CreatureRank.DORMANT;
            case AWAKENED -> CreatureRank.AWAKENED;
            case ASCENDED -> CreatureRank.FALLEN;
            case TRANSCENDENT -> CreatureRank.CORRUPTED;
            case SUPREME -> CreatureRank.GREAT;
            case SACRED -> CreatureRank.CURSED;
            case DIVINE, GODSLAYER -> CreatureRank.UNHOLY;
        };
    }

    /** A typical creature's damage at x1. */
    static final double BASE_DAMAGE = 4.0;
    /** A typical creature's health at x1. */
    static final double BASE_HEALTH = 30.0;

    /**
     * One table: each soul rank's health and damage bonus, the creature rank it meets, that rank's
     * multipliers, and the hits each side needs to kill the other.
     */
    public static List<String> rows() {
        List<String> rows = new ArrayList<>();
        rows.add("| Soul rank | Health | Damage bonus | Meets | Its health (x) | Its damage (x)"
                + " | Its armour bonus | Hits to kill it* | Its hits to kill you* |");
        rows.add("| --- | --- | --- | --- | --- | --- | --- | --- | --- |");
        TierTable tiers = Creatures.tiers();
        for (Rank r : Rank.values()) {
            // None and Aspirant are left out of the table, though meets still maps them.
            if (r == Rank.NONE || r == Rank.ASPIRANT) continue;
            // 20 is a player's base health; the bonus is read at a multiplier of 1.0.
            double maxHealth = 20.0 + SoulStats.healthBonus(r, 1.0);
            double dmg = SoulStats.damageBonus(r, 1.0);
            CreatureRank meets = meets(r);
            TierTable.RankStats cs = tiers.rank(meets);
            // 7 is a plain diamond sword's hit.
            double playerPerHit = 7.0 + dmg;
            // Math.max keeps the divisor at least 1. With 30 health at x2 and 7 + 3 per hit, 60 /
            // 10 gives 6 hits.
            int toKillThem = (int) Math.ceil(BASE_HEALTH * cs.health() / Math.max(1.0, playerPerHit));
            // 20 health against 4 damage at x1.5 is 20 / 6, rounded up to 4 hits.
            int toKillYou = (int) Math.ceil(maxHealth / Math.max(1.0, BASE_DAMAGE * cs.damage()));
            rows.add(String.format(Locale.ROOT,
                    "| %s | %.0f | +%.1f | %s | x%.1f | x%.1f | +%.0f | %d | %d |",
                    r.id(), maxHealth, dmg, meets.id(), cs.health(), cs.damage(), cs.armor(),
                    toKillThem, toKillYou));
        }
        rows.add("");
        rows.add("*Creature health and damage are multipliers on each creature's own numbers; the hit counts use a"
                + " typical creature (30 health, 4 damage at x1) against a plain diamond sword and no armour, Aspect"
                + " or Memories: a floor for comparing ranks, not a fight's real length.");
        // Prints 1024 when the cap was not raised, matching the fallback in HealthCap.cap.
        rows.add("Boss health cap: " + (HealthCap.raised() ? (int) HealthCap.cap() : 1024)
                + (HealthCap.raised() ? "" : " (the game's own cap couldn't be raised)"));
        return rows;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Needs permission level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("balance").executes(ctx -> report(ctx.getSource()))));
    }

    /** Prints the table and writes a markdown copy to balance-report.md in the working directory. */
    static int report(CommandSourceStack src) {
        List<String> rows = rows();
        for (String r : rows) src.m_288197_(() -> Component.m_237113_(r), false);
        try {
            // Overwrites any earlier copy; a write failure is swallowed and the command still
            // returns 1.
            Files.writeString(Path.of("balance-report.md"),
                    "# Shadow Slave balance sheet\n\n" + String.join("\n", rows) + "\n");
        } catch (Exception ignored) {
            // the in-game print above is the main view
        }
        return 1;
    }
}
