/*
 * Turns each object in the file's "stock" array into one entry, in file order, and resolves the
 * shard item through the Forge item registry; one try block covers the whole parse.
 */
package com.talnolix.rift.memory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnolix.rift.Riftbound;
import com.talnolix.vendor.VendorStock;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the Rift vendor's stock entries from vendor/offers.json of the given resource manager.
 * Entries with an unknown shard item are skipped; a malformed file yields what was read so far.
 */
public final class RiftVendor {

    private RiftVendor() {
    }

    private static final ResourceLocation FILE = Riftbound.id("vendor/offers.json");

    /**
     * Builds a new list on every call and keeps no cache, so callers must call it again after
     * resources change.
     */
    public static List<VendorStock.Entry> load(ResourceManager manager) {
        List<VendorStock.Entry> out = new ArrayList<>();
        Optional<Resource> res = manager.m_213713_(FILE);
        // A missing file is not an error: nothing is logged and the stock is empty.
        if (res.isEmpty()) {
            return out;
        }
        // Try-with-resources closes the reader even when parsing throws.
        try (Reader reader = res.get().m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // If "stock" is absent, Gson returns null here, and the loop's exception is caught,
            // giving an empty result.
            JsonArray stock = root.getAsJsonArray("stock");
            for (JsonElement el : stock) {
                JsonObject o = el.getAsJsonObject();
                ResourceLocation memory = new ResourceLocation(o.get("memory").getAsString());
                Item shard = ForgeRegistries.ITEMS.getValue(new ResourceLocation(o.get("shard").getAsString()));
                // An unresolved shard skips only this entry, and the loop carries on.
                if (shard == null || shard == Items.f_41852_) {
                    Riftbound.LOGGER.warn("Riftbound vendor: unknown shard item in {}", o);
                    continue;
                }
                // weight, coins and shards are required, so a missing one throws and ends the
                // whole load; grade and tier default to 1.
                out.add(new VendorStock.Entry(
                        memory,
                        o.get("weight").getAsInt(),
                        o.get("coins").getAsInt(),
                        shard,
                        o.get("shards").getAsInt(),
                        o.has("grade") ? o.get("grade").getAsInt() : 1,
                        o.has("tier") ? o.get("tier").getAsInt() : 1));
            }
        } catch (Exception ex) {
            // Only the message is logged, and entries added before the failure are kept.
            Riftbound.LOGGER.error("Riftbound vendor: bad offers.json: {}", ex.getMessage());
        }
        return out;
    }
}
