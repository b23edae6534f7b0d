package com.talnolix.dream;

import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Real flooding of the shore.
 *
 * While the tide is in, the maze band, the beach and the ramp fill with water
 * between {@link #BOTTOM} and {@link #TOP}; when it goes out the water is
 * drawn off again. Chunks around players in the dream realm are queued and
 * filled a few per tick, and each chunk remembers the level it was last
 * filled to so the work is done once per tide change, not every tick.
 *
 * Inside the flood band, mobs always breathe; players only when tide-proof.
 *
 * @see ShoreLayout#submerged(long, double, double, double)
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class ShoreFlood {

    /** Lowest and highest water level of the tide. */
    public static final int BOTTOM = 65;
    /**
     * Water spans y 65 through 79 at the top of the tide, because fill() treats y >= the level as
     * above water.
     */
    public static final int TOP = 80;
    /** chunks from the player whose ground the water checks */
    private static final int RADIUS = 6;

    /** chunk -> the water level stamped into it last, so the work is per tide, not per tick */
    private static final Map<Long, Integer> APPLIED = new HashMap<>();
    /**
     * Chunk keys wait here until onTick spends its per-tick budget. QUEUED mirrors the queue so a
     * chunk is never queued twice.
     */
    private static final ArrayDeque<Long> QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED = new HashSet<>();
    /**
     * The game time of the last full wipe of APPLIED. onStopped resets it to 0.
     */
    private static long lastForget;

    public static boolean enabled() {
        // Both switches must be on. When they are off, level() pins the water at BOTTOM, so the
        // next fills drain the band.
        return DreamConfig.FLOODING.get() && DreamConfig.REAL_FLOOD.get();
    }

    /**
     * The water's height at this dayTime: the bottom during the day, rising
     * to the top over ticks 12000-13000, holding there until 23000, and
     * falling back to the bottom by the end of the day.
     */
    public static int level(long dayTime) {
        if (!enabled()) return BOTTOM;
        int t = ShoreLayout.timeOfDay(dayTime);
        int range = TOP - BOTTOM;
        if (t >= 12000 && t < 13000)
            return BOTTOM + Math.round(range * (t - 12000) / 1000f);
        if (t >= 13000 && t < 23000) return TOP;
        // The level falls over the last 1000 ticks of the day. At t=23500 it is 80 - 8 = 72, and
        // it reaches BOTTOM again at t=0.
        if (t >= 23000) return TOP - Math.round(range * (t - 23000) / 1000f);
        return BOTTOM;
    }

    /**
     * Ground the water belongs to: the maze band, the beach and the ramp.
     * The city stays dry.
     */
    static boolean floods(int x, int z) {
        // Ramp columns inside the map count as RAMP even where they would also meet the city test,
        // because zoneAt checks ramps first.
        ShoreLayout.Zone zone = ShoreLayout.zoneAt(x, z);
        return zone == ShoreLayout.Zone.MAZE
            || zone == ShoreLayout.Zone.BEACH
            || zone == ShoreLayout.Zone.RAMP;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // The handler works once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel dream = event.getServer().m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null || dream.m_6907_().isEmpty()) return;
        int target = level(dream.m_46468_());
        long now = dream.m_46467_();
        // Queueing runs once every 20 ticks, but the queue is drained on every tick.
        if (now % 20 == 0) {
            // Every 6000 ticks all stamps are forgotten, so chunks near players are re-filled even
            // if the level has not changed since.
            if (now - lastForget > 6000) { APPLIED.clear(); lastForget = now; }
            enqueue(dream, target);
        }
        int budget = DreamConfig.FLOOD_CHUNKS_PER_TICK.get();
        RegionWorld world = null;
        // At most the configured number of chunks is filled per tick. Skipped chunks do not use up
        // the budget.
        while (budget > 0 && !QUEUE.isEmpty()) {
            long key = QUEUE.poll();
            QUEUED.remove(key);
            ChunkPos cp = new ChunkPos(key);
            if (!dream.m_7232_(cp.f_45578_, cp.f_45579_)) continue;
            // The region world is fetched lazily, at most once per tick, and only when a chunk
            // gets this far.
            if (world == null) world = RegionWorld.get(dream, Regions.SHORE);
            if (!world.isBuiltAt(cp.m_45604_(), cp.m_45605_())) continue;
            Integer done = APPLIED.get(key);
            // If the chunk is already stamped at this level, there is nothing to do until the tide
            // moves.
            if (done != null && done == target) continue;
            // stamp it whether it held floodable ground or not - the answer
            // "nothing to do at this level" is what gets remembered per tide
            fill(dream, dream.m_6325_(cp.f_45578_, cp.f_45579_), target);
            // The stamp is recorded only after the chunk has been filled. A chunk skipped above
            // stays unstamped and can be queued again.
            APPLIED.put(key, target);
            budget--;
        }
    }

    // ---- the tide ----------------------------------------------------------

    private static void enqueue(ServerLevel dream, int target) {
        for (var sp : dream.m_6907_()) {
            int px = sp.m_146903_(), pz = sp.m_146907_();
            // players a little beyond the shore's edge still pull in its chunks
            if (px < -256 || px >= 256
                || pz < -256 || pz >= 256) continue;
            int pcx = px >> 4, pcz = pz >> 4;
            // The chunks are walked in square rings from r=0 outward, so the chunks nearest a
            // player are queued and filled first.
            for (int r = 0; r <= RADIUS; r++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Keep only cells on the ring's border. Without this, inner cells would be
                        // visited again for every larger r.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int cx = pcx + dx, cz = pcz + dz;
                        int x0 = cx << 4, z0 = cz << 4;
                        // corner-overlap: the chunk touches the shore's ground
                        if (x0 + 15 < ShoreLayout.MIN || x0 >= ShoreLayout.MAX
                            || z0 + 15 < ShoreLayout.MIN || z0 >= ShoreLayout.MAX) continue;
                        long key = ChunkPos.m_45589_(cx, cz);
                        Integer done = APPLIED.get(key);
                        if (done != null && done == target) continue;
                        // The chunk is queued only if it is not queued already.
                        if (QUEUED.add(key)) QUEUE.add(key);
                    }
        }
    }

    /**
     * Stamp the water across this chunk's floodable ground and draw it off
     * wherever the tide has gone past.  Each column is walked top-down from
     * just below the flood line and stops at the first solid block.
     */
    private static void fill(ServerLevel level, LevelChunk chunk, int target) {
        BlockState water = Blocks.f_49990_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                int x = x0 + lx, z = z0 + lz;
                if (!floods(x, z)) continue;
                // Each column is walked from y 79 down to 65. Blocks above the flood line and
                // below the tide's range are never touched.
                for (int y = ShoreLayout.FLOOD_Y - 1; y >= BOTTOM; y--) {
                    m.m_122178_(x, y, z);
                    BlockState s = chunk.m_8055_(m);
                    boolean wet = s.m_60713_(Blocks.f_49990_);
                    // only air and water are the tide's to take
                    if (!wet && !s.m_60795_()) break;
                    // Water at or above the target level is removed. Air there is left alone.
                    if (y >= target) { if (wet) level.m_7731_(m, air, 3); continue; }
                    // Water that is already a source is kept. Any other water, and any air below
                    // the target, is replaced with a water source.
                    if (wet && s.m_60819_().m_76170_()) continue;
                    level.m_7731_(m, water, 2);
                }
            }
    }

    // ---- the water's teeth -------------------------------------------------

    /**
     * Inside the shore's flood band, mobs are let breathe so the tide does
     * not drown them; players breathe only when they are tide-proof.
     */
    @SubscribeEvent
    public static void onBreathe(LivingBreatheEvent event) {
        LivingEntity e = event.getEntity();
        // The handler acts only on the server, only in the dream realm, and only while flooding is
        // enabled.
        if (e.m_9236_().m_5776_()
            || e.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM
            || !enabled()) return;
        int x = e.m_146903_(), z = e.m_146907_();
        // Entities outside the map fall back to normal breathing.
        if (x < ShoreLayout.MIN || x >= ShoreLayout.MAX
            || z < ShoreLayout.MIN || z >= ShoreLayout.MAX) return;
        // eyes outside the flood band: the tide has nothing to do with it
        if (e.m_20188_() >= TOP || e.m_20188_() < BOTTOM) return;
        // Players only ever gain breath here, and only when they are server players who pass
        // tideProof. Otherwise the event is left unchanged.
        if (e instanceof Player p) {
            if (p instanceof ServerPlayer sp && DreamRealm.tideProof(sp))
                event.setCanBreathe(true);
        } else event.setCanBreathe(true);
    }

    /** Unloading drops the chunk's stamp, so a reload re-checks its ground. */
    @SubscribeEvent
    public static void onUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel l
            && l.m_46472_() == DreamDimensions.DREAM_REALM)
            APPLIED.remove(event.getChunk().m_7697_().m_45588_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // All of this state is static, so it is wiped when the server stops and does not carry
        // over into the next one.
        APPLIED.clear();
        QUEUE.clear();
        QUEUED.clear();
        lastForget = 0;
    }

    private ShoreFlood() {}
}
