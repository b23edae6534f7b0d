// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** The advancements from data/<ns>/advancements: ids, criteria, requirements and what their display announces. */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = Map.of();

    public ServerAdvancementManager() { super(new Gson(), "advancements"); }

    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) { // apply
        Map<ResourceLocation, Advancement> out = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            // A file that is not a JSON object is skipped without a word, where Minecraft's loader
            // logs a parsing error for it.
            if (!json.isJsonObject()) return;
            JsonObject o = json.getAsJsonObject();
            Set<String> criteria = new LinkedHashSet<>(o.has("criteria") ? o.getAsJsonObject("criteria").keySet() : Set.of());
            String[][] requirements;
            if (o.has("requirements")) {
                JsonArray groups = o.getAsJsonArray("requirements");
                requirements = new String[groups.size()][];
                for (int i = 0; i < groups.size(); i++) {
                    JsonArray g = groups.get(i).getAsJsonArray();
                    requirements[i] = new String[g.size()];
                    for (int j = 0; j < g.size(); j++) requirements[i][j] = g.get(j).getAsString();
                }
            } else {
                requirements = criteria.stream().map(c -> new String[] {c}).toArray(String[][]::new);
            }
            JsonObject display = o.has("display") ? o.getAsJsonObject("display") : null;
            boolean announce = display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean());
            // Only the id, criteria names, requirements, the title (when announced) and the frame
            // are kept, so parents, rewards and criterion triggers, which Minecraft reads, have no
            // effect here.
            out.put(id, new Advancement(id, criteria, requirements, announce ? Component.Serializer.m_130691_(display.get("title")) : null,
                    display != null && display.has("frame") ? display.get("frame").getAsString() : "task"));
        });
        advancements = out;
    }

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }     // getAdvancement
    public Collection<Advancement> m_136028_() { return advancements.values(); }          // getAllAdvancements
}
