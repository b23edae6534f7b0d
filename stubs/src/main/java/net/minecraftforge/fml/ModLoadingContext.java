// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * The loading context of one mod: its id, its mod bus and its configs. The start calls
 * {@link #begin(String)} before it constructs the mod; get() then answers that context.
 */
public class ModLoadingContext {
    private static final List<ModLoadingContext> ALL = new ArrayList<>();
    /**
     * One active context is shared by every thread here, while Forge keeps the active context per
     * thread.
     */
    private static ModLoadingContext current;

    private final String modId;
    private final IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    private ModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus(modId);
    }

    /** Starts the loading context of a mod (with a fresh mod bus) and makes it the active one. */
    public static synchronized ModLoadingContext begin(String modId) {
        current = new ModLoadingContext(modId);
        ALL.add(current);
        return current;
    }
    /** The active context; one for "minecraft" is started when none was. */
    public static synchronized ModLoadingContext get() { return current != null ? current : begin("minecraft"); }
    public static synchronized List<ModLoadingContext> all() { return List.copyOf(ALL); }

    public String getActiveNamespace() { return modId; }
    public IEventBus getModEventBus() { return modEventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) { configs.add(new ModConfig(type, spec, modId)); }
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) { configs.add(new ModConfig(type, spec, modId, fileName)); }
    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    /** Loads every registered config of that type, of every mod, from (or into) the folder, firing ModConfigEvent.Loading on its mod bus. */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModLoadingContext ctx : all())
            for (ModConfig c : ctx.configs) {
                if (c.getType() != type) continue;
                c.load(folder);
                ctx.modEventBus.post(new ModConfigEvent.Loading(c));
            }
    }
    /** Loads the COMMON and CLIENT configs into FMLPaths.CONFIGDIR (SERVER ones load with the world). */
    public static void loadConfigs() {
        loadConfigs(ModConfig.Type.COMMON, net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get());
        loadConfigs(ModConfig.Type.CLIENT, net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get());
    }
    /** Saves and closes every loaded config, firing ModConfigEvent.Unloading. */
    public static void unloadConfigs() { for (ModConfig.Type t : ModConfig.Type.values()) unloadConfigs(t); }
    /** Saves and closes every loaded config of that type, firing ModConfigEvent.Unloading. */
    public static void unloadConfigs(ModConfig.Type type) {
        for (ModLoadingContext ctx : all())
            for (ModConfig c : ctx.configs) {
                if (c.getType() != type || c.getConfigData() == null) continue;
                ctx.modEventBus.post(new ModConfigEvent.Unloading(c));
                c.unload();
            }
    }
}
