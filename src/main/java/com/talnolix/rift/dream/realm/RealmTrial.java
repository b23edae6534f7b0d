/*
 * Runs per-player arena trials in ssriftbound regions that have a mob pool in RealmTrialData.
 * start() creates a Trial, attaches its boss bar and spawns the first wave through nextStage().
 * The server tick handler calls run() once per second, which prunes dead mobs, advances the wave
 * when none remain and ends the trial through finish(), either failed or rewarded after the third
 * wave. All state lives in the static TRIALS map, which tick failures and server stop both empty
 * after closing every bar.
 */
package com.talnolix.rift.dream.realm;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;
import com.talnolix.rift.item.RiftItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;

/**
 * Trials inside a realm region: three escalating waves of the region's own
 * mobs, tracked by a boss bar. Clearing all three grants soul shards, coins
 * and Threads. Leaving, dying or running out of time fails the trial.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class RealmTrial {
    private RealmTrial() {}

    /**
     * Tag put on every spawned trial mob.
     */
    private static final String TAG = "ssriftbound_trial";
    private static final int STAGES = 3;

    /**
     * One running trial: stage counts the waves started (1 to 3), mobs holds the UUIDs of the
     * current wave still alive, and deadline is in level game time.
     */
    private static final class Trial {
        final String region;
        final ResourceKey<Level> dim;
        final ServerBossEvent bar = new ServerBossEvent(Component.m_237119_(),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_6);
        final Set<UUID> mobs = new HashSet<>();
        int stage = 0;
        /**
         * Starts at 1 so the bar ratio never divides by zero; nextStage resets it to the wave
         * size.
         */
        int total = 1;
        long deadline;
        Trial(String r, ResourceKey<Level> d) { region = r; dim = d; }
    }
    /** Runtime trial progress only, keyed by player. */
    private static final Map<UUID, Trial> TRIALS = new HashMap<>();
    /**
     * Count of failed tick passes so far; at 3 the tick handler stops running trials until
     * stopped() resets it.
     */
    private static int faults;

    /** The region id when the player stands in an ssriftbound region with a trial pool, else null. */
    private static String regionKey(ServerPlayer p) {
        Region r = Regions.of(p);
        // Regions outside the ssriftbound namespace, and ones without a pool, count as no trial
        // realm.
        if (r == null || !"ssriftbound".equals(r.id().m_135827_())) return null;
        String k = r.id().m_135815_();
        return RealmTrialData.MOBS.containsKey(k) ? k : null;
    }

    public static boolean inRealm(ServerPlayer p) { return regionKey(p) != null; }

    /** Begins the trial; false if not in a trial realm or one is already running. */
    public static boolean start(ServerPlayer p) {
        String key = regionKey(p);
        // At most one trial per player UUID.
        if (key == null || TRIALS.containsKey(p.m_20148_())) return false;
        if (!(p.m_9236_() instanceof ServerLevel level)) return false;
        Trial t = new Trial(key, level.m_46472_());
        t.deadline = level.m_46467_() + 7200L; // 6-minute window
        t.bar.m_6543_(p);
        TRIALS.put(p.m_20148_(), t);
        p.m_213846_(Component.m_237110_("ssriftbound.trial.realm.start",
                Component.m_237115_("region.ssriftbound." + key)).m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_6330_(SoundEvents.f_12363_, SoundSource.AMBIENT, 1.0F, 0.7F);
        // The first wave spawns at once; if it produces no mobs, nextStage fails and removes the
        // trial, yet start still returns true.
        nextStage(level, p, t);
        return true;
    }

    private static FrontRegion front(String key) {
        for (FrontRegion f : FrontRegion.ALL)
            if (f.key.equals(key)) return f;
        return null;
    }

    /** Difficulty scales with how far the player's rank is above the realm's
     *  minimum, capped at 4. */
    private static int above(ServerPlayer p, String key) {
        // A region with no front entry is measured against AWAKENED, and a player without soul
        // data counts as NONE; two ranks above gives 2, and any rank below clamps to 0.
        FrontRegion f = front(key);
        Rank need = f == null ? Rank.AWAKENED
                : FrontRules.minRank(f);
        Rank have = SoulDataHelper.get(p)
                .map(d -> d.getRank()).orElse(Rank.NONE);
        return Math.max(0, Math.min(4, have.ordinal() - need.ordinal()));
    }

    private static void nextStage(ServerLevel level, ServerPlayer p, Trial t) {
        t.stage++;
        String[] pool = RealmTrialData.MOBS.get(t.region);
        // Wave sizes are 4, 6 and 5 plus above(), so 4-8, 6-10 and 5-9 mobs.
        int count = (t.stage == 1 ? 4 : t.stage == 2 ? 6 : 5) + above(p, t.region);
        // Takes the first half, rounded up: a 3-entry or 4-entry pool gives indices 0-1, and a
        // single entry gives 1.
        int weakEnd = Math.max(1, (pool.length + 1) / 2);
        for (int i = 0; i < count; i++) {
            String id;
            if (t.stage == 1) id = pool[level.f_46441_.m_188503_(weakEnd)];
            else if (t.stage == 2) id = pool[level.f_46441_.m_188503_(pool.length)];
            else id = i < 2 ? pool[pool.length - 1] : pool[level.f_46441_.m_188503_(pool.length)];
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
            // Unknown ids and non-Mob entities are skipped, so a wave can be smaller than count or
            // empty.
            if (type == null) continue;
            Entity ent = type.m_20615_(level);
            if (!(ent instanceof Mob m)) continue;
            // Spawn in a 9-15 block ring around the player, snapped onto the surface
            // only if it is within 10 blocks of their height and not in fluid;
            // otherwise fall back to a small grid beside the player.
            double a = level.f_46441_.m_188500_() * Math.PI * 2, d = 9 + level.f_46441_.m_188500_() * 6;
            int x = (int) (p.m_20185_() + Math.cos(a) * d), z = (int) (p.m_20189_() + Math.sin(a) * d);
            int y = (int) p.m_20186_();
            // When this check fails, the ring point is kept at the player's own height.
            if (level.m_46805_(new BlockPos(x, y, z))) {
                int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (Math.abs(h - y) <= 10 && level.m_6425_(new BlockPos(x, h - 1, z)).m_76178_())
                    y = h;
                else { x = (int) p.m_20185_() + i % 3 - 1; z = (int) p.m_20189_() + i / 3 - 1; }
            }
            m.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360F, 0);
            m.m_20049_(TAG);
            m.m_21530_();
            m.m_6518_(level, level.m_6436_(m.m_20183_()), MobSpawnType.EVENT, null, null);
            m.m_6710_(p); // draw aggro immediately
            level.m_7967_(m);
            level.m_8767_(ParticleTypes.f_123760_, x + 0.5, y + 1.0, z + 0.5, 14, 0.3, 0.8, 0.3, 0.05);
            // Stored as UUIDs, not references, so run() can look each mob up by id on every pass.
            t.mobs.add(m.m_20148_());
        }
        // The bar ratio in run() divides by this count.
        t.total = Math.max(1, t.mobs.size());
        t.bar.m_6456_(Component.m_237110_("ssriftbound.trial.realm.bar",
                Component.m_237115_("region.ssriftbound." + t.region), t.stage, STAGES));
        t.bar.m_142711_(1.0F);
        // An empty wave fails at once and drops the trial, which run() detects after calling
        // nextStage.
        if (t.mobs.isEmpty()) { finish(level, p, t, false); TRIALS.remove(p.m_20148_()); }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || faults >= 3 || TRIALS.isEmpty()) return;
        // Runs once every 20 server ticks.
        if (e.getServer().m_129921_() % 20 != 0) return;
        try { run(e.getServer()); }
        catch (Throwable ex) {
            // Any exception drops every trial after closing the bars; the tracked mobs are not
            // removed here.
            faults++;
            LogManager.getLogger("ssriftbound")
                    .error("Realm trial tick failed ({}/3)", faults, ex);
            // Close every bar before disengaging so nothing freezes on screen.
            for (Trial t : TRIALS.values()) t.bar.m_7706_();
            TRIALS.clear();
        }
    }

    private static void run(MinecraftServer srv) {
        Iterator<Map.Entry<UUID, Trial>> it = TRIALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Trial> en = it.next();
            Trial t = en.getValue();
            // A null player fails the trial below; finish then only clears the mobs and the bar.
            ServerPlayer p = srv.m_6846_().m_11259_(en.getKey());
            ServerLevel level = srv.m_129880_(t.dim);
            // A missing level still gets its boss bar closed.
            if (level == null) { t.bar.m_7706_(); it.remove(); continue; }
            if (p == null || !p.m_6084_() || p.m_9236_() != level
                    || !t.region.equals(regionKey(p)) || level.m_46467_() > t.deadline) {
                finish(level, p, t, false);
                it.remove();
                continue;
            }
            t.mobs.removeIf(id -> { Entity m = level.m_8791_(id); return m == null || !m.m_6084_(); });
            if (t.mobs.isEmpty()) {
                if (t.stage >= STAGES) { finish(level, p, t, true); it.remove(); }
                else { nextStage(level, p, t); if (!TRIALS.containsKey(p.m_20148_())) return; /* trial ended inside nextStage */ }
            } else {
                // Shows the remaining share of the wave: 3 of 6 mobs left gives 0.5.
                t.bar.m_142711_(Math.max(0, Math.min(1, (float) t.mobs.size() / t.total)));
            }
        }
    }

    private static void finish(ServerLevel level, ServerPlayer p, Trial t, boolean won) {
        t.bar.m_7706_();
        // Leftover wave mobs are discarded with particles whether the trial was won or lost.
        for (UUID id : t.mobs) { Entity m = level.m_8791_(id); if (m != null) {
            level.m_8767_(ParticleTypes.f_123760_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                    15, 0.3, 0.8, 0.3, 0.05);
            m.m_146870_(); } }
        t.mobs.clear();
        // The player may already be gone: the bar is closed but nothing is sent.
        if (p == null) return;
        if (!won) {
            p.m_213846_(Component.m_237115_("ssriftbound.trial.realm.failed").m_130940_(ChatFormatting.GRAY));
            return;
        }
        FrontRegion f = front(t.region);
        // Depth is how many ranks the realm's minimum lies above AWAKENED, and 0 for an unknown
        // front.
        int depth = f == null ? 0 : Math.max(0, FrontRules
                .minRank(f).ordinal() - Rank.AWAKENED.ordinal());
        // Depth 0 pays 2 shards, 6 coins and 1 Unwoven Thread; depth 3 pays 5 shards, 24 coins, 2
        // Unwoven and 1 Radiant Thread.
        int shards = 2 + depth, coins = 6 + 6 * depth;
        Item shard = BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("shadowslave", "awakened_soul_shard"));
        // The shard is skipped when the registry lookup returns null; coins and Threads are still
        // given.
        if (shard != null) p.m_150109_().m_150079_(new ItemStack(shard, shards));
        p.m_150109_().m_150079_(new ItemStack(Currency.COINS.item(), coins));
        // Threads scale with the realm's depth.
        p.m_150109_().m_150079_(new ItemStack(
                RiftItems.UNWOVEN_THREAD.get(), 1 + depth / 2));
        if (depth >= 2) // deeper realms also give a Radiant Thread
            p.m_150109_().m_150079_(new ItemStack(
                    RiftItems.RADIANT_THREAD.get(), 1));
        p.m_213846_(Component.m_237110_("ssriftbound.trial.realm.won",
                Component.m_237115_("region.ssriftbound." + t.region), shards, coins)
                .m_130940_(ChatFormatting.GREEN));
        p.m_6330_(SoundEvents.f_12496_, SoundSource.AMBIENT, 1.0F, 1.0F);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        for (Trial t : TRIALS.values()) t.bar.m_7706_();
        TRIALS.clear();
        // Resetting faults lets trials tick again after the next server start.
        faults = 0;
    }
}
