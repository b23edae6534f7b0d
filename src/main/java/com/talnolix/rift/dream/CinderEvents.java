package com.talnolix.rift.dream;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.entity.CinderMonster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * World events of the Cinder Reach. One event at a time, 2400 ticks in a
 * six-thousand-tick period, derived from the period index so every visitor in
 * the Reach lives the same event at the same time.
 *
 * <ul>
 *   <li><b>Eruption</b> — impacts scheduled around players; each telegraphs with
 *       a ring and a sinking column of smoke, then detonates with particles and
 *       area damage. Never on the camp (scheduleImpact refuses it).</li>
 *   <li><b>Ash fall</b> — ash particles around players; exposed players are
 *       slowed and take chip damage.</li>
 *   <li><b>Ember tide</b> — cinder monsters near players gain speed and
 *       strength.</li>
 * </ul>
 *
 * The running event is shown on a boss bar. Events reset when the server
 * stops and are never saved.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class CinderEvents {

    private CinderEvents() {}

    // ---------- schedule

    private static final long PERIOD = 6000L;
    private static final long DURATION = 2400L;

    public enum Kind {
        NONE("none", BossEvent.BossBarColor.WHITE),
        ASHFALL("ashfall", BossEvent.BossBarColor.WHITE),
        ERUPTION("eruption", BossEvent.BossBarColor.RED),
        EMBER_TIDE("ember_tide", BossEvent.BossBarColor.YELLOW);

        public final String key;
        public final BossEvent.BossBarColor color;

        Kind(String key, BossEvent.BossBarColor color) {
            this.key = key;
            this.color = color;
        }
    }

    private static Kind current = Kind.NONE;
    private static ServerBossEvent bar = null;

    /** Deterministic by period: the Reach's weather has a hand, not a die. */
    static Kind kindFor(long periodIndex) {
        // The period index is narrowed to int, so it wraps only after about 2^31 periods.
        // Thresholds give NONE 15%, ASHFALL 30%, ERUPTION 30% and EMBER_TIDE 25%.
        double h = Noise.hash(0xE7E27L, (int) periodIndex, 7);
        if (h < 0.15) return Kind.NONE;
        if (h < 0.45) return Kind.ASHFALL;
        if (h < 0.75) return Kind.ERUPTION;
        return Kind.EMBER_TIDE;
    }

    public static boolean emberTideActive() { return current == Kind.EMBER_TIDE; }
    public static Kind current() { return current; }

    // ---------- eruptions

    private static final List<Impact> IMPACTS = new ArrayList<>();

    /**
     * The level is stored with each impact so that impacts from different levels can share one
     * list.
     */
    private record Impact(ServerLevel level, double x, double z,
                          long at, long created, float radius, float damage) {}

    /**
     * Schedules one impact telegraphed for {@code delayTicks}. Refused inside
     * the camp.
     */
    public static void scheduleImpact(ServerLevel level, double x, double z,
                                      int delayTicks, float radius, float damage) {
        if (CinderLayout.inCamp(x, 0, z)) return;
        long now = level.m_46467_();
        // Every access to IMPACTS locks the list itself, so schedule, process and clear never
        // interleave.
        synchronized (IMPACTS) {
            IMPACTS.add(new Impact(level, x, z, now + delayTicks, now,
                    radius, damage));
        }
    }

    private static void processImpacts(long now) {
        synchronized (IMPACTS) {
            Iterator<Impact> it = IMPACTS.iterator();
            while (it.hasNext()) {
                Impact i = it.next();
                ServerLevel level = i.level();
                // The ground height is read every tick so the telegraph and the blast follow
                // terrain changes.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(i.x()), (int) Math.floor(i.z()));
                if (now >= i.at()) {
                    detonate(level, i, y);
                    it.remove();
                    continue;
                }
                // The telegraph particles only play on even ticks, which halves their cost;
                // detonation is still checked on every tick.
                if (now % 2 != 0) continue;
                // Telegraph: a ring marks the blast radius while smoke sinks
                // toward the ground as the impact nears.
                double progress = (double) (now - i.created())
                        / Math.max(1, i.at() - i.created());
                for (int k = 0; k < 10; k++) {
                    double a = k * Math.PI / 5.0;
                    level.m_8767_(ParticleTypes.f_123744_,
                            i.x() + Math.cos(a) * i.radius(), y + 0.1,
                            i.z() + Math.sin(a) * i.radius(),
                            1, 0, 0, 0, 0);
                }
                level.m_8767_(ParticleTypes.f_123801_,
                        i.x(), y + 14 * (1 - progress), i.z(),
                        3, 0.3, 0.3, 0.3, 0);
            }
        }
    }

    private static void detonate(ServerLevel level, Impact i, int y) {
        // Everything but cinder monsters in the blast box is hurt and set alight.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(
                        i.x() - i.radius(), y - 1, i.z() - i.radius(),
                        i.x() + i.radius(), y + 4, i.z() + i.radius()),
                x -> !(x instanceof CinderMonster))) {
            e.m_6469_(level.m_269111_().m_269425_(), i.damage());
            e.m_20254_(4);
        }
        level.m_8767_(ParticleTypes.f_123813_,
                i.x(), y + 0.5, i.z(), 4, i.radius() / 3, 0.2, i.radius() / 3, 0);
        level.m_8767_(ParticleTypes.f_123756_,
                i.x(), y + 0.5, i.z(), 30, i.radius() / 2, 0.3, i.radius() / 2, 0.2);
        level.m_8767_(ParticleTypes.f_123744_,
                i.x(), y + 1, i.z(), 40, i.radius() / 2, 0.6, i.radius() / 2, 0.08);
        level.m_6263_(null, i.x(), y, i.z(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.8f, 1.2f);
    }

    // ---------- the driving loop

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        // Time comes from the overworld's game time, so every level follows one shared schedule.
        if (server.m_129783_() == null) return;
        long now = server.m_129783_().m_46467_();

        processImpacts(now);

        // Everything below runs once every 20 server ticks, which is once a second.
        if (server.m_129921_() % 20 != 0) return;
        second(server, now);
    }

    private static void second(MinecraftServer server, long now) {
        long phase = now % PERIOD;
        // Each period of 6000 ticks opens with a 2400-tick event window; for example, now 12500
        // gives phase 500 in period 2, so kindFor(2) is used.
        Kind next = phase < DURATION ? kindFor(now / PERIOD) : Kind.NONE;

        List<ServerPlayer> inside = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (DreamRealm.isInDream(p) && Regions.of(p) == CinderRegion.INSTANCE)
                inside.add(p);

        // Transitions are announced to everyone in the Reach.
        if (next != current) {
            Kind old = current;
            current = next;
            if (old != Kind.NONE)
                for (ServerPlayer p : inside) p.m_213846_(
                        Component.m_237115_("ssriftbound.event." + old.key + ".end")
                                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            if (next != Kind.NONE)
                for (ServerPlayer p : inside) announce(p, next);
            // Ending an event removes all players from the bar, but the bar object is kept.
            if (next == Kind.NONE && bar != null) bar.m_7706_();
        }
        if (current == Kind.NONE || inside.isEmpty()) {
            // With no players inside, the bar is emptied and no event effects run, but current
            // still tracks the schedule.
            if (bar != null && inside.isEmpty()) bar.m_7706_();
            return;
        }

        // The event rides a boss bar that runs down with its window.
        if (bar == null || !bar.m_18861_().equals(barName(current))) {
            if (bar != null) bar.m_7706_();
            bar = new ServerBossEvent(barName(current), current.color,
                    BossEvent.BossBarOverlay.PROGRESS);
        }
        // The bar runs from 1 at the start of the window down toward 0 at 2400 ticks.
        bar.m_142711_(1f - phase / (float) DURATION);
        // The viewer set is copied first so that removing players does not change the collection
        // while it is being iterated.
        Set<ServerPlayer> have = new HashSet<>(bar.m_8324_());
        for (ServerPlayer p : have) if (!inside.contains(p)) bar.m_6539_(p);
        for (ServerPlayer p : inside) if (!have.contains(p)) bar.m_6543_(p);

        for (ServerPlayer p : inside) {
            if (p.m_5833_() || CinderLayout.inCamp(p.m_20185_(), p.m_20186_(), p.m_20189_()))
                continue;                                    // the camp is a refuge
            ServerLevel level = p.m_284548_();
            switch (current) {
                case ASHFALL -> ashfall(p, level, now);
                case ERUPTION -> {
                    // This runs about 60 percent of seconds per player, putting an impact 3 to 11
                    // blocks away in a random direction.
                    if (level.f_46441_.m_188501_() < 0.6f) {
                        // An impact near the player, after 40 ticks of warning.
                        double a = level.f_46441_.m_188500_() * Math.PI * 2;
                        double d = 3 + level.f_46441_.m_188500_() * 8;
                        scheduleImpact(level, p.m_20185_() + Math.cos(a) * d,
                                p.m_20189_() + Math.sin(a) * d, 40, 3.0f, 8.0f);
                    }
                }
                case EMBER_TIDE -> {
                    for (CinderMonster m : level.m_45976_(CinderMonster.class,
                            p.m_20191_().m_82400_(48))) {
                        // These effects last 100 ticks and are reapplied every second, so they
                        // stay on only while the tide lasts and the monster is near a player.
                        m.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                                100, 0, true, false));
                        m.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                                100, 0, true, false));
                    }
                }
                default -> {}
            }
        }
    }

    private static Component barName(Kind k) {
        return Component.m_237115_("ssriftbound.event." + k.key + ".bar");
    }

    private static void ashfall(ServerPlayer p, ServerLevel level, long now) {
        // A veil of ash above, grit drifting down.
        level.m_8767_(ParticleTypes.f_123783_,
                p.m_20185_(), p.m_20186_() + 4, p.m_20189_(), 80, 9, 3, 9, 0.02);
        level.m_8767_(ParticleTypes.f_123755_,
                p.m_20185_(), p.m_20186_() + 2, p.m_20189_(), 6, 6, 2, 6, 0.01);
        // A player counts as exposed if the block above them can see the sky; being in water, rain
        // or bubbles, or having fire resistance, spares them.
        boolean exposed = level.m_45527_(p.m_20183_().m_7494_());
        if (!exposed || p.m_20070_() || p.m_21023_(MobEffects.f_19607_))
            return;
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, true, true));
        // Chip damage lands on even seconds of game time, which is one point every two seconds.
        if ((now / 20) % 2 == 0)           // damage every other second
            p.m_6469_(level.m_269111_().m_269549_(), 1.0f);
    }

    private static void announce(ServerPlayer p, Kind k) {
        // Title card: gold over grey.
        ReliquaryGate.title(p,
                Component.m_237115_("ssriftbound.event." + k.key + ".title")
                        .m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("ssriftbound.event." + k.key + ".sub")
                        .m_130940_(ChatFormatting.GRAY));
        p.m_6330_(k == Kind.ERUPTION ? SoundEvents.f_11913_
                : SoundEvents.f_215767_, SoundSource.AMBIENT,
                0.8f, 0.6f);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // All state lives in static fields and is never saved, so it is reset here so that the
        // next server start in the same JVM begins clean.
        current = Kind.NONE;
        bar = null;
        synchronized (IMPACTS) { IMPACTS.clear(); }
    }
}
