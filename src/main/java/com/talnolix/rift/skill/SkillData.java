/*
 * Loads skill tree definitions from the skill_trees JSON folder whenever data packs reload,
 * parsing each file with SkillTree.parse. Parsed trees are sorted and published as a fresh map in
 * a volatile field that all and get read, so readers see either the old set or the new one. The
 * nested Events class registers the single INSTANCE as a reload listener, runs the same load at
 * server start if the map is still empty, and sends skill state to players on data-pack sync.
 */
package com.talnolix.rift.skill;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Data-pack skill trees, loaded from the skill_trees folder. Broken files are skipped with an
 * error; they never take the server down.
 */
public final class SkillData extends SimpleJsonResourceReloadListener {

    public static final SkillData INSTANCE = new SkillData();

    /**
     * Replaced whole and never changed in place; it starts as an empty map, so all returns nothing
     * and get returns null before any load.
     */
    private static volatile Map<String, SkillTree> trees = Map.of();

    private SkillData() {
        super(new com.google.gson.Gson(), "skill_trees");
    }

    public static java.util.Collection<SkillTree> all() {
        return trees.values();
    }

    /**
     * Returns null for an unknown id; the commands and suggestion providers check for that.
     */
    public static SkillTree get(String id) {
        return trees.get(id);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        List<SkillTree> list = new ArrayList<>();
        // Each file is parsed on its own; one that throws is logged with its location and skipped,
        // so the remaining trees still load.
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            try {
                list.add(SkillTree.parse(e.getKey().m_135815_(), e.getValue().getAsJsonObject()));
            } catch (Exception ex) {
                LogUtils.getLogger().error("Riftbound: skill tree {} is invalid and was skipped: {}",
                        e.getKey(), ex.toString());
            }
        }
        // Sort by order, ties broken by id: two trees of order 1 named mining and combat come out
        // combat, then mining. The LinkedHashMap keeps this order for all(); if two trees share an
        // id, the one put last wins.
        list.sort(Comparator.comparingInt(SkillTree::order).thenComparing(SkillTree::id));
        Map<String, SkillTree> out = new java.util.LinkedHashMap<>();
        for (SkillTree t : list) {
            out.put(t.id(), t);
        }
        // Assigned only once the map is complete, so readers never see a partly built set.
        trees = out;
        LogUtils.getLogger().info("Riftbound: loaded {} skill tree(s)", out.size());
    }

    @Mod.EventBusSubscriber(modid = "shadowslave")
    public static final class Events {

        @SubscribeEvent
        public static void reload(AddReloadListenerEvent e) {
            e.addListener(INSTANCE);
        }

        /**
         * Loads the trees from the server's packs at startup if no reload has filled them yet.
         */
        @SubscribeEvent
        public static void started(ServerStartedEvent e) {
            // A non-empty map means a reload already ran, so the startup load is skipped.
            if (!trees.isEmpty()) {
                return;
            }
            java.util.Map<ResourceLocation, JsonElement> files = new java.util.HashMap<>();
            // Collects the skill_trees JSON from the server's resources into files, then runs the
            // same apply as a reload, with an inactive profiler.
            SimpleJsonResourceReloadListener.m_278771_(e.getServer().m_177941_(),
                    "skill_trees", new com.google.gson.Gson(), files);
            INSTANCE.apply(files, e.getServer().m_177941_(),
                    net.minecraft.util.profiling.InactiveProfiler.f_18554_);
        }

        @SubscribeEvent
        public static void sync(OnDatapackSyncEvent e) {
            // A sync for one player sends only to that player; otherwise each player in the list
            // gets the send with the true flag.
            if (e.getPlayer() != null) {
                SkillSync.send(e.getPlayer(), true);
                return;
            }
            for (net.minecraft.server.level.ServerPlayer p : e.getPlayerList().m_11314_()) {
                SkillSync.send(p, true);
            }
        }
    }
}
