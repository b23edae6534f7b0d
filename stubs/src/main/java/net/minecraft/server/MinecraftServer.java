// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;

/** The server: levels by key, players, commands, the tick count and work scheduled for the next tick. */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    public final long[] f_129748_ = new long[100];                                        // tickTimes (nanoseconds)
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ResourceManager modData = new ClasspathResourceManager("data");
    private ResourceManager resourceManager = modData;
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private ServerAdvancementManager advancements;
    private final Queue<TickTask> pending = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private boolean runningTasks, running = true;
    private int tickCount;
    private Path worldDir;

    public MinecraftServer() { }
    /** A server saving under {@code worldDir}; the plain constructor uses the run folder's {@code world}, as a dedicated server does. */
    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    /** The host's start adds each level once it is built; as createLevels does, every other level's border follows the overworld's. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
        if (m_129783_() != null && m_129783_() != level) m_129783_().m_6857_().m_61929_(new net.minecraft.world.level.border.BorderChangeListener.DelegateBorderChangeListener(level.m_6857_()));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }                 // overworld
    public ServerLevel overworld() { return m_129783_(); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }      // getLevel
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); } // getAllLevels
    public Iterable<ServerLevel> getAllLevels() { return m_129785_(); }
    public Set<ResourceKey<Level>> m_129784_() { return Collections.unmodifiableSet(levels.keySet()); }    // levelKeys

    public PlayerList m_6846_() { return playerList; }                                    // getPlayerList
    public PlayerList getPlayerList() { return m_6846_(); }
    public Commands m_129892_() { return commands; }                                      // getCommands
    public GameProfileCache m_129927_() { return profileCache; }                          // getProfileCache
    public ResourceManager m_177941_() { return resourceManager; }                        // getResourceManager
    public ServerScoreboard m_129896_() { return scoreboard; }                            // getScoreboard
    public RecipeManager m_129894_() { return recipeManager; }                            // getRecipeManager
    /** The loot tables read at start, by id (an unknown id is an empty table), and Forge's global loot modifiers. */
    public final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();
    public final java.util.List<IGlobalLootModifier> lootModifiers = new java.util.ArrayList<>();
    public LootTable lootTable(ResourceLocation id) { return lootTables.getOrDefault(id, new LootTable()); }
    /** Loaded from data/<ns>/advancements the first time it is asked for. */
    public synchronized ServerAdvancementManager m_129889_() {                            // getAdvancements
        if (advancements == null) { advancements = new ServerAdvancementManager(); advancements.reload(resourceManager); }
        return advancements;
    }
    public synchronized Path m_129843_(LevelResource resource) {                           // getWorldPath
        if (worldDir == null) worldDir = FMLPaths.GAMEDIR.get().resolve("world");
        return worldDir.resolve(resource.m_78187_()).normalize();
    }
    /** Each level's blocks, block entities and entities: written at stop under the level's folder, read back at start. */
    public void saveBlocksAndEntities() { for (ServerLevel level : levels.values()) blocksAndEntities(level, true); levelData(true); }
    public void loadBlocksAndEntities() { levelData(false); for (ServerLevel level : levels.values()) blocksAndEntities(level, false); }
    private void levelData(boolean save) {   // world/level.dat: the kept time and weather, shared by every level
        var data = (net.minecraft.world.level.storage.PrimaryLevelData) m_129783_().m_6106_();
        java.io.File file = m_129843_(LevelResource.f_78182_).resolve("level.dat").toFile();
        try { if (save) data.save(file); else data.load(file); }
        catch (java.io.IOException e) { LOGGER.error("Couldn't " + (save ? "save" : "load") + " level.dat", e); }
    }
    private void blocksAndEntities(ServerLevel level, boolean save) {
        ResourceLocation id = level.m_46472_().m_135782_();
        Path folder = ServerLevel.dimensionPath(this, level.m_46472_());
        try { if (save) level.saveBlocksAndEntities(folder); else level.loadBlocksAndEntities(folder); }
        catch (java.io.IOException | RuntimeException e) { LOGGER.error("Couldn't " + (save ? "save" : "load") + " the blocks and entities of " + id, e); }
    }
    /** What reads the data (the host's loaders: recipes, loot tables and modifiers, the reload listeners), at start and on /reload. */
    public Runnable dataLoader = () -> { };

    /**
     * The data packs, as the server finds them at start and on /reload: every folder in the world's datapacks folder
     * that holds a pack.mcmeta, by name, read over the mods' own data (a later pack wins). Returns their names.
     */
    public java.util.List<String> openPacks() {
        java.util.List<Path> packs = new java.util.ArrayList<>();
        Path dir = m_129843_(LevelResource.DATAPACK_DIR);
        if (java.nio.file.Files.isDirectory(dir)) {
            try (var s = java.nio.file.Files.list(dir)) {
                s.filter(p -> java.nio.file.Files.isRegularFile(p.resolve("pack.mcmeta"))).sorted().forEach(packs::add);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager(modData, packs);
        java.util.List<String> names = packs.stream().map(p -> "file/" + p.getFileName()).toList();
        if (!names.isEmpty()) LOGGER.info("Data packs: {}", names);
        return names;
    }

    /** As /reload does: the packs found again, the data read again through them, then every player's client told (OnDatapackSyncEvent). */
    public void reloadResources() {
        openPacks();
        dataLoader.run();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(playerList, null));
    }

    /**
     * Always true in this stub; Minecraft returns the server's pvp setting, which can be off.
     */
    public boolean m_129799_() { return true; }                                           // isPvpAllowed
    public boolean isPvpAllowed() { return m_129799_(); }
    public boolean m_6982_() { return false; }                                            // isDedicatedServer: client and server share this process
    public boolean m_129918_() { return running; }                                        // isRunning
    /**
     * The wait flag is ignored here; in Minecraft, true makes the caller join the server thread
     * until it has stopped.
     */
    public void m_7570_(boolean wait) { running = false; }                                // halt


    public int m_129921_() { return tickCount; }                                          // getTickCount
    public int getTickCount() { return m_129921_(); }

    /** Operators get level 4, everyone else 0. */
    public int m_129944_(GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; } // getProfilePermissions

    /** One server tick: counts it and runs the work scheduled before it (the host ticks the levels and records the tick's time). */
    public void m_5705_(BooleanSupplier hasTimeLeft) {                                    // tickServer
        tickCount++;
        m_18699_();
    }

    /** Runs scheduled work now when called on the server thread outside of a task run; otherwise schedules it. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread && !runningTasks) task.run();
        else m_6937_(new TickTask(tickCount, task));
    }
    public synchronized void m_6937_(TickTask task) { pending.add(task); }                  // tell
    public synchronized int getPendingTasksCount() { return pending.size(); }

    /** Runs every task scheduled so far; tasks they schedule wait for the next run. */
    public void m_18699_() {                                                              // runAllTasks
        int n;
        synchronized (this) { n = pending.size(); }
        runningTasks = true;
        try {
            for (int i = 0; i < n; i++) {
                TickTask task;
                synchronized (this) { task = pending.poll(); }
                if (task == null) break;
                try { task.run(); } catch (RuntimeException e) { LOGGER.error("Error executing task on server", e); }
            }
        } finally {
            runningTasks = false;
        }
    }

    /** The console's command source: level 4, at the overworld's origin. */
    public CommandSourceStack m_129893_() {                                               // createCommandSourceStack
        // Minecraft puts the console at the overworld's shared spawn point; this stub puts it at
        // the origin.
        return new CommandSourceStack(this, new Vec3(0, 0, 0), m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
    }

    @Override public void m_213846_(Component message) { LOGGER.info(message.getString()); } // sendSystemMessage
    @Override public boolean m_6999_() { return true; }                                   // acceptsSuccess
    @Override public boolean m_7028_() { return true; }                                   // acceptsFailure
    @Override public boolean m_6102_() { return false; }                                  // shouldInformAdmins
}
