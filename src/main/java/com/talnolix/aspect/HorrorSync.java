/*
 * Holds per-player horror effect state on the server and sends it to clients. Setters fill a
 * lazily created State; every fifth server tick, each online player with state gets a
 * HorrorStatePacket when it differs from the last one sent, and then the two timers count down.
 * Appearance changes go through look, which stores a Look and sends it to the player and to
 * trackers, and onStartTracking resends stored looks to new watchers. The three UUID-keyed maps
 * are the shared state: logout drops one player's entries, and server stopping empties them all.
 */
package com.talnolix.aspect;

import com.talnolix.network.HorrorLookPacket;
import com.talnolix.network.HorrorStatePacket;
import com.talnolix.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Sunucu tarafında oyuncu başına korku efekti durumu. Durum değiştikçe
 * oyuncunun istemcisine gönderilir; görünüm değişiklikleri izleyenlere de iletilir.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class HorrorSync {

    private HorrorSync() {
    }

    /** Oyuncu başına zamanlayıcılar ve aspekte bağlı efektler. */
    private static final class State {
        /**
         * staticTicks and deafTicks are counted down by the tick handler; curseSeconds, fog, haze
         * and crawl stay as set until a setter or clearAspect changes them.
         */
        int staticTicks;
        int deafTicks;
        int curseSeconds;
        float fog;
        boolean haze;
        boolean crawl;

        HorrorStatePacket packet() {
            return new HorrorStatePacket(staticTicks, deafTicks, curseSeconds, fog, haze, crawl);
        }
    }

    /** Oyuncunun görünümü: sonradan izlemeye başlayanlara yeniden gönderilmek için saklanır. */
    private record Look(@Nullable ResourceLocation body, float scale) {
        @Nullable
        public ResourceLocation body() {
            return body;
        }
    }

    /**
     * Only players touched by a setter have an entry, and the tick handler skips everyone else.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Logout removes the player's last packet, so after the next login the first pass with state
     * sends again.
     */
    private static final Map<UUID, HorrorStatePacket> LAST = new HashMap<>();
    /**
     * Only non-default looks are stored, so tracking and logout can tell who needs a resend or a
     * reset.
     */
    private static final Map<UUID, Look> LOOKS = new HashMap<>();

    public static void staticFor(ServerPlayer sp, int ticks) {
        State s = state(sp);
        s.staticTicks = Math.max(s.staticTicks, ticks); // kısa süre, kalan uzun süreyi kısaltmasın
    }

    public static void deafen(ServerPlayer sp, int ticks) {
        State s = state(sp);
        s.deafTicks = Math.max(s.deafTicks, ticks);
    }

    public static void curseSeconds(ServerPlayer sp, int seconds) {
        // Unlike the timers, this is overwritten directly, so a smaller value replaces a larger
        // one.
        state(sp).curseSeconds = seconds;
    }

    public static void fog(ServerPlayer sp, float far) {
        state(sp).fog = far;
    }

    public static void haze(ServerPlayer sp, boolean on) {
        state(sp).haze = on;
    }

    public static void crawl(ServerPlayer sp, boolean on) {
        state(sp).crawl = on;
    }

    /** Aspekte bağlı sis, pus ve sürünmeyi sıfırlar; zamanlayıcılar kalır. */
    public static void clearAspect(ServerPlayer sp) {
        State s = state(sp);
        s.fog = 0;
        s.haze = false;
        s.crawl = false;
    }

    /**
     * Görünümü ayarlar: {@code body null} ve ölçek 1 ise kayıt silinir.
     * Her durumda oyuncuya ve onu izleyenlere gönderilir.
     */
    public static void look(ServerPlayer sp, @Nullable ResourceLocation body, float scale) {
        // The default look (no body, scale 1) removes the entry but is still sent, so clients drop
        // an earlier look.
        if (body == null && scale == 1f) LOOKS.remove(sp.m_20148_());
        else LOOKS.put(sp.m_20148_(), new Look(body, scale));
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new HorrorLookPacket(sp.m_20148_(), body, scale));
    }

    private static State state(ServerPlayer sp) {
        // Creating state on first use is what makes a player start getting packets.
        return STATES.computeIfAbsent(sp.m_20148_(), id -> new State());
    }

    private static final int EVERY_TICKS = 5;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Beş tikte bir çalışır; zamanlayıcılar da o kadar azaltılır.
        if (event.getServer().m_129921_() % EVERY_TICKS != 0) return;
        for (ServerPlayer sp : event.getServer().m_6846_().m_11314_()) {
            State s = STATES.get(sp.m_20148_());
            if (s == null) continue;

            // Paket yalnızca durum değişince gider.
            HorrorStatePacket now = s.packet();
            // The packet is built before the countdown below. For example, staticFor(sp, 12) sends
            // 12, then 7, 2 and 0 on successive passes, because each value differs from the last.
            if (!now.equals(LAST.get(sp.m_20148_()))) {
                LAST.put(sp.m_20148_(), now);
                ModNetwork.sendToPlayer(now, sp);
            }

            // Timers drop by the pass interval and floor at zero, so a value not divisible by five
            // still ends at zero.
            s.staticTicks = Math.max(0, s.staticTicks - EVERY_TICKS);
            s.deafTicks = Math.max(0, s.deafTicks - EVERY_TICKS);
        }
    }

    /** Yeni izlemeye başlayan oyuncuya görünümü gönder. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer seen)) return;
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
        Look look = LOOKS.get(seen.m_20148_());
        if (look != null) {
            // Sent only to the new watcher, not to the tracked player.
            ModNetwork.sendToPlayer(new HorrorLookPacket(seen.m_20148_(), look.body(), look.scale()), watcher);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // State and the last packet are dropped, so effects do not carry over to the next
            // login.
            STATES.remove(sp.m_20148_());
            LAST.remove(sp.m_20148_());
            // Değiştirilmiş görünümü izleyenlerde sıfırla.
            if (LOOKS.containsKey(sp.m_20148_())) look(sp, null, 1f);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static maps outlive a server run, so they are emptied here to keep entries from reaching
        // the next one.
        STATES.clear();
        LAST.clear();
        LOOKS.clear();
    }
}
