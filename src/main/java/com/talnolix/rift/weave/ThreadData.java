/*
 * Loads spell thread definitions from JSON resources under the threads folder whenever server data
 * reloads, and serves them by id from a static map. The reload hook passes the parsed files to
 * apply. apply parses each file into a ThreadDef in sorted key order and publishes a new map in
 * one assignment. The Events subscriber registers the single instance so reloads reach it.
 */
package com.talnolix.rift.weave;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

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

/**
 * Spell threads from data/&lt;ns&gt;/threads/*.json. A thread's id is the path
 * of its file; invalid files are skipped.
 */
public final class ThreadData extends SimpleJsonResourceReloadListener {
    public static final ThreadData INSTANCE = new ThreadData();

    /** Valid threads only. Swapped whole on reload. */
    private static volatile Map<String, ThreadDef> threads = Map.of();

    private ThreadData() {
        super(new Gson(), "threads");
    }

    public static Collection<ThreadDef> all() {
        return threads.values();
    }

    /**
     * Null for ids that failed to parse or are not present.
     */
    public static ThreadDef get(String id) {
        return threads.get(id);
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, ThreadDef> out = new LinkedHashMap<>();
        // Sorting by resource location keeps the iteration order of all() stable; if two files
        // give the same id, the one sorted later replaces the earlier one in the map.
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            try {
                ThreadDef d = ThreadDef.parse(e.getKey().m_135815_(), e.getValue().getAsJsonObject());
                out.put(d.id(), d);
            } catch (Exception ex) {
                LogUtils.getLogger().error("Riftbound: thread {} is invalid and was skipped: {}", e.getKey(), ex.toString());
            }
        });
        threads = out;
        LogUtils.getLogger().info("Riftbound: loaded {} spell thread(s)", out.size());
    }

    /**
     * Delegates the reload callback to apply.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> o, ResourceManager manager, ProfilerFiller filler) {
        apply(o, manager, filler);
    }

    @Mod.EventBusSubscriber(modid = "shadowslave")
    public static final class Events {
        @SubscribeEvent
        public static void reload(AddReloadListenerEvent e) {
            e.addListener(INSTANCE);
        }
    }
}
