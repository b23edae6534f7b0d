package com.talnolix.aspect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnolix.TalnoLix;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resource-reload listener for Aspect tuning, read from data packs at
 * {@code data/<namespace>/aspects/<aspect>.json}. Each file fills any fields it
 * omits from the Aspect's code-default {@link Aspects#defaultTuning}, so a data
 * pack can override just the numbers (or just one ability) it cares about; an
 * absent file yields the plain code defaults. A {@code /reload} re-reads the files.
 * Unknown files are skipped.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AspectTuningLoader extends SimpleJsonResourceReloadListener {

    /**
     * A plain Gson is enough; the base class only uses it to read each file into a JsonElement.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Published atomically per reload, so a mid-reload read never sees a partial map.
     * {@code volatile} because readers ({@link #get}) may run on another thread than the
     * resource-reload thread that writes it.
     */
    private static volatile Map<ResourceLocation, AspectTuning> loaded = Map.of();

    public AspectTuningLoader() {
        // "aspects" is the data-pack folder scanned; each file id becomes the Aspect's
        // ResourceLocation.
        super(GSON, "aspects");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new AspectTuningLoader());
    }

    /**
     * The tuning for an Aspect: the data-pack value if loaded, else the
     * Aspect's code-default {@link Aspects#defaultTuning}.
     */
    public static AspectTuning get(ResourceLocation aspect) {
        AspectTuning t = loaded.get(aspect);
        // An Aspect with no file, or whose file failed to parse, falls back to its code defaults
        // here.
        return t != null ? t : Aspects.defaultTuning(aspect);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // Build privately, publish atomically — readers on another thread never see a partial map.
        Map<ResourceLocation, AspectTuning> result = new HashMap<>();
        files.forEach((id, json) -> {
            // Files for unregistered Aspects are skipped, so Aspects.defaultTuning is only called
            // for known ids.
            if (!Aspects.isKnown(id)) {
                TalnoLix.LOGGER.warn("Ignoring tuning for unknown Aspect {}", id);
                return;
            }
            try {
                // The exception is caught per file so one bad file does not drop the tuning of all
                // the others.
                result.put(id, AspectTuning.parse(json, Aspects.defaultTuning(id)));
            } catch (Exception e) {
                TalnoLix.LOGGER.error("Bad Aspect tuning file for {}; using defaults", id, e);
            }
        });
        // An immutable copy is assigned in one write, so get sees either the whole old map or the
        // whole new one.
        loaded = Map.copyOf(result);
        // The count covers only files that parsed, not every file found.
        TalnoLix.LOGGER.info("Loaded tuning for {} Aspects", result.size());
    }
}
