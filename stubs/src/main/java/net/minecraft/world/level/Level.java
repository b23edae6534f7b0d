// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.*;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

// One dimension's world: its blocks (unset: the generator's layers, else air), block entities, entities and players, with the
// world-wide time, weather and rules it shares, a seeded random, a world border and biomes.
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether")); // NETHER
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end")); // END
    public static final Codec<ResourceKey<Level>> f_46427_ = new Codec<>() { // RESOURCE_KEY_CODEC: the key's location as a string
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ResourceKey<Level> key) { return DataResult.success(ops.createString(key.m_135782_().toString())); }
        @Override public <T> DataResult<ResourceKey<Level>> parse(DynamicOps<T> ops, T in) {
            return ops.getStringValue(in).map(s -> ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(s)));
        }
    };

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_; // random
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final PrimaryLevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final RegistryAccess registryAccess = new RegistryAccess() { };
    private final DamageSources damageSources = new DamageSources(registryAccess);

    // Blocks in 16-cube sections; a missing section is all air. Per chunk column, the heights of its sections.
    private final Map<Long, LevelChunkSection> sections = new HashMap<>();
    private final Map<Long, TreeSet<Integer>> sectionsByColumn = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, Integer> lightSources = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<Player> players = new ArrayList<>();
    private final Map<Entity, Set<Player>> seenBy = new IdentityHashMap<>(); // who tracks each entity
    // The generator's layers from the bottom of the world up, answered for every block no write has reached (none: air).
    private BlockState[] layers = new BlockState[0];

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, PrimaryLevelData levelData, long seed) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.isClientSide = isClientSide;
        this.levelData = levelData;
        this.dimensionType = DimensionType.of(dimension);
        this.f_46441_ = new LegacyRandomSource(seed);
    }
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this(dimension, isClientSide, new PrimaryLevelData(), 0L); }

    // --- identity, time, weather, rules
    public final boolean isClientSide;
    @Override public boolean m_5776_() { return f_46443_; } // isClientSide
    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public ResourceKey<Level> dimension() { return m_46472_(); }
    @Override public DimensionType m_6042_() { return dimensionType; }
    @Override public LevelData m_6106_() { return levelData; }
    @Nullable @Override public MinecraftServer m_7654_() { return null; }
    public MinecraftServer getServer() { return m_7654_(); }
    @Override public RandomSource m_213780_() { return f_46441_; }
    public RegistryAccess m_9598_() { return registryAccess; } // registryAccess
    public DamageSources m_269111_() { return damageSources; } // damageSources
    public abstract RecipeManager m_7465_(); // getRecipeManager
    public WorldBorder m_6857_() { return worldBorder; } // getWorldBorder
    public GameRules m_46469_() { return levelData.m_5470_(); } // getGameRules
    public long m_46467_() { return levelData.m_6793_(); } // getGameTime
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return levelData.m_6792_(); } // getDayTime
    public long getDayTime() { return m_46468_(); }
    public int m_46941_() { return (int) (Math.floorMod(m_46468_() / 24000L, 8L)); } // getMoonPhase
    /**
     * Raining as soon as the level data says so; Minecraft waits for the rain level to fade in
     * past 0.2.
     */
    public boolean m_46471_() { return levelData.m_6534_(); } // isRaining
    public boolean m_46470_() { return levelData.m_6533_() && levelData.m_6534_(); } // isThundering
    /**
     * There is no biome check here; Minecraft also requires the biome to rain, not snow, at that
     * spot.
     */
    public boolean m_46758_(BlockPos pos) { return m_46471_() && m_45527_(pos) && m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_(); } // isRainingAt
    // How far the sky is darkened (0 bright day .. 11 night) by the time of day and the weather.
    public int m_7445_() { // getSkyDarken
        if (dimensionType.hasFixedTime()) return 0;
        // Uses the raw time of day and full-strength weather; Minecraft eases the time curve and
        // scales the dimming by the current rain and thunder levels.
        double sun = Math.cos(((m_46468_() % 24000L) / 24000.0 - 0.25) * 2 * Math.PI) * 2 + 0.5;
        sun = Math.max(0, Math.min(1, sun)) * (m_46471_() ? 11.0 / 16 : 1) * (m_46470_() ? 11.0 / 16 : 1);
        return (int) ((1 - sun) * 11);
    }
    public boolean m_46461_() { return !dimensionType.hasFixedTime() && m_7445_() < 4; } // isDay
    public boolean m_46462_() { return !dimensionType.hasFixedTime() && !m_46461_(); } // isNight
    public boolean isNight() { return m_46462_(); }
    /**
     * Inhabited time is always 0 here, and moon brightness is 1 at full moon, else 0.5; Minecraft
     * steps it down phase by phase to 0 at new moon.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_(), m_46468_(), 0L, m_46941_() == 0 ? 1f : 0.5f); }
    public int m_143344_() { return dimensionType.logicalHeight(); } // getLogicalHeight
    @Override public int m_141928_() { return dimensionType.height(); }
    @Override public int m_141937_() { return dimensionType.minY(); }
    public boolean m_46739_(BlockPos pos) { // isInWorldBounds
        // Leaves out -30000000 itself; Minecraft's bounds take it in and stop short only at
        // +30000000.
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    // --- blocks
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
    private static long section(int cx, int sy, int cz) { return ((long) cx & 0x3FFFFFL) << 42 | ((long) cz & 0x3FFFFFL) << 20 | (sy & 0xFFFFFL); }
    private static long key(BlockPos pos) { return pos.m_121878_(); }
    @Override public BlockState m_8055_(BlockPos pos) { // getBlockState
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        LevelChunkSection sec = sections.get(section(x >> 4, y >> 4, z >> 4));
        return sec == null ? generated(y) : sec.m_62982_(x & 15, y & 15, z & 15);
    }
    protected void setLayers(BlockState... layers) { this.layers = layers; }
    protected BlockState generated(int y) {
        int i = y - m_141937_();
        return i >= 0 && i < layers.length ? layers[i] : Blocks.f_50016_.m_49966_();
    }
    private boolean generatesAir(int sy) {
        for (int y = sy << 4; y < (sy << 4) + 16; y++) if (!generated(y).m_60795_()) return false;
        return true;
    }
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    // Keeps the state; replacing a block runs the old one's removal, and a block with a block entity gets a new one.
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (m_151570_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        long sk = section(x >> 4, y >> 4, z >> 4), ck = column(x >> 4, z >> 4);
        LevelChunkSection sec = sections.get(sk);
        if (sec == null) {
            sec = new LevelChunkSection();
            // the generator's layers first, as the chunk was generated before the write
            if (!generatesAir(y >> 4)) for (int ly = 0; ly < 16; ly++) for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) sec.m_62986_(lx, ly, lz, generated((y & ~15) + ly));
            sections.put(sk, sec); sectionsByColumn.computeIfAbsent(ck, k -> new TreeSet<>()).add(y >> 4);
        }
        sec.m_62986_(x & 15, y & 15, z & 15, state);
        if (sec.m_188008_() && generatesAir(y >> 4)) {
            sections.remove(sk);
            TreeSet<Integer> ys = sectionsByColumn.get(ck);
            ys.remove(y >> 4);
            if (ys.isEmpty()) sectionsByColumn.remove(ck);
        }
        int light = state.m_60791_();
        if (light > 0) lightSources.put(key(pos), light); else lightSources.remove(key(pos));
        // Only the old block's removal runs; the new block's onPlace and the neighbour updates
        // that flag 1 asks for in Minecraft are never done here.
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, (flags & 64) != 0);
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(key(pos));
            if (be == null || !old.m_60713_(state.m_60734_())) {
                be = eb.m_142194_(pos.m_7949_(), state);
                if (be != null) m_151523_(be); else blockEntities.remove(key(pos));
            } else be.m_155250_(state);
        } else if (!old.m_60713_(state.m_60734_())) m_46747_(pos);
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { // removeBlock: air, or water for a waterlogged spot
        // Any fluid, lava or flowing, becomes still water here; Minecraft puts back the fluid's
        // own block, so lava stays lava.
        BlockState fluid = m_6425_(pos).m_76178_() ? Blocks.f_50016_.m_49966_() : Blocks.f_49990_.m_49966_();
        return m_7731_(pos, fluid, 3 | (moving ? 64 : 0));
    }
    @Override public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) { // destroyBlock (drops are not rolled by the stand-in)
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        boolean done = m_7731_(pos, m_6425_(pos).m_76178_() ? Blocks.f_50016_.m_49966_() : Blocks.f_49990_.m_49966_(), 3);
        if (done) m_214171_(GameEvent.f_157796_, Vec3.m_82512_(pos), new GameEvent.Context(breaker, state));
        return done;
    }
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { } // sendBlockUpdated: no clients to tell
    @Nullable @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(key(pos)); } // getBlockEntity
    /**
     * Stored whatever block stands there; Minecraft's chunk ignores a block entity whose block has
     * none.
     */
    public void m_151523_(BlockEntity be) { // setBlockEntity
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = blockEntities.put(key(be.m_58899_()), be);
        if (old != null && old != be) old.m_7651_();
    }
    public void m_46747_(BlockPos pos) { BlockEntity be = blockEntities.remove(key(pos)); if (be != null) be.m_7651_(); } // removeBlockEntity
    // Block entities inside one chunk, by position.
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == chunkX && p.m_123343_() >> 4 == chunkZ) out.put(p, be);
        }
        return out;
    }

    // The sections writes have reached (holding the generator's layers where no write did), by section coordinates x, y, z.
    public List<int[]> writtenSections() {
        List<int[]> out = new ArrayList<>();
        for (Map.Entry<Long, TreeSet<Integer>> col : sectionsByColumn.entrySet())
            for (int sy : col.getValue()) out.add(new int[] {(int) (col.getKey() >> 32), sy, (int) (long) col.getKey()});
        return out;
    }
    public LevelChunkSection writtenSection(int sx, int sy, int sz) { return sections.get(section(sx, sy, sz)); }

    // --- chunks (all present: the stand-in keeps every block of the level)
    @Override public LevelChunk m_6325_(int chunkX, int chunkZ) { return chunks.computeIfAbsent(column(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ))); }
    @Override public LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    @Override public boolean m_7232_(int chunkX, int chunkZ) { return true; } // hasChunk
    // How many chunks hold at least one block.
    public int chunksWithBlocks() { return sectionsByColumn.size(); }
    public boolean m_46749_(BlockPos pos) { return m_46739_(pos); } // isLoaded
    @Override public boolean m_46805_(BlockPos pos) { return true; } // hasChunkAt

    // --- heightmaps: one above the highest block of the column that the heightmap counts
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight
        TreeSet<Integer> ys = sectionsByColumn.get(column(x >> 4, z >> 4));
        if (ys != null) for (int sy : ys.descendingSet()) {
            LevelChunkSection sec = sections.get(section(x >> 4, sy, z >> 4));
            for (int ly = 15; ly >= 0; ly--) if (counts(type, sec.m_62982_(x & 15, ly, z & 15))) return Math.max((sy << 4) + ly + 1, generatedHeight(type, ys));
        }
        return Math.max(m_141937_(), generatedHeight(type, ys));
    }
    // One above the highest generated layer the heightmap counts, in sections no write has reached.
    private int generatedHeight(Heightmap.Types type, @Nullable TreeSet<Integer> written) {
        for (int y = m_141937_() + layers.length - 1; y >= m_141937_(); y--)
            if ((written == null || !written.contains(y >> 4)) && counts(type, layers[y - m_141937_()])) return y + 1;
        return m_141937_();
    }
    private static boolean counts(Heightmap.Types type, BlockState s) {
        boolean motion = s.m_280296_() || !s.m_60819_().m_76178_();
        return switch (type) {
            case WORLD_SURFACE, WORLD_SURFACE_WG -> !s.m_60795_();
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> s.m_280296_();
            case MOTION_BLOCKING -> motion;
            case MOTION_BLOCKING_NO_LEAVES -> motion && !(s.m_60734_() instanceof LeavesBlock);
        };
    }

    // --- light: sky light where nothing is overhead, block light falling off one per block from each source
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { // getBrightness
        if (layer == LightLayer.SKY) return dimensionType.f_223549_() && skyReaches(pos) ? 15 : 0;
        int best = 0;
        for (Map.Entry<Long, Integer> e : lightSources.entrySet()) {
            BlockPos p = BlockPos.m_122022_(e.getKey());
            // Walls don't stop it here, as falloff is by distance alone; in Minecraft block light
            // spreads only through blocks that let it pass.
            int d = Math.abs(p.m_123341_() - pos.m_123341_()) + Math.abs(p.m_123342_() - pos.m_123342_()) + Math.abs(p.m_123343_() - pos.m_123343_());
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }
    // Sky light reaches a place when every block from it up to the surface lets it down as the game's do: air, and
    // blocks that don't render solid (ladders, glass, torches) with no fluid in them; leaves dim it.
    private boolean skyReaches(BlockPos pos) {
        for (int y = m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) - 1; y >= pos.m_123342_(); y--) {
            BlockPos p = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            BlockState s = m_8055_(p);
            // Any leaf block leaves the spot at 0 here; in Minecraft leaves lower sky light by
            // one, and sky light also spreads sideways under cover, one less per block.
            if (!s.m_60795_() && (s.m_60804_(this, p) || !s.m_60819_().m_76178_() || s.m_60734_() instanceof LeavesBlock)) return false;
        }
        return true;
    }
    public int getMaxLocalRawBrightness(BlockPos pos) { return m_46803_(pos); }
    @Override public int m_46803_(BlockPos pos) { return Math.max(m_45517_(LightLayer.SKY, pos) - m_7445_(), m_45517_(LightLayer.BLOCK, pos)); } // getMaxLocalRawBrightness

    // --- biomes: what was painted per chunk, else the generator's biome (none set: plains)
    private Holder<Biome> generatedBiome;
    @Override public Holder<Biome> m_204166_(BlockPos pos) { // getBiome
        Holder<Biome> b = biomes.get(column(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return b != null ? b : generatedBiome != null ? generatedBiome : Biome.plains();
    }
    protected void setGeneratedBiome(Holder<Biome> biome) { generatedBiome = biome; }
    public void setChunkBiome(ChunkPos pos, Holder<Biome> biome) { biomes.put(column(pos.f_45578_, pos.f_45579_), biome); }

    // --- collisions, counting whole block cells
    @Override public boolean m_45772_(AABB box) { return blocksClear(box); } // noCollision
    @Override public boolean m_45756_(Entity entity, AABB box) { return blocksClear(box); }
    private boolean blocksClear(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!m_8055_(p).m_60812_(this, p).m_83281_()) return false;
                }
        return true;
    }
    @Override public boolean m_45784_(Entity entity) { // isUnobstructed: no other living entity overlaps it
        // Any living entity counts here; Minecraft counts entities that block building, boats and
        // minecarts among them, and passes over passengers of the same vehicle.
        for (Entity e : m_6249_(entity, entity.m_20191_(), e -> e instanceof LivingEntity)) return false;
        return true;
    }

    // --- entities
    // Adds the entity unless an EntityJoinLevelEvent listener cancels it.
    @Override public boolean m_7967_(Entity entity) { return add(entity, false); } // addFreshEntity
    // An entity read back from the level's save: its EntityJoinLevelEvent says it was loaded from disk.
    public boolean addLoadedEntity(Entity entity) { return add(entity, true); }
    private boolean add(Entity entity, boolean fromDisk) {
        purge();
        if (entity == null || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, fromDisk))) return false;
        entities.add(entity);
        if (entity instanceof Player p && !players.contains(p)) players.add(p);
        if (!f_46443_) startTracking(entity);
        return true;
    }
    // As the chunk map does on an arrival: each player in range starts tracking the newcomer, and an arriving player
    // each entity in range (Forge's PlayerEvent.StartTracking). Range: the type's tracking range, at most a view distance of 10 chunks.
    private void startTracking(Entity entity) {
        for (Entity e : liveEntities()) {
            if (e == entity) continue;
            if (e instanceof Player p && tracks(p, entity)) pair(p, entity);
            if (entity instanceof Player p && tracks(p, e)) pair(p, e);
        }
    }
    // The server entity's pairing: startSeenByPlayer, then Forge's StartTracking; unpairing: stopSeenByPlayer, then StopTracking.
    private void pair(Player p, Entity e) {
        if (!seenBy.computeIfAbsent(e, k -> new HashSet<>()).add(p)) return;
        if (p instanceof net.minecraft.server.level.ServerPlayer sp) e.m_6457_(sp);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
    }
    private void unpair(Player p, Entity e) {
        if (p instanceof net.minecraft.server.level.ServerPlayer sp) e.m_6452_(sp);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(p, e));
    }
    // An entity gone from this level (removed, or moved to another) is no longer tracked; a player gone tracks nothing here.
    private void stopTracking(Entity gone) {
        Set<Player> seers = seenBy.remove(gone);
        if (seers != null) for (Player p : seers) unpair(p, gone);
        if (!(gone instanceof Player p)) return;
        for (Entity e : new ArrayList<>(seenBy.keySet())) {
            Set<Player> s = seenBy.get(e);
            if (s != null && s.remove(p)) unpair(p, e);
        }
    }
    private static boolean tracks(Player p, Entity e) {
        double r = Math.min(e.m_6095_().m_20681_(), 10) * 16, dx = p.m_20185_() - e.m_20185_(), dz = p.m_20189_() - e.m_20189_();
        return dx * dx + dz * dz <= r * r;
    }
    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return m_6443_(type, box, filter); }
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) { return m_45547_(context); }
    // The kept entities still in this level.
    protected List<Entity> liveEntities() { purge(); return new ArrayList<>(entities); }
    // Drops entities that were removed or moved to another level.
    private void purge() {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : entities) if (e.m_213877_() || e.m_9236_() != this) gone.add(e);
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        players.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        if (!f_46443_) for (Entity e : gone) stopTracking(e);
    }
    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public List<? extends Player> m_6907_() { liveEntities(); return new ArrayList<>(players); } // players
    @Nullable public Entity m_6815_(int id) { for (Entity e : liveEntities()) if (e.m_19879_() == id) return e; return null; } // getEntity
    public void m_7605_(Entity entity, byte event) { } // broadcastEntityEvent: no clients to tell

    // --- sound, particles, events: the stand-in draws and plays nothing; a sound only posts Forge's PlayLevelSoundEvent
    @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch); }
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { m_5594_(player, pos, sound, source, volume, pitch); }
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        MinecraftForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), BuiltInRegistries.f_256894_.m_263177_(sound), source, volume, pitch));
    }
    // gameEvent: Forge's VanillaGameEvent on the server (cancelling stops it); nothing else listens in the stand-in.
    public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) { if (!f_46443_) MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(this, event, pos, context)); }

    // --- explosions: Forge's ExplosionEvent.Start (cancelling stops it), then the explosion and its blast
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { // explode
        // Reads mobGriefing directly; under Forge, Minecraft asks EntityMobGriefingEvent here, so
        // a listener can't change the outcome in this stub.
        boolean breaks = interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.TNT
                || interaction == ExplosionInteraction.MOB && m_46469_().m_46207_(GameRules.f_46132_);
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false, breaks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { } // playLocalSound
    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    @Override public void m_46796_(int type, BlockPos pos, int data) { }
}
