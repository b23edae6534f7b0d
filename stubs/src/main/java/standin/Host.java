// Stand-in for Minecraft and Forge: the host's start, only what loading this mod needs.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.Registrations;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.client.event.*;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;

/**
 * The host's part: loads the mod (the classes beside META-INF/mods.toml), starts a server with its levels, logs
 * one player in and runs console verbs. One per JVM: {@link #boot()}; {@link #run(String)} runs one verb line and
 * returns the lines it printed.
 */
public final class Host {
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String JEI = "Lmezz/jei/api/JeiPlugin;";
    /**
     * Always true here. The real server's haveTime answers whether time is left before the next
     * tick is due, so work that a level puts off when time runs short always runs in this host.
     */
    private static final BooleanSupplier HAS_TIME = () -> true;
    private static Host instance;

    private final List<IEventBus> modBuses = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private final List<String> bootLines = new ArrayList<>();
    private final Minecraft client = Minecraft.m_91087_();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Registrations jei = new Registrations();
    private Consumer<String> echo;
    private MinecraftServer server;
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    private int seenMessages, seenPackets, seenClientMessages;
    private final Map<String, ServerPlayer> others = new LinkedHashMap<>();
    private final Map<String, Integer> seenOthers = new HashMap<>();
    private ServerPlayer acting;
    /** The movement keys each player of an `as` line holds (it has no client, so no keyboard), by its id. */
    private final Map<UUID, Set<Integer>> keysHeld = new HashMap<>();
    private boolean stopped;
    private boolean devAway;   // Dev left (leave Dev) and has not joined again

    private Host(Consumer<String> echo) { this.echo = echo; }

