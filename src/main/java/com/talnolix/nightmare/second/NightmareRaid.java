/*
 * Runs a timed raid against one player and keeps its progress across restarts. begin records a
 * Raid in the Raids saved data, and onServerTick advances each raid every ten ticks through
 * WAITING, then alternating WAVE and PAUSE, then BOSS. During a wave, track keeps the spawned mobs
 * close and aimed at the target, while the death, drop and tick handlers keep each raid's alive
 * list in step with the world. Boss bars and generated plans are held in static maps keyed by raid
 * id and are not saved; plan() rebuilds a plan when it is needed. end is the single teardown path,
 * used for wins, losses, stops and replacement.
 */
package com.talnolix.nightmare.second;

import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.region.RegionSpawner;
import com.talnolix.nightmare.ModDimensions;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/// A raid on one player outside the nightmare: after a warning, waves of
/// nightmare creatures arrive, then a boss with an escort; the raid is won
/// when the boss falls.
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NightmareRaid {
    /**
     * Entity tag that onDrops and onLivingTick use to recognise raid mobs.
     */
    public static final String RAID_TAG = "shadowslave.nightmare_raid";
    /**
     * Persistent-data keys on each raid mob; onLivingTick and onDeath read them to find the owning
     * raid, and the id tells a mob from an earlier raid apart from one in a newer raid on the same
     * player.
     */
    private static final String TARGET_KEY = "shadowslave_raid_target";
    private static final String ID_KEY = "shadowslave_raid_id";

    /// counting down to the first wave
    static final int WAITING = 0;

    /// the creatures of a wave are out
    static final int WAVE = 1;

    /// rest between waves, or before the boss
    static final int PAUSE = 2;

    /// the boss and its escort are out
    static final int BOSS = 3;

    /// ring around the target where creatures appear, in blocks
    private static final int NEAR = 12, FAR = 22;

    /// creatures further away are pulled back; also the range of the boss bar
    private static final double LEASH = 48.0;

    /// how long creatures may stay missing before they are replaced
    private static final int LOST_SECONDS = 15;

    /// after this long in a wave the remaining creatures glow
    private static final int GLOW_SECONDS = 60;

    /// boss bars by raid id
    private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();

    /// generated plans by raid id
    private static final Map<Long, NightmarePlan> PLANS = new HashMap<>();

    // --- state ----------------------------------------------------------

    private NightmareRaid() {}

    /// saved progress of one raid; timer counts ticks, age and lost count
    /// half seconds
    static final class Raid {
        long id, number;
        UUID target;
        /**
         * stage holds one of the four constants above; wave counts waves already spawned, so it
         * equals waves once the last wave is out.
         */
        int tier = 2, stage = WAITING, wave, waves = 3, timer, age, lost;
        /**
         * Number of mobs a wave or the boss group started with; the bar divides by it, so it is
         * kept at least one.
         */
        int waveSize;
        /**
         * UUIDs of raid mobs not yet known to be dead, including the boss; a wave is cleared when
         * this list is empty.
         */
        List<UUID> alive = new ArrayList<>();
        /**
         * Null before the boss stage, or when makeBoss returned nothing.
         */
        @Nullable UUID boss;

        /**
         * lost is not written, so it restarts at zero after a reload.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("id", id);
            t.m_128356_("number", number);
            t.m_128362_("target", target);
            t.m_128405_("tier", tier);
            t.m_128405_("stage", stage);
            t.m_128405_("wave", wave);
            t.m_128405_("waves", waves);
            t.m_128405_("timer", timer);
            t.m_128405_("age", age);
            t.m_128405_("wave_size", waveSize);
            ListTag l = new ListTag();
            for (UUID u : alive) l.add(NbtUtils.m_129226_(u));
            t.m_128365_("alive", l);
            if (boss != null) t.m_128362_("boss", boss);
            return t;
        }

        /**
         * Reverses save; keys missing from the tag read as zero, which is why waves is clamped.
         */
        static Raid load(CompoundTag t) {
            Raid r = new Raid();
            r.id = t.m_128454_("id");
            r.number = t.m_128454_("number");
            r.target = t.m_128342_("target");
            r.tier = t.m_128451_("tier");
            r.stage = t.m_128451_("stage");
            r.wave = t.m_128451_("wave");
            // Clamping to one keeps the boss check in tick reachable after one wave instead of
            // comparing against zero waves.
            r.waves = Math.max(1, t.m_128451_("waves"));
            r.timer = t.m_128451_("timer");
            r.age = t.m_128451_("age");
            r.waveSize = t.m_128451_("wave_size");
            // The alive list is read back with the same NbtUtils helper that wrote each UUID in
            // save.
            for (Tag x : t.m_128437_("alive", 11)) r.alive.add(NbtUtils.m_129233_(x));
            if (t.m_128403_("boss")) r.boss = t.m_128342_("boss");
            return r;
        }
    }

    /// all running raids, keyed by target player, saved with the overworld
    static final class Raids extends SavedData {
        /**
         * Key the data is stored under in the overworld's data storage.
         */
        private static final String NAME = "shadowslave_nightmare_raids";

        /**
         * Next raid id to hand out; ids are never reused, which lets onLivingTick spot mobs left
         * over from an ended raid.
         */
        long nextId = 1;
        final Map<UUID, Raid> raids = new HashMap<>();

        /**
         * Loads the data once or creates it empty; every caller shares the same instance, so
         * changes must be followed by setDirty to be saved.
         */
        static Raids get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Raids::load, Raids::new, NAME);
        }

        private static Raids load(CompoundTag tag) {
            Raids r = new Raids();
            // Clamped so a tag without the key does not restart ids at zero.
            r.nextId = Math.max(1, tag.m_128454_("next"));
            // Raids are keyed again by target, so at most one raid per player survives a reload.
            for (Tag t : tag.m_128437_("raids", 10)) {
                Raid raid = Raid.load((CompoundTag) t);
                r.raids.put(raid.target, raid);
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("next", nextId);
            ListTag l = new ListTag();
            for (Raid raid : raids.values()) l.add(raid.save());
            tag.m_128365_("raids", l);
            return tag;
        }
    }

    // --- lifecycle --------------------------------------------------------

    /// Starts a raid on the player. A running raid of the same or a higher
    /// tier blocks it; a lower one is replaced.
    public static boolean begin(ServerPlayer sp, long number, int tier) {
        Raids raids = Raids.get(sp.f_8924_);
        Raid old = raids.raids.get(sp.m_20148_());
        // Example: a tier 3 raid blocks a new tier 2 or tier 3 one, but a tier 4 request replaces
        // it.
        if (old != null && old.tier >= tier) return false;
        // The old raid is ended without a message before the new one is checked.
        if (old != null) end(sp.f_8924_, old, null);
        // refuse numbers that yield no plan
        if (NightmarePlan.generate(number, tier, BlockPos.f_121853_) == null) return false;

        Raid raid = new Raid();
        // Post-increment, so the first raid gets id 1 and the counter moves on to 2.
        raid.id = raids.nextId++;
        raid.number = number;
        raid.target = sp.m_20148_();
        raid.tier = tier;
        // Example: a configured 3 waves at tier 4 gives 3 + 2 = 5 waves; tiers up to 2 add
        // nothing.
        raid.waves = DreamConfig.RAID_WAVES.get() + Math.max(0, tier - 2);
        // Delay is configured in seconds and stored in ticks; tick subtracts 10 per run.
        raid.timer = DreamConfig.RAID_DELAY.get() * 20;
        raids.raids.put(raid.target, raid);
        raids.m_77762_();

        Spell.say(sp, "nightmare_raid.shadowslave.begin",
                NightmareTiers.name(tier), DreamConfig.RAID_DELAY.get());
        sp.m_6330_(SoundEvents.f_12563_, SoundSource.HOSTILE, 0.5F, 0.6F);
        return true;
    }

    /// Stops the raid on the player, if there is one.
    public static boolean stop(ServerPlayer sp) {
        Raid raid = Raids.get(sp.f_8924_).raids.get(sp.m_20148_());
        if (raid == null) return false;
        end(sp.f_8924_, raid, "nightmare_raid.shadowslave.stopped");
        return true;
    }

    /**
     * Teardown shared by every outcome: it drops the saved entry, the cached plan and the bar,
     * removes the raid's surviving mobs and tells the target if a message is given.
     */
    private static void end(MinecraftServer server, Raid raid, @Nullable String message) {
        Raids raids = Raids.get(server);
        // Removed before anything else, so handlers that fire during the cleanup no longer find
        // the raid.
        raids.raids.remove(raid.target);
        raids.m_77762_();
        PLANS.remove(raid.id);

        // The bar is taken out of the map and cleared of viewers, so no player keeps seeing it.
        ServerBossEvent bar = BARS.remove(raid.id);
        if (bar != null) bar.m_7706_();

        // remove the creatures still out, in whatever level they are
        for (ServerLevel level : server.m_129785_()) {
            // The mobs may be in another level than the player, so each id is looked up in every
            // level.
            for (UUID id : raid.alive) {
                Entity e = level.m_8791_(id);
                if (e != null) fade(level, e);
            }
        }

        ServerPlayer sp = server.m_6846_().m_11259_(raid.target);
        // Offline targets and silent endings get no message.
        if (sp != null && message != null) Spell.say(sp, message);
    }

    // --- the waves ----------------------------------------------------------

    /// Advances every raid whose target is online, alive and outside the
    /// nightmare; the others wait.
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase is handled, so each server tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        // raids run every ten ticks
        if (event.getServer().m_129921_() % 10 != 0) return;
        MinecraftServer server = event.getServer();
        Raids raids = Raids.get(server);
        // Nothing is loaded or written when no raid runs.
        if (raids.raids.isEmpty()) return;

        // Iterates over a copy because end removes entries from raids.raids during the loop.
        for (Raid raid : new ArrayList<>(raids.raids.values())) {
            ServerPlayer sp = server.m_6846_().m_11259_(raid.target);
            ServerBossEvent bar = BARS.get(raid.id);
            // A raid stays frozen, with its timers unchanged, while the target is offline, dead or
            // inside the nightmare dimension.
            if (sp == null || !sp.m_6084_() || sp.m_9236_().m_46472_() == ModDimensions.NIGHTMARE) {
                // paused: hide the bar until the target is back
                if (bar != null) bar.m_7706_();
                continue;
            }
            ServerLevel level = sp.m_284548_();
            // Peaceful difficulty cancels the raid outright rather than pausing it.
            if (level.m_46791_() == Difficulty.PEACEFUL) {
                end(server, raid, "nightmare_raid.shadowslave.calm");
                continue;
            }
            NightmarePlan plan = plan(raid);
            // A raid whose plan cannot be rebuilt is dropped silently.
            if (plan == null) {
                end(server, raid, null);
                continue;
            }
            tick(level, sp, raid, plan);
            // Marked dirty after every run because tick always changes a timer or counter.
            raids.m_77762_();
            // the raid may have ended during the tick
            if (raids.raids.get(raid.target) == raid) updateBar(level, sp, raid, plan);
        }
    }

    /**
     * Runs every ten ticks per active raid, so timer drops by 10 ticks and age and lost rise by
     * one half second per call.
     */
    private static void tick(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan) {
        switch (raid.stage) {
            case WAITING, PAUSE -> {
                // Example: a 30 second delay starts at 600; after 40 runs it reaches 200 and the
                // countdown shows 10, then 9 at 180, down to 1 at 20.
                raid.timer -= 10;
                // count down the last ten seconds, once per second
                if ((raid.timer % 20) == 0 && raid.timer > 0 && raid.timer <= 200) {
                    sp.m_5661_(Component.m_237110_("nightmare_raid.shadowslave.coming",
                            raid.timer / 20).m_130940_(ChatFormatting.DARK_RED), true);
                }
                // At zero the next group spawns; the timer is not reset here because the stage
                // changes away from the countdown.
                if (raid.timer > 0) break;
                // wave was already incremented for each spawned wave, so after the last of waves
                // waves the boss comes next.
                if (raid.wave >= raid.waves) spawnBoss(level, sp, raid, plan);
                else spawnWave(level, sp, raid, plan);
            }
            case WAVE -> {
                raid.age++;
                track(level, sp, raid, plan);
                // The wave stays running until onDeath or track has emptied the alive list.
                if (!raid.alive.isEmpty()) break;
                // wave cleared: rest before the next wave or the boss
                raid.stage = PAUSE;
                // Clamped so a pause of zero still waits one second before the next spawn.
                raid.timer = Math.max(1, DreamConfig.RAID_PAUSE.get()) * 20;
                boolean bossNext = raid.wave >= raid.waves;
                Spell.whisper(sp, bossNext ? "nightmare_raid.shadowslave.cleared_last"
                        : "nightmare_raid.shadowslave.cleared", raid.wave, raid.waves,
                        DreamConfig.RAID_PAUSE.get());
            }
            case BOSS -> {
                raid.age++;
                track(level, sp, raid, plan);
                // The raid is won when no boss was made or the boss's UUID has left the alive
                // list, through onDeath or through track finding it dead.
                if (raid.boss == null || !raid.alive.contains(raid.boss)) win(sp, raid);
            }
            default -> {}
        }
    }

    /// Keeps the creatures near the target and hunting it, and replaces those
    /// that stay missing for too long.
    private static void track(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan) {
        // Counts mobs that cannot be found in the target's level, as opposed to mobs that are
        // found dead.
        int missing = 0;
        // Walks backwards so removing index i does not shift entries still to be visited.
        for (int i = raid.alive.size() - 1; i >= 0; i--) {
            Entity e = level.m_8791_(raid.alive.get(i));
            if (e == null) {
                missing++;
                continue;
            }
            // A found entity that is dead or no longer a Mob is dropped at once and is not
            // replaced.
            if (!(e instanceof Mob m) || !m.m_6084_()) {
                raid.alive.remove(i);
                continue;
            }
            // Squared distances are compared to avoid a square root; 48 blocks squared is 2304.
            if (m.m_20280_(sp) > LEASH * LEASH) {
                Vec3 to = spot(level, sp, m, sp.m_217043_());
                m.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                // Navigation is stopped so the mob does not keep following a path planned from its
                // old position.
                m.m_21573_().m_26573_();
            }
            // Sets the target again whenever the mob has none or its current one is dead, so raid
            // mobs keep returning to the player.
            if (m.m_5448_() == null || !m.m_5448_().m_6084_()) m.m_6710_(sp);
            // age counts half seconds; stragglers are made visible
            if (raid.age >= GLOW_SECONDS * 2) m.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_, 40, 0, false, false));
        }

        // creatures that are not loaded count as lost; after a while they are respawned
        if (missing == 0) {
            raid.lost = 0;
            return;
        }
        // lost counts consecutive half-second runs with something missing; after 30 in a row,
        // which is 15 seconds, missing mobs are replaced, and one run with none missing resets it.
        if (++raid.lost < LOST_SECONDS * 2) return;
        raid.lost = 0;
        RandomSource r = sp.m_217043_();
        List<UUID> kept = new ArrayList<>();
        int again = 0;
        boolean bossLost = false;
        // Only ids still missing at this point are replaced; the boss is rebuilt through boss() so
        // raid.boss gets the new UUID.
        for (UUID id : raid.alive) {
            if (level.m_8791_(id) != null) kept.add(id);
            else if (id.equals(raid.boss)) bossLost = true;
            else again++;
        }
        // Replacements add their own UUIDs, so the missing ones must be dropped first or they
        // would be counted twice.
        raid.alive = kept;
        int players = nearbyPlayers(level, sp);
        for (int i = 0; i < again; i++) creature(level, sp, raid, plan, players, r);
        if (bossLost) boss(level, sp, raid, plan, players);
    }

    // --- spawning ---------------------------------------------------------

    private static void spawnWave(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan) {
        // Incremented first, so the first wave is wave 1 in messages and in the size formula.
        raid.wave++;
        raid.stage = WAVE;
        raid.age = 0;
        raid.lost = 0;
        int players = nearbyPlayers(level, sp);
        // each wave brings one more creature; higher tiers add more
        int base = DreamConfig.RAID_CREATURES.get() + Math.max(0, raid.tier - 2) + (raid.wave - 1);
        // Example: 4 configured creatures at tier 3 on wave 2 give 4 + 1 + 1 = 6 before scaling by
        // player count; at least one is always attempted.
        int count = Math.max(1, NightmareScaling.creatures(base, players));

        RandomSource r = sp.m_217043_();
        for (int i = 0; i < count; i++) creature(level, sp, raid, plan, players, r);
        // alive is empty when a wave starts, so this is the number that actually spawned;
        // makeCreature can return null.
        raid.waveSize = Math.max(1, raid.alive.size());

        Spell.say(sp, "nightmare_raid.shadowslave.wave", raid.wave, raid.waves,
                Component.m_237115_(plan.setting.nameKey()));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    private static void spawnBoss(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan) {
        // The boss spawns before the escort, so alive holds the boss first.
        raid.stage = BOSS;
        raid.age = 0;
        raid.lost = 0;
        int players = nearbyPlayers(level, sp);
        boss(level, sp, raid, plan, players);
        // the boss comes with an escort of about half a wave
        RandomSource r = sp.m_217043_();
        // Integer division: 5 configured creatures at tier 3 give 5 / 2 + 1 = 3 before scaling.
        int escort = Math.max(1, NightmareScaling.creatures(
                DreamConfig.RAID_CREATURES.get() / 2 + Math.max(0, raid.tier - 2), players));
        for (int i = 0; i < escort; i++) creature(level, sp, raid, plan, players, r);
        raid.waveSize = Math.max(1, raid.alive.size());

        Component name = Component.m_237115_(plan.boss.nameKey());
        // Title timings are in ticks: half a second fade in, three seconds shown, one second fade
        // out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("nightmare_raid.shadowslave.boss_subtitle")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                name.m_6881_().m_130940_(ChatFormatting.DARK_RED)));
        Spell.say(sp, "nightmare_raid.shadowslave.boss", name);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 1.5F, 0.6F);
    }

    private static void creature(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan,
                                 int players, RandomSource r) {
        // The spot is picked without a mob, so settle checks the real mob's collision afterwards.
        Vec3 at = spot(level, sp, null, r);
        // mark is passed to the factory as a callback that tags the mob with this raid.
        Mob mob = SecondNightmare.makeCreature(level, plan, players, at, r, m -> mark(m, raid));
        // A failed spawn is skipped; the wave simply has one creature fewer.
        if (mob == null) return;
        settle(level, sp, mob, r);
        mob.m_6710_(sp);
        raid.alive.add(mob.m_20148_());
        arrive(level, mob);
    }

    private static void boss(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan, int players) {
        Vec3 at = spot(level, sp, null, sp.m_217043_());
        // Derives a yaw in degrees from the horizontal offset between the chosen spot and the
        // target.
        float yaw = (float) Math.toDegrees(Math.atan2(sp.m_20185_() - at.f_82479_, at.f_82481_ - sp.m_20189_()));
        Mob mob = SecondNightmare.makeBoss(level, plan, players, DreamConfig.RAID_BOSS_HEALTH.get(),
                at, yaw, m -> mark(m, raid));
        if (mob == null) return;
        settle(level, sp, mob, sp.m_217043_());
        mob.m_6710_(sp);
        // Overwrites any earlier boss UUID, which lets track replace a lost boss.
        raid.boss = mob.m_20148_();
        raid.alive.add(mob.m_20148_());
        arrive(level, mob);
    }

    /// Moves a creature that collides with blocks to a free spot near the target.
    private static void settle(ServerLevel level, ServerPlayer sp, Mob mob, RandomSource r) {
        // A mob that already fits where it stands is left in place.
        if (level.m_45786_(mob)) return;
        Vec3 to = spot(level, sp, mob, r);
        mob.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /// Tags a creature with its raid and keeps it from despawning.
    private static void mark(Mob mob, Raid raid) {
        mob.m_20049_(RAID_TAG);
        mob.getPersistentData().m_128362_(TARGET_KEY, raid.target);
        mob.getPersistentData().m_128356_(ID_KEY, raid.id);
        // Keeps the mob from despawning, so it only leaves through death, fade or unloading.
        mob.m_21530_();
    }

    private static void win(ServerPlayer sp, Raid raid) {
        // Read once so the cooldown reset and the chosen message always agree.
        boolean lift = DreamConfig.RAID_LIFTS_COOLDOWN.get();
        if (lift) SecondNightmare.clearCooldown(sp);
        // end runs before the titles, so the raid is already gone while the win is being shown.
        end(sp.f_8924_, raid, lift ? "nightmare_raid.shadowslave.won_cooldown"
                : "nightmare_raid.shadowslave.won");
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("nightmare_raid.shadowslave.won_subtitle")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("nightmare_raid.shadowslave.won_title").m_130940_(ChatFormatting.GOLD)));
        sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // --- the bar ----------------------------------------------------------

    /// Updates the raid's boss bar and shows it to the players near the target.
    private static void updateBar(ServerLevel level, ServerPlayer sp, Raid raid, NightmarePlan plan) {
        // The bar is created on first use and red with ten notches; end and the logout handler
        // remove players from it.
        ServerBossEvent bar = BARS.computeIfAbsent(raid.id, k -> new ServerBossEvent(
                Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));

        switch (raid.stage) {
            case WAITING -> {
                bar.m_6456_(Component.m_237110_("nightmare_raid.shadowslave.bar.waiting",
                        NightmareTiers.name(raid.tier)));
                // Full bar while no mobs are out.
                bar.m_142711_(1.0F);
            }
            case PAUSE -> {
                bar.m_6456_(Component.m_237110_("nightmare_raid.shadowslave.bar.pause",
                        NightmareTiers.name(raid.tier)));
                bar.m_142711_(1.0F);
            }
            case BOSS -> {
                Entity b = raid.boss == null ? null : level.m_8791_(raid.boss);
                bar.m_6456_(Component.m_237110_("nightmare_raid.shadowslave.bar.boss",
                        Component.m_237115_(plan.boss.nameKey())));
                // If the boss is missing or dead the progress keeps its last value instead of
                // dropping.
                if (b instanceof LivingEntity l && l.m_6084_()) {
                    bar.m_142711_(Math.max(0, Math.min(1, l.m_21223_() / l.m_21233_())));
                }
            }
            default -> {
                bar.m_6456_(Component.m_237110_("nightmare_raid.shadowslave.bar.wave", raid.wave, raid.waves));
                // Example: 3 of 6 wave mobs left shows 0.5; the clamp and the divisor of at least
                // one keep the value in 0 to 1.
                bar.m_142711_(Math.max(0, Math.min(1, (float) raid.alive.size() / Math.max(1, raid.waveSize))));
            }
        }

        // Viewers are the living, non-spectator players within 48 blocks of the target's bounding
        // box.
        List<ServerPlayer> near = level.m_6443_(ServerPlayer.class,
                sp.m_20191_().m_82400_(LEASH), p -> p.m_6084_() && !p.m_5833_());
        // The target is always added, so it sees its own bar even when the filter leaves it out.
        if (!near.contains(sp)) near.add(sp);
        // Iterates a copy of the viewer set because removing players changes it.
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_())) {
            if (!near.contains(p)) bar.m_6539_(p);
        }
        for (ServerPlayer p : near) {
            if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
        }
    }

    // --- outcomes ---------------------------------------------------------

    /// The target dying ends a raid past its warning; a raid creature dying
    /// leaves its raid's list.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at lowest priority, so earlier handlers get to act on or cancel the death first.
        LivingEntity e = event.getEntity();
        var server = e.m_20194_();
        // Client-side deaths are ignored; raid data exists only on the server.
        if (server == null || e.m_9236_().m_5776_()) return;

        if (e instanceof ServerPlayer sp) {
            Raid raid = Raids.get(server).raids.get(sp.m_20148_());
            // Dying during the warning countdown leaves the raid to start later.
            if (raid != null && raid.stage != WAITING) {
                end(server, raid, "nightmare_raid.shadowslave.lost");
            }
        } else if (e.m_19880_().contains(RAID_TAG) && e.getPersistentData().m_128403_(TARGET_KEY)) {
            Raids raids = Raids.get(server);
            Raid raid = raids.raids.get(e.getPersistentData().m_128342_(TARGET_KEY));
            // Marked dirty only if the UUID was actually in the list, so a second death event for
            // the same mob changes nothing.
            if (raid != null && raid.alive.remove(e.m_20148_())) raids.m_77762_();
        }
    }

    /// Raid creatures drop nothing.
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Cancelling drops the whole drop list.
        if (event.getEntity().m_19880_().contains(RAID_TAG)) event.setCanceled(true);
    }

    /// Removes raid creatures whose raid is gone or no longer counts them.
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Checks every 100 ticks of the entity's own tick count, which is five seconds, to keep
        // the cost low.
        if ((e.f_19797_ % 100) != 0) return;
        if (!e.m_19880_().contains(RAID_TAG) || !(e.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = e.getPersistentData();
        Raid raid = !data.m_128403_(TARGET_KEY) ? null
                : Raids.get(level.m_7654_()).raids.get(data.m_128342_(TARGET_KEY));
        // Example: after a raid with id 4 ends and the player starts raid 5, a leftover mob still
        // carrying id 4 fails the id check and fades.
        if (raid == null || raid.id != data.m_128454_(ID_KEY) || !raid.alive.contains(e.m_20148_())) {
            fade(level, e);
            // Cancelling skips the rest of this tick for the removed entity.
            event.setCanceled(true);
        }
    }

    /**
     * Removes a leaving player from every bar so the bars hold no player that has left the server.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Removing a player that does not see a bar is expected to have no effect.
            for (ServerBossEvent bar : BARS.values()) bar.m_6539_(sp);
        }
    }

    // --- support ----------------------------------------------------------

    /// The raid's plan, generated once from its number and tier and cached.
    @Nullable
    private static NightmarePlan plan(Raid raid) {
        // The cached result is reused for the raid's lifetime; end removes it.
        return PLANS.computeIfAbsent(raid.id,
                k -> NightmarePlan.generate(raid.number, raid.tier, BlockPos.f_121853_));
    }

    private static int nearbyPlayers(ServerLevel level, ServerPlayer sp) {
        // Counts other players within 32 blocks of the target who are alive and pass the mode
        // checks, and adds one for the target itself.
        int n = level.m_6443_(ServerPlayer.class, sp.m_20191_().m_82400_(32),
                p -> p != sp && p.m_6084_() && !p.m_5833_() && !p.m_7500_()).size();
        // At least one, so scaling always has the target to count.
        return 1 + n;
    }

    /// Finds dry ground in a ring around the target, trying a closer ring
    /// second; falls back to the target's own position.
    private static Vec3 spot(ServerLevel level, ServerPlayer sp, @Nullable Mob who, RandomSource r) {
        // Fixed to the target's block height, used for the loaded check and as the centre of the
        // ground search.
        int py = sp.m_146904_();
        for (int pass = 0; pass < 2; pass++) {
            // The first pass tries the 12 to 22 block ring; if none of its 16 tries works, a 3 to
            // 8 block ring is tried.
            int near = pass == 0 ? NEAR : 3;
            int far = pass == 0 ? FAR : 8;
            for (int i = 0; i < 16; i++) {
                // Picks a random angle and a distance between the inner and outer radius.
                double a = r.m_188500_() * Math.PI * 2, d = near + r.m_188500_() * (far - near);
                // floor rather than truncation, so negative coordinates round to the correct
                // block.
                int x = (int) Math.floor(sp.m_20185_() + Math.cos(a) * d);
                int z = (int) Math.floor(sp.m_20189_() + Math.sin(a) * d);
                // Columns that are not loaded are skipped.
                if (!level.m_46805_(new BlockPos(x, py, z))) continue;
                // Searches from 4 blocks above to 12 below the target's height; Integer.MIN_VALUE
                // means no ground was found.
                int y = RegionSpawner.ground(level, x, z, py + 4, py - 12);
                // The block at the ground height must hold no fluid, which keeps mobs out of water
                // and lava.
                if (y == Integer.MIN_VALUE || !level.m_6425_(new BlockPos(x, y, z)).m_76178_()) continue;
                // For a known mob, its type's bounding box placed at the spot must be free of
                // collisions.
                if (who != null && !level.m_45756_(who, who.m_6095_().m_20585_(x + 0.5, y, z + 0.5)))
                    continue;
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        // If all 32 tries fail, the mob is placed on the target's position.
        return sp.m_20182_();
    }

    /**
     * Particles and sound that mark a mob's arrival.
     */
    private static void arrive(ServerLevel level, Mob mob) {
        level.m_8767_(ParticleTypes.f_123755_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() / 2,
                mob.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + 0.5,
                mob.m_20189_(), 10, 0.3, 0.3, 0.3, 0.02);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12404_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    /**
     * Plays particles, then removes the entity outright without a death, so no death event and no
     * drops follow.
     */
    private static void fade(ServerLevel level, Entity e) {
        level.m_8767_(ParticleTypes.f_123755_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2,
                e.m_20189_(), 12, 0.3, 0.4, 0.3, 0.02);
        e.m_146870_();
    }

    // --- diagnostics --------------------------------------------------------

    public static List<String> describe(MinecraftServer server) {
        // One line per saved raid, offline targets included.
        List<String> out = new ArrayList<>();
        for (Raid r : Raids.get(server).raids.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(r.target);
            // An offline target is shown by UUID, since no name is at hand.
            String who = p == null ? r.target + " (offline)" : p.m_36316_().getName();
            // Same stage names as the constants, with any other value shown as a wave.
            String stage = switch (r.stage) {
                case WAITING -> "coming";
                case PAUSE -> "between waves";
                case BOSS -> "boss";
                default -> "wave";
            };
            out.add("#" + r.id + " " + who + ": tier " + r.tier + " number " + r.number
                    + ", " + stage + " (wave " + r.wave + '/' + r.waves + ", " + r.alive.size() + " left)");
        }
        return out;
    }
}
