package com.talnolix.rift.monarch;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.RegionBosses;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically brings Monarchs to eligible players in the dream realm, and removes wandering Monarchs that end
 * up outside it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MonarchSpawner {

    private static final String PERSIST = "PlayerPersisted";
    private static final String NEXT = "ssriftbound_monarch_next";
    /**
     * 200 ticks at 20 ticks per second is about 10 seconds between checks per player.
     */
    private static final int CHECK_EVERY = 200; // ~10 seconds

    /** Marks a Monarch spawned by an admin, so the sweep leaves it alone. */
    static final String ADMIN = "ssriftbound_admin_monarch";

    private MonarchSpawner() {}

    // === Spawning ===========================================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the check runs once per qualifying server tick.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % CHECK_EVERY != 0) return;

        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            if (!eligible(p)) continue;
            long now = p.m_9236_().m_46467_();
            // When NEXT was never set, nextAt reads 0, so a player's first check is never blocked
            // by the cooldown.
            if (now < nextAt(p)) continue;
            // The roll is 0..99, so the config value acts as a percent. 0 never spawns and 100
            // always passes.
            if (p.m_217043_().m_188503_(100) >= RiftConfig.MONARCH_CHANCE.get()) continue;

            if (visit(p, null) != null) {
                // Only start the cooldown once a Monarch actually appeared.
                schedule(p, now);
            }
        }
    }

    private static boolean eligible(ServerPlayer p) {
        if (!DreamRealm.isInDream(p) || !p.m_6084_() || p.m_5833_()) return false;
        // Never during a boss fight.
        if (RegionBosses.inFight(p)) return false;
        return SoulDataHelper.get(p)
                .map(d -> d.getRank().atLeast(MonarchCovenant.minRank()))
                .orElse(false);
    }

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // 10 is the compound tag type. A missing or non-compound PlayerPersisted entry is replaced
        // by an empty compound before reading.
        if (!root.m_128425_(PERSIST, 10)) root.m_128365_(PERSIST, new CompoundTag());
        return root.m_128469_(PERSIST);
    }

    private static long nextAt(ServerPlayer p) {
        return persisted(p).m_128454_(NEXT);
    }

    private static void schedule(ServerPlayer p, long now) {
        // The cast to long comes before the multiply, so the tick count cannot overflow int. For
        // example, 30 minutes gives now + 36000.
        persisted(p).m_128356_(NEXT, now + (long) RiftConfig.MONARCH_COOLDOWN_MINUTES.get() * 60L * 20L);
    }

    /** Clears a player's visit timer. */
    public static void resetTimer(ServerPlayer p) {
        persisted(p).m_128473_(NEXT);
    }

    // === Bringing a Monarch to someone ===================================

    /**
     * Spawns a Monarch a short distance from the target, facing them.
     *
     * @param forced a specific Monarch, or null to roll one
     * @return the spawned Monarch, or null if none could be picked or placed
     */
    public static MonarchNpc visit(ServerPlayer p, Monarch forced) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return null;
        // A forced Monarch skips pick, so it may duplicate one already nearby.
        Monarch m = forced != null ? forced : pick(p, level);
        if (m == null) return null;

        BlockPos spot = findSpot(p, level);
        if (spot == null) return null;

        MonarchNpc npc = RiftRegistry.MONARCH_NPCS.get(m).get().m_20615_(level);
        if (npc == null) return null;
        // atan2 gives the angle from spot to player. Subtracting 90 degrees turns it into a yaw
        // facing the player, and m_5616_ then aligns the head with it.
        npc.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                (float) (Math.atan2(p.m_20189_() - spot.m_123343_(), p.m_20185_() - spot.m_123341_()) * 180.0 / Math.PI) - 90F,
                0);
        // The ADMIN flag keeps the sweep from removing forced Monarchs outside the dream realm.
        if (forced != null) npc.getPersistentData().m_128379_(ADMIN, true);
        // Minutes times 1200 gives ticks. For example, 5 minutes gives 6000.
        npc.setLifetime(RiftConfig.MONARCH_LINGER_MINUTES.get() * 20 * 60);
        npc.m_5616_(npc.m_146908_());
        level.m_7967_(npc);

        level.m_8767_(ParticleTypes.f_123789_,
                spot.m_123341_() + 0.5, spot.m_123342_() + 1.2, spot.m_123343_() + 0.5,
                100, 0.5, 1.0, 0.5, 0.2);
        level.m_5594_(null, spot, SoundEvents.f_12287_, SoundSource.AMBIENT, 0.6F, 1.6F);

        announce(p, m, spot);
        return npc;
    }

    /** One not currently near this player, favouring Monarchs they have not yet claimed. */
    private static Monarch pick(ServerPlayer p, ServerLevel level) {
        List<Monarch> pool = new ArrayList<>();
        // Any Monarch of the same kind within 128 blocks of the player's box is left out of the
        // pool.
        AABB wide = p.m_20191_().m_82400_(128);
        for (Monarch m : Monarch.values()) {
            boolean present = !level.m_6443_(MonarchNpc.class, wide, n -> n.monarch() == m).isEmpty();
            if (present) continue;
            // Weight unclaimed Monarchs heavier.
            int w = MonarchCovenant.hasClaimed(p, m) ? 1 : 3;
            for (int i = 0; i < w; i++) pool.add(m);
        }
        // The result is null when every Monarch is already nearby. The caller then skips the
        // cooldown.
        return pool.isEmpty() ? null : pool.get(p.m_217043_().m_188503_(pool.size()));
    }

    /**
     * A spot on a ring 18 to 31 blocks around the target, on solid ground with two free blocks above it and
     * not far above or below the target.
     */
    private static BlockPos findSpot(ServerPlayer p, ServerLevel level) {
        // After 12 failed tries the result is null, and tick leaves the timer unset so the player
        // is retried on a later check.
        for (int attempt = 0; attempt < 12; attempt++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2.0;
            // nextInt(14) is 0..13, so the distance falls in 18..31 blocks.
            double d = 18 + p.m_217043_().m_188503_(14);
            int x = (int) Math.floor(p.m_20185_() + Math.cos(a) * d);
            int z = (int) Math.floor(p.m_20189_() + Math.sin(a) * d);
            if (!level.m_46805_(new BlockPos(x, p.m_146904_(), z))) continue;

            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockState below = level.m_8055_(feet.m_7495_());
            // Air and any block holding fluid below the feet are rejected.
            if (below.m_60795_() || !below.m_60819_().m_76178_()) continue;
            if (!below.m_60804_(level, feet.m_7495_())) continue;
            if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) continue;
            // Both the feet block and the one above must have empty collision, leaving two free
            // blocks for the body.
            if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) continue;
            if (Math.abs(y - p.m_146904_()) > 14) continue; // stay near the player's height
            return feet;
        }
        return null;
    }

    private static void announce(ServerPlayer p, Monarch m, BlockPos at) {
        int dx = at.m_123341_() - p.m_146903_();
        int dz = at.m_123343_() - p.m_146907_();
        String dir;
        // Ties go to north or south. Negative z is north and negative x is west.
        if (Math.abs(dz) >= Math.abs(dx)) dir = dz < 0 ? "north" : "south";
        else dir = dx < 0 ? "west" : "east";

        Component name = Component.m_237115_("entity.ssriftbound." + m.key + "_monarch")
                .m_130938_(s -> s.m_178520_(m.color).m_131136_(true));
        p.m_213846_(Component.m_237115_("monarch.ssriftbound.arrive." + m.key)
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The distance is truncated. For example, dx 3 and dz -4 report 5 blocks north.
        p.m_213846_(Component.m_237110_("monarch.ssriftbound.arrive.where",
                        name, (int) Math.sqrt((double) dx * dx + (double) dz * dz),
                        Component.m_237115_("monarch.ssriftbound.dir." + dir))
                .m_130940_(ChatFormatting.GOLD));
        p.m_5661_(Component.m_237110_("monarch.ssriftbound.arrive.bar", name), true);
    }

    // === Keeping them ephemeral ============================================

    /** Monarchs only spawn inside the dream realm. Command spawns are marked as admin summons and exempt. */
    @SubscribeEvent
    public static void restrict(MobSpawnEvent.FinalizeSpawn e) {
        if (!(e.getEntity() instanceof MonarchNpc)) return;
        // Command spawns are flagged as admin and skip the dream-realm check below.
        if (e.getSpawnType() == MobSpawnType.COMMAND) {
            e.getEntity().getPersistentData().m_128379_(ADMIN, true);
            return;
        }
        if (!DreamRealm.isInDream(e.getEntity())) e.setSpawnCancelled(true);
    }

    /** Every 100 ticks, removes any non-admin Monarch that is outside the dream realm. */
    @SubscribeEvent
    public static void sweep(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        // Runs on level game time, every 100 ticks of each server level.
        if (level.m_46467_() % 100L != 0L) return;
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (var ent : loaded) {
            if (!(ent instanceof MonarchNpc n)) continue;
            if (n.getPersistentData().m_128471_(ADMIN)) continue;
            if (!DreamRealm.isInDream(n)) n.vanish();
        }
    }
}
