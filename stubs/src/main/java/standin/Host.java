// Stand-in for Minecraft and Forge: the host's start, only what loading this mod needs.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.client.event.*;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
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
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The host's part: loads the mod (the classes beside META-INF/mods.toml), starts a server with its levels, logs
 * one player in and runs console verbs. One per JVM: {@link #boot()}; {@link #run(String)} runs one verb line and
 * returns the lines it printed.
 */
public final class Host {
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String JEI = "Lmezz/jei/api/JeiPlugin;";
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
    private boolean stopped;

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
        top.theillusivec4.curios.api.CuriosApi.registerHandlers();

        // The mod: constructed on its own loading context, then its subscriber classes registered.
        for (Class<?> modClass : found.get(MOD)) {
            String modId = modClass.getAnnotation(Mod.class).value();
            IEventBus bus = ModLoadingContext.begin(modId).getModEventBus();
            modBuses.add(bus);
            construct(modClass);
        }
        for (Class<?> c : found.get(SUBSCRIBER)) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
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
        for (IEventBus bus : modBuses) GuiOverlayManager.init(bus);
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
        List<ResourceKey<Level>> keys = new ArrayList<>(List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_));
        var files = server.m_177941_().m_214159_("dimension", id -> id.m_135815_().endsWith(".json"));
        for (var e : files.entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - 5));
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            ResourceLocation type = new ResourceLocation(json(e.getValue()).get("type").getAsString());
            Optional<Resource> typeFile = server.m_177941_().m_213713_(new ResourceLocation(type.m_135827_(), "dimension_type/" + type.m_135815_() + ".json"));
            if (typeFile.isPresent()) DimensionType.register(key, dimensionType(json(typeFile.get())));
            if (!keys.contains(key)) keys.add(key);
        }
        for (ResourceKey<Level> key : keys) {
            ServerLevel level = new ServerLevel(server, key);
            server.addLevel(level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }

        // The data: the vanilla recipe loader, then the mods' reload listeners; then the commands.
        loadRecipes();
        AddReloadListenerEvent reload = new AddReloadListenerEvent(new ReloadableServerResources(), new RegistryAccess() {});
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener l : reload.getListeners()) l.reload(server.m_177941_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.INTEGRATED, new net.minecraft.commands.CommandBuildContext() {}));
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

    // ================================================================ the player

    private void logIn() {
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, overworld, profile);
        server.m_6846_().m_11253_(profile);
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
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openMenuScreen(ServerPlayer p, Component title) {
        MenuScreens.open((net.minecraft.world.inventory.MenuType) p.f_36096_.m_6772_(), p.f_36096_, title);
    }

    private ClientLevel clientLevel(ServerLevel level) {
        ClientLevel cl = new ClientLevel(level.m_46472_(), (PrimaryLevelData) level.m_6106_(), server.m_129894_());
        client.setLevel(cl);
        return cl;
    }

    /** Keeps the client player where the server player is (its level, position and rotation) and as healthy. */
    private void syncClient() {
        if (localPlayer == null) return;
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
        // and its health, as the entity data and attribute packets carry it
        localPlayer.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_));
        localPlayer.m_21153_(player.m_21223_());
        // and its inventory, as the container slot packets carry each changed slot
        var from = player.m_150109_(); var to = localPlayer.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++)
            if (!ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) to.m_6836_(i, from.m_8020_(i).m_41777_());
    }

    // ================================================================ verbs

    /** Runs one console line and returns the lines it printed. */
    public synchronized List<String> run(String line) {
        printed.clear();
        line = line.strip();
        try {
            drain();   // what was sent since the last line has been handled by the time the next one is typed
            if (stopped) print("The server has stopped.");
            else if (line.startsWith("/")) command(line.substring(1));
            else {
                String[] w = line.split("\\s+", 2);
                String arg = w.length > 1 ? w[1].strip() : "";
                switch (w[0]) {
                    case "" -> {}
                    case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                    case "use" -> use(arg);
                    case "spawn" -> spawn(arg);
                    case "attack" -> attack();
                    case "key" -> key(arg);
                    case "screen" -> screen();
                    case "click" -> click(arg);
                    case "quit" -> quit();
                    default -> print("Unknown verb: " + w[0] + " (verbs: /<command>, tick N, use <item>, spawn <entity>, attack, key <name>, screen, click <label>, quit)");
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
            clientTick();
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
            syncClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, client.f_91073_, HAS_TIME));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The item in the main hand, used as a right click does: on the client, then on the server. */
    private void use(String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == null || !BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id))) { print("Unknown item: " + id); return; }
        localPlayer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        useItem(localPlayer);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        print("Used " + id + ": " + useItem(player));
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

    /** The player hits the nearest other living entity in its level. */
    private void attack() {
        LivingEntity target = null;
        for (Entity e : player.m_284548_().m_8583_())
            if (e != player && e instanceof LivingEntity l && l.m_6084_() && (target == null || player.m_20280_(e) < player.m_20280_(target))) target = l;
        if (target == null) { print("Nothing to attack"); return; }
        float before = target.m_21223_();
        player.m_5706_(target);
        player.m_6674_(InteractionHand.MAIN_HAND);
        print("Attacked " + target.m_7755_().getString() + " #" + target.m_19879_() + ": health " + before + " -> " + target.m_21223_());
    }

    /** Presses a key mapping registered with the options (by its name) and runs one client tick. */
    private void key(String name) {
        KeyMapping key = null;
        for (KeyMapping k : client.f_91066_.keyMappings) if (k.m_90860_().equals(name)) key = k;
        if (key == null) { print("No key mapping " + name); return; }
        key.press();
        int code = key.getKey().m_84873_();
        // GLFW's key event carries the held modifier's bit (shift 1, control 2, alt 4)
        int mods = switch (key.getKeyModifier()) { case SHIFT -> 1; case CONTROL -> 2; case ALT -> 4; default -> 0; };
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, mods));
        clientTick();
        key.release();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, mods));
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
        if (!s.pressWidget(label)) print("No button \"" + label + "\" on " + s.getClass().getSimpleName());
    }

    /** Logs the player out and stops the server (stop events, configs saved). */
    private void quit() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91072_, localPlayer));
        client.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player);
        player.m_9230_();
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.m_7570_(false);
        ServerLifecycleHooks.handleServerStopped(server);
        ModLoadingContext.unloadConfigs();
        flush();
        stopped = true;
        print("Stopped.");
    }
}
