/*
 * Drives a timed overworld event from the server tick, keeping its lasting state in AbyssWorld:
 * unbuilt, built and idle, or active with a knight. Every fifth tick portalTick may send players
 * standing in the portal box into the dream realm. Every twentieth tick run builds the site,
 * raises the knight through rise, runs opening each second while the knight lives, and calls close
 * once it stays missing; bossDied closes it as a victory instead. Static fields hold the fault
 * count, the missing counter, the boss bar and per-player timestamps, all reset by stopped.
 */
package com.talnolix.rift.dream.abyss;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;
import com.talnolix.rift.entity.AbyssKnight;
import com.talnolix.rift.entity.FrontMonster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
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
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;

/**
 * The Abyssal Opening on the overworld: builds the site, raises the knight when a player comes
 * within range after the cooldown, converts and spawns monsters around it, and runs the portal
 * into the dream realm.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class AbyssEvents {

    /** Tagged onto every monster the opening brings into being, so it can be recalled cleanly. */
    public static final String TAG = "ssriftbound_abyssal";

    private AbyssEvents() {
    }

    /**
     * Counts ticks that threw; at 3 the tick handler returns at once, so the event stays off until
     * stopped resets it.
     */
    private static int faults;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so the body runs once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END || faults >= 3) {
            return;
        }
        // Any Throwable is caught so a failing tick cannot break the server loop; the third
        // failure also logs that the event is now off.
        try {
            run(event.getServer());
        } catch (Throwable ex) {
            faults++;
            LogManager.getLogger("ssriftbound")
                    .error("Abyssal Opening tick failed ({}/3){}", faults,
                            faults >= 3 ? "; the event is switched off until the server restarts" : "",
                            ex);
        }
    }

    private static void run(MinecraftServer server) {
        // A multiple of 20 is also a multiple of 5, so ticks 40 runs the portal check and the
        // rest, while 45 runs only the portal check.
        int ticks = server.m_129921_();
        if (ticks % 5 == 0) {
            portalTick(server);
        }
        if (ticks % 20 != 0) {
            return;
        }

        // When disabled, only the bar is dropped; AbyssWorld keeps its state, the portal check
        // above still runs, and an active opening carries on once re-enabled.
        if (!((boolean) RiftConfig.ABYSS_ENABLED.get())) {
            hideBar();
            return;
        }

        ServerLevel overworld = server.m_129783_();
        AbyssWorld world = AbyssWorld.get(server);

        // Non-spectator overworld players; this list feeds site building, the wake check,
        // announcements, spawning and the bar.
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_() == Level.f_46428_ && !player.m_5833_()) {
                here.add(player);
            }
        }

        // Building is attempted each second only while such a player is present, and everything
        // below waits until built is set.
        if (!world.built) {
            if (!here.isEmpty()) {
                AbyssSite.prepare(overworld, world);
            }
            return;
        }

        long now = overworld.m_46467_();

        // Idle: nothing rises before nextRise, which close sets, or while no player is in the
        // overworld.
        if (!world.active) {
            hideBar();
            if (now < world.nextRise || here.isEmpty()) {
                return;
            }
            // Rise only once a player stands within the wake range of the site.
            double range = RiftConfig.ABYSS_WAKE_RANGE.get().intValue();
            boolean near = false;
            for (ServerPlayer player : here) {
                // flat ignores height, so a player at x sx+30 and z sz+40 is 50 blocks away at any
                // y.
                if (flat(player.m_20185_(), player.m_20189_(), world) <= range) {
                    near = true;
                    break;
                }
            }
            if (near) {
                rise(server, overworld, world, here);
            }
            return;
        }

        // A null boss id skips the lookup, and the knight then counts as missing.
        Entity boss = world.boss == null ? null : overworld.m_8791_(world.boss);
        // A living knight resets the missing counter and runs one second of the active opening.
        if (boss instanceof AbyssKnight knight && knight.m_6084_()) {
            missing = 0;
            opening(overworld, world, knight, here);
            return;
        }

        // The knight is not there; only count it as gone while its position is actually loaded.
        boolean loaded = overworld.m_46805_(AbyssSite.bossPos(world));
        if (!loaded) {
            return;
        }
        // missing counts loaded seconds without a live knight; the 16th such check closes the
        // opening as a loss, which rests it only 6000 ticks.
        missing++;
        if (missing > 15) {
            missing = 0;
            close(server, overworld, world, /* victory */ false);
        }
    }

    /**
     * Kept in memory, not in AbyssWorld, so it restarts at 0 whenever stopped runs.
     */
    private static int missing;

    /**
     * Spawns the knight at the site, marks the opening active and announces it to every
     * non-spectator player in the overworld.
     */
    private static void rise(MinecraftServer server, ServerLevel overworld, AbyssWorld world, List<ServerPlayer> here) {
        // A null knight leaves active false, so the next second tries again while a player is
        // still in range.
        AbyssKnight knight = RiftRegistry.ABYSS_KNIGHT.get().m_20615_(overworld);
        if (knight == null) {
            return;
        }
        BlockPos pos = AbyssSite.bossPos(world);
        // Centers the knight on the block column with yaw 90.
        knight.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 90.0F, 0.0F);
        knight.m_21530_();
        knight.m_6518_(overworld, overworld.m_6436_(pos), MobSpawnType.EVENT, null, null);
        overworld.m_7967_(knight);

        // State is written only after the knight is added, so a failed creation leaves AbyssWorld
        // untouched.
        world.active = true;
        world.boss = knight.m_20148_();
        world.risen++;
        missing = 0;
        world.m_77762_();

        // Announced coordinates are the site center rounded to the nearest 50: sx 1234 gives
        // 24.68, rounded to 25, so 1250, a rough location only.
        int anchorX = Math.round(world.sx / 50.0F) * 50;
        int anchorZ = Math.round(world.sz / 50.0F) * 50;

        for (ServerPlayer player : here) {
            title(player,
                    Component.m_237115_("ssriftbound.abyss.open.title").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                    Component.m_237110_("ssriftbound.abyss.open.sub", new Object[]{anchorX, anchorZ}).m_130940_(ChatFormatting.LIGHT_PURPLE));
            player.m_213846_(Component.m_237110_("ssriftbound.abyss.open.chat", new Object[]{anchorX, anchorZ})
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            player.m_6330_(SoundEvents.f_215781_, SoundSource.AMBIENT, 1.0F, 0.5F);
        }
    }

    /**
     * One shared bar, created lazily by opening and dropped by hideBar, so each new opening builds
     * a fresh one.
     */
    private static ServerBossEvent bar;

    /**
     * One second of the active opening: converts nearby monsters, spawns more around players
     * inside the radius, draws the ring of particles and updates the boss bar.
     */
    private static void opening(ServerLevel overworld, AbyssWorld world, AbyssKnight knight, List<ServerPlayer> here) {
        double radius = RiftConfig.ABYSS_RADIUS.get().intValue();
        // The box reaches radius sideways and 32 up and down; the check against radius squared
        // then drops its corners.
        AABB box = knight.m_20191_().m_82377_(radius, 32.0, radius);

        // Conversion, capped per second.
        int budget = RiftConfig.ABYSS_CONVERT_PER_SECOND.get();
        List<Mob> victims = overworld.m_6443_(Mob.class, box,
                m -> convertible(m) && m.m_20280_(knight) <= radius * radius);
        for (Mob mob : victims) {
            // budget is tested before it is decremented, so at most budget mobs convert: 3
            // converts the first three victims, and 0 or less converts none.
            if (budget-- <= 0) {
                break;
            }
            corrupt(overworld, mob);
        }

        // Spawn more near players inside the radius, up to the configured cap.
        List<ServerPlayer> inside = new ArrayList<>();
        for (ServerPlayer player : here) {
            if (player.m_20280_(knight) <= radius * radius) {
                inside.add(player);
            }
        }
        if (!inside.isEmpty()) {
            // have is counted once, before spawning: with have 9 and cap 10 one spawn is
            // attempted, at most 2 per second, each near a random player inside.
            int have = overworld.m_6443_(Mob.class, box, m -> m.m_19880_().contains(TAG)).size();
            int cap = (int) RiftConfig.ABYSS_SPAWN_CAP.get();
            for (int i = 0; i < 2 && have + i < cap; i++) {
                spawnNear(overworld, inside.get(overworld.f_46441_.m_188503_(inside.size())));
            }
        }

        // Particles on the edge of the radius, so the border can be seen.
        for (int i = 0; i < 24; i++) {
            // Fresh random angles each second make the ring flicker; y comes from the heightmap so
            // particles sit on the surface at the border.
            double angle = overworld.f_46441_.m_188500_() * Math.PI * 2.0;
            double x = knight.m_20185_() + Math.cos(angle) * radius;
            double z = knight.m_20189_() + Math.sin(angle) * radius;
            int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z);
            overworld.m_8767_(ParticleTypes.f_123789_, x, y + 0.5, z, 1, 0.3, 1.2, 0.3, 0.02);
        }

        // The bar is shown only to players within the radius plus 48 blocks.
        Component name = Component.m_237115_("ssriftbound.abyss.bar");
        if (bar == null) {
            bar = new ServerBossEvent(name, BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        }
        // Progress is clamped to 0..1, so 150 of 300 health gives 0.5.
        bar.m_6456_(name);
        bar.m_142711_(Math.max(0.0F, Math.min(1.0F, knight.m_21223_() / knight.m_21233_())));
        // Walks a copy because removal changes the set being walked; players who left the
        // overworld, turned spectator or moved beyond radius plus 48 lose the bar.
        for (ServerPlayer player : new ArrayList<>(bar.m_8324_())) {
            if (!here.contains(player) || player.m_20280_(knight) > (radius + 48.0) * (radius + 48.0)) {
                bar.m_6539_(player);
            }
        }
        // The same radius plus 48 threshold adds players, so radius 64 shows the bar out to 112
        // blocks.
        for (ServerPlayer player : here) {
            if (player.m_20280_(knight) <= (radius + 48.0) * (radius + 48.0)) {
                bar.m_6543_(player);
            }
        }
    }

    /**
     * What the opening is allowed to turn: living monsters of the monster category, not the
     * front's own, not custom-named, not already tagged and with at most 120 max health.
     */
    private static boolean convertible(Mob mob) {
        if (!(mob instanceof Monster) || !mob.m_6084_() || mob instanceof FrontMonster || mob.m_8077_()) {
            return false;
        }
        if (mob.m_19880_().contains(TAG)) {
            return false;
        }
        if (mob.m_21233_() > 120.0F) {
            return false;
        }
        // The category check also rejects Monster subclasses registered under another category.
        return mob.m_6095_().m_20674_() == MobCategory.MONSTER;
    }

    /**
     * Order matters: ranged attackers and skeletons become seers before size is considered,
     * spiders or mobs with m_20206_ below 1.2 become hounds, and all others become thralls.
     */
    private static Supplier<? extends EntityType<? extends FrontMonster>> kindFor(Mob mob) {
        if (mob instanceof RangedAttackMob || mob instanceof AbstractSkeleton) {
            return RiftRegistry.ABYSS_SEER;
        }
        if (mob instanceof Spider || mob.m_20206_() < 1.2F) {
            return RiftRegistry.ABYSS_HOUND;
        }
        return RiftRegistry.ABYSS_THRALL;
    }

    /**
     * Puts a tagged abyss monster at the old mob's position and rotation; if creation gives null,
     * the old mob is left as it is.
     */
    private static void corrupt(ServerLevel overworld, Mob old) {
        FrontMonster replacement =
                kindFor(old).get().m_20615_(overworld);
        if (replacement == null) {
            return;
        }
        replacement.m_7678_(old.m_20185_(), old.m_20186_(), old.m_20189_(), old.m_146908_(), old.m_146909_());
        // The tag makes the mob count toward the spawn cap, keeps convertible from taking it
        // again, and lets close remove it.
        replacement.m_20049_(TAG);
        replacement.m_21530_();
        replacement.m_6518_(overworld, overworld.m_6436_(replacement.m_20183_()), MobSpawnType.EVENT, null, null);
        // The old target is carried over so a fight already under way continues.
        if (old.m_5448_() != null) {
            replacement.m_6710_(old.m_5448_());
        }
        overworld.m_8767_(ParticleTypes.f_123760_, old.m_20185_(), old.m_20186_() + 1.0, old.m_20189_(),
                30, 0.4, 0.8, 0.4, 0.4);
        overworld.m_5594_(null, old.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.8F, 0.5F);
        old.m_146870_();
        overworld.m_7967_(replacement);
    }

    /**
     * Up to 5 tries at a random spot 14 to 28 blocks from the player; a try is skipped if the
     * column at y 64 fails the load check or the state under the surface fails m_76178_.
     */
    private static void spawnNear(ServerLevel overworld, ServerPlayer player) {
        for (int tries = 0; tries < 5; tries++) {
            double angle = overworld.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 14.0 + overworld.f_46441_.m_188500_() * 14.0;
            int x = (int) (player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) (player.m_20189_() + Math.sin(angle) * distance);
            if (!overworld.m_46805_(new BlockPos(x, 64, z))) {
                continue;
            }
            int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!overworld.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) {
                continue;
            }
            // roll below 5 gives a thrall, 5 to 7 a hound, and anything higher a seer.
            int roll = overworld.f_46441_.m_188503_(10);
            Supplier<? extends EntityType<? extends FrontMonster>> type =
                    roll < 5 ? RiftRegistry.ABYSS_THRALL : roll < 8 ? RiftRegistry.ABYSS_HOUND : RiftRegistry.ABYSS_SEER;
            FrontMonster spawned = type.get().m_20615_(overworld);
            // A null creation abandons this spawn instead of trying another spot.
            if (spawned == null) {
                return;
            }
            spawned.m_7678_(x + 0.5, y, z + 0.5, overworld.f_46441_.m_188501_() * 360.0F, 0.0F);
            spawned.m_20049_(TAG);
            spawned.m_21530_();
            spawned.m_6518_(overworld, overworld.m_6436_(spawned.m_20183_()), MobSpawnType.EVENT, null, null);
            overworld.m_7967_(spawned);
            overworld.m_8767_(ParticleTypes.f_123760_, x + 0.5, y + 1.0, z + 0.5, 20, 0.3, 0.8, 0.3, 0.3);
            // One monster per call at most; the spawn cap in opening counts calls, not successes.
            return;
        }
    }

    /** Called when the knight dies; closes the opening as a victory if it was the active boss. */
    public static void bossDied(ServerLevel level, AbyssKnight knight) {
        // Deaths outside the overworld, while idle, or of any knight other than the stored boss
        // are ignored, so stray knights cannot close the event.
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        AbyssWorld world = AbyssWorld.get(level.m_7654_());
        if (!world.active || !knight.m_20148_().equals(world.boss)) {
            return;
        }
        close(level.m_7654_(), level, world, /* victory */ true);
    }

    private static void close(MinecraftServer server, ServerLevel overworld, AbyssWorld world, boolean victory) {
        world.active = false;
        world.boss = null;
        // Beaten, the opening rests for the configured days; otherwise it may rise again after 6000 ticks.
        world.nextRise = overworld.m_46467_()
                + (victory ? RiftConfig.ABYSS_COOLDOWN_DAYS.get() * 24000L : 6000L);
        // felled counts only victories, while rise counts every appearance; 3 cooldown days give a
        // rest of 3 × 24000 = 72000 ticks.
        if (victory) {
            world.felled++;
        }
        world.m_77762_();
        hideBar();

        // Remove every mob the opening tagged.
        int gone = 0;
        // Entities are first copied into a list so that removing mobs does not disturb the walk
        // over the level's entities.
        List<Entity> loaded = new ArrayList<>();
        overworld.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof Mob mob && mob.m_19880_().contains(TAG)) {
                overworld.m_8767_(ParticleTypes.f_123789_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                        20, 0.3, 0.8, 0.3, 0.05);
                mob.m_146870_();
                gone++;
            }
        }

        // Unlike rise, this also tells spectators, since it checks only the dimension.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_() != Level.f_46428_) {
                continue;
            }
            title(player,
                    Component.m_237115_("ssriftbound.abyss.close.title")
                            .m_130944_(victory ? ChatFormatting.GREEN : ChatFormatting.GRAY, ChatFormatting.BOLD),
                    Component.m_237115_("ssriftbound.abyss.close.sub").m_130940_(ChatFormatting.GRAY));
            player.m_6330_(SoundEvents.f_12496_, SoundSource.AMBIENT, 1.0F, 0.8F);
        }
    }

    /**
     * Dropping the reference after clearing makes opening build a new bar next time.
     */
    private static void hideBar() {
        if (bar != null) {
            bar.m_7706_();
            bar = null;
        }
    }

    /**
     * Static state lives as long as the process, not the server, so it is reset here; AbyssWorld
     * is not touched.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        faults = 0;
        missing = 0;
        bar = null;
        LAST_DREAM.clear();
        LAST_TRIP.clear();
    }

    /**
     * Overworld times per player: LAST_DREAM is refreshed each portal check while the player is in
     * the dream realm, and LAST_TRIP whenever a trip in or out starts.
     */
    private static final Map<UUID, Long> LAST_DREAM = new HashMap<>();
    private static final Map<UUID, Long> LAST_TRIP = new HashMap<>();

    /**
     * Horizontal distance from the site center; y plays no part.
     */
    private static double flat(double x, double z, AbyssWorld world) {
        return Math.sqrt((x - world.sx) * (x - world.sx) + (z - world.sz) * (z - world.sz));
    }

    private static void title(ServerPlayer player, Component main, Component sub) {
        // Fade in 10, hold 90 and fade out 30 ticks are set first, and the subtitle is sent before
        // the title so it shows together with it.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 90, 30));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(main));
    }

    private static void portalTick(MinecraftServer server) {
        AbyssWorld world = AbyssWorld.get(server);
        if (!world.built) {
            return;
        }
        // Overworld time stamps every player, even those in the dream realm, so all stamps share
        // one clock.
        long now = server.m_129783_().m_46467_();
        AABB box = AbyssSite.portalBox(world);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
                LAST_DREAM.put(player.m_20148_(), now);
                continue;
            }
            if (player.m_9236_().m_46472_() != Level.f_46428_ || player.m_5833_()) {
                continue;
            }
            // On overworld times divisible by 10, players within the 400 bound of the point 20
            // blocks toward negative x from the center see particles at the portal.
            if (now % 10L == 0L && player.m_20275_(world.sx - 20, world.sy, world.sz) < 400.0) {
                BlockPos portal = AbyssSite.portalPos(world);
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123789_,
                        portal.m_123341_() + 0.5, portal.m_123342_() + 0.3, portal.m_123343_() + 0.5,
                        10, 0.5, 1.0, 1.0, 0.2);
            }
            if (!player.m_20191_().m_82381_(box)) {
                continue;
            }
            // Players just back from the dream realm, or just sent through, are not sent again yet.
            if (now - LAST_DREAM.getOrDefault(player.m_20148_(), -1000L) < 120L) {
                continue;
            }
            if (now - LAST_TRIP.getOrDefault(player.m_20148_(), -1000L) < 60L) {
                continue;
            }
            // The stamp is set before enter, so even a refused entry waits 60 ticks, and the
            // refusal message cannot repeat on every check.
            LAST_TRIP.put(player.m_20148_(), now);
            enter(player);
        }
    }

    private static void enter(ServerPlayer player) {
        // A player refused by the entry rules gets no message here; any court trip is cleared
        // before the dream trip begins.
        if (!FrontRules.mayEnter(player, FrontRegion.ABYSS)) {
            return;
        }
        CourtTrip.clear(player);
        if (!DreamRealm.beginTrip(player)) {
            player.m_5661_(Component.m_237115_("ssriftbound.abyss.gate.refused").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        DreamRealm.travel(player, FrontRegion.ABYSS, FrontRegion.ABYSS.arrival(), FrontRegion.ABYSS.arrivalYaw());
    }

    /**
     * Sends the player back out of the dream realm, at most once per 40 ticks; tells them if
     * leaving fails.
     */
    public static void leave(ServerPlayer player) {
        // Reads the time of the player's current level, and the stamp it writes also holds off
        // portalTick's 60-tick entry gate.
        long now = player.m_9236_().m_46467_();
        if (now - LAST_TRIP.getOrDefault(player.m_20148_(), -1000L) < 40L) {
            return;
        }
        LAST_TRIP.put(player.m_20148_(), now);
        if (!DreamRealm.leave(player)) {
            player.m_5661_(Component.m_237115_("ssriftbound.abyss.gate.stuck").m_130940_(ChatFormatting.GRAY), true);
        }
    }
}
