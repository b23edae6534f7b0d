/*
 * Loads this mod's guide JSON for the given language, falling back to en_us, and splices its
 * chapters into the caller's guide object in place. A chapter whose title matches an existing
 * chapter that has entries gets its entries appended there. Any other chapter is inserted as a new
 * one. If a file is missing, unreadable or lacks a chapters array, nothing changes. A failure
 * partway through stops quietly and keeps what was already added.
 */
package com.talnolix.rift.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Merges our own mod guide pages (guide/{lang}.json) into guidebook's entry. Fail-open. */
public final class GuidePages {
    private GuidePages() {}

    public static void merge(JsonObject guide, String lang) {
        try {
            JsonObject ours = read(lang);
            if (ours == null) ours = read("en_us");
            // Either side lacking a chapters array means there is nothing to merge into or from.
            if (ours == null || !ours.has("chapters") || !guide.has("chapters")) return;
            JsonArray base = guide.getAsJsonArray("chapters");
            for (JsonElement ce : ours.getAsJsonArray("chapters")) {
                JsonObject ch = ce.getAsJsonObject();
                String title = ch.get("title").getAsString();
                JsonObject existing = null;
                for (JsonElement be : base) {
                    JsonObject b = be.getAsJsonObject();
                    if (b.has("title") && b.get("title").getAsString().equals(title)) { existing = b; break; }
                }
                // A matching chapter with no entries array is not merged into. The new chapter is
                // inserted next to it instead, so two chapters can share a title.
                if (existing != null && existing.has("entries")) {
                    for (JsonElement entry : ch.getAsJsonArray("entries")) existing.getAsJsonArray("entries").add(entry);
                } else {
                    // a new chapter goes in just before the last existing one
                    JsonArray rebuilt = new JsonArray();
                    // Example: base [A, B, C] becomes [A, B, new, C], and [A] becomes [new, A]. An
                    // empty base is handled just after the loop.
                    int last = base.size() - 1;
                    for (int i = 0; i < base.size(); i++) {
                        if (i == last) rebuilt.add(ch);
                        rebuilt.add(base.get(i));
                    }
                    if (base.size() == 0) rebuilt.add(ch);
                    while (base.size() > 0) base.remove(0);
                    // The new order is copied back into the same array object, so the caller's
                    // guide sees the change.
                    rebuilt.forEach(base::add);
                }
            }
        } catch (Exception ignored) {
            // never break the guide over our own doc
        }
    }

    private static JsonObject read(String lang) {
        try {
            ResourceLocation id = new ResourceLocation("ssriftbound", "guide/" + lang + ".json");
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(id);
            // A missing resource returns null, which lets merge try en_us next.
            if (res.isEmpty()) return null;
            try (Reader r = new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