    /** The booted host of this JVM (booted on the first call). */
    public static Host boot() { return boot(line -> {}); }
    /** As {@link #boot()}, echoing every printed line (as it is printed) to {@code echo}. */
    public static synchronized Host boot(Consumer<String> echo) {
        if (instance == null) {
            Host h = new Host(echo);
            instance = h;
            h.start();
            h.bootLines.addAll(h.printed);
        }
        return instance;
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public Minecraft client() { return client; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public Registrations jei() { return jei; }
    /** The lines printed while booting (messages the player got at login, ...). */
    public List<String> bootLines() { return List.copyOf(bootLines); }
    public boolean stopped() { return stopped; }

    private void print(String line) {
        printed.add(line);
        echo.accept(line);
    }

    // ================================================================ loading

    private void start() {
        GuiGraphics.textSink = this::print;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Host.class.getClassLoader();
        Map<String, List<Class<?>>> found = scan(loader);

        // Other mods' registrations (the stand-ins that register something), each on its own mod bus.
        modBuses.add(ModLoadingContext.begin("sophisticatedbackpacks").getModEventBus());
        net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks.registerHandlers(modBuses.get(0));
        net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.registerHandlers(modBuses.get(0));
        modBuses.add(ModLoadingContext.begin("curios").getModEventBus());
        top.theillusivec4.curios.api.CuriosApi.registerHandlers(modBuses.get(1));
        IEventBus toughAsNails = ModLoadingContext.begin("toughasnails").getModEventBus();
        modBuses.add(toughAsNails);
        toughasnails.client.TemperatureThirstOverlays.registerHandlers(toughAsNails);

        // The mod: constructed on its own loading context, then its subscriber classes registered.
        for (Class<?> modClass : found.get(MOD)) {
            String modId = modClass.getAnnotation(Mod.class).value();
            IEventBus bus = ModLoadingContext.begin(modId).getModEventBus();
            modBuses.add(bus);
            construct(modClass);
        }
        for (Class<?> c : found.get(SUBSCRIBER)) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Forge registers a subscriber only when its list holds the running dist. Here any
            // non-empty list registers, so client-only and server-only subscribers both end up on
            // the bus.
            if (s == null || s.value().length == 0) continue;   // this process is every dist
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus(s.modid()) : MinecraftForge.EVENT_BUS).register(c);
        }

        // Registration, attributes, spawn placements, configs, common setup, creative tabs.
        RegisterEvent.postAll(modBuses.toArray(IEventBus[]::new));
        postMod(new RegisterCapabilitiesEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        postMod(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();
        for (EntityType<? extends LivingEntity> t : DefaultAttributes.types()) builders.put(t, new AttributeSupplier.Builder(DefaultAttributes.m_22297_(t)));
        postMod(new EntityAttributeModificationEvent(builders));
        builders.forEach((t, b) -> DefaultAttributes.put(t, b.m_22265_()));
        postMod(new SpawnPlacementRegisterEvent());
        ModLoadingContext.loadConfigs();
        postMod(new FMLCommonSetupEvent());
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(true);
        for (var e : BuiltInRegistries.registry(Registries.f_279569_).m_6579_()) {
            e.getValue().m_269498_(params);
            postMod(new BuildCreativeModeTabContentsEvent(e.getValue(), e.getKey(), params));
        }

        // Client setup.
        postMod(new RegisterKeyMappingsEvent(client.f_91066_));
        client.f_91066_.load();   // options.txt, once the mappings exist
        GuiOverlayManager.init(modBuses.toArray(IEventBus[]::new));
        postMod(new RegisterParticleProvidersEvent(client.f_91061_));
        postMod(new RegisterColorHandlersEvent.Block(client.m_91298_()));
        postMod(new RegisterColorHandlersEvent.Item(client.getItemColors(), client.m_91298_()));
        RegisterClientReloadListenersEvent reloads = new RegisterClientReloadListenersEvent();
        postMod(reloads);
        postMod(new FMLClientSetupEvent());
        postMod(new ModelEvent.RegisterAdditional(new HashSet<>()));
        postMod(new ModelEvent.ModifyBakingResult(new HashMap<>()));
        postMod(new EntityRenderersEvent.RegisterLayerDefinitions());
        postMod(new EntityRenderersEvent.RegisterRenderers());
        for (IEventBus bus : modBuses) client.m_91290_().reload(bus);
        for (PreparableReloadListener l : reloads.getListeners()) l.reload(client.m_91098_());

        startServer(loader);
        logIn();
        for (Class<?> c : found.get(JEI)) jei.run((IModPlugin) construct(c));
        drain();
        flush();
    }

    private IEventBus modBus(String modId) {
        for (ModLoadingContext c : ModLoadingContext.all()) if (c.getActiveNamespace().equals(modId)) return c.getModEventBus();
        return FMLJavaModLoadingContext.get().getModEventBus();
    }

    /**
     * One event object goes to every mod bus in turn, on this thread, so a listener sees what
     * listeners on earlier buses did to it. Forge hands each mod its lifecycle events on its own
     * bus, and runs common and client setup on parallel workers.
     */
    private void postMod(Event event) { for (IEventBus bus : modBuses) bus.post(event); }

    private static Object construct(Class<?> c) {
        try {
            for (var k : c.getDeclaredConstructors())
                if (k.getParameterCount() == 1 && k.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    k.setAccessible(true);
                    return k.newInstance(FMLJavaModLoadingContext.get());
                }
            var k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + c.getName(), e);
        }
    }

    /**
     * The mod's classes carrying @Mod, @Mod.EventBusSubscriber or @JeiPlugin, by annotation descriptor: every
     * class file in the classpath roots that hold META-INF/mods.toml, loaded without initialising it.
     */
    private static Map<String, List<Class<?>>> scan(ClassLoader loader) {
        Map<String, List<Class<?>>> out = new HashMap<>();
        for (String d : List.of(SUBSCRIBER, MOD, JEI)) out.put(d, new ArrayList<>());
        byte[][] needles = { SUBSCRIBER.getBytes(StandardCharsets.UTF_8), MOD.getBytes(StandardCharsets.UTF_8), JEI.getBytes(StandardCharsets.UTF_8) };
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Map<String, byte[]> classes = new TreeMap<>();
                if ("jar".equals(url.getProtocol())) {
                    String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile jar = new JarFile(Paths.get(new URL("file:" + file).toURI()).toFile())) {
                        for (JarEntry e : Collections.list(jar.entries()))
                            if (e.getName().endsWith(".class")) classes.put(e.getName(), jar.getInputStream(e).readAllBytes());
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> s = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".class"))::iterator)
                            classes.put(root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                    }
                }
                for (var e : classes.entrySet()) {
                    String name = e.getKey().substring(0, e.getKey().length() - ".class".length()).replace('/', '.');
                    Class<?> c = null;
                    for (int i = 0; i < needles.length; i++) {
                        if (!contains(e.getValue(), needles[i])) continue;
                        if (c == null) c = Class.forName(name, false, loader);
                        boolean has = switch (i) {
                            case 0 -> c.isAnnotationPresent(Mod.EventBusSubscriber.class);
                            case 1 -> c.isAnnotationPresent(Mod.class);
                            default -> c.isAnnotationPresent(JeiPlugin.class);
                        };
                        if (has) out.get(i == 0 ? SUBSCRIBER : i == 1 ? MOD : JEI).add(c);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (out.get(MOD).isEmpty()) throw new IllegalStateException("No @Mod class beside a META-INF/mods.toml on the classpath");
        return out;
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    // ================================================================ the server

    private void startServer(ClassLoader loader) {
        server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.openPacks();   // the world's data packs over the mods' data, before the levels are read from it
        List<ResourceKey<Level>> keys = new ArrayList<>(List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_));
        Map<ResourceKey<Level>, JsonObject> generators = new HashMap<>(Map.of(Level.f_46428_, overworldGenerator()));
        var files = server.m_177941_().m_214159_("dimension", id -> id.m_135815_().endsWith(".json"));
        for (var e : files.entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - 5));
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            JsonObject dimension = json(e.getValue());
            ResourceLocation type = new ResourceLocation(dimension.get("type").getAsString());
            Optional<Resource> typeFile = server.m_177941_().m_213713_(new ResourceLocation(type.m_135827_(), "dimension_type/" + type.m_135815_() + ".json"));
            if (typeFile.isPresent()) DimensionType.register(key, dimensionType(json(typeFile.get())));
            if (dimension.has("generator")) generators.put(key, dimension.getAsJsonObject("generator"));
            if (!keys.contains(key)) keys.add(key);
        }
        for (ResourceKey<Level> key : keys) {
            ServerLevel level = new ServerLevel(server, key);
            if (generators.containsKey(key)) generate(level, generators.get(key));
            server.addLevel(level);
            if (key == Level.f_46428_ && ((PrimaryLevelData) level.m_6106_()).spawn() == null) setInitialSpawn(level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }

        // The data: the vanilla recipe loader, then the mods' reload listeners (again on /reload); then the commands.
        server.dataLoader = this::loadData;
        loadData();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() {}));
        server.loadBlocksAndEntities();
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
    }

    private static JsonObject json(Resource r) {
        try (Reader in = r.m_215508_()) { return JsonParser.parseReader(in).getAsJsonObject(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static DimensionType dimensionType(JsonObject o) {
        return new DimensionType(o.has("coordinate_scale") ? o.get("coordinate_scale").getAsDouble() : 1.0,
                o.has("has_skylight") && o.get("has_skylight").getAsBoolean(), o.has("has_ceiling") && o.get("has_ceiling").getAsBoolean(),
                o.has("fixed_time"), o.has("min_y") ? o.get("min_y").getAsInt() : 0, o.has("height") ? o.get("height").getAsInt() : 256,
                o.has("logical_height") ? o.get("logical_height").getAsInt() : 256);
    }

    /** The server's data as it is (re)loaded: the vanilla recipe and loot loaders, then the reload listeners mods add (AddReloadListenerEvent). */
    private void loadData() {
        loadRecipes();
        server.lootTables.clear();
        server.lootModifiers.clear();
        loadLoot();
        AddReloadListenerEvent reload = new AddReloadListenerEvent(new ReloadableServerResources(), new RegistryAccess() {});
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener l : reload.getListeners()) l.reload(server.m_177941_());
    }

    // ---------------------------------------------------------------- the world's generator settings

    /** The default superflat preset: bedrock, two dirt, grass from the bottom of the world, plains. */
    private static final String DEFAULT_FLAT = "{\"layers\":[{\"block\":\"minecraft:bedrock\",\"height\":1},{\"block\":\"minecraft:dirt\",\"height\":2},"
            + "{\"block\":\"minecraft:grass_block\",\"height\":1}],\"biome\":\"minecraft:plains\"}";

    /**
     * The overworld's generator as a dedicated server takes it from server.properties in the run folder: level-type
     * (minecraft:flat here, the one generator the stand-in lays; another gives the default superflat preset) and
     * generator-settings, the flat preset's JSON (absent or empty: the default superflat preset).
     */
    private static JsonObject overworldGenerator() {
        Properties props = new Properties();
        Path file = net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { props.load(in); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        String type = props.getProperty("level-type", "minecraft:flat").strip().toLowerCase(Locale.ROOT);
        String settings = props.getProperty("generator-settings", "").strip();
        JsonObject generator = new JsonObject();
        generator.addProperty("type", "minecraft:flat");
        if (!type.equals("minecraft:flat") && !type.equals("flat")) {
            System.err.println("level-type " + type + " in server.properties is not one the stand-in lays: the default superflat preset");
            settings = "";
        }
        try {
            generator.add("settings", JsonParser.parseString(settings.isEmpty() ? DEFAULT_FLAT : settings).getAsJsonObject());
        } catch (RuntimeException e) {
            System.err.println("Couldn't parse generator-settings in server.properties, using the default superflat preset: " + e.getMessage());
            generator.add("settings", JsonParser.parseString(DEFAULT_FLAT).getAsJsonObject());
        }
        return generator;
    }

    /** Lays a level's generator: a flat one's layers ({block, height} from the bottom of the world up) and biome. */
    private static void generate(ServerLevel level, JsonObject generator) {
        String type = generator.has("type") ? generator.get("type").getAsString() : "";
        if (!type.equals("minecraft:flat")) {
            System.err.println("The stand-in lays flat levels only; " + level.m_46472_().m_135782_() + "'s generator " + type + " is left empty");
            return;
        }
        JsonObject settings = generator.has("settings") ? generator.getAsJsonObject("settings") : new JsonObject();
        List<net.minecraft.world.level.block.state.BlockState> layers = new ArrayList<>();
        if (settings.has("layers")) for (JsonElement e : settings.getAsJsonArray("layers")) {
            ResourceLocation id = new ResourceLocation(e.getAsJsonObject().get("block").getAsString());
            if (!BuiltInRegistries.f_256975_.m_7804_(id)) { System.err.println("Unknown block " + id + " in " + level.m_46472_().m_135782_() + "'s generator settings: layer left out"); continue; }
            var state = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
            for (int i = e.getAsJsonObject().get("height").getAsInt(); i > 0 && layers.size() < level.m_141928_(); i--) layers.add(state);
        }
        var biome = settings.has("biome") ? BuiltInRegistries.registry(Registries.f_256952_).m_203636_(
                ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(settings.get("biome").getAsString()))).orElse(null) : null;
        level.generateFlat(layers, biome);
    }

    /** As the server sets a new world's spawn: the first free block above the ground at the overworld's origin. */
    private static void setInitialSpawn(ServerLevel overworld) {
        // Only the column at x 0, z 0 is tried, and no LevelEvent.CreateSpawnPosition is posted
        // first. In Forge a listener of that event may set the spawn and skip the search, and the
        // game's own search can settle on another column.
        int y = overworld.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0);
        ((PrimaryLevelData) overworld.m_6106_()).spawn(new net.minecraft.core.BlockPos(0, y, 0));
    }

    /** Vanilla's recipe reload: every data/<ns>/recipes/*.json through its serializer; one that fails is logged and left out. */
    private void loadRecipes() {
        List<Recipe<?>> recipes = new ArrayList<>();
        for (var e : server.m_177941_().m_214159_("recipes", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("recipes/".length(), path.length() - 5));
            try { recipes.add(RecipeManager.m_44045_(id, json(e.getValue()))); }
            catch (RuntimeException ex) { System.err.println("Parsing error loading recipe " + id + ": " + ex.getMessage()); }
        }
        server.m_129894_().m_44024_(recipes);
    }

    /**
     * The loot tables, data/<ns>/loot_tables/**.json, each handed to LootTableLoadEvent before it is kept (cancelled:
     * empty); then Forge's global loot modifiers listed in forge:loot_modifiers/global_loot_modifiers.json, each read
     * through the codec registered for its type. One that fails is logged and left out.
     */
    private void loadLoot() {
        for (var e : server.m_177941_().m_214159_("loot_tables", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("loot_tables/".length(), path.length() - 5));
            try {
                LootTableLoadEvent event = new LootTableLoadEvent(id, LootTable.read(json(e.getValue())));
                LootTable table = MinecraftForge.EVENT_BUS.post(event) ? new LootTable() : event.getTable();
                table.setLootTableId(id);
                server.lootTables.put(id, table);
            } catch (RuntimeException ex) { System.err.println("Couldn't parse loot table " + id + ": " + ex.getMessage()); }
        }
        // Only the topmost pack's list is read. Forge merges the lists of every pack, dropping
        // those beneath one that sets replace, so entries from lower packs are lost here.
        Optional<Resource> list = server.m_177941_().m_213713_(new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers.json"));
        if (list.isEmpty()) return;
        for (JsonElement entry : json(list.get()).getAsJsonArray("entries")) {
            ResourceLocation id = new ResourceLocation(entry.getAsString());
            try {
                JsonObject o = json(server.m_177941_().m_213713_(new ResourceLocation(id.m_135827_(), "loot_modifiers/" + id.m_135815_() + ".json")).orElseThrow());
                Codec<? extends IGlobalLootModifier> codec = BuiltInRegistries.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).m_7745_(new ResourceLocation(o.get("type").getAsString()));
                server.lootModifiers.add(Objects.requireNonNull(codec, "no loot modifier type " + o.get("type")).parse(JsonOps.INSTANCE, o).getOrThrow(false, s -> { }));
            } catch (RuntimeException ex) { System.err.println("Couldn't parse loot modifier " + id + ": " + ex.getMessage()); }
        }
    }

    // ================================================================ the player

    private void logIn() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, server.m_129783_(), profile);
        server.m_6846_().m_11253_(profile);
        ServerLevel overworld = server.m_6846_().load(player);   // the level it was saved in, when it played here before
        devAway = false;
        seenMessages = seenPackets = seenClientMessages = 0;
        overworld.m_7967_(player);
        server.m_6846_().addPlayer(player);

        // The client half: its level, player, connection; menus the server opens show their screen here.
        ClientPacketListener connection = new ClientPacketListener();
        connection.addPlayer(new PlayerInfo(profile));
        client.setConnection(connection);
        localPlayer = new LocalPlayer(clientLevel(overworld), profile);
        localPlayer.m_20234_(player.m_19879_());   // as on a real client: one entity id on both sides
        client.setPlayer(localPlayer);
        client.f_91072_ = new MultiPlayerGameMode(player);
        syncClient();
        SimpleChannel.clientPlayer = () -> player;
        SimpleChannel.beforeClient = this::syncClient;
        NetworkHooks.clientOpener = (p, id, title, data) -> { if (p == player) openMenuScreen(p, title); }; // this client is Dev's only
        ServerPlayer.clientCloser = p -> { if (p == player) localPlayer.clientSideCloseContainer(); };   // the server's close packet, handled here
        // Registered once per JVM. Forge posts RegisterClientCommandsEvent again each time the
        // server's command tree arrives, so after a rejoin the first registrations stay here.
        if (clientCommands.getRoot().getChildren().isEmpty()) MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));

        // Neither Forge's ClientPlayerNetworkEvent.LoggingIn nor the joined message goes out for
        // Dev, though the game sends both on every login. LoggingOut is still posted when Dev
        // leaves.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openMenuScreen(ServerPlayer p, Component title) {
        MenuScreens.open((net.minecraft.world.inventory.MenuType) p.f_36096_.m_6772_(), p.f_36096_, title);
    }

    private ClientLevel clientLevel(ServerLevel level) {
        ClientLevel cl = new ClientLevel(level, server.m_129894_());
        client.setLevel(cl);
        return cl;
    }

    /** Keeps the client player where the server player is (its level, position and rotation) and as healthy. */
    private void syncClient() {
        if (localPlayer == null || devAway) return;
        if (client.f_91073_ == null || client.f_91073_.m_46472_() != player.m_9236_().m_46472_()) {
            // As the client does on a change of level: a new level and a new player in it.
            flush();
            localPlayer = new LocalPlayer(clientLevel((ServerLevel) player.m_9236_()), player.m_36316_());
            localPlayer.m_20234_(player.m_19879_());
            seenClientMessages = 0;
            client.setPlayer(localPlayer);
        }
        if (!client.f_91073_.m_6907_().contains(localPlayer)) client.f_91073_.m_7967_(localPlayer);
        localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        // motion the server gave the player (hurtMarked) goes to the client, which moves its player with it
        if (player.f_19864_) { player.f_19864_ = false; localPlayer.m_20256_(player.m_20184_()); }
        localPlayer.m_150110_().f_35935_ = player.m_150110_().f_35935_;   // and whether it flies, as the abilities packet carries it
        // and its health, as the entity data and attribute packets carry it
        localPlayer.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_));
        localPlayer.m_21153_(player.m_21223_());
        // and its effects, as the effect packets carry each one added, changed or removed (the client keeps them, no events;
        // the amplifier goes as a byte, so Jump Boost 128 arrives as -128, which stops a jump)
        var effects = localPlayer.m_21221_();
        effects.keySet().retainAll(player.m_21221_().keySet());
        for (var e : player.m_21220_()) {
            var sent = new net.minecraft.world.effect.MobEffectInstance(e.m_19544_(), e.m_19557_(), (byte) e.m_19564_(), e.m_19571_(), e.m_19572_(), e.m_19575_());
            if (!sent.equals(effects.get(e.m_19544_()))) effects.put(e.m_19544_(), sent);
        }
        seatClient();
        // and its inventory, as the container slot packets carry each changed slot
        var from = player.m_150109_(); var to = localPlayer.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++)
            if (!ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) to.m_6836_(i, from.m_8020_(i).m_41777_());
    }

    /**
     * The client player rides while the server's does, as the set-passengers packet seats it: on the client's copy of the
     * vehicle (made as the add-entity packet makes one: its kind, id and UUID), kept where the server's is; carried, it has
     * no fall or motion of its own. When the server's player gets off, so does the client's, and the copy goes.
     */
    private void seatClient() {
        Entity vehicle = player.m_20202_(), seat = localPlayer.m_20202_();
        if (seat != null && (vehicle == null || seat.m_19879_() != vehicle.m_19879_() || seat.m_9236_() != localPlayer.m_9236_())) {
            localPlayer.m_8127_();
            seat.m_146870_();
            seat = null;
        }
        if (vehicle == null) return;
        if (seat == null) {
            seat = vehicle.m_6095_().m_20615_(client.f_91073_);
            if (seat == null) return;
            seat.m_20234_(vehicle.m_19879_());
            seat.m_20084_(vehicle.m_20148_());
            client.f_91073_.m_7967_(seat);
            localPlayer.m_7998_(seat, true);
        }
        seat.m_7678_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), vehicle.m_146909_());
    }

    // ================================================================ verbs

    /** Runs one console line and returns the lines it printed. */
    public synchronized List<String> run(String line) {
        printed.clear();
        line = line.strip();
        try {
            drain();   // what was sent since the last line has been handled by the time the next one is typed
            if (stopped) print("The server has stopped.");
            else if (devAway && !line.matches("(join|leave|as|tick|quit)\\b.*|")) print("Dev is not online (join Dev)");
            else if (line.startsWith("/")) command(line.substring(1));
            else {
                String[] w = line.split("\\s+", 2);
                String arg = w.length > 1 ? w[1].strip() : "";
                switch (w[0]) {
                    case "" -> {}
                    case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                    case "use" -> use(arg);
                    case "spawn" -> spawn(arg);
                    case "attack" -> attack(arg);
                    case "interact" -> interact(arg);
                    case "useon" -> useOn(arg);
                    case "break" -> breakBlock(arg);
                    case "sneak" -> sneak(arg);
                    case "drop" -> drop();
                    case "key" -> { if (!escapeMenu(arg)) heldKey(arg); }
                    case "screen" -> screen();
                    case "click" -> clickNth(arg);
                    case "respawn" -> respawn();
                    case "give" -> give(arg);
                    case "tp" -> tp(arg);
                    case "look" -> look();
                    case "join" -> join(arg);
                    case "leave" -> leave(arg);
                    case "as" -> as(arg);
                    case "put" -> put(arg);
                    case "take" -> take(arg);
                    case "trade" -> trade(arg);
                    case "hud" -> hud();
                    case "tooltip" -> tooltip();
                    case "type" -> type(arg);
                    case "sprint" -> sprint(arg);
                    case "say" -> say(arg);
                    case "forward", "back", "left", "right", "jump" -> moveKey(w[0], arg);
                    case "turn" -> turn(arg);
                    case "quit" -> quit();
                    default -> print("Unknown verb: " + w[0] + " (verbs: /<command>, tick N, use [<item>], spawn <entity>, attack [<entity>], interact [<entity>], useon <x> <y> <z>, break <x> <y> <z>, sneak on|off, drop, key <name>, screen, click <label> [n], respawn, give <item> [count], tp <x> <y> <z> [dimension], look, join <name>, leave <name>, as <name> <line>, put <slot> <item> [count], take <slot>, trade [n], hud, tooltip, type <text>, sprint on|off, forward|back|left|right|jump on|off, turn <yaw> [pitch], say <text>, quit)");
                }
            }
            drain();
        } catch (RuntimeException e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            System.err.print(w);
            print("Error: " + e);
        }
        flush();
        return List.copyOf(printed);
    }

    /** Runs both sides' queued work (the packets on their way, and what they send back) until none is left. */
    private void drain() {
        for (int i = 0; i < 100 && (server.getPendingTasksCount() > 0 || client.getPendingTasksCount() > 0); i++) {
            server.m_18699_();
            syncClient();   // the slot changes the server's run made, as it sends them after handling a packet
            client.m_18699_();
        }
    }

    /** Prints what the player received since the last call: chat lines, titles and action bars, client chat. */
    private void flush() {
        if (player == null) return;
        List<Component> messages = player.messages();
        for (; seenMessages < messages.size(); seenMessages++) print(messages.get(seenMessages).getString());
        List<Packet<?>> packets = player.f_8906_.sentPackets();
        for (; seenPackets < packets.size(); seenPackets++) {
            Packet<?> p = packets.get(seenPackets);
            if (p instanceof ClientboundSetTitleTextPacket t) print("[title] " + t.getText().getString());
            else if (p instanceof ClientboundSetSubtitleTextPacket t) print("[subtitle] " + t.getText().getString());
            else if (p instanceof ClientboundSetActionBarTextPacket t) print("[action bar] " + t.getText().getString());
        }
        List<Component> local = localPlayer.messages();
        for (; seenClientMessages < local.size(); seenClientMessages++) print(local.get(seenClientMessages).getString());
        flushOthers();
    }

    /** A command typed in chat: a client command (Forge runs those first, when they parse) or the server's. */
    private void command(String command) {
        CommandSourceStack clientSource = new CommandSourceStack(localPlayer, localPlayer.m_20182_(), null, 4,
                localPlayer.m_7755_().getString(), localPlayer.m_5446_(), null, localPlayer);
        ParseResults<CommandSourceStack> parse = clientCommands.parse(command, clientSource);
        if (!parse.getReader().canRead() && parse.getContext().getCommand() != null) {
            try { clientCommands.execute(parse); }
            catch (CommandSyntaxException e) { clientSource.m_81352_(Component.m_237113_(e.getMessage())); }
            return;
        }
        server.m_129892_().m_230957_(player.m_20203_(), command);
    }

    /** N server ticks and N client ticks, the tick events around them as Forge fires them. */
    private void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            long start = System.nanoTime();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, HAS_TIME, server));
            server.m_5705_(HAS_TIME);
            for (ServerLevel level : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, HAS_TIME));
                level.m_8793_(HAS_TIME);
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, HAS_TIME));
            }
            server.f_129748_[server.m_129921_() % server.f_129748_.length] = System.nanoTime() - start;   // the whole tick's time
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, HAS_TIME, server));
            // The client ticks once right after each server tick, in lockstep. In the game the
            // client runs on its own thread and clock.
            if (!devAway) clientTick();
            flush();
        }
    }

    private void clientTick() {
        syncClient();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        client.tick();
        if (client.f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, client.f_91073_, HAS_TIME));
            localPlayer.m_8119_();
            // riding, the client sends no position but its player-input packet: the held movement keys
            if (player.m_20159_()) player.setPlayerInput(localPlayer.f_20900_, localPlayer.f_20902_, localPlayer.f_108618_.f_108572_, localPlayer.f_108618_.shiftKeyDown);
            // else the client's move packet: the server player moves as far as the client's did
            else if (localPlayer.m_9236_().m_46472_() == player.m_9236_().m_46472_() && player.m_6084_())
                player.m_6478_(net.minecraft.world.entity.MoverType.PLAYER, localPlayer.m_20182_().m_82546_(player.m_20182_()));
            syncClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, client.f_91073_, HAS_TIME));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * The item in the main hand (that item put there first, when named), used as a right click does: on Dev's client, then
     * on the server; for a player of an `as` line, the server's side alone.
     */
    private void use(String id) {
        ServerPlayer player = actor();
        Item item = id.isEmpty() ? null : item(id);
        if (!id.isEmpty() && item == null) return;
        var menu = player.f_36096_;
        if (player == this.player) {   // what the hand holds (or that item), as the client sees it
            if (item == null) syncClient();
            else localPlayer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
            useItem(localPlayer);
        }
        if (item != null) player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        print("Used " + (item == null ? BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()) : id) + ": " + useItem(player));
        if (player.f_36096_ != menu) printMenu(player);   // the menu the item opened (a backpack's)
    }

    private static Object useItem(Player p) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = p.m_21120_(hand);
        if (p.m_36335_().m_41519_(stack.m_41720_())) return "on cooldown";
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(p.m_9236_(), p, hand);
        ItemStack out = result.m_19095_();
        if (out != stack) p.m_21008_(hand, out);
        if (out.m_41619_()) p.m_21008_(hand, ItemStack.f_41583_);
        return result.m_19089_();
    }

    /** An entity of that type two blocks beside the player: Forge's FinalizeSpawn, finalizeSpawn, addFreshEntity. */
    private void spawn(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (!BuiltInRegistries.f_256780_.m_7804_(rl)) { print("Unknown entity: " + id); return; }
        ServerLevel level = player.m_284548_();
        Entity e = BuiltInRegistries.f_256780_.m_7745_(rl).m_20615_(level);
        if (e == null) { print("Cannot spawn " + id); return; }
        double x = player.m_20185_() + 2, y = player.m_20186_(), z = player.m_20189_();
        e.m_7678_(x, y, z, player.m_146908_() + 180, 0);
        if (e instanceof Mob mob) {
            MobSpawnEvent.FinalizeSpawn ev = new MobSpawnEvent.FinalizeSpawn(mob, level, x, y, z, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null, null);
            if (!MinecraftForge.EVENT_BUS.post(ev)) mob.m_6518_(level, ev.getDifficulty(), ev.getSpawnType(), ev.getSpawnData(), ev.getSpawnTag());
            if (ev.isSpawnCancelled()) { print("Spawn of " + id + " cancelled"); return; }
        }
        print(level.m_7967_(e) ? "Spawned " + describe(e) : "Spawn of " + id + " cancelled");
    }

    private static String describe(Entity e) {
        String s = e.m_7755_().getString() + " #" + e.m_19879_();
        return e instanceof LivingEntity l ? s + " (health " + l.m_21223_() + ")" : s;
    }

    /**
     * The player (Dev, or the player of an `as` line) hits the nearest other living entity (of that type, when named)
     * within its reach, as it aims; a dead player can't.
     */
    private void attack(String id) {
        ServerPlayer player = actor();
        if (!player.m_6084_()) { print(player.m_7755_().getString() + " is dead and can't attack"); return; }
        LivingEntity target = nearestInReach(player, id);
        if (target == null) { print("Nothing within reach"); return; }
        float before = target.m_21223_();
        Set<Entity> items = items(player);
        player.m_5706_(target);
        player.m_6674_(InteractionHand.MAIN_HAND);
        print("Attacked " + target.m_7755_().getString() + " #" + target.m_19879_() + ": health " + before + " -> " + target.m_21223_());
        printDrops(player, items);   // what its death dropped
    }

    /**
     * The nearest other living entity (of that type, when named) within the player's reach of an entity, as the game
     * measures it: from the eyes to the nearest point of the entity's box, at most Forge's entity reach (3 blocks, the
     * attribute's value), 3 more in creative. As the game's pick, never one riding with the player (its vehicle, a
     * passenger, or another on the same mount).
     */
    @Nullable
    private static LivingEntity nearestInReach(ServerPlayer player, String id) {
        double reach = player.m_21133_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()) + (player.m_7500_() ? 3 : 0);
        LivingEntity target = null;
        double best = reach * reach;
        var eye = player.m_146892_();
        // The look direction is not traced, so any entity within reach counts wherever the player
        // faces. The game takes whatever its crosshair ray hits first.
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e == player || e.m_20201_() == player.m_20201_() || !(e instanceof LivingEntity l) || !l.m_6084_() || !(id.isEmpty() || id.equals(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()))))) continue;
            var box = e.m_20191_();
            double dx = Math.max(0, Math.max(box.f_82288_ - eye.f_82479_, eye.f_82479_ - box.f_82291_));
            double dy = Math.max(0, Math.max(box.f_82289_ - eye.f_82480_, eye.f_82480_ - box.f_82292_));
            double dz = Math.max(0, Math.max(box.f_82290_ - eye.f_82481_, eye.f_82481_ - box.f_82293_));
            double d = dx * dx + dy * dy + dz * dz;
            if (target == null ? d <= best : d < best) { target = l; best = d; }
        }
        return target;
    }

    /**
     * A right click with the main hand on the nearest living entity (of that type) within reach, as the client sends it
     * and the server handles it: Forge's EntityInteractSpecific (the interactAt), then, unless that took the click, the
     * player's interactOn. A dead player can't.
     */
    private void interact(String id) {
        ServerPlayer player = actor();   // Dev, or the player of an `as` line
        if (!player.m_6084_()) { print(player.m_7755_().getString() + " is dead and can't interact"); return; }
        Entity target = nearestInReach(player, id);
        if (target == null) { print("Nothing within reach"); return; }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // The hit point is fixed at half the target's height above its feet. The client sends the
        // point where its ray struck the box.
        var at = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, new net.minecraft.world.phys.Vec3(0, target.m_20206_() / 2, 0));
        net.minecraft.world.InteractionResult result = MinecraftForge.EVENT_BUS.post(at) ? at.getCancellationResult() : net.minecraft.world.InteractionResult.PASS;
        var menu = player.f_36096_;
        if (!result.m_19077_()) result = player.m_36157_(target, hand);
        print("Interacted with " + describe(target) + ": " + result);
        if (player.f_36096_ != menu) print("Opened menu " + player.f_36096_.getClass().getSimpleName()
                + (player.f_36096_ instanceof net.minecraft.world.inventory.MerchantMenu m ? " (" + m.m_40075_().size() + " offers)" : ""));
    }

    private static net.minecraft.core.BlockPos blockPos(String arg) {
        String[] c = arg.split("\\s+");
        return new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
    }

    /**
     * A right click with the main hand on that block's face (the top unless named; not on air), as the server's useItemOn does: Forge's RightClickBlock, the
     * block's use (unless sneaking with an item in hand, or the event denies it), else the item's useOn; if nothing took
     * the click, the item's use, as the client then sends it.
     */
    private void useOn(String arg) {
        ServerPlayer player = actor();   // Dev, or the player of an `as` line
        net.minecraft.core.BlockPos pos = blockPos(arg);
        net.minecraft.core.Direction face = face(arg);
        if (face == null) return;
        // The hit is always the middle of the face. The client sends the point where its ray
        // struck, which items reading the click location would see.
        var hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5), face, pos, false);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ServerLevel level = player.m_284548_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) { print("No block at " + arg); return; }   // air is not clicked: the client's hit finds no block
        ItemStack stack = player.m_21120_(hand);
        String held = stack.m_41619_() ? "hand" : String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        var event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        var menu = player.f_36096_;
        net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;
        if (MinecraftForge.EVENT_BUS.post(event)) result = event.getCancellationResult();
        else {
            // Neither doesSneakBypassUse nor onItemUseFirst is asked here. In Forge's useItemOn an
            // item may let a sneaking click still reach the block, or take the click before the
            // block does.
            boolean bypass = player.m_6144_() && !(player.m_21205_().m_41619_() && player.m_21206_().m_41619_());
            if (event.getUseBlock() == Event.Result.ALLOW || (event.getUseBlock() != Event.Result.DENY && !bypass))
                result = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (!result.m_19077_() && !stack.m_41619_() && event.getUseItem() != Event.Result.DENY && !player.m_36335_().m_41519_(stack.m_41720_()))
                result = stack.m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        }
        print("Used " + held + " on " + state.m_60734_() + " at " + arg + ": " + result);
        if (player.f_36096_ != menu) printMenu(player);   // the menu the block opened, with what it holds
        // as the client goes on when the block took nothing: the held item's own use
        if (result == net.minecraft.world.InteractionResult.PASS && !player.m_21120_(hand).m_41619_()) print("Used " + held + ": " + useItem(player));
    }

    /** The player breaks that block, as the client's dig and the server handle it: Forge's LeftClickBlock, then the game mode's destroyBlock. */
    private void breakBlock(String arg) {
        ServerPlayer player = actor();   // Dev, or the player of an `as` line
        net.minecraft.core.BlockPos pos = blockPos(arg);
        net.minecraft.world.level.block.state.BlockState state = player.m_284548_().m_8055_(pos);
        if (state.m_60795_()) { print("No block at " + arg); return; }
        for (var action : List.of(PlayerInteractEvent.LeftClickBlock.Action.START, PlayerInteractEvent.LeftClickBlock.Action.STOP)) {
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, net.minecraft.core.Direction.UP, action))) { print("Breaking " + state.m_60734_() + " at " + arg + " refused"); return; }
            // outside creative, a dig never gets through a block with destroy time -1
            if (player.f_8941_.m_9290_() != net.minecraft.world.level.GameType.CREATIVE && state.m_60800_(player.m_284548_(), pos) < 0) { print(state.m_60734_() + " at " + arg + " can't be broken"); return; }
        }
        Set<Entity> items = items(player);
        int experience = player.f_36079_;
        // The block goes at once, whatever its hardness and the tool. Outside creative the game
        // breaks it only after the digging, tick by tick, has added up.
        print((player.f_8941_.m_9280_(pos) ? "Broke " : "Breaking refused: ") + state.m_60734_() + " at " + arg);
        printDrops(player, items);
        if (player.f_36079_ > experience) print("Got " + (player.f_36079_ - experience) + " experience");
    }

    /** The item entities in the player's level, to tell afterwards what an action dropped. */
    private static Set<Entity> items(ServerPlayer player) {
        Set<Entity> items = new HashSet<>();
        for (Entity e : player.m_284548_().m_8583_()) if (e instanceof ItemEntity) items.add(e);
        return items;
    }

    /** Prints each item entity that is new since {@code before}, e.g. {@code Dropped 1 Bone}. */
    private void printDrops(ServerPlayer player, Set<Entity> before) {
        for (Entity e : player.m_284548_().m_8583_())
            if (e instanceof ItemEntity item && !before.contains(e)) print("Dropped " + item.m_32055_().m_41613_() + " " + item.m_32055_().m_41786_().getString());
    }

    /** The sneak key held or let go: the shift-key state (and crouching pose) of the server and the client player. */
    private void sneak(String arg) {
        boolean on = arg.equals("on");
        for (Player p : acting != null ? List.of(acting) : List.of(player, localPlayer)) {
            p.m_20260_(on);
            if (p.m_20089_() == (on ? net.minecraft.world.entity.Pose.STANDING : net.minecraft.world.entity.Pose.CROUCHING))
                p.m_20124_(on ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING);
        }
        if (acting == null && on) InputConstants.HELD.add(GLFW.GLFW_KEY_LEFT_SHIFT);   // the sneak key, left shift, held on Dev's client
        else if (acting == null) InputConstants.HELD.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
        print("Sneaking " + (on ? "on" : "off"));
    }

    /** The drop key with control: the whole main-hand stack taken from the selected slot and tossed (Forge's ItemTossEvent). */
    private void drop() {
        ServerPlayer player = actor();
        ItemStack stack = player.m_150109_().m_8016_(player.m_150109_().f_35977_);
        if (stack.m_41619_()) { print("Nothing in hand to drop"); return; }
        var item = player.m_36176_(stack, true);
        if (player == this.player) localPlayer.m_21008_(InteractionHand.MAIN_HAND, player.m_21205_().m_41777_());   // as the inventory sync tells the client
        print(item == null ? "Toss of " + stack.m_41786_().getString() + " cancelled" : "Dropped " + stack.m_41786_().getString() + " #" + item.m_19879_());
    }

    /** Presses a key mapping registered with the options (by its name) and runs one client tick. */
    private void key(String name) {
        KeyMapping key = null;
        for (KeyMapping k : client.f_91066_.keyMappings) if (k.m_90860_().equals(name)) key = k;
        if (key == null) { rawKey(name); return; }
        key.press();
        int code = key.getKey().m_84873_();
        // GLFW's key event carries the held modifiers' bits (shift 1, control 2, alt 4)
        int mods = heldMods();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, mods));
        var menu = player.f_36096_;
        clientTick();
        key.release();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, mods));
        drain();
        if (player.f_36096_ != menu) printMenu(player);   // a menu the key had the server open (Curios' slots)
    }

    /** Prints the open screen: its title, then every text it draws. */
    private void screen() {
        Screen s = client.f_91080_;
        if (s == null) { print("No screen open"); return; }
        print("[screen " + s.getClass().getSimpleName() + "]");
        s.m_88315_(new GuiGraphics(), 0, 0, 0f);
    }

    private void click(String label) {
        Screen s = client.f_91080_;
        if (s == null) { print("No screen open"); return; }
        if (!s.pressWidget(label) && !clickText(s, label, 1)) print("No button or text \"" + label + "\" on " + s.getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- more of the player's actions

    /** The player the verb acts for: the one an {@code as} line names, else Dev. */
    private ServerPlayer actor() { return acting != null ? acting : player; }

    /** Prints what the other players received, each line after its name. */
    private void flushOthers() {
        for (var e : others.entrySet()) {
            List<Component> messages = e.getValue().messages();
            int seen = seenOthers.getOrDefault(e.getKey(), 0);
            for (; seen < messages.size(); seen++) print("[" + e.getKey() + "] " + messages.get(seen).getString());
            seenOthers.put(e.getKey(), seen);
        }
    }

    @Nullable
    private Item item(String id) {
        if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id))) { print("Unknown item: " + id); return null; }
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    private static String describe(ItemStack s) { return s.m_41613_() + " " + s.m_41786_().getString(); }

    /** The client's inventory follows the server's, as the inventory menu's slot updates carry it. */
    private void syncInventory(ServerPlayer p) {
        if (p == player) localPlayer.m_150109_().m_36035_(player.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()));
    }

    /** After a death, as the respawn screen's button asks: the player list's respawn; Dev's client gets its new player. */
    private void respawn() {
        ServerPlayer old = actor();
        if (!old.m_21224_()) { print(old.m_7755_().getString() + " is not dead"); return; }
        flush();
        ServerPlayer neu = server.m_6846_().respawn(old, false, p -> {
            if (old == player) {
                // as the client does on the respawn packet: a new player (in a new level if it changed)
                player = p;
                seenMessages = seenPackets = 0;
                client.f_91072_ = new MultiPlayerGameMode(p);
                localPlayer.m_142687_(Entity.RemovalReason.DISCARDED);
                boolean sameLevel = client.f_91073_ != null && client.f_91073_.m_46472_() == p.m_9236_().m_46472_();
                localPlayer = new LocalPlayer(sameLevel ? client.f_91073_ : clientLevel(p.m_284548_()), p.m_36316_());
                localPlayer.m_20234_(p.m_19879_());
                seenClientMessages = 0;
                client.setPlayer(localPlayer);
                syncClient();
            } else {
                others.replace(old.m_36316_().getName(), p);
                seenOthers.put(old.m_36316_().getName(), 0);
                acting = p;
            }
        });
        print("Respawned " + neu.m_7755_().getString() + " in " + neu.m_9236_().m_46472_().m_135782_() + " at "
                + (int) Math.floor(neu.m_20185_()) + " " + (int) Math.floor(neu.m_20186_()) + " " + (int) Math.floor(neu.m_20189_()));
    }

    /** As /give: into the inventory (what does not fit is dropped at the player); the hand is left as it is. */
    private void give(String arg) {
        String[] a = arg.split("\\s+");
        Item item = item(a[0]);
        if (item == null) return;
        ServerPlayer p = actor();
        ItemStack stack = new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1);
        String what = describe(stack);
        p.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) p.m_36176_(stack, false);
        syncInventory(p);
        print("Gave " + what + " to " + p.m_7755_().getString());
    }

    /** Moves the player, to another level through the player's own teleport (its dimension-change events). */
    private void tp(String arg) {
        String[] a = arg.split("\\s+");
        ServerPlayer p = actor();
        ServerLevel level = p.m_284548_();
        if (a.length > 3) {
            level = null;
            for (ServerLevel l : server.m_129785_()) if (l.m_46472_().m_135782_().toString().equals(new ResourceLocation(a[3]).toString())) level = l;
            if (level == null) { print("Unknown dimension: " + a[3]); return; }
        }
        p.m_8999_(level, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), p.m_146908_(), p.m_146909_());
        if (p == player) syncClient();
        print(p.m_7755_().getString() + " is in " + p.m_9236_().m_46472_().m_135782_() + " at " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_());
    }

    /** What the player sees: where it stands, then the living entities within 24 blocks, nearest first, where they stand and their health; the armour each wears, its fire and its effects. */
    private void look() {
        ServerPlayer p = actor();
        print(String.format("%s is at %.1f %.1f %.1f", p.m_7755_().getString(), p.m_20185_(), p.m_20186_(), p.m_20189_()) + wearing(p));
        p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(24.0), e -> e != p && e.m_6084_()).stream()
                .sorted(Comparator.comparingDouble(p::m_20280_))
                .forEach(e -> print(String.format("%s #%d at %.1f %.1f %.1f, %.1f blocks away, health %.1f", e.m_7755_().getString(),
                        e.m_19879_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_20270_(p), e.m_21223_()) + wearing(e)));
    }

    /** What is seen on an entity: the armour it wears, head first ({@code , wearing Iron Chestplate}), its fire and its effects; nothing when none. */
    private static String wearing(LivingEntity e) {
        List<String> worn = new ArrayList<>();
        for (ItemStack s : e.m_6168_()) if (!s.m_41619_()) worn.add(0, s.m_41786_().getString());
        List<String> effects = new ArrayList<>();
        for (MobEffectInstance i : e.m_21220_()) effects.add(i.m_19544_().m_19482_().getString() + (i.m_19564_() > 0 ? " " + (i.m_19564_() + 1) : ""));
        return (worn.isEmpty() ? "" : ", wearing " + String.join(", ", worn)) + (e.m_6060_() ? ", on fire" : "")
                + (effects.isEmpty() ? "" : ", effects " + String.join(", ", effects));
    }

    /** A second player logs in (not an operator, offline UUID), read back from its save or new at the world spawn; it has no client here. */
    private void join(String name) {
        if (name.isEmpty() || server.m_6846_().m_11255_(name) != null) { print(name.isEmpty() ? "join <name>" : name + " is already online"); return; }
        if (name.equals("Dev")) { logIn(); return; }   // Dev back after a leave, with its client
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), profile);
        ServerLevel overworld = server.m_6846_().load(p);   // as saved when it played here before
        server.m_6846_().m_240416_(Component.m_237110_("multiplayer.player.joined", p.m_5446_()).m_130940_(net.minecraft.ChatFormatting.YELLOW), false);
        overworld.m_7967_(p);
        server.m_6846_().addPlayer(p);
        others.put(name, p);
        seenOthers.put(name, 0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    /** A player logs out as the game removes one (PlayerLoggedOutEvent, saved, out of its level and the list); Dev's client leaves first. */
    private void leave(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) { print(name.isEmpty() ? "leave <name>" : name + " is not online"); return; }
        flush();
        if (p == player) clientLeaves();
        server.m_6846_().m_11286_(p);
        p.m_9230_();
        others.remove(p.m_36316_().getName());
        Component left = Component.m_237110_("multiplayer.player.left", p.m_5446_()).m_130940_(net.minecraft.ChatFormatting.YELLOW);
        server.m_6846_().m_240416_(left, false);
        if (p == player) print(left.getString());   // the server's log; Dev has no client to print it
    }

    /** Dev's client disconnects: Forge's LoggingOut, its screen closed; until Dev joins again only the server runs. */
    private void clientLeaves() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91072_, localPlayer));
        client.m_91152_(null);
        devAway = true;
    }

    /** One line as another player: a command, or give, tp, respawn, put, take, trade, use, interact, attack, useon, break, sneak, drop, sprint, the movement keys, turn, look, say, or the escape key closing its menu. */
    private void as(String arg) {
        String[] w = arg.split("\\s+", 2);
        ServerPlayer p = others.get(w[0]);
        if (p == null || w.length < 2) { print(p == null ? "No player " + w[0] + " joined" : "as <name> <line>"); return; }
        String line = w[1].strip();
        acting = p;
        try {
            if (line.startsWith("/")) { server.m_129892_().m_230957_(p.m_20203_(), line.substring(1)); return; }
            String[] v = line.split("\\s+", 2);
            String rest = v.length > 1 ? v[1].strip() : "";
            switch (v[0]) {
                case "give" -> give(rest);
                case "tp" -> tp(rest);
                case "respawn" -> respawn();
                case "put" -> put(rest);
                case "take" -> take(rest);
                case "interact" -> interact(rest);
                case "useon" -> useOn(rest);
                case "break" -> breakBlock(rest);
                case "sneak" -> sneak(rest);
                case "drop" -> drop();
                case "sprint" -> sprint(rest);
                case "say" -> say(rest);
                case "attack" -> attack(rest);
                case "trade" -> trade(rest);
                case "use" -> use(rest);
                case "look" -> look();
                case "forward", "back", "left", "right", "jump" -> moveKey(v[0], rest);
                case "turn" -> turn(rest);
                case "key" -> {
                    if (!rest.equals("key.keyboard.escape")) print("as: key key.keyboard.escape only (it closes the menu; the other keys are the client's, and it is Dev's)");
                    else if (!escapeMenu(rest)) print("No menu open");
                }
                default -> print("as: /<command>, give, tp, respawn, put, take, trade, use, interact, attack, useon, break, sneak, drop, sprint, forward, back, left, right, jump, turn, look, say or key key.keyboard.escape (the other verbs are the client's, and it is Dev's)");
            }
        } finally {
            acting = null;
        }
    }

    @Nullable
    private Slot menuSlot(ServerPlayer p, String index) {
        AbstractContainerMenu menu = p.f_36096_;
        int i = Integer.parseInt(index);
        if (i >= 0 && i < menu.f_38839_.size()) return menu.m_38853_(i);
        print("No slot " + i + " in " + menu.getClass().getSimpleName());
        return null;
    }

    /** Prints the filled slots of the open menu that are not the player's inventory. */
    private void printMenu(ServerPlayer p) {
        StringBuilder b = new StringBuilder("[" + p.f_36096_.getClass().getSimpleName() + "]");
        for (Slot s : p.f_36096_.f_38839_) if (!(s.f_40218_ instanceof net.minecraft.world.entity.player.Inventory) && s.m_6657_()) b.append(" ").append(s.f_40219_).append(": ").append(describe(s.m_7993_()));
        print(b.toString());
    }

    /** A stack put into a slot of the open menu as a click puts the carried stack down; then the menu sends its changes. */
    private void put(String arg) {
        String[] a = arg.split("\\s+");
        ServerPlayer p = actor();
        Slot slot = menuSlot(p, a[0]);
        Item item = slot == null ? null : item(a[1]);
        if (item == null) return;
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        // the player's own stack of that item when it has one (picked up from its inventory, tag and all), else a new one
        ItemStack own = ItemStack.f_41583_;
        int at = -1;
        var items = p.m_150109_().f_35974_;
        for (int i = 0; i < items.size(); i++) if (own.m_41619_() && items.get(i).m_150930_(item)) { own = items.get(i); at = i; }
        ItemStack carried = own.m_41619_() ? new ItemStack(item, count) : own.m_255036_(Math.min(count, own.m_41613_()));
        int n = carried.m_41613_();
        ItemStack left = slot.m_150656_(carried);
        if (!own.m_41619_()) {
            own.m_41774_(n - left.m_41613_());
            if (own.m_41619_()) items.set(at, ItemStack.f_41583_);   // used up: the slot is left empty, as a click leaves it
            syncInventory(p);
        }
        p.f_36096_.m_38946_();
        if (!left.m_41619_()) print(describe(left) + " not placed");
        printMenu(p);
    }

    /** The slot's stack picked up as a click takes it (the slot's onTake), then into the inventory. */
    private void take(String arg) {
        ServerPlayer p = actor();
        Slot slot = menuSlot(p, arg);
        if (slot == null) return;
        if (!slot.m_6657_() || !slot.m_8010_(p)) { print("Cannot take from slot " + arg); return; }
        ItemStack taken = slot.m_6201_(slot.m_7993_().m_41613_());
        slot.m_142406_(p, taken);
        String what = describe(taken);
        p.m_150109_().m_36054_(taken);
        if (!taken.m_41619_()) p.m_36176_(taken, false);
        p.f_36096_.m_38946_();
        syncInventory(p);
        print("Took " + what);
        printMenu(p);
    }

    /**
     * trade <n>: the open merchant menu's n-th offer chosen as the merchant screen's offer button does (the server sets
     * the selection hint and moves the payment in); with no n, the offers are listed.
     */
    private void trade(String arg) {
        ServerPlayer p = actor();
        if (!(p.f_36096_ instanceof net.minecraft.world.inventory.MerchantMenu m)) { print("No merchant menu open"); return; }
        var offers = m.m_40075_();
        if (arg.isEmpty()) {
            print("Trader xp " + m.getTraderXp() + ", " + offers.size() + " offers:");
            for (int i = 0; i < offers.size(); i++) {
                var o = offers.get(i);
                print((i + 1) + ": " + describe(o.m_45358_()) + (o.m_45364_().m_41619_() ? "" : " + " + describe(o.m_45364_())) + " -> " + describe(o.m_45368_())
                        + (o.isOutOfStock() ? " (sold out)" : ""));
            }
            return;
        }
        int n = Integer.parseInt(arg);
        if (n < 1 || n > offers.size()) { print("No offer " + n + " (" + offers.size() + " offers)"); return; }
        m.selectOffer(n - 1);
        m.m_38946_();
        syncInventory(p);
        printMenu(p);
    }

    /**
     * Escape over a menu the client shows no screen for (the game's own menus): closed as its screen, which would be
     * the one on top, would close it. For a player of an `as` line, the server's side of its client's escape.
     */
    private boolean escapeMenu(String name) {
        ServerPlayer player = actor();
        if (!name.equals("key.keyboard.escape") || player.f_36096_ == player.f_36095_) return false;
        if (player == this.player && client.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> shown && shown.m_6262_() == player.f_36096_) return false;
        String menu = player.f_36096_.getClass().getSimpleName();
        player.m_6915_();   // the client's close packet: the menu's removed, the player back on its inventory
        syncInventory(player);
        print("Closed " + menu);
        return true;
    }

    /** A key (a mapping's name, a key name or a GLFW code) while a screen is open goes to the screen, as no key mapping is pressed then; Forge's key input events. */
    private void screenKey(String name) {
        int code = name.matches("\\d+") ? Integer.parseInt(name) : -1;
        for (int c = 32; c < 349 && code < 0; c++) if (InputConstants.Type.KEYSYM.m_84895_(c).m_84874_().equals(name)) code = c;
        for (KeyMapping k : client.f_91066_.keyMappings) if (k.m_90860_().equals(name)) code = k.getKey().m_84873_();
        if (code < 0) { print("No key " + name); return; }
        Screen s = client.f_91080_;
        boolean handled = s.m_7933_(code, 0, heldMods());
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, heldMods()));
        // The screen's keyReleased is never called. The game calls it as the key is let go.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, heldMods()));
        if (!handled) print(s.getClass().getSimpleName() + " did not take " + name);
    }

    /** click <label> [n]: presses the n-th button with that label. */
    private void clickNth(String arg) {
        Matcher m = Pattern.compile("(.*?)\\s+(\\d+)").matcher(arg);
        if (!m.matches()) { click(arg); return; }
        Screen s = client.f_91080_;
        if (s == null) { print("No screen open"); return; }
        if (!s.pressWidget(m.group(1), Integer.parseInt(m.group(2))) && !s.pressWidget(arg) && !clickText(s, arg, 1) && !clickText(s, m.group(1), Integer.parseInt(m.group(2))))
            print("No button or text \"" + m.group(1) + "\" number " + m.group(2) + " on " + s.getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- the mouse, the keyboard and chat

    /** The modifier bits of the held keys, as GLFW gives them with a key or character (shift 1, control 2, alt 4). */
    private static int heldMods() {
        return (KeyModifier.SHIFT.isActive(KeyConflictContext.UNIVERSAL) ? GLFW.GLFW_MOD_SHIFT : 0)
                | (KeyModifier.CONTROL.isActive(KeyConflictContext.UNIVERSAL) ? GLFW.GLFW_MOD_CONTROL : 0)
                | (KeyModifier.ALT.isActive(KeyConflictContext.UNIVERSAL) ? GLFW.GLFW_MOD_ALT : 0);
    }

    /** key [alt+|ctrl+|shift+]<name>: the modifier keys held down while the key is pressed (to the open screen, else in game), then let go. */
    private void heldKey(String arg) {
        Set<Integer> before = Set.copyOf(InputConstants.HELD);
        String[] parts = arg.split("\\+");
        try {
            for (int i = 0; i < parts.length - 1; i++) {
                KeyModifier m = switch (parts[i].strip().toLowerCase(Locale.ROOT)) {
                    case "alt" -> KeyModifier.ALT; case "ctrl", "control" -> KeyModifier.CONTROL; case "shift" -> KeyModifier.SHIFT; default -> null;
                };
                if (m == null) { print("No modifier " + parts[i] + " (alt, ctrl, shift)"); return; }
                InputConstants.HELD.add(m.keyCode());
            }
            String name = parts.length == 0 ? "" : parts[parts.length - 1].strip();
            if (client.f_91080_ != null) screenKey(name); else key(name);
        } finally {
            InputConstants.HELD.clear();
            InputConstants.HELD.addAll(before);
        }
    }

    /**
     * A key by its name (key.keyboard.z) or GLFW code pressed in game: held through one client tick, with the mappings
     * bound to it as Forge's key lookup finds them (those bound with a held modifier; with none of those, the plain
     * ones); Forge's key input events.
     */
    private void rawKey(String name) {
        InputConstants.Key k = name.matches("\\d+") ? InputConstants.Type.KEYSYM.m_84895_(Integer.parseInt(name)) : InputConstants.m_84851_(name);
        if (k == InputConstants.f_84822_ || k.m_84868_() != InputConstants.Type.KEYSYM) { print("No key mapping or key " + name); return; }
        int code = k.m_84873_(), mods = heldMods();
        List<KeyMapping> bound = new ArrayList<>(), plain = new ArrayList<>();
        for (KeyMapping m : client.f_91066_.keyMappings)
            if (m.getKey().m_84868_() == InputConstants.Type.KEYSYM && m.getKey().m_84873_() == code && m.getKeyModifier().isActive(m.getKeyConflictContext()))
                (m.getKeyModifier() == KeyModifier.NONE ? plain : bound).add(m);
        if (bound.isEmpty()) bound = plain;
        InputConstants.HELD.add(code);
        for (KeyMapping m : bound) m.press();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, mods));
        var menu = player.f_36096_;
        clientTick();
        for (KeyMapping m : bound) m.release();
        InputConstants.HELD.remove(code);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, mods));
        drain();
        if (player.f_36096_ != menu) printMenu(player);   // a menu a bound mapping had the server open (Curios' slots)
    }

    /**
     * Clicks the mouse where the open screen drew that text (the n-th such, from 1), as a player clicks what he sees:
     * a frame is drawn, the mouse moved to the middle of the text (another frame), pressed (mouseClicked) and let go
     * (mouseReleased, to the screen then open). Exact text first, then ignoring case, then a text starting with it.
     */
    private boolean clickText(Screen s, String label, int n) {
        GuiGraphics frame = new GuiGraphics(line -> {});
        s.m_88315_(frame, 0, 0, 0f);
        String want = label.strip();
        GuiGraphics.Drawn at = null;
        for (int tier = 0; tier < 3 && at == null; tier++) {
            int seen = 0;
            for (GuiGraphics.Drawn d : frame.drawn()) {
                String t = d.text().strip();
                boolean hit = tier == 0 ? t.equals(want) : tier == 1 ? t.equalsIgnoreCase(want) : t.toLowerCase(Locale.ROOT).startsWith(want.toLowerCase(Locale.ROOT));
                if (hit && ++seen == n) { at = d; break; }
            }
        }
        if (at == null || want.isEmpty()) return false;
        int x = at.x() + at.width() / 2, y = at.y() + at.height() / 2;
        s.m_88315_(new GuiGraphics(line -> {}), x, y, 0f);
        InputConstants.MOUSE_HELD.add(0);
        boolean taken = s.m_6375_(x, y, 0);
        InputConstants.MOUSE_HELD.remove(0);
        if (client.f_91080_ != null) client.f_91080_.m_6348_(x, y, 0);
        if (!taken) print(s.getClass().getSimpleName() + " did not take the click on \"" + at.text() + "\" at " + x + " " + y);
        return true;
    }

    /** Each character typed into the open screen, as the keyboard sends it (charTyped, so into its focused box), with the held modifiers. */
    private void type(String text) {
        if (client.f_91080_ == null) { print("No screen open"); return; }
        int taken = 0;
        for (int i = 0; i < text.length() && client.f_91080_ != null; i++) if (client.f_91080_.m_5534_(text.charAt(i), heldMods())) taken++;
        if (taken < text.length()) print((client.f_91080_ == null ? "The screen" : client.f_91080_.getClass().getSimpleName()) + " took " + taken + " of " + text.length() + " characters");
    }

    /** The sprint key held or let go: the sprinting state of the client player and, as the client tells the server, of the server player. */
    private void sprint(String arg) {
        boolean on = arg.equals("on");
        for (Player p : acting != null ? List.of(acting) : List.of(localPlayer, player)) p.m_6858_(on);
        print("Sprinting " + (on ? "on" : "off"));
    }

    /**
     * A movement key (forward, back, left, right, jump) held or let go: on Dev's client its key (W, S, A, D, space), which the
     * client player reads each tick and, while riding, sends in its player-input packet; for a player of an `as` line, which
     * has no client, the server's side of that packet.
     */
    private void moveKey(String name, String arg) {
        boolean on = arg.equals("on");
        int code = KeyboardInput.keyOf(name);
        if (acting == null && on) InputConstants.HELD.add(code);
        else if (acting == null) InputConstants.HELD.remove(code);
        else {
            Set<Integer> held = keysHeld.computeIfAbsent(acting.m_20148_(), id -> new HashSet<>());
            if (on) held.add(code); else held.remove(code);
            KeyboardInput keys = new KeyboardInput(held::contains);
            keys.tick(acting.m_20089_() == net.minecraft.world.entity.Pose.CROUCHING);
            acting.setPlayerInput(keys.leftImpulse, keys.forwardImpulse, keys.f_108572_, acting.m_6144_());
        }
        print(Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + (on ? "on" : "off"));
    }

    /**
     * turn [<yaw> [<pitch>]]: the view turned to that yaw and pitch, as the mouse turns it (yaw 0 faces south, +z, 90 west,
     * 180 north, -90 east; pitch -90 looks straight up, 90 down, kept within them), on the client player and, as its move
     * packets carry the view, on the server player; then the view is printed.
     */
    private void turn(String arg) {
        ServerPlayer p = actor();
        if (!arg.isEmpty()) {
            String[] a = arg.split("\\s+");
            float yaw = Float.parseFloat(a[0]);
            float pitch = a.length > 1 ? Math.max(-90.0F, Math.min(90.0F, Float.parseFloat(a[1]))) : p.m_146909_();
            for (Player q : acting != null ? List.of(acting) : List.of(localPlayer, player)) { q.m_146922_(yaw); q.m_146926_(pitch); q.m_5616_(yaw); }
        }
        print(String.format("%s faces yaw %.1f, pitch %.1f", p.m_7755_().getString(), p.m_146908_(), p.m_146909_()));
    }

    /**
     * A chat line from the player as the server takes it: Forge's ServerChatEvent (cancelled: kept back), then the
     * line, as chat shows it ({@code <name> text}), to every player.
     */
    private void say(String text) {
        if (text.isEmpty()) { print("say <text>"); return; }
        ServerPlayer p = actor();
        ServerChatEvent event = new ServerChatEvent(p, text, Component.m_237113_(text));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        Component line = Component.m_237110_("chat.type.text", p.m_5446_(), event.getMessage());
        for (ServerPlayer to : server.m_6846_().m_11314_()) to.m_213846_(line);
    }

    /** The face named after the block's x y z (up, down, north, south, east, west), up when none is named. */
    @Nullable
    private net.minecraft.core.Direction face(String arg) {
        String[] a = arg.split("\\s+");
        net.minecraft.core.Direction face = a.length > 3 ? net.minecraft.core.Direction.m_122402_(a[3].toLowerCase(Locale.ROOT)) : net.minecraft.core.Direction.UP;
        if (face == null) print("No face " + a[3] + " (up, down, north, south, east, west)");
        return face;
    }

    /** One frame of the in-game HUD as text: Forge's overlays in order (boss bars among them). */
    private void hud() {
        syncClient();
        print("[hud]");
        client.f_91065_.render(new GuiGraphics(), 0f);
    }

    /**
     * The main-hand item's tooltip as the client builds it: its name, the item's lines, its enchantments (each one's full
     * name with its level), its durability once worn (as the advanced tooltip shows it), then Forge's ItemTooltipEvent.
     */
    private void tooltip() {
        ItemStack stack = localPlayer.m_21205_();
        if (stack.m_41619_()) { print("Nothing in the main hand"); return; }
        // Built line by line rather than through ItemStack.getTooltipLines. It has no
        // attribute-modifier lines, which the game's tooltip shows for tools and armour, and it
        // lists enchantments even when the stack's hide flags would hide them.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        stack.m_41720_().m_7373_(stack, client.f_91073_, lines, TooltipFlag.f_256752_);
        net.minecraft.world.item.enchantment.EnchantmentHelper.m_44882_(stack.m_41785_()).forEach((e, level) -> lines.add(e.m_44700_(level)));
        if (stack.m_41768_()) lines.add(Component.m_237113_("Durability: " + (stack.m_41776_() - stack.m_41773_()) + " / " + stack.m_41776_()));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, localPlayer, lines, TooltipFlag.f_256752_));
        for (Component c : lines) print(c.getString());
    }

    /** Logs the players out (each saved) and stops the server (stop events, saved data and configs saved). */
    private void quit() {
        if (!devAway) clientLeaves();
        for (ServerPlayer p : server.m_6846_().m_11314_().toArray(ServerPlayer[]::new)) { server.m_6846_().m_11286_(p); p.m_9230_(); }   // each saved as it leaves
        ServerLifecycleHooks.handleServerStopping(server);
        server.saveBlocksAndEntities();
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();   // every level's saved data to world/.../data
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.m_7570_(false);
        ServerLifecycleHooks.handleServerStopped(server);
        ModLoadingContext.unloadConfigs();
        flush();
        stopped = true;
        print("Stopped.");
    }
}
