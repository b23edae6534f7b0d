/*
 * Gives operators two "ss" commands. "perf" samples the server tick time over a number of seconds,
 * then sends a table to the caller and writes it to a file. "migrate" runs check(), which lists
 * southern and dream-realm structures that are still missing from a world and, with apply, builds
 * the southern ones. The sampler keeps its state in static fields shared by perf() and the tick
 * handler, and the sampling field also blocks a second run while one is in progress.
 */
package com.talnolix.balance;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.command.AdminCommands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Сэмплер производительности и проверка сохранений прошлых версий.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Upkeep {
    private Upkeep() {}

    /* ---------- сэмплер ---------- */

    private static CommandSourceStack sampling;
    /**
     * Ticks left to sample; samples, sum and worst hold the running count, total and maximum in
     * milliseconds.
     */
    private static int sampleLeft;
    private static int samples;
    private static double sum;
    private static double worst;

    static int perf(CommandSourceStack src, int seconds) {
        // Returns 0 while a run is in progress, so only one caller samples at a time.
        if (sampling != null) return 0;
        sampling = src;
        // Counts server ticks: the default 30 seconds is 600 ticks, and the command caps the
        // argument at 1 to 600 seconds.
        sampleLeft = seconds * 20;
        samples = 0; sum = 0; worst = 0;
        src.m_288197_(() -> Component.m_237113_(
                "Sampling the server for " + seconds + " seconds..."), false);
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (sampling == null || event.phase != TickEvent.Phase.END) return;
        // f_129748_ — времена последних тиков сервера в наносекундах
        MinecraftServer server = event.getServer();
        long[] times = server.f_129748_;
        // Reads the ring-buffer slot for the current tick count and converts it to milliseconds,
        // so 12000000 ns is 12.0 ms.
        double ms = times[server.m_129921_() % times.length] / 1_000_000.0;
        sum += ms; worst = Math.max(worst, ms); samples++;
        if (--sampleLeft > 0) return;

        // Math.max(1, samples) guards against division by zero, although every run that reaches
        // this point has added at least one sample.
        List<String> rows = report(server, sum / Math.max(1, samples), worst);
        for (String r : rows) sampling.m_288197_(() -> Component.m_237113_(r), false);
        try {
            // Written to perf-report.md in the working directory; write errors are swallowed, so
            // the chat report still stands.
            Files.writeString(Path.of("perf-report.md"),
                    "# Shadow Slave performance sample\n\n" + String.join("\n", rows) + "\n");
        } catch (Exception ignored) {}
        // Cleared last, which lets perf() accept a new run.
        sampling = null;
    }

    /**
     * Maps a report label to an entity tag; the LinkedHashMap keeps the checks in insertion order.
     */
    static final Map<String, String> TAGS = new LinkedHashMap<>();
    static {
        TAGS.put("southern creatures", "shadowslave_south_mob");
        TAGS.put("southern soldiers", "shadowslave_south_soldier");
        TAGS.put("refugees", "shadowslave_south_civilian");
        TAGS.put("war soldiers", "shadowslave_war_soldier");
        TAGS.put("the war's Host", "shadowslave_war_host");
        TAGS.put("Kingdom creatures", "shadowslave_kingdom_mob");
        TAGS.put("standing NPCs", "shadowslave_npc");
    }

    static List<String> report(MinecraftServer server, double mean, double worst) {
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT,
                "Mean tick: %.1f ms, worst: %.1f ms (a tick has 50 ms; under 50 keeps 20 ticks a second)",
                mean, worst));
        out.add("");
        out.add("| World | Loaded chunks | Entities | Players |");
        out.add("| --- | --- | --- | --- |");
        // A TreeMap prints the labels alphabetically. An entity carrying several of these tags is
        // counted under each label.
        Map<String, Integer> tagged = new TreeMap<>();
        for (ServerLevel l : server.m_129785_()) {
            int n = 0;
            for (Entity e : l.m_8583_()) {
                n++;
                for (Map.Entry<String, String> t : TAGS.entrySet())
                    if (e.m_19880_().contains(t.getValue()))
                        tagged.merge(t.getKey(), 1, Integer::sum);
            }
            // One markdown row per level: its id, the count from m_7726_().m_8482_(), the entities
            // counted by the loop, and m_6907_().size().
            out.add("| " + l.m_46472_().m_135782_() + " | " + l.m_7726_().m_8482_()
                    + " | " + n + " | " + l.m_6907_().size() + " |");
        }
        out.add("");
        // Example output: {refugees=3, southern soldiers=2}.
        out.add("The mod's own: " + (tagged.isEmpty() ? "none about" : tagged.toString()));
        return out;
    }

    /* ---------- upgrade ---------- */

    /** Перечисляет, чего не хватает миру из старой версии; при apply
     *  дособирает недостающие постройки юга. */
    public static List<String> check(MinecraftServer server, boolean apply) {
        List<String> out = new ArrayList<>();
        // Loads the southern data first, so the post lookups below see it.
        com.talnolix.south.SouthernQuadrant.Data.get(server);
        if (com.talnolix.npc.Npcs.post(server, "south_harbour_master") == null) {
            out.add("- The southern harbour (2.6) isn't built yet."
                    + (apply ? " Built now." : " It's built when someone comes near the spawn."));
            if (apply) com.talnolix.south.SouthernQuadrant.buildHarbour(server);
        }
        // Falcon Scott is checked only once SouthernQuadrant.level returns a level.
        if (com.talnolix.south.SouthernQuadrant.level(server) != null
                && com.talnolix.npc.Npcs.post(server, "south_captain") == null) {
            out.add("- Falcon Scott (2.6) isn't built yet."
                    + (apply ? " Built now." : " It's built on the first crossing."));
            if (apply) com.talnolix.south.SouthernQuadrant.ensureBuilt(server);
        }
        // Загружаем измерение сна и данные доменов перед проверкой дворов.
        server.m_129880_(com.talnolix.dream.DreamDimensions.DREAM_REALM);
        com.talnolix.domain.Domains.Data.get(server);
        // Courts are only reported here; apply builds none of them.
        for (com.talnolix.domain.Domains.Court c : com.talnolix.domain.Domains.COURTS)
            if (com.talnolix.domain.Domains.court(server, c.domain()) == null)
                out.add("- The " + c.domain() + " court (2.7) isn't built yet."
                        + " It's built when someone comes near its region's arrival"
                        + " (its land must exist first).");

        // This line is always added, so a size of 1 means no earlier item was found.
        out.add("- Old ids (dead_lights and the rest) are remapped as worlds load, as before; nothing to do.");
        if (out.size() == 1) out.add(0, "Nothing an old save is missing.");
        // Inserting at index 0 after the "Nothing" line puts the header first: header, "Nothing an
        // old save is missing.", then the old-ids line.
        out.add(0, (apply ? "Upgrading this world:" : "What this world still lacks or carries from older versions:"));
        return out;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("perf")
                        .executes(ctx -> perf(ctx.getSource(), 30))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 600))
                                .executes(ctx -> perf(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "seconds")))))
                .then(Commands.m_82127_("migrate")
                        .then(Commands.m_82127_("check").executes(ctx -> {
                            for (String s : check(ctx.getSource().m_81377_(), false))
                                ctx.getSource().m_288197_(() -> Component.m_237113_(s), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("apply").executes(ctx -> {
                            // apply passes true as the feedback's second argument, where check
                            // passes false.
                            for (String s : check(ctx.getSource().m_81377_(), true))
                                ctx.getSource().m_288197_(() -> Component.m_237113_(s), true);
                            return 1;
                        }))));
    }
}
