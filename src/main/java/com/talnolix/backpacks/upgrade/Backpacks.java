package com.talnolix.backpacks.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/**
 * Small helpers shared by the Shadow Slave Sophisticated Backpacks upgrades: item tags in our
 * namespace, access to a backpack's inventory, tag lookup in a handler, and a {@link Tracker}
 * recording, per player, when an upgrade was last seen carried.
 */
public final class Backpacks {

    private Backpacks() {}

    /** An item tag in our namespace. */
    public static TagKey<Item> tag(String path) {
        return ItemTags.create(new ResourceLocation("ssbackpackupgrades", path));
    }

    /** The inventory handler of a backpack's storage wrapper. */
    public static IItemHandler inventory(IStorageWrapper wrapper) {
        return wrapper.getInventoryHandler();
    }

    /** Slot index of the first stack matching {@code tag}, or -1. */
    public static int findSlot(IItemHandler items, TagKey<Item> tag) {
        // The first matching slot wins, and empty slots are skipped.
        for (int s = 0; s < items.getSlots(); s++) {
            ItemStack stack = items.getStackInSlot(s);
            if (!stack.m_41619_() && stack.m_204117_(tag)) {
                return s;
            }
        }
        return -1;
    }

    /** How many ticks a carry mark stays fresh. */
    public static final long CARRY_WINDOW = 40L;

    /**
     * Generic "was this upgrade carried recently" tracker keyed by player UUID and an upgrade
     * identity {@code W} (the per-upgrade wrapper instance, held weakly).
     * <ul>
     *   <li>{@link #any} — whether any mark is fresh.</li>
     *   <li>{@link #fresh} — every upgrade with a fresh mark.</li>
     * </ul>
     * A mark is fresh if it is no older than {@link Backpacks#CARRY_WINDOW} ticks and not in the future.
     */
    public static final class Tracker<W> {
        /**
         * The outer map is concurrent, but each inner WeakHashMap is not. Every access to an inner
         * map therefore synchronizes on it.
         */
        private final Map<UUID, Map<W, Long>> seen = new ConcurrentHashMap<>();

        /** Marks the upgrade carried at server tick {@code tick}. */
        public void mark(UUID id, W upgrade, long tick) {
            // Wrappers are held weakly, so a wrapper that is no longer referenced drops out of the
            // map.
            Map<W, Long> m = seen.computeIfAbsent(id, k -> new WeakHashMap<>());
            synchronized (m) {
                m.put(upgrade, tick);
            }
        }

        /** True if {@code id} carried any upgrade within {@link Backpacks#CARRY_WINDOW} ticks. */
        public boolean any(UUID id, long now) {
            var m = seen.get(id);
            if (m == null) {
                return false;
            }
            synchronized (m) {
                for (Long t : m.values()) {
                    // For example, with now = 100, a mark at 60 is fresh (40 <= 40) and a mark at
                    // 59 is not. A mark at 101 is in the future and is rejected.
                    if (t != null && now - t <= CARRY_WINDOW && now >= t) {
                        return true;
                    }
                }
                return false;
            }
        }

        /** The upgrades {@code id} carried within {@link Backpacks#CARRY_WINDOW}; empty if none. */
        public List<W> fresh(UUID id, long now) {
            var m = seen.get(id);
            List<W> out = new ArrayList<>();
            if (m == null) {
                return out;
            }
            synchronized (m) {
                for (Map.Entry<W, Long> e : m.entrySet()) {
                    Long t = e.getValue();
                    // Same freshness rule as any().
                    if (t != null && now - t <= CARRY_WINDOW && now >= t) {
                        out.add(e.getKey());
                    }
                }
            }
            return out;
        }

        /** Drops every entry for {@code id}. */
        public void forget(UUID id) {
            // Removes the player's whole inner map. A later mark creates a new one.
            seen.remove(id);
        }
    }
}
