/*
 * Gives server operators one command that switches the frontier settings to a preset and saves the
 * config. The preset name picks a column index, and each value in that column is written to its
 * RiftConfig entry.
 */
package com.talnolix.rift;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /riftbound preset casual|standard|hardcore} writes a set of frontier config values at
 * once and saves the config.
 */
@Mod.EventBusSubscriber(modid = Riftbound.FORGE_MOD)
public final class RiftPresets {
    /**
     * The list order is the column order of every table in apply. Reordering it would give each
     * name another preset's values.
     */
    public static final List<String> NAMES = List.of("casual", "standard", "hardcore");

    private RiftPresets() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("preset")
                        .requires(s -> s.m_6761_(3))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(NAMES, b))
                                .executes(c -> apply(c.getSource(), StringArgumentType.getString(c, "name"))))));
    }

    /**
     * Generic helper so each typed literal picked from a table is passed to the matching
     * ConfigValue.
     */
    private static <T> void set(net.minecraftforge.common.ForgeConfigSpec.ConfigValue<T> v, T value) { v.set(value); }

    private static int apply(CommandSourceStack src, String name) {
        // The match is exact and case-sensitive. An unknown name sends an error and returns 0, so
        // the command fails and nothing is written.
        int i = NAMES.indexOf(name);
        if (i < 0) { src.m_81352_(Component.m_237113_("Unknown preset. Use casual, standard or hardcore.")); return 0; }
        //                              casual  standard  hardcore
        set(RiftConfig.SIEGE_CHANCE_PERCENT, new int[]   { 5,      15,       40 }[i]);
        set(RiftConfig.BLIGHT_SCALE_PER_RANK, new double[]{ 0.20,  0.35,     0.60 }[i]);
        set(RiftConfig.BLIGHT_HOLD_PER_RANK, new double[] { 0.15,  0.10,     0.06 }[i]);
        set(RiftConfig.BLIGHT_COOLDOWN_DAYS, new int[]    { 400,   200,      90 }[i]);
        set(RiftConfig.BLIGHT_OVERRUN_DAYS, new int[]     { 180,    90,      40 }[i]);
        set(RiftConfig.ABYSS_SPAWN_CAP, new int[]         { 8,      14,      28 }[i]);
        set(RiftConfig.ABYSS_COOLDOWN_DAYS, new int[]     { 14,      7,       3 }[i]);
        set(RiftConfig.ABYSS_CONVERT_PER_SECOND, new int[]{ 2,       4,       8 }[i]);
        set(RiftConfig.CHARM_DROP_PERCENT, new double[]   { 1.5,   0.75,    0.30 }[i]);
        set(RiftConfig.REALM_GATE_MOVE_DAYS, new int[]    { 100,    50,      20 }[i]);
        // Saved only after all ten values are set, so the file gets the whole preset at once.
        RiftConfig.SPEC.save();
        // The siege percent here is a second copy of the SIEGE_CHANCE_PERCENT row; for example
        // "standard" gives i = 1 and prints 15%. Both must change together.
        src.m_288197_(() -> Component.m_237113_("Riftbound preset set to " + name
                + ". Siege " + new int[] { 5, 15, 40 }[i] + "% per night; some values apply after a restart."), true);
        return 1;
    }
}
