package com.talnolix.clan;

import com.talnolix.config.SoulConfig;
import com.talnolix.entity.Guard;
import com.talnolix.guard.Garrisons;
import com.talnolix.guard.GuardAspects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageLife {

    /** Entity tag prefix for guards on a patrol; the patrol id is appended. */
    public static final String PATROL_TAG = "shadowslave_patrol_";
    public static final String CIVILIAN_TAG = "shadowslave_civilian";
    private static final int W = 80;

    private VillageLife() {}

    /** Steps for a village refresh: glass restoration per chunk, then the wall walk, farms and lamps. */
    static List<Runnable> refreshSteps(ServerLevel level, BlockPos spawn, int ground, int[] counter) {
        List<Runnable> steps = new ArrayList<>(glassSteps(level, SpawnVillage.stoneBox(spawn, ground), counter));
        VillagePen town = new VillagePen(level, spawn.m_123341_(), ground, spawn.m_123343_(), Direction.NORTH);
        steps.add(() -> wallWalk(town));
        steps.add(() -> farms(level, town, ground));
        steps.add(() -> lamps(level, town, ground));
        return steps;
    }

    // ===== glass: every pane in the boundary back to glass =====

    /** Convert every glass pane in the box back to its matching glass block, one step per chunk column,
     *  counting conversions in {@code counter[0]}. */
    static List<Runnable> glassSteps(ServerLevel level, AABB box, int[] counter) {
        List<Runnable> out = new ArrayList<>();
        // Floored block bounds of the box; the loops use them inclusively at both ends.
        final int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        final int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        // The y range is clamped to the level's build height so chunk reads stay in range.
        final int y0 = Math.max(level.m_141937_(), (int) Math.floor(box.f_82289_));
        final int y1 = Math.min(level.m_151558_() - 1, (int) Math.floor(box.f_82292_));
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                final int fcx = cx, fcz = cz;
                out.add(() -> {
                    LevelChunk chunk = level.m_6325_(fcx, fcz);
                    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                    // Each step covers only where its own 16-block chunk column overlaps the box,
                    // so the chunks together cover each block once.
                    for (int x = Math.max(x0, fcx << 4); x <= Math.min(x1, (fcx << 4) + 15); x++) {
                        for (int z = Math.max(z0, fcz << 4); z <= Math.min(z1, (fcz << 4) + 15); z++) {
                            for (int y = y0; y <= y1; y++) {
                                m.m_122178_(x, y, z);
                                BlockState s = chunk.m_8055_(m);
                                if (s.m_60795_()) continue;
                                Block to = glassFor(s.m_60734_());
                                if (to != null) {
                                    // Flag 2 sends the change to clients without neighbor updates,
                                    // so nearby blocks are not updated one pane at a time.
                                    level.m_7731_(m, to.m_49966_(), 2);
                                    counter[0]++;
                                }
                            }
                        }
                    }
                });
            }
        }
        return out;
    }

    private static Block glassFor(Block pane) {
        // Plain panes map to plain glass; stained panes are looked up by dropping "_pane" from
        // their registry path.
        if (pane == Blocks.f_50185_) return Blocks.f_50058_;
        if (!(pane instanceof StainedGlassPaneBlock sp)) return null;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(sp);
        if (id == null) return null;
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id.m_135827_(),
                id.m_135815_().replace("_pane", "")));
        // Nothing is converted when no block is registered under the derived name or it resolves
        // to air.
        return b == null || b == Blocks.f_50016_ ? null : b;
    }

    // ===== the wall walk, farm plots and lamps =====

    /** Thickens the outer wall into a walkway: two rows of stone topped with double slabs along all four sides,
     *  a row of blocks on the outer edge, a gap at each axis, and ladders up the inner face. */
    static void wallWalk(VillagePen town) {
        BlockState stone = Blocks.f_50222_.m_49966_();
        BlockState top = Blocks.f_50405_.m_49966_().m_61124_(
                BlockStateProperties.f_61397_, SlabType.DOUBLE);
        // d runs over ±77 and skips |d| ≤ 8, which leaves a 17-block opening at each axis.
        for (int d = -77; d <= 77; d++) {
            if (Math.abs(d) <= 8) continue; // leave the axes open
            for (int side : new int[]{-1, 1}) {
                for (int in = 1; in <= 2; in++) { // two rows inside the wall line
                    // With in at 1 and 2 this fills the rows at ±79 and ±78, just inside the wall
                    // line at ±80.
                    int edge = side * (80 - in);
                    town.fill(d, -1, edge, d, 2, edge, stone); // north/south walls
                    town.set(d, 3, edge, top);                 // walking surface
                    town.fill(edge, -1, d, edge, 2, d, stone); // east/west walls
                    town.set(edge, 3, d, top);
                }
                town.set(d, 4, side * 80, Blocks.f_50609_.m_49966_());
                town.set(side * 80, 4, d, Blocks.f_50609_.m_49966_());
            }
        }
        // ladders up the walkway on each side
        for (int side : new int[]{-1, 1}) {
            // Ladders sit at ±77, against the inside of the two walkway rows, facing into the
            // village.
            int face = side * 77; // inner face of the walkway
            for (int dy = 0; dy <= 3; dy++) {
                town.set(-74, dy, face, Blocks.f_50155_.m_49966_()
                        .m_61124_(LadderBlock.f_54337_, side < 0 ? Direction.SOUTH : Direction.NORTH));
                town.set(face, dy, 74, Blocks.f_50155_.m_49966_()
                        .m_61124_(LadderBlock.f_54337_, side < 0 ? Direction.EAST : Direction.WEST));
            }
        }
    }

    static void farms(ServerLevel level, VillagePen town, int ground) {
        // candidate sites ring by ring from spawn outward, on a 3-block grid
        List<int[]> sites = new ArrayList<>();
        for (int ring = 18; ring <= 64; ring += 3) {
            for (int u = -ring; u <= ring; u += 3) {
                for (int v = -ring; v <= ring; v += 3) {
                    // A site is kept when its Chebyshev distance equals the ring rounded down to a
                    // multiple of 3, or is at least ring - 2; since both u and v step from -ring
                    // in threes, this keeps the outer shell of each ring.
                    if (Math.max(Math.abs(u), Math.abs(v)) != ring - ring % 3
                            && Math.max(Math.abs(u), Math.abs(v)) < ring - 2) continue; // ring shell only
                    // keep clear of the central strips
                    if (Math.abs(u + 5) < 10 || Math.abs(v + 4) < 9) continue;
                    sites.add(new int[]{u, v});
                }
            }
        }
        Block[] crops = {Blocks.f_50092_, Blocks.f_50250_};
        int made = 0;
        List<int[]> done = new ArrayList<>();
        for (int[] s : sites) {
            // One plot per entry in crops, so at most two farms are built.
            if (made >= crops.length) break;
            // keep plots apart from each other
            if (done.stream().anyMatch(d -> Math.abs(d[0] - s[0]) < 18 && Math.abs(d[1] - s[1]) < 16)) continue;
            // Tests the fence footprint plus one block on the far sides in u and v, so nothing
            // from the layout below runs into an unsuitable block.
            if (!clear(level, town, s[0] - 1, s[1] - 1, s[0] + 11, s[1] + 10)) continue;
            done.add(s);
            Block crop = crops[made++];
            // With W 11 and H 10 the fence runs from u-1 to u+11 and v-1 to v+9, which leaves 11
            // by 9 inside; the water column sits at u + 5.
            final int W = 11, H = 10; // fence offsets: 11 wide and 9 deep inside, water down the middle column
            BlockState fence = Blocks.f_50479_.m_49966_();
            for (int u = s[0] - 1; u <= s[0] + W; u++) {
                for (int v = s[1] - 1; v <= s[1] + H - 1; v++) {
                    boolean wall = u == s[0] - 1 || u == s[0] + W || v == s[1] - 1 || v == s[1] + H - 1;
                    if (wall) {
                        town.set(u, -1, v, Blocks.f_50440_.m_49966_());
                        boolean gate = v == s[1] + H - 1 && u == s[0] + (W - 1) / 2; // entrance gate
                        town.set(u, 0, v, gate ? Blocks.f_50474_.m_49966_() : fence);
                    } else if (u == s[0] + (W - 1) / 2) {
                        town.set(u, -1, v, Blocks.f_49990_.m_49966_());
                        town.set(u, 0, v, Blocks.f_50016_.m_49966_());
                    } else {
                        town.set(u, -1, v, Blocks.f_50093_.m_49966_()
                                .m_61124_(BlockStateProperties.f_61423_, 7));
                        // A random age from 0 to 7, capped at the crop's maximum age so a
                        // lower-aged crop never gets an invalid state.
                        int age = level.f_46441_.m_188503_(8);
                        BlockState c = crop.m_49966_();
                        if (crop instanceof CropBlock cb) c = cb.m_52289_(Math.min(cb.m_7419_(), age));
                        town.set(u, 0, v, c);
                    }
                }
            }
            town.set(s[0] - 1, 1, s[1] - 1, Blocks.f_50681_.m_49966_());     // on opposite corners
            town.set(s[0] + W, 1, s[1] + H - 1, Blocks.f_50681_.m_49966_());
            // These two blocks stand one row outside the fence, at u + 4 and u + 6, either side of
            // the gate at u + 5.
            town.set(s[0] + W / 2 - 1, 0, s[1] + H, Blocks.f_50715_.m_49966_()); // either side of the gate
            town.set(s[0] + W / 2 + 1, 0, s[1] + H, Blocks.f_50335_.m_49966_());
        }
    }

    /** An area is buildable when every block below it is one of the accepted ground blocks and the four
     *  blocks above are air, replaceable or tagged. */
    private static boolean clear(ServerLevel level, VillagePen town, int u0, int v0, int u1, int v1) {
        for (int u = u0; u <= u1; u++) {
            for (int v = v0; v <= v1; v++) {
                BlockState below = level.m_8055_(town.at(u, -1, v));
                if (!below.m_60713_(Blocks.f_50440_) && !below.m_60713_(Blocks.f_50493_)
                        && !below.m_60713_(Blocks.f_50546_)) return false;
                for (int dy = 0; dy <= 3; dy++) {
                    BlockState s = level.m_8055_(town.at(u, dy, v));
                    if (!s.m_60795_() && !s.m_247087_() && !s.m_204336_(BlockTags.f_13041_)
                            ) return false; // something solid in the way
                }
            }
        }
        return true;
    }

    static void lamps(ServerLevel level, VillagePen town, int ground) {
        // lamp posts on a 9-block grid wherever the spot is clear and dark
        for (int u = -74; u <= 74; u += 9) {
            for (int v = -74; v <= 74; v += 9) {
                if (!clear(level, town, u - 1, v - 1, u + 1, v + 1)) continue;
                // A post is placed only where the block light at ground level is below 8.
                if (level.m_45517_(LightLayer.BLOCK, town.at(u, 0, v)) >= 8) continue;
                town.lampPost(u, v, Blocks.f_50479_);
            }
        }
    }

    // ===== roving patrols + townsfolk =====

    /** Two street routes in village coordinates; the first keeps two guards, the second three. */
    private static final int[][][] STREET_ROUNDS = {
            {{3, -20}, {3, -44}, {60, -44}, {60, -3}, {20, -3}},     // east of spawn
            {{-3, 20}, {-3, 44}, {-60, 44}, {-60, 3}, {-20, 3}},     // west
    };
    /** Wall-top walks, one archer each. */
    private static final int[][][] WALL_WALKS = {
            {{-70, -79}, {-12, -79}}, {{12, 79}, {70, 79}},   // north wall west half, south wall east half
            {{79, -70}, {79, -12}}, {{-79, 12}, {-79, 70}},   // east wall north half, west wall south half
    };

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The remainder 123 sets which tick of each 400-tick cycle the work runs on, so at 20
        // ticks per second this runs once every 20 seconds.
        if (server.m_129921_() % 400 != 123 || !SpawnVillage.active(server)) return; // every 20s
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        // only while the whole village area is loaded
        if (!level.m_46832_(spawn.m_7918_(-80, 0, -80), spawn.m_7918_(80, 0, 80))) return;
        // and only with a player nearby
        if (level.m_45924_(spawn.m_123341_(), spawn.m_123342_(), spawn.m_123343_(), 160, false) == null) return;
        Integer ground = SpawnVillage.groundY(server);
        if (ground == null) return;
        // Spans 84 horizontally and 64 vertically either way from spawn, a little past the wall,
        // for counting guards and villagers.
        AABB box = new AABB(spawn).m_82377_(84, 64, 84);

        if (SoulConfig.GUARDS.get() && SoulConfig.VILLAGE_PATROLS.get()) {
            for (int g = 0; g < STREET_ROUNDS.length; g++)
                keepPatrol(level, spawn, ground, box, "street" + g, STREET_ROUNDS[g], 2 + g % 2, false, 0);
            if (SpawnVillage.data(server).wallWalk)
                for (int g = 0; g < WALL_WALKS.length; g++)
                    keepPatrol(level, spawn, ground, box, "wall" + g, WALL_WALKS[g], 1, true, 4);
        }

        // the townsfolk: topped up one villager at a time
        int want = SoulConfig.VILLAGE_CIVILIANS.get();
        List<Villager> folk = level.m_6443_(Villager.class, box,
                v -> v.m_6084_() && v.m_19880_().contains(CIVILIAN_TAG));
        // At most one villager is added per cycle, and only when fewer tagged, living villagers
        // than the configured count stand in the box.
        if (folk.size() < want) civilian(level, spawn, ground);
    }

    /** Keep {@code size} guards on this tagged patrol, spawning at most one per call; after the first guard,
     *  further ones wait the configured respawn time. {@code archers} patrols get bow guards, and {@code up}
     *  puts the route at that height above ground instead of on the surface. */
    private static void keepPatrol(ServerLevel level, BlockPos spawn, int ground, AABB box,
                                    String id, int[][] round, int size, boolean archers, int up) {
        String tag = PATROL_TAG + id;
        List<Guard> have = level.m_6443_(Guard.class, box, gd -> gd.m_6084_() && gd.m_19880_().contains(tag));
        if (have.size() >= size) return;
        List<BlockPos> points = new ArrayList<>();
        for (int[] p : round) {
            int x = spawn.m_123341_() + p[0], z = spawn.m_123343_() + p[1];
            int y = up > 0 ? ground + up : level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            points.add(new BlockPos(x, y, z));
        }
        // Nothing is kept between restarts, so a missing entry reads as 0 and the first call may
        // spawn at once; the wait is only reached once the patrol is short.
        long now = level.m_46467_(), next = nextAt(id);
        if (now < next) return;
        // one guard per cycle
        NEXT.put(id, now + (have.isEmpty() ? 0 : SoulConfig.GUARD_RESPAWN_MINUTES.get() * 1200L));
        Guard guard = Guard.typeFor(0).m_20615_(level);
        if (guard == null) return;
        BlockPos at = points.get(level.f_46441_.m_188503_(points.size()));
        guard.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0f);
        // The guard's post is spawn at ground height with range 88, which takes in the whole ±80
        // wall.
        guard.setPost(spawn.m_175288_(ground), 88);
        guard.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        guard.setRank(level.f_46441_.m_188503_(4) == 0 ? 1 : 0);
        guard.setRole(archers ? Guard.Role.BOW : Garrisons.pickRole(level.f_46441_));
        GuardAspects.assign(guard, level.f_46441_);
        // A new guard starts its route at an index taken from the first live guard's entity id
        // modulo the number of points, so an empty patrol starts at point 0.
        guard.setPatrol(points, have.isEmpty() ? 0 : have.get(0).m_19879_() % points.size());
        guard.m_20049_(tag);
        level.m_7967_(guard);
    }

    /**
     * Keyed by patrol id and holding the game time before which that patrol may not spawn again;
     * it is touched only from the server tick.
     */
    private static final Map<String, Long> NEXT = new HashMap<>();

    private static long nextAt(String id) {
        return NEXT.getOrDefault(id, 0L);
    }

    private static void civilian(ServerLevel level, BlockPos spawn, int ground) {
        Villager v = new Villager(EntityType.f_20492_, level, VillagerType.f_35821_);
        // a random spot along one of the two axis streets, at ground level
        int dx = level.f_46441_.m_188503_(140) - 80 + 10;
        int dz = level.f_46441_.m_188503_(140) - 80 + 10;
        // A coin flip moves one of the two offsets into -2..2, so the villager lands on the street
        // along the x or the z axis.
        if (level.f_46441_.m_188499_()) dx = level.f_46441_.m_188503_(5) - 2; else dz = level.f_46441_.m_188503_(5) - 2;
        int x = spawn.m_123341_() + dx, z = spawn.m_123343_() + dz;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // When the surface is more than 6 blocks from the village ground the attempt is dropped,
        // and the next try comes on a later cycle.
        if (Math.abs(y - ground) > 6) return; // not on a rooftop
        v.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360.0f, 0f);
        v.m_34375_(v.m_7141_().m_35565_(VillagerProfession.f_35596_));
        v.m_21530_();
        v.m_20049_(CIVILIAN_TAG);
        v.m_6593_(Component.m_237115_("village.shadowslave.townsfolk." + level.f_46441_.m_188503_(8)));
        level.m_7967_(v);
    }

    // ===== letting nothing natural into spawn =====

    /** Cancels natural, chunk-generation, patrol and reinforcement spawns of hostile mobs around the spawn
     *  village in the overworld, when enabled in the config. */
    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only hostile mobs from natural, chunk-generation, patrol or reinforcement spawns are
        // cancelled; spawners, eggs and this class's own EVENT spawns pass through.
        if (!(event.getEntity() instanceof Enemy)) return;
        // Client-side levels are skipped since spawn control is the server's job.
        if (event.getLevel().m_5776_()) return;
        MobSpawnType t = event.getSpawnType();
        if (t != MobSpawnType.NATURAL && t != MobSpawnType.CHUNK_GENERATION
                && t != MobSpawnType.PATROL && t != MobSpawnType.REINFORCEMENT) return;
        Entity e = event.getEntity();
        if (e.m_9236_().m_46472_() != Level.f_46428_
                || !SoulConfig.KEEP_OUT_OF_SPAWN.get()) return;
        MinecraftServer server = e.m_20194_();
        if (server == null || !SpawnVillage.active(server)) return;
        BlockPos spawn = server.m_129783_().m_220360_();
        // 82: a little past the outer wall line at ±80
        if (Math.abs(event.getX() - spawn.m_123341_()) <= 82 && Math.abs(event.getZ() - spawn.m_123343_()) <= 82)
            event.setSpawnCancelled(true);
    }
}
