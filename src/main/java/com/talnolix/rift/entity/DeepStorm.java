/*
 * Runs a storm for an owner entity: begin forces the weather and messages nearby players, and tick
 * refreshes the weather, counts down queued strikes while drawing a shrinking particle ring at
 * each, fires a bolt when a countdown reaches zero, and queues a new volley every interval calls.
 * Both do nothing unless the config flag is on and the owner is in a ServerLevel. The pending list
 * and the timer are the only state carried between calls.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

/**
 * A thunderstorm tied to an owning entity: while enabled in the config it keeps
 * the overworld sky stormy and, on a timer, queues telegraphed lightning strikes
 * near players and at random points in a ring around the owner.
 */
public final class DeepStorm {

    /**
     * A queued strike: where it lands and how many more tick calls remain. Records are immutable,
     * so countdowns advance by replacing entries.
     */
    private record Strike(Vec3 at, int delay) {}

    /**
     * Volley search radius, compared as a squared distance: 48 * 48 = 2304.
     */
    private static final double RANGE = 48;

    private final int interval;
    private final int ringStrikes;
    private final List<Strike> pending = new ArrayList<>();
    /**
     * Tick calls left until the next volley; starting at interval puts the first volley on the
     * interval-th call, not the first.
     */
    private int timer;

    public DeepStorm(int interval, int ringStrikes) {
        this.interval = interval;
        this.ringStrikes = ringStrikes;
        this.timer = interval;
    }

    /** Starts the storm and announces it to players within 96 blocks of the owner. */
    public void begin(LivingEntity owner) {
        if (!RiftConfig.DEEP_STORMS.get() || !(owner.m_9236_() instanceof ServerLevel server)) return;
        keepSky(server, true);
        server.m_6907_().forEach(p -> {
            // 9216 is 96 squared, so this is a 96-block radius checked without a square root.
            if (p.m_20280_(owner) < 9216.0) {
                p.m_5661_(Component.m_237115_("ssriftbound.deep_storm.begin"), true);
            }
        });
    }

    public void tick(LivingEntity owner) {
        if (!RiftConfig.DEEP_STORMS.get() || !(owner.m_9236_() instanceof ServerLevel server)) return;
        // Refreshes only when the owner's tick count is a multiple of 20, about once a second.
        if (owner.f_19797_ % 20 == 0) keepSky(server, false);
        var it = pending.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            int left = s.delay();
            // The ring tightens as the strike nears and is drawn every fourth count: delay 20
            // gives radius 2.6, 8 gives 1.64, 0 gives 1.0.
            if (left % 4 == 0) ring(server, s.at(), 1 + left * 0.08);
            // Checked after the ring so the final ring shows on the firing tick; removal goes
            // through the iterator so the loop stays valid.
            if (left <= 0) { bolt(server, s.at()); it.remove(); }
        }
        // Decrements only after firing, so a strike queued with delay 20 fires on the 21st tick
        // call after it was queued.
        for (int i = 0; i < pending.size(); i++) {
            pending.set(i, new Strike(pending.get(i).at(), pending.get(i).delay() - 1));
        }
        // The timer resets before the player search, so a volley with nobody in range still waits
        // a full interval before the next try.
        if (--timer > 0) return;
        timer = interval;

        List<ServerPlayer> near = server.m_6907_().stream()
                .filter(p -> p.m_6084_() && !p.m_5833_() && p.m_20280_(owner) < RANGE * RANGE).toList();
        if (near.isEmpty()) return;
        // Up to four aimed strikes near players, then random ring strikes.
        int aimed = 0;
        for (ServerPlayer p : near) {
            // The post-increment gives aimed strikes to the first four players only; the fifth
            // breaks out.
            if (aimed++ >= 4) break;
            // Each offset is (d - 0.5) * 3 for a draw d, e.g. 0.9 gives 1.2 blocks; the height
            // stays the player's own.
            pending.add(new Strike(p.m_20182_().m_82520_(
                    (server.f_46441_.m_188500_() - 0.5) * 3, 0,
                    (server.f_46441_.m_188500_() - 0.5) * 3), 20));
        }
        for (int i = 0; i < ringStrikes; i++) {
            double a = server.f_46441_.m_188500_() * Math.PI * 2;
            // Radius is 6 + 18d for a draw d, so d = 0.5 lands 15 blocks from the owner at the
            // owner's height. The delay of 14 plus a random offset staggers these strikes.
            double r = 6 + server.f_46441_.m_188500_() * 18;
            pending.add(new Strike(owner.m_20182_().m_82520_(
                    Math.cos(a) * r, 0, Math.sin(a) * r), 14 + server.f_46441_.m_188503_(10)));
        }
        // Standing in the rain is a small cost of being where the fight is.
        for (ServerPlayer p : near) {
            if (server.m_45527_(p.m_20183_())) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, true, false));
            }
        }
    }

    private static void keepSky(ServerLevel server, boolean force) {
        if (server.m_46472_() != Level.f_46428_) return;
        // Always refreshes on begin; otherwise only when m_46470_ is false or the level data's
        // counter read here is under 600.
        if (force || !server.m_46470_() || ((ServerLevelData) server.m_6106_()).m_6558_() < 600) {
            server.m_8606_(0, 1200, true, true);
        }
    }

    private static void ring(ServerLevel server, Vec3 at, double radius) {
        for (int i = 0; i < 16; i++) {
            // 16 points spaced π/8 apart make a full circle, lifted 0.2 above the strike point.
            double a = i * Math.PI / 8;
            server.m_8767_(ParticleTypes.f_175830_, at.f_82479_ + Math.cos(a) * radius,
                    at.f_82480_ + 0.2, at.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    private static void bolt(ServerLevel server, Vec3 at) {
        BlockPos ground = server.m_5452_(Heightmap.Types.MOTION_BLOCKING, BlockPos.m_274446_(at));
        LightningBolt b = EntityType.f_20465_.m_20615_(server);
        // If creating the bolt yields null, this strike is dropped without a bolt.
        if (b == null) return;
        // Uses the higher of the ground top and the point's floored y, so an underground point is
        // lifted to the surface while a point above ground keeps its height.
        b.m_20219_(Vec3.m_82539_(new BlockPos((int) Math.floor(at.f_82479_),
                Math.max(ground.m_123342_(), (int) Math.floor(at.f_82480_)),
                (int) Math.floor(at.f_82481_))));
        server.m_7967_(b);
    }
}
