/*
 * Loads one JSON object per ability from the "skill_actives" data folder on each data reload and
 * turns its fields into level-scaled skill numbers, using the caller's defaults for anything
 * absent. apply builds a fresh map and publishes it with a single write to the volatile field, so
 * readers see either the old set or the new one, never a half-filled map. Every getter reads
 * through num, so all of them return fallbacks until the listener, registered by the nested event
 * subscriber, has run once.
 */
package com.talnolix.rift.skill;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * DATA-DRIVEN active-skill settings. Optional drop-in files at
 * {@code data/<namespace>/skill_actives/<ability_key>.json}. Override any field:
 * <pre>{ "power": 6.0, "power_per_level": 1.0, "duration": 8.0,
 *   "duration_per_level": 1.0, "radius": 6.0,
 *   "cooldown": 40, "reduction": 4 }</pre>
 * Missing values fall back to the caller's defaults.
 */
public final class ActiveParams extends SimpleJsonResourceReloadListener {
    public static final ActiveParams INSTANCE = new ActiveParams();
    private static volatile Map<String, JsonObject> files = Map.of();

    private ActiveParams() {
        super(new Gson(), "skill_actives");
    }

    /**
     * An unknown ability or a missing key returns the fallback without touching the JSON.
     */
    private static double num(String ability, String key, double fallback) {
        JsonObject o = files.get(ability);
        return o != null && o.has(key) ? GsonHelper.m_144742_(o, key, fallback) : fallback;
    }

    public static int cooldownSeconds(String ability, int level) {
        double base = num(ability, "cooldown", 40.0);
        double red = num(ability, "reduction", 4.0);
        // Cooldown drops by the reduction per level above 1, with a floor of 5 seconds: base 40
        // and reduction 4 give 32 at level 3, and 40 - 36 = 4 at level 10, which is clamped up to
        // 5.
        return (int) Math.max(5, Math.round(base - red * (level - 1)));
    }

    /** Scaled power: base + perLevel*(lvl-1), times the pet link. */
    public static double power(String ability, int level, double fallback) {
        // With power 6 and power_per_level 1, level 3 gives 8 before the link multiplier; level 1
        // always gives the base alone.
        return (num(ability, "power", fallback)
                + num(ability, "power_per_level", 0) * (level - 1))
                * SkillActives.linkPower(ability);
    }

    public static int durationTicks(String ability, int level, double fallbackSeconds) {
        // Seconds are converted to game ticks at 20 per second: duration 8 plus 1 per level at
        // level 3 is 10 s, or 200 ticks.
        return (int) Math.round((num(ability, "duration", fallbackSeconds)
                + num(ability, "duration_per_level", 0) * (level - 1)) * 20);
    }

    /** The configured radius for an ability, fixed regardless of level. */
    public static double radius(String ability, double fallback) {
        return num(ability, "radius", fallback);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> in, ResourceManager manager,
                         ProfilerFiller profiler) {
        Map<String, JsonObject> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : in.entrySet()) {
            try {
                // A file whose top level is not a JSON object throws here and is logged and left
                // out, so one bad file does not stop the others from loading.
                out.put(e.getKey().m_135815_(), e.getValue().getAsJsonObject());
            } catch (Exception ex) {
                LogUtils.getLogger().error(
                        "Riftbound: skill_actives/{} is invalid and was skipped: {}", e.getKey(), ex.toString());
            }
        }
        // Entries from the previous load that are absent now disappear, because the map is
        // replaced rather than merged.
        files = out;
        LogUtils.getLogger().info("Riftbound: loaded {} active skill setting(s)", out.size());
    }

    @Mod.EventBusSubscriber(modid = "shadowslave")
    public static final class Events {
        @SubscribeEvent
        public static void reload(AddReloadListenerEvent e) {
            e.addListener(INSTANCE);
        }
    }
}
