package com.talnolix.rift.dream.front;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.dream.Noise;
import com.talnolix.rift.dream.ReliquaryGate;
import com.talnolix.rift.entity.FrontMonster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the recurring front events: each period, every front region may roll
 * one of <b>gas</b> (a fog cloud), a <b>shell</b> bombardment, or a
 * <b>monster surge</b>. Events are announced to the players inside the region
 * and tracked with a per-region boss bar.
 *
 * <h3>{@link #strike}</h3>
 * Queues an impact that is telegraphed on the ground and detonates after a
 * delay, hurting every living entity in range except front monsters.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class FrontEvents {
    private FrontEvents() {}

    /** Ticks between event rolls per region (5 minutes). */
    private static final long PERIOD = 6000L;
    /** Ticks at the start of each period during which the rolled event runs. */
    private static final long DURATION = 2400L;

    public enum Kind {
        NONE("none", BossEvent.BossBarColor.WHITE),
        /** A fog cloud rolling over the land. */
        GAS("gas", BossEvent.BossBarColor.GREEN),
        /** A rain of shells around the players. */
        SHELL("shell", BossEvent.BossBarColor.RED),
        /** Nearby front monsters are strengthened and hastened. */
        SURGE("surge", BossEvent.BossBarColor.YELLOW);

        public final String key;
        public final BossEvent.BossBarColor color;

        Kind(String key, BossEvent.BossBarColor color) {
            this.key = key;
            this.color = color;
        }
    }

    private static final Map<FrontRegion, Kind> CURRENT = new HashMap<>();
    private static final Map<FrontRegion, ServerBossEvent> BARS = new HashMap<>();
    private static final Map<FrontRegion, Kind> BAR_KIND = new HashMap<>();

    /** True while {@code r} is under a monster surge right now. */
    public static boolean surge(FrontRegion r) {
        return CURRENT.getOrDefault(r, Kind.NONE) == Kind.SURGE;
    }

    /** A queued impact: explodes {@code radius} at (x,z) once game time >= at. */
    private record Impact(ServerLevel level, double x, double z, long at, long created, float radius, float damage,
            boolean hive) {}

    private static final List<Impact> IMPACTS = new ArrayList<>();

    /**
     * Queue an impact. It detonates {@code delayTicks} from now, with a
     * telegraph ring on the way in. Skipped if it lands on a region's camp.
     */
    public static void strike(ServerLevel level, double x, double z, int delayTicks, float radius, float damage,
            boolean hive) {
        for (FrontRegion r : FrontRegion.ALL) {
            if (r.contains(x, z) && r.layout.inCamp(x, 0, z)) return; // never on the camp
        }
        // Arrival and creation times are both read now so the telegraph can measure progress from
        // 0 at creation to 1 at detonation.
        long now = level.m_46467_();
        // The impact list is guarded by its own monitor; every read, add and clear of it happens
        // inside a block on this list.
        synchronized (IMPACTS) {
            IMPACTS.add(new Impact(level, x, z, now + delayTicks, now, radius, damage, hive));
        }
    }

    /** Telegraph the landing spot, then detonate when due. */
    private static void processImpacts(long now) {
        synchronized (IMPACTS) {
            var it = IMPACTS.iterator();
            while (it.hasNext()) {
                Impact i = it.next();
                ServerLevel level = i.level();
                // The surface height is read every tick rather than stored, so the ring and blast
                // follow the ground as it is when they happen.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(i.x()), (int) Math.floor(i.z()));
                // Removal goes through the iterator, so a due impact leaves the list without
                // disturbing the loop.
                if (now >= i.at()) {
                    detonate(level, i, y);
                    it.remove();
                    continue;
                }
                // Telegraph: a ring marking the blast, plus either a descending
                // column for a shell or low particles for hive gas.
                if (now % 2 == 0) {
                    // Fraction of the wait already elapsed, e.g. created at 100, due at 140, now
                    // 120 gives 0.5; the max(1, ...) keeps a zero delay from dividing by zero.
                    double progress = (double) (now - i.created()) / Math.max(1, i.at() - i.created());
                    // Ten particles spaced PI/5 apart close one full circle at the blast radius.
                    for (int k = 0; k < 10; k++) {
                        double a = k * Math.PI / 5;
                        level.m_8767_(i.hive() ? ParticleTypes.f_175833_ : ParticleTypes.f_123797_,
                                i.x() + Math.cos(a) * i.radius(), y + 0.1, i.z() + Math.sin(a) * i.radius(),
                                1, 0, 0, 0, 0);
                    }
                    if (!i.hive()) { // the shell falling in
                        // The falling column starts 14 blocks above the ground and reaches it as
                        // progress goes to 1, e.g. 7 blocks up halfway through.
                        level.m_8767_(ParticleTypes.f_123762_, i.x(), y + 14.0 * (1.0 - progress), i.z(),
                                3, 0.3, 0.3, 0.3, 0);
                    } else {         // hive gas gathering low
                        level.m_8767_(ParticleTypes.f_123765_, i.x(), y + 0.3, i.z(),
                                2, i.radius() / 3f, 0.1, i.radius() / 3f, 0.01);
                    }
                }
            }
        }
    }

    private static void detonate(ServerLevel level, Impact i, int y) {
        // The box reaches from one block below the surface to four above it, and front monsters
        // are filtered out so a shell never hurts them.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(i.x() - i.radius(), y - 1, i.z() - i.radius(), i.x() + i.radius(),
                        y + 4, i.z() + i.radius()),
                x -> !(x instanceof FrontMonster))) {
            e.m_6469_(level.m_269111_().m_269425_(), i.damage());
            if (i.hive()) e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            else e.m_20254_(2);
        }
        level.m_8767_(i.hive() ? ParticleTypes.f_123749_ : ParticleTypes.f_123813_,
                i.x(), y + 0.5, i.z(), i.hive() ? 40 : 4, i.radius() / 3f, 0.3, i.radius() / 3f, 0.05);
        level.m_8767_(ParticleTypes.f_123759_, i.x(), y + 0.5, i.z(), 20,
                i.radius() / 2f, 0.3, i.radius() / 2f, 0.1);
        level.m_6263_(null, i.x(), y, i.z(), i.hive() ? SoundEvents.f_12388_ : SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.8f, i.hive() ? 0.6f : 1.2f);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        if (server.m_129783_() == null) return; // no overworld yet
        // Event time follows the overworld game time, so every region shares one clock whichever
        // level its players stand in.
        long now = server.m_129783_().m_46467_();
        processImpacts(now);
        // Impacts are processed every tick so detonations land on time; the heavier per-region
        // work below runs only every 20 server ticks.
        if (server.m_129921_() % 20 != 0) return; // once a second is plenty

        for (FrontRegion r : FrontRegion.ALL) {
            second(server, r, now);
        }
    }

    private static void second(MinecraftServer server, FrontRegion r, long now) {
        long phase = now % PERIOD;
        // Within each 6000-tick period the rolled kind lasts for the first 2400 ticks; the rest of
        // the period is quiet.
        Kind next = phase < DURATION ? kindFor(r, now / PERIOD) : Kind.NONE;
        Kind cur = CURRENT.getOrDefault(r, Kind.NONE);

        List<ServerPlayer> inside = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (DreamRealm.isInDream(p) && Regions.of(p) == r) inside.add(p);

        ServerBossEvent bar = BARS.get(r);

        // A change is announced only to players inside at that moment; anyone entering later sees
        // the bar but no title.
        if (next != cur) {
            CURRENT.put(r, next);
            if (cur != Kind.NONE)
                for (ServerPlayer p : inside)
                    p.m_213846_(Component.m_237115_(lang(r, cur) + ".end")
                            .m_130944_(new ChatFormatting[]{ChatFormatting.GRAY, ChatFormatting.ITALIC}));
            if (next != Kind.NONE)
                for (ServerPlayer p : inside) announce(r, p, next);
            if (next == Kind.NONE && bar != null) bar.m_7706_();
            cur = next;
        }

        // With no players inside the bar is hidden rather than dropped, so it is reused when
        // someone returns during the same kind.
        if (cur == Kind.NONE || inside.isEmpty()) {
            if (bar != null && inside.isEmpty()) bar.m_7706_();
            return;
        }

        // Bar: a per-region boss bar counting down the event, shown to players inside.
        if (bar == null || BAR_KIND.get(r) != cur) {
            if (bar != null) bar.m_7706_();
            bar = new ServerBossEvent(
                    Component.m_237115_(lang(r, cur) + ".bar"), cur.color, BossEvent.BossBarOverlay.PROGRESS);
            BARS.put(r, bar);
            BAR_KIND.put(r, cur);
        }
        // Progress falls from 1 at the start of the event to 0 at its end, e.g. phase 1200 of 2400
        // shows half full.
        bar.m_142711_(1f - (float) phase / DURATION);
        // A copy is taken because removing players below would otherwise change the set while it
        // is being walked.
        Set<ServerPlayer> have = new HashSet<>(bar.m_8324_());
        for (ServerPlayer p : have) if (!inside.contains(p)) bar.m_6539_(p);
        for (ServerPlayer p : inside) if (!have.contains(p)) bar.m_6543_(p);

        // Effects, per player, per kind.
        boolean hive = r == FrontRegion.HIVE || r == FrontRegion.WORMWOOD;
        for (ServerPlayer p : inside) {
            // Spectators and anyone standing in the camp are left out of every effect.
            if (p.m_5833_() || r.layout.inCamp(p.m_20185_(), p.m_20186_(), p.m_20189_())) continue;
            ServerLevel level = p.m_284548_();
            switch (cur) {
                case GAS -> gas(p, level, now, hive);
                case SHELL -> {
                    // Most seconds, drop a shell somewhere around the player.
                    if (level.f_46441_.m_188501_() < 0.6F) {
                        double a = level.f_46441_.m_188500_() * Math.PI * 2;
                        double d = 3 + level.f_46441_.m_188500_() * 8;
                        strike(level, p.m_20185_() + Math.cos(a) * d, p.m_20189_() + Math.sin(a) * d,
                                40, 3f, 8f, hive);
                    }
                }
                case SURGE -> {
                    // the monsters find their own targets; just keep them keen
                    for (FrontMonster m : level.m_45976_(FrontMonster.class, p.m_20191_().m_82400_(48.0))) {
                        m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0, true, false));
                        m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 0, true, false));
                    }
                }
                default -> {}
            }
        }
    }

    /** Fog: a rolling cloud and slowness; the bare-headed also take damage and poison or blindness. */
    private static void gas(ServerPlayer p, ServerLevel level, long now, boolean hive) {
        // The cloud, visible to everyone nearby.
        level.m_8767_(hive ? ParticleTypes.f_175833_
                        : (Regions.of(p) == FrontRegion.RIFT ? ParticleTypes.f_123760_ : ParticleTypes.f_123777_),
                p.m_20185_(), p.m_20186_() + 3.0, p.m_20189_(), hive ? 60 : 12, 9.0, 3.0, 9.0, 0.01);
        // Water or rain stops slowness and damage, though the cloud particles are still shown.
        if (p.m_20070_()) return; // water or rain keeps it off
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, true, true));
        // Any item at all in the head slot counts as a mask.
        boolean mask = !p.m_6844_(EquipmentSlot.HEAD).m_41619_();
        if (mask) return;
        // Damage lands every other second.
        if ((now / 20) % 2 == 0) {
            p.m_6469_(level.m_269111_().m_269425_(), 1f);
            if (hive) p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0, true, true));
            else p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, true, false));
        }
    }

    private static String lang(FrontRegion r, Kind k) {
        return "ssriftbound.event." + r.key + "." + k.key;
    }

    private static void announce(FrontRegion r, ServerPlayer p, Kind k) {
        ReliquaryGate.title(p,
                Component.m_237115_(lang(r, k) + ".title").m_130940_(ChatFormatting.GOLD),
                Component.m_237115_(lang(r, k) + ".sub").m_130940_(ChatFormatting.GRAY));
        p.m_6330_(k == Kind.SHELL ? SoundEvents.f_11913_ : SoundEvents.f_215767_,
                SoundSource.AMBIENT, 0.8f, 0.6f);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // All state is static, so it is dropped when the server stops; otherwise boss bars and
        // queued impacts would carry into the next world.
        CURRENT.clear();
        BARS.clear();
        BAR_KIND.clear();
        synchronized (IMPACTS) { IMPACTS.clear(); }
    }

    /** Each region draws its own schedule from the period index — no storage needed. */
    static Kind kindFor(FrontRegion r, long periodIndex) {
        // The roll depends only on region and period index, so it repeats exactly after a restart.
        // Roughly 15% none, 30% gas, 30% shell and 25% surge.
        double h = Noise.hash(r.seedSalt() ^ 0xE7E27L, (int) periodIndex, 11);
        if (h < 0.15) return Kind.NONE;
        if (h < 0.45) return Kind.GAS;
        if (h < 0.75) return Kind.SHELL;
        return Kind.SURGE;
    }
}
