/*
 * Reads every JSON file in the data folder named "memories" on each data reload, parses it into a
 * MemoryDef and publishes the results as an immutable map keyed by file id. A new listener is
 * added on each AddReloadListenerEvent. apply fills a local map first and replaces the shared
 * volatile field only once, so get and all see either the old set or the new one, never a
 * half-built map.
 */
package com.talnolix.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnolix.TalnoLix;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Reads {@code data/<ns>/memories/*.json}; bad files are logged and skipped.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MemoryLoader extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Starts empty, so get returns null and all is empty until the first reload completes.
     */
    private static volatile Map<ResourceLocation, MemoryDef> loaded = Map.of();

    public MemoryLoader() {
        super(GSON, "memories");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new MemoryLoader());
    }

    @Nullable
    public static MemoryDef get(ResourceLocation id) {
        return loaded.get(id);
    }

    public static Collection<MemoryDef> all() {
        return loaded.values();
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, MemoryDef> result = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                // A throwing parse drops only this file; the rest still load.
                result.put(id, MemoryDef.parse(id, json));
            } catch (Exception e) {
                TalnoLix.LOGGER.error("Skipping bad Memory definition {}: {}", id, e.getMessage());
            }
        });
        // Replaces the whole set, so definitions removed from data packs vanish after a reload.
        loaded = Map.copyOf(result);
        TalnoLix.LOGGER.info("Loaded {} Memories", result.size());
    }
}
