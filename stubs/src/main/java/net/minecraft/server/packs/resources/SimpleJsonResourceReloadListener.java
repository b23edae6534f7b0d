// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

/** Reads {@code data/<ns>/<directory>/**.json} into JSON keyed by {@code ns:<path without directory and .json>}. */
public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }

    @Override protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {   // prepare
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        m_278771_(manager, directory, gson, out);
        return out;
    }

    public static void m_278771_(ResourceManager manager, String directory, Gson gson, Map<ResourceLocation, JsonElement> out) { // scanDirectory
        manager.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.m_215508_()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                // Unlike the game, which puts the later file in and then throws the duplicate
                // error out of the method, this stub keeps the first file for an id and only logs
                // the duplicate.
                if (json != null && out.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (IOException | JsonParseException | IllegalStateException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
    }
}
