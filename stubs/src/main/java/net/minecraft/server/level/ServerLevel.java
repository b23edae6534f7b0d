// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;

// A server-side level. Every level of one server shares the overworld's time, weather and rules.
public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    public static final BlockPos f_8562_ = new BlockPos(100, 50, 0); // END_SPAWN_POINT

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L); }
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, sharedData(server), seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server == null ? null : dimensionPath(server, dimension).resolve("data").toFile());
    }
    // A flat generator, as the level's settings give it (the host reads them): its layers from the bottom of the world up, and its biome.
    public void generateFlat(List<BlockState> layers, @Nullable Holder<net.minecraft.world.level.biome.Biome> biome) {
        setLayers(layers.toArray(BlockState[]::new));
        setGeneratedBiome(biome);
    }
    private static PrimaryLevelData sharedData(MinecraftServer server) {
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld != null ? overworld.levelData : new PrimaryLevelData();
    }

    // The level's folder in the world: the overworld's is the world's own, another's is dimensions/<namespace>/<path>.
    public static java.nio.file.Path dimensionPath(MinecraftServer server, ResourceKey<Level> dimension) {
        java.nio.file.Path root = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
        return dimension == f_46428_ ? root : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer
    @Override public ServerLevel m_6018_() { return this; } // getLevel
    @Override public long m_7328_() { return seed; } // getSeed
    @Override public RecipeManager m_7465_() { return server.m_129894_(); } // getRecipeManager
    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public PoiManager m_8904_() { return poiManager; } // getPoiManager
    public StructureTemplateManager m_215082_() { return structureManager; } // getStructureManager
    public BlockPos m_220360_() { return levelData.spawn(); } // getSharedSpawnPos
    public void m_8615_(long time) { levelData.m_6247_(time); } // setDayTime
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) { // setWeatherParameters
        levelData.m_6393_(clearTime);
        levelData.m_6399_(weatherTime);
        levelData.m_6398_(weatherTime);
        levelData.m_5565_(raining);
        levelData.m_5557_(thundering);
    }
    // Forced chunks are only recorded: every chunk of the stand-in is always present.
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) { // setChunkForced
        long key = net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    /**
     * Always true here; the game answers true only for chunks loaded to entity-ticking.
     */
    public boolean m_143340_(BlockPos pos) { return true; } // isPositionEntityTicking
    // Near a village: a point of interest (a bell, a bed, a workstation) within two chunk sections.
    public boolean m_8802_(BlockPos pos) { return poiManager.m_27138_(h -> true, p -> true, pos, 32, PoiManager.Occupancy.ANY).findAny().isPresent(); } // isVillage

    // A placed bell is a meeting point, as in the base game, when that point type is registered.
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Only bells are tracked as points of interest here; the game records every block state
        // that is one, beds and workstations included.
        boolean wasBell = m_8055_(pos).m_60713_(Blocks.f_50680_);
        boolean changed = super.m_7731_(pos, state, flags);
        if (changed && wasBell != state.m_60713_(Blocks.f_50680_)) {
            if (wasBell) poiManager.m_27079_(pos.m_7949_());
            else meetingType().ifPresent(h -> poiManager.m_217919_(pos, h));
        }
        return changed;
    }
    private static Optional<? extends Holder<PoiType>> meetingType() {
        return BuiltInRegistries.registry(ResourceKey.<PoiType>m_135788_(new ResourceLocation("point_of_interest_type"))).m_203636_(PoiTypes.f_218061_);
    }

    // --- entities and players
    @Nullable public Entity m_8791_(UUID id) { // getEntity
        if (id == null) return null;
        for (Entity e : liveEntities()) if (id.equals(e.m_20148_())) return e;
        return null;
    }
    public Iterable<Entity> m_8583_() { return liveEntities(); } // getAllEntities
    public <T extends Entity> List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, Predicate<? super T> filter) { // getEntities
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) { T t = test.m_141992_(e); if (t != null && filter.test(t)) out.add(t); }
        return out;
    }
    public boolean m_143319_(long chunkPos) { return true; } // areEntitiesLoaded: every chunk is present
    @Override public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> out = new ArrayList<>();
        for (var p : super.m_6907_()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) { // getPlayers
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }
    public void m_143334_(Entity entity) { m_7967_(entity); } // addDuringTeleport
    @Nullable public ServerPlayer m_8890_() { // getRandomPlayer: a random living player, or null
        List<ServerPlayer> alive = m_8795_(Entity::m_6084_);
        return alive.isEmpty() ? null : alive.get(f_46441_.m_188503_(alive.size()));
    }

    // Particles are drawn by clients; the stand-in sends none.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; } // sendParticles
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return m_8767_(particle, x, y, z, count, dx, dy, dz, speed); }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; } // sendParticles

    // One level tick: the owner of the shared world data advances time and weather, then every kept entity ticks.
    public void m_8793_(BooleanSupplier hasTimeLeft) { // tick
        wakeAtMorning();
        if (server == null || server.m_129783_() == this || server.m_129783_() == null) {
            levelData.m_6253_(levelData.m_6793_() + 1);
            // Day time always advances here; the game holds it while the doDaylightCycle rule is
            // false.
            levelData.m_6247_(levelData.m_6792_() + 1);
            advanceWeather();
        }
        for (Entity e : liveEntities()) if (!e.m_213877_()) e.m_8119_();
        liveEntities();
    }
    // Every player here asleep long enough (spectators aside): the morning, as Forge: SleepFinishedTimeEvent gives the new time; all wake.
    private void wakeAtMorning() {
        // Needs every non-spectator asleep 100 ticks; the game's playersSleepingPercentage rule is
        // ignored here.
        if (m_8795_(p -> p.m_5803_() && p.m_36318_() >= 100).isEmpty() || !m_8795_(p -> !p.m_5833_() && !(p.m_5803_() && p.m_36318_() >= 100)).isEmpty()) return;
        long next = m_46468_() + 24000L;
        var event = new net.minecraftforge.event.level.SleepFinishedTimeEvent(this, next - next % 24000L, m_46468_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        m_8615_(event.getNewTime());
        for (ServerPlayer p : m_8795_(ServerPlayer::m_5803_)) p.m_6145_(false, false);
    }
    private void advanceWeather() {
        // The doWeatherCycle rule is not checked here; the game leaves the weather as it is while
        // that rule is false.
        if (!m_6042_().f_223549_()) return;
        if (levelData.m_6558_() > 0) {
            levelData.m_6393_(levelData.m_6558_() - 1);
            levelData.m_6398_(levelData.m_6533_() ? 0 : 1);
            levelData.m_6399_(levelData.m_6534_() ? 0 : 1);
            levelData.m_5557_(false);
            levelData.m_5565_(false);
            return;
        }
        int thunder = levelData.m_6530_(), rain = levelData.m_6531_();
        if (thunder > 0) { if (--thunder == 0) levelData.m_5557_(!levelData.m_6533_()); }
        else thunder = levelData.m_6533_() ? 3600 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
        if (rain > 0) { if (--rain == 0) levelData.m_5565_(!levelData.m_6534_()); }
        else rain = levelData.m_6534_() ? 12000 + f_46441_.m_188503_(12000) : 12000 + f_46441_.m_188503_(168000);
        levelData.m_6398_(thunder);
        levelData.m_6399_(rain);
    }

    // The obsidian platform a traveller to the End lands on, with the space above it cleared.
    public static void m_8617_(ServerLevel level) { // makeObsidianPlatform
        BlockPos c = f_8562_;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y < 3; y++)
            level.m_46597_(new BlockPos(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z), y == -1 ? Blocks.f_50080_.m_49966_() : Blocks.f_50016_.m_49966_());
    }

    // --- the level's save: in <folder>/blocks.dat the sections writes reached, one after another (each its position, a palette
    // of its block states, every block's palette index packed into longs, and the block entities of its blocks set on the
    // generated ground), in <folder>/entities.dat the entities other than players (NBT). Written at the server's stop, read
    // back at the next start.
    public void saveBlocksAndEntities(java.nio.file.Path folder) throws java.io.IOException {
        java.nio.file.Files.createDirectories(folder);
        List<int[]> written = writtenSections();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(folder.resolve("blocks.dat").toFile()))))) {
            out.writeInt(written.size());
            for (int[] s : written) NbtIo.m_128941_(sectionTag(s[0], s[1], s[2]), out);
        }
        ListTag entities = new ListTag();
        for (Entity e : liveEntities()) { CompoundTag t = new CompoundTag(); if (e.m_20223_(t)) entities.add(t); }
        CompoundTag entityFile = new CompoundTag();
        entityFile.m_128365_("Entities", entities);
        NbtIo.m_128944_(entityFile, folder.resolve("entities.dat").toFile());
    }
    private CompoundTag sectionTag(int sx, int sy, int sz) {
        LevelChunkSection section = writtenSection(sx, sy, sz);
        Map<BlockState, Integer> ids = new IdentityHashMap<>();
        ListTag palette = new ListTag(), blockEntities = new ListTag();
        int[] index = new int[4096];
        for (int i = 0; i < 4096; i++) {   // as the section holds them: y, then z, then x
            int x = i & 15, y = i >> 8, z = i >> 4 & 15;
            BlockState state = section.m_62982_(x, y, z);
            index[i] = ids.computeIfAbsent(state, s -> { palette.add(NbtUtils.m_129202_(s)); return palette.size() - 1; });
            BlockEntity be = state == generated((sy << 4) + y) ? null : m_7702_(new BlockPos((sx << 4) + x, (sy << 4) + y, (sz << 4) + z));
            if (be != null) blockEntities.add(be.m_187482_());
        }
        int bits = indexBits(palette.size()), perLong = 64 / bits;
        long[] data = new long[(4096 + perLong - 1) / perLong];
        for (int i = 0; i < 4096; i++) data[i / perLong] |= (long) index[i] << (i % perLong * bits);
        CompoundTag t = new CompoundTag();
        t.m_128385_("Pos", new int[] {sx, sy, sz});
        t.m_128365_("Palette", palette);
        t.m_128388_("Data", data);
        t.m_128365_("BlockEntities", blockEntities);
        return t;
    }
    // Bits per palette index: as many as the palette needs, at least 4; an index never spans two longs.
    private static int indexBits(int paletteSize) { return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1)); }

    public void loadBlocksAndEntities(java.nio.file.Path folder) throws java.io.IOException {
        java.io.File blockFile = folder.resolve("blocks.dat").toFile(), entityFile = folder.resolve("entities.dat").toFile();
        if (blockFile.isFile()) {
            try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(blockFile))))) {
                for (int n = in.readInt(); n > 0; n--) loadSection(NbtIo.m_128928_(in));
            }
        }
        if (entityFile.isFile()) {
            ListTag entities = NbtIo.m_128937_(entityFile).m_128437_("Entities", 10);
            for (int i = 0; i < entities.size(); i++) EntityType.m_20642_(entities.m_128728_(i), this).ifPresent(this::addLoadedEntity);
        }
    }
    // One saved section: each block that differs from the generated ground set again, then its block entities.
    private void loadSection(CompoundTag t) {
        int[] pos = t.m_128465_("Pos");
        ListTag paletteTag = t.m_128437_("Palette", 10), blockEntities = t.m_128437_("BlockEntities", 10);
        long[] data = t.m_128467_("Data");
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i));
        int bits = indexBits(palette.length), perLong = 64 / bits;
        for (int i = 0; i < 4096; i++) {
            BlockState state = palette[(int) (data[i / perLong] >>> (i % perLong * bits) & ((1L << bits) - 1))];
            int y = (pos[1] << 4) + (i >> 8);
            if (state != generated(y)) m_7731_(new BlockPos((pos[0] << 4) + (i & 15), y, (pos[2] << 4) + (i >> 4 & 15)), state, 2);
        }
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag b = blockEntities.m_128728_(i);
            BlockPos p = new BlockPos(b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"));
            BlockEntity be = BlockEntity.m_155241_(p, m_8055_(p), b);
            if (be != null) m_151523_(be);
        }
    }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
