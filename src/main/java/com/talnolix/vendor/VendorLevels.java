package com.talnolix.vendor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-save vendor state: the vendor's XP plus every player's current batch of purchases. Batches are keyed by the refresh window they were bought in, so a player's batch starts over in a new window. */
public final class VendorLevels extends SavedData {
    private static final String NAME = "shadowslave_memory_vendor";

    private int xp;
    private final Map<UUID, CompoundTag> bought = new HashMap<>();

    /**
     * Shared by the whole server through the saved-data storage of the first level returned by the
     * server, so every dimension sees one vendor.
     */
    public static VendorLevels get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(VendorLevels::load, VendorLevels::new, NAME);
    }

    public int xp() {
        return xp;
    }

    public int level() {
        return VendorStock.table().level(xp);
    }

    /** Add vendor XP; returns true if the vendor levelled up. */
    public boolean addXp(int amount) {
        if (amount <= 0) {
            return false;
        }
        int before = level();
        xp += amount;
        m_77762_();
        // Compares levels, not XP, so a gain that crosses no threshold returns false; one add can
        // skip several levels yet still returns just true.
        return level() > before;
    }

    public static String offerKey(ResourceLocation memory, int tier) {
        return memory + "@" + tier;
    }

    /** How many of this offer the player has bought during {@code window}. */
    public int bought(UUID player, long window, String offer) {
        CompoundTag t = bought.get(player);
        // A stored batch from an older window reads as zero, so counts reset without anything
        // being cleared.
        return t != null && t.m_128454_("window") == window ? t.m_128451_(offer) : 0;
    }

    public void recordPurchase(UUID player, long window, String offer) {
        CompoundTag t = bought.get(player);
        // A batch from any other window is replaced whole, dropping all its counts, before the new
        // purchase is counted.
        if (t == null || t.m_128454_("window") != window) {
            t = new CompoundTag();
            t.m_128356_("window", window);
            bought.put(player, t);
        }
        t.m_128405_(offer, t.m_128451_(offer) + 1);
        m_77762_();
    }

    private static VendorLevels load(CompoundTag tag) {
        VendorLevels v = new VendorLevels();
        v.xp = tag.m_128451_("xp");
        CompoundTag b = tag.m_128469_("bought");
        // Each key is a player UUID string written by the save method; the nested tag keeps its
        // "window" entry as saved.
        for (String key : b.m_128431_()) {
            try {
                v.bought.put(UUID.fromString(key), b.m_128469_(key));
            } catch (IllegalArgumentException ignored) {
                // corrupt key — drop that player's batch
            }
        }
        return v;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("xp", xp);
        CompoundTag b = new CompoundTag();
        bought.forEach((id, t) -> b.m_128365_(id.toString(), t));
        tag.m_128365_("bought", b);
        return tag;
    }
}
