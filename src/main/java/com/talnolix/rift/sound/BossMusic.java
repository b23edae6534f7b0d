package com.talnolix.rift.sound;

import com.talnolix.rift.net.BossMusicPacket;
import com.talnolix.rift.net.RiftNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Boss-music driver: starts a boss's track for nearby players and stops it when they leave or it dies. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BossMusic {

    private BossMusic() {}

    /** What each listening player is currently hearing. */
    private record Track(java.util.UUID boss, String event, long seen) {}
    /**
     * Keyed by player UUID, one track per player; only logout, dimension change, timeout or boss
     * death remove entries.
     */
    private static final Map<java.util.UUID, Track> LISTENERS = new HashMap<>();
    private static final double RANGE = 64;

    private static String bossPath(LivingEntity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return id != null && "ssriftbound".equals(id.m_135827_())
                && BossTracks.BOSSES.contains(id.m_135815_()) ? id.m_135815_() : null;
    }

    /** Every boss entity checks its own proximity every half-second. */
    @SubscribeEvent
    public static void bossTick(LivingEvent.LivingTickEvent e) {
        LivingEntity b = e.getEntity();
        // Runs server-side only, every 10 ticks, and only for mobs.
        if (b.m_9236_().f_46443_ || b.f_19797_ % 10 != 0 || !(b instanceof Mob m)) return;
        if (!(b.m_9236_() instanceof ServerLevel level)) return;
        String path = bossPath(b);
        // Music starts only while the boss is alive and has a target.
        if (path == null || !b.m_6084_() || m.m_5448_() == null) return; // trigger = aware + alive
        long now = level.m_46467_();
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class,
                b.m_20191_().m_82400_(RANGE), q -> !q.m_5833_())) {
            Track t = LISTENERS.get(p.m_20148_());
            // Same boss: refresh the timestamp without resending the start packet.
            if (t != null && t.boss().equals(b.m_20148_())) { // keep boss music alive
                LISTENERS.put(p.m_20148_(), new Track(b.m_20148_(), "music." + path, now));
                continue;
            }
            // A different boss seen within 100 ticks keeps the player, so the first boss to claim
            // them wins until it goes quiet.
            if (t != null && t.seen() > now - 100) continue; // someone else holds them — leave it
            // Mode 0 starts a track, 1 stops it, 2 plays a one-shot sting.
            RiftNet.sendTo(p, new BossMusicPacket("music." + path, 0));
            LISTENERS.put(p.m_20148_(), new Track(b.m_20148_(), "music." + path, now));
        }
    }

    /** Players who ran out of range drop back to the biome (checked on their own 1 s tick). */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (p.f_19797_ % 20 != 0) return;
        Track t = LISTENERS.get(p.m_20148_());
        // Drops players whose boss has not refreshed them for over 100 ticks, about 5 seconds,
        // which covers leaving range, the boss losing its target, or unloading.
        if (t != null && t.seen() < p.m_9236_().m_46467_() - 100) {
            LISTENERS.remove(p.m_20148_());
            RiftNet.sendTo(p, new BossMusicPacket(t.event(), 1));
        }
    }

    /** Death: stop the boss's track for its listeners and play the victory sting to everyone nearby. */
    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        LivingEntity b = e.getEntity();
        if (b.m_9236_().f_46443_ || !(b.m_9236_() instanceof ServerLevel level)) return;
        if (bossPath(b) == null) return;
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class,
                b.m_20191_().m_82400_(RANGE + 32))) {
            Track t = LISTENERS.get(p.m_20148_());
            if (t != null && t.boss().equals(b.m_20148_())) {
                LISTENERS.remove(p.m_20148_());
                RiftNet.sendTo(p, new BossMusicPacket(t.event(), 1));
            }
            // Sent to every player nearby, whether or not they were hearing this boss, spectators
            // included.
            RiftNet.sendTo(p, new BossMusicPacket("boss.victory", 2));
        }
    }

    /** Plays a one-shot sting to the players near the boss. */
    public static void sting(LivingEntity boss, String event) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class,
                boss.m_20191_().m_82400_(RANGE), q -> !q.m_5833_()))
            RiftNet.sendTo(p, new BossMusicPacket(event, 2));
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent e) { LISTENERS.remove(e.getEntity().m_20148_()); }

    @SubscribeEvent
    public static void dim(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Stops the track on dimension change, since the boss can no longer refresh the player
        // from the old level.
        Track t = LISTENERS.remove(e.getEntity().m_20148_());
        if (t != null && e.getEntity() instanceof ServerPlayer p)
            RiftNet.sendTo(p, new BossMusicPacket(t.event(), 1));
    }
}
