/*
 * Tracks one Faceless Herald in the Dream Realm by the static herald UUID. Every 100 ticks the
 * server tick handler shows a boss bar to players within 80 blocks while that Herald lives. When
 * no living tracked Herald is found, it removes the bar and, at most once per in-game day, summons
 * a Herald for the first player standing in an Empty region, outside a frontier camp, with rank at
 * least DIVINE. onJoin adopts or refuses Heralds loaded from the save, and onDeath rewards nearby
 * players and clears the UUID.
 */
package com.talnolix.unknown;

import com.talnolix.TalnoLix;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** The Faceless Herald: walks the Empty, calls others to its side, and pays those near when it falls. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Herald {
    private Herald() {}

    // the regions the Herald treats as the Empty: it is summoned for players standing in them,
    // and players in them hear it arrive
    public static boolean empty(@Nullable com.talnolix.dream.region.Region r) {
        return r == com.talnolix.dream.region.Regions.THE_EMPTY
                || r == com.talnolix.dream.region.Regions.WHITE_SHALLOWS
                || r == com.talnolix.dream.region.Regions.UNMAPPED_WOOD
                || r == com.talnolix.dream.region.Regions.QUIET_CITY;
    }

    /**
     * Each creature that call spawns picks one of these uniformly at random.
     */
    static final java.util.List<java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob>>>
            CALLED = java.util.List.of(
                    com.talnolix.dream.DreamRegistry.UNNAMED_SHADE,
                    com.talnolix.dream.DreamRegistry.UNNAMED_MAW,
                    com.talnolix.dream.DreamRegistry.UNNAMED_WING);

    /**
     * The field is static and not saved, so after a restart it stays null until onJoin adopts a
     * Herald loaded from disk.
     */
    private static @Nullable java.util.UUID herald;
    /**
     * Holds the day index of the last successful summon; -1 lets the first check pass on any
     * non-negative day.
     */
    private static long lastDay = -1;

    // the boss bar shown to players near the Herald
    private static @Nullable net.minecraft.server.level.ServerBossEvent bar;

    /**
     * Spawns 2 plus a random 0 or 1 creatures, so two or three, each 6 blocks out at a random
     * angle on the surface height. Each one gets the herald's current target, which may be null. A
     * type that fails to create is skipped, so fewer may appear.
     */
    public static void call(net.minecraft.server.level.ServerLevel level,
                            net.minecraft.world.entity.Mob herald) {
        level.m_5594_(null, herald.m_20183_(), net.minecraft.sounds.SoundEvents.f_215772_,
                net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123790_,
                herald.m_20185_(), herald.m_20186_() + 3, herald.m_20189_(), 120, 4, 2, 4, 0.02);
        int n = 2 + level.m_213780_().m_188503_(2);
        for (int i = 0; i < n; i++) {
            net.minecraft.world.entity.Mob m = CALLED.get(level.m_213780_().m_188503_(CALLED.size()))
                    .get().m_20615_(level);
            if (m == null) continue;
            double a = level.m_213780_().m_188500_() * Math.PI * 2;
            // The cast truncates toward zero, so on the negative side it rounds up; for example
            // -3.4 becomes -3, and the +0.5 below puts the creature at -2.5.
            int x = (int) (herald.m_20185_() + Math.cos(a) * 6), z = (int) (herald.m_20189_() + Math.sin(a) * 6);
            int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            m.m_7678_(x + 0.5, y, z + 0.5, 0f, 0f);
            m.m_6710_(herald.m_5448_());
            level.m_7967_(m);
        }
    }

    /**
     * Returns null when the UUID is not found in this level or the entity is not a living Mob, and
     * herald keeps its value in that case.
     */
    public static @Nullable net.minecraft.world.entity.Mob current(
            net.minecraft.server.level.ServerLevel dream) {
        if (herald == null) return null;
        net.minecraft.world.entity.Entity e = dream.m_8791_(herald);
        return e instanceof net.minecraft.world.entity.Mob m && m.m_6084_() ? m : null;
    }

    /** Spawns a persistent Herald about 30 blocks from the player, hunting them. */
    public static @Nullable net.minecraft.world.entity.Mob summon(
            net.minecraft.server.level.ServerPlayer near) {
        net.minecraft.server.level.ServerLevel dream = near.m_284548_();
        net.minecraft.world.entity.Mob h = (net.minecraft.world.entity.Mob)
                ((net.minecraft.world.entity.EntityType<?>) com.talnolix.dream.DreamRegistry.FACELESS_HERALD
                .get()).m_20615_(dream);
        if (h == null) return null;
        double a = dream.m_213780_().m_188500_() * Math.PI * 2;
        int x = (int) (near.m_20185_() + Math.cos(a) * 30), z = (int) (near.m_20189_() + Math.sin(a) * 30);
        // never arrive inside a frontier camp — such a spot is moved to 30 blocks east of the player
        var r = com.talnolix.dream.region.Regions.at(x, z);
        // Only x is replaced; z keeps its random value, and the new spot is not checked against
        // the camp again.
        if (r instanceof com.talnolix.dream.frontier.FrontierRegion fr
                && fr.inCamp(x, z)) x = (int) near.m_20185_() + 30;
        int y = dream.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The higher of the surface and the player's y is used, so the Herald never starts below
        // the player's height.
        h.m_7678_(x + 0.5, Math.max(y, near.m_20186_()), z + 0.5, 0f, 0f);
        h.m_21530_();
        h.m_6710_(near);
        dream.m_7967_(h);
        herald = h.m_20148_();
        // Every player in an empty region of this level hears the arrival, not only the one being
        // hunted.
        for (net.minecraft.server.level.ServerPlayer p : dream.m_6907_()) {
            if (empty(com.talnolix.dream.region.Regions.at(p.m_20185_(), p.m_20189_()))) {
                p.m_213846_(net.minecraft.network.chat.Component
                        .m_237115_("unknown.shadowslave.herald_comes")
                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
                p.m_6330_(net.minecraft.sounds.SoundEvents.f_215781_,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.5f);
            }
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Faceless Herald walks the Empty at {} {}", x, z);
        return h;
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || event.getServer().m_129921_() % 100 != 61) return;
        net.minecraft.server.level.ServerLevel dream =
                event.getServer().m_129880_(com.talnolix.dream.DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        // the boss bar follows whoever is in range — updated every 5s, not every tick
        net.minecraft.world.entity.Mob h = current(dream);
        if (h != null) {
            if (bar == null) {
                bar = new net.minecraft.server.level.ServerBossEvent(
                        net.minecraft.network.chat.Component.m_237115_(
                                "entity.shadowslave.faceless_herald"),
                        net.minecraft.world.BossEvent.BossBarColor.WHITE,
                        net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_20);
            }
            // Progress is health over max health; for example 150 of 300 gives 0.5.
            bar.m_142711_(h.m_21223_() / h.m_21233_());
            // 6400 is 80 squared, so players within 80 blocks are added and all others are removed
            // on each pass.
            for (net.minecraft.server.level.ServerPlayer p : dream.m_6907_())
                if (p.m_20280_(h) < 6400) bar.m_6543_(p);
                else bar.m_6539_(p);
            // While a tracked Herald is alive and found, this return prevents a second summon.
            return;
        } else if (bar != null) {
            bar.m_7706_();
            bar = null;
        }
        long day = event.getServer().m_129783_().m_46468_() / 24000L;
        if (day == lastDay) return;
        for (net.minecraft.server.level.ServerPlayer p : dream.m_6907_()) {
            if (p.m_7500_() || p.m_5833_()
                    || !empty(com.talnolix.dream.region.Regions.at(p.m_20185_(), p.m_20189_()))
                    || !com.talnolix.soul.SoulDataHelper.get(p).map(d -> d.getRank()
                            .atLeast(com.talnolix.soul.Rank.DIVINE)).orElse(false)) continue;
            // players standing in a frontier camp are passed over
            var r = com.talnolix.dream.region.Regions.at(p.m_20185_(), p.m_20189_());
            if (r instanceof com.talnolix.dream.frontier.FrontierRegion fr
                    && fr.inCamp(p.m_20185_(), p.m_20189_())) continue;
            // Only the first eligible player is tried on each pass. lastDay is set only on
            // success, so a failed summon is tried again 100 ticks later.
            if (summon(p) != null) lastDay = day;
            return;
        }
    }

    /** A Herald read back from the save is the tracked one when none is tracked, as after a restart; any other is refused. */
    @SubscribeEvent
    public static void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk()
                || event.getEntity().m_6095_() != com.talnolix.dream.DreamRegistry.FACELESS_HERALD.get()) return;
        if (herald == null) herald = event.getEntity().m_20148_();
        else if (!herald.equals(event.getEntity().m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()
                || event.getEntity().m_6095_() != com.talnolix.dream.DreamRegistry.FACELESS_HERALD.get()) return;
        net.minecraft.server.level.ServerLevel level =
                (net.minecraft.server.level.ServerLevel) event.getEntity().m_9236_();
        // 4096 is 64 squared, so every non-spectator within 64 blocks gets the rewards, whether or
        // not they fought the Herald.
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_().stream()
                .filter(pl -> !pl.m_5833_() && pl.m_20280_(event.getEntity()) < 4096).toList()) {
            com.talnolix.economy.Wallet.give(p, new net.minecraft.world.item.ItemStack(
                    com.talnolix.registry.ModItems.DIVINE_SOUL_SHARD.get(), 3));
            com.talnolix.economy.Wallet.give(p, com.talnolix.gathering.Unnamed.book(p.m_217043_()));
            com.talnolix.economy.Wallet.add(p, com.talnolix.economy.Currency.COINS, 8000);
            p.m_213846_(net.minecraft.network.chat.Component
                    .m_237115_("unknown.shadowslave.herald_falls")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            com.talnolix.climb.DivineClimb.recordFeat(p, "herald");
        }
        // Any Herald's death pays out, but only the tracked one clears herald, which lets the tick
        // handler summon again once the day changes.
        if (event.getEntity().m_20148_().equals(herald)) herald = null;
    }
}
