/*
 * Decides which Ore Veins features are on and builds the set of blocks that count as rich. Each
 * feature needs the mod to be loaded plus its config toggle, or a positive fragment count.
 * readRichBlocks loads Ore Veins' own config by reflection, collects the richBlock ids of enabled
 * veins, and then resolves the ids to registered blocks. If any part of the read fails, a fixed
 * default list is used. The resulting set is built on the first richBlocks call and kept.
 */
package com.talnolix.compat;

import com.mojang.logging.LogUtils;
import com.talnolix.config.SoulConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Optional Ore Veins support. The rich blocks named in Ore Veins' config are
 * read by reflection at runtime, so they follow whatever config is in use.
 */
public final class OreVeinsCompat {

    public static final String MOD_ID = "oreveins";

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Fallback when Ore Veins' config can't be read. */
    private static final List<String> DEFAULT_RICH = List.of(
            "minecraft:raw_iron_block",
            "minecraft:raw_copper_block",
            "minecraft:raw_gold_block",
            "minecraft:coal_block",
            "minecraft:quartz_block");

    private static Boolean loaded;
    /**
     * Null until the first richBlocks call, then reused for the rest of the run, so later edits to
     * Ore Veins' config are not picked up.
     */
    private static Set<Block> richBlocks;

    private OreVeinsCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) loaded = ModList.get().isLoaded(MOD_ID);
        return loaded;
    }

    public static boolean soulVeinsOn() {
        return isLoaded() && SoulConfig.OREVEINS_SOUL_VEINS.get();
    }

    public static boolean shoreVeinsOn() {
        return isLoaded() && SoulConfig.OREVEINS_SHORE_VEINS.get();
    }

    public static boolean miningRewardsOn() {
        // A fragment count of 0 or less turns mining rewards off.
        return isLoaded() && SoulConfig.OREVEINS_MINING_FRAGMENTS.get() > 0;
    }

    /** The blocks Ore Veins' config names as rich, plus raw iron and raw copper blocks. */
    public static Set<Block> richBlocks() {
        if (richBlocks == null) richBlocks = readRichBlocks();
        return richBlocks;
    }

    private static Set<Block> readRichBlocks() {
        Set<String> ids = new HashSet<>();
        // Always counted as rich.
        ids.add("minecraft:raw_iron_block");
        // Added before the config read, so both stay in the set even if the config omits them or
        // the read fails.
        ids.add("minecraft:raw_copper_block");

        try {
            Class<?> configClass = Class.forName("com.oreveins.core.OreVeinsConfig");
            Class<?> modClass = Class.forName("com.oreveins.OreVeins");
            // Called with the config directory, the mod class and a message sink; the sink logs at
            // debug level only.
            Method load = configClass.getMethod("load",
                    Path.class, Class.class, Consumer.class);
            Consumer<String> warn = msg -> LOGGER.debug("[Ore Veins compat] {}", msg);
            Object config = load.invoke(null, FMLPaths.CONFIGDIR.get(), modClass, warn);
            List<?> veins = (List<?>) configClass.getMethod("veins").invoke(config);
            for (Object vein : veins) {
                Class<?> c = vein.getClass();
                // Disabled veins are skipped. The vein fields must be public for getField to find
                // them.
                if (!c.getField("enabled").getBoolean(vein)) continue;
                Field rich = c.getField("richBlock");
                Object id = rich.get(vein);
                // Non-string or blank rich ids are ignored.
                if (id instanceof String s && !s.isBlank()) ids.add(s);
            }
        } catch (Throwable t) {
            LOGGER.warn("Couldn't read Ore Veins' config ({}); using its default rich blocks", t.toString());
            // Any Throwable, including a missing class, ends up here. The defaults are added to
            // whatever ids were collected before the failure.
            ids.addAll(DEFAULT_RICH);
        }

        Set<Block> blocks = new HashSet<>();
        for (String id : ids) {
            // Ids starting with "#" are skipped; only single block ids are resolved here.
            if (id.startsWith("#")) continue;
            // Strip any [state=...] suffix.
            String plain = id.contains("[") ? id.substring(0, id.indexOf('[')) : id;
            ResourceLocation rl = ResourceLocation.m_135820_(plain.trim());
            // Malformed or unregistered ids are dropped silently; the log count covers only
            // resolved blocks.
            if (rl != null && ForgeRegistries.BLOCKS.containsKey(rl)) {
                blocks.add(ForgeRegistries.BLOCKS.getValue(rl));
            }
        }
        LOGGER.info("Ore Veins found: {} rich block(s) feed the soul when mined", blocks.size());
        return blocks;
    }
}
