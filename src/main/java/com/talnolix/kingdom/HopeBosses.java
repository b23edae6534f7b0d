/*
 * Runs the Kingdom of Hope's four bosses from raising to death and loot, driven by Forge
 * server-tick, death and drop events. Every 10 ticks the tick handler collects the tagged, living
 * mobs, refreshes each one's bar and runs its kind's attacks. Every other such run it also ends
 * abandoned bosses and checks each player against the Warden, Colossus and Chainmaster raise
 * triggers. A boss's death stores its time in the shared KingdomOfHope.Data, and that time gates
 * the next raise. A non-boss Kingdom creature's death counts toward freeing its Tower floor. Bars
 * live in a static map keyed by boss UUID, and the tick sweep and onDeath both remove entries from
 * it.
 */
package com.talnolix.kingdom;

import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.creature.CreatureRank;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Kingdom of Hope's bosses. Each boss is a living mob marked with
 * {@code shadowslave_hope_boss} and its kind in persistent data. A slain
 * boss is remembered ({@link KingdomOfHope.Data#lastFell}) and is due again
 * after {@link #RETURNS_AFTER}; players approaching its ground raise it.
 * Everyone near a fallen boss is granted its relic.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HopeBosses {
    /**
     * Added as an entity tag in raise; the tick scan and HopeGear.ofThePast look for it. KIND
     * below holds the boss's id in persistent data, which is what Kind.of reads.
     */
    public static final String TAG = "shadowslave_hope_boss";
    public static final String KIND = "shadowslave_hope_boss_kind";
    /** How long a fallen boss stays out before it is due again. */
    static final long RETURNS_AFTER = 24_000L;
    /** The Rootbound Colossus's ground. */
    static final BlockPos COLOSSUS_AT = new BlockPos(232, 0, -15);
    /** Where the Chainmaster stands, beside the Chainworks. */
    static final BlockPos CHAINMASTER_AT = KingdomBuilder.CHAINWORKS.m_7918_(8, 0, 6);

    private HopeBosses() {}

    /**
     * Each constant bundles everything per boss: its id, the entity type it is built from, base
     * stats, bar colour, relic id and its guaranteed drop.
     */
    public enum Kind {
        WARDEN("tower_warden", "bone_sentinel", 600, 14.0, 12.0,
                BossEvent.BossBarColor.WHITE,
                "relic_ivory_aegis", ModItems.IVORY_SHARD, 8),
        COLOSSUS("rootbound_colossus", "horned_beast", 900, 16.0, 10.0,
                BossEvent.BossBarColor.GREEN,
                "relic_rootbound_heart", ModItems.ROOTBOUND_HEARTWOOD, 2),
        CHAINMASTER("chainmaster", "fallen_devil", 800, 15.0, 10.0,
                BossEvent.BossBarColor.RED,
                "relic_chainmasters_lash", ModItems.HOPE_CHAIN_LINK, 8),
        HERALD("herald_of_the_fall", "hollow_seraph", 1024, 18.0, 12.0,
                BossEvent.BossBarColor.PURPLE,
                "relic_last_light", ModItems.HERALD_PLUME, 2);

        /**
         * One string serves as the translation suffix, the persistent KIND value, the lastFell key
         * and part of the "slain_" mark.
         */
        public final String id;
        /**
         * Looked up under TalnoLix.id in the entity registry when the boss is raised.
         */
        public final String base;
        /**
         * Health for a single player; raise scales it by the number of players present and caps
         * it.
         */
        final double health;
        final double damage;
        final double armor;
        final BossEvent.BossBarColor color;
        public final String relic;
        /**
         * A supplier, so the item is resolved only when a drop is made.
         */
        final Supplier<Item> part;
        final int parts;

        Kind(String id, String base, double health, double damage, double armor,
             BossEvent.BossBarColor color, String relic,
             Supplier<Item> part, int parts) {
            this.id = id;
            this.base = base;
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.color = color;
            this.relic = relic;
            this.part = part;
            this.parts = parts;
        }

        /**
         * For example, WARDEN yields the key "kingdom.shadowslave.boss.tower_warden".
         */
        public Component title() {
            return Component.m_237115_("kingdom.shadowslave.boss." + id);
        }

        public ResourceLocation relicId() {
            return TalnoLix.id(relic);
        }

        @Nullable
        static Kind of(Entity entity) {
            // An absent or unknown KIND value matches no constant's id, so the method returns null
            // and callers treat the mob as an ordinary creature.
            String tag = entity.getPersistentData().m_128461_(KIND);
            for (Kind kind : values()) {
                if (kind.id.equals(tag)) return kind;
            }
            return null;
        }
    }

    /** A risen boss, if any. */
    @Nullable
    public static Mob alive(ServerLevel level, Kind kind) {
        // A linear walk over every entity in the level. triggers can call it up to three times per
        // player per second.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_() && kind == Kind.of(mob)) {
                return mob;
            }
        }
        return null;
    }

    static boolean due(MinecraftServer server, Kind kind) {
        Long fell = KingdomOfHope.Data.get(server).lastFell.get(kind.id);
        // A kind that has never fallen is due at once. Otherwise it must wait RETURNS_AFTER in
        // KingdomOfHope.now's units: fell at 50000, it is not due at 73999 but is due at 74000.
        return fell == null || KingdomOfHope.now(server) - fell >= RETURNS_AFTER;
    }

    /** Raises a boss in the Kingdom. Its health scales with the players
     *  nearby (+50% per extra player), up to {@link HealthCap#cap()}. */
    @Nullable
    public static Mob raise(ServerLevel level, Kind kind, Vec3 at) {
        // Building the boss stops and returns null if the base type is missing or is not a Mob,
        // and then nothing is added to the level.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                .getValue(TalnoLix.id(kind.base));
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) return null;
        // Faces a random yaw between 0 and 360 degrees.
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // The tag and kind are set before the mob enters the level, so the next tick scan and
        // Kind.of already recognise it.
        mob.m_20049_(TAG);
        mob.getPersistentData().m_128359_(KIND, kind.id);
        mob.m_6593_(kind.title().m_6881_().m_130940_(ChatFormatting.GOLD));
        mob.m_20340_(true);
        mob.m_21530_();
        level.m_7967_(mob);
        // Counts players in a box grown by 48 around the mob, with a floor of 1 so the health
        // scale is never below the base.
        int bodies = Math.max(1, level.m_45976_(ServerPlayer.class,
                mob.m_20191_().m_82400_(48.0)).size());
        // Example: a Warden with three players gets 600 × (1 + 0.5 × 2) = 1200, then is lowered to
        // HealthCap.cap() if that is smaller.
        double health = Math.min(HealthCap.cap(), kind.health * (1.0 + 0.5 * (bodies - 1)));
        set(mob, Attributes.f_22276_, health);
        set(mob, Attributes.f_22281_, kind.damage);
        set(mob, Attributes.f_22284_, kind.armor);
        set(mob, Attributes.f_22278_, 0.8);
        // Filled only after max health is raised. Done earlier, health would be clamped to the
        // type's original maximum.
        mob.m_21153_(mob.m_21233_());
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12563_,
                SoundSource.HOSTILE, 1.5F, 0.7F);
        Component rises = Component.m_237110_("kingdom.shadowslave.boss_rises", kind.title())
                .m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer player : level.m_6907_()) {
            // Compares squared distances, so this reaches players closer than 96 blocks.
            if (player.m_20280_(mob) < 96.0 * 96.0) player.m_213846_(rises);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the {} rose in the Kingdom of Hope for {} player(s)",
                kind.id, bodies);
        return mob;
    }

    /**
     * Entity types without the attribute are left unchanged instead of failing.
     */
    private static void set(Mob mob, Attribute attribute, double value) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    // ---- Bars, attacks and leashes (every 10 ticks) ----------------------

    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /**
     * BARS is static and server-wide. bar() creates entries, onDeath removes them at once, and the
     * sweep below drops those whose entity is gone.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires both a START and an END phase each tick. Without this check the body would
        // run twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Runs on ticks 7, 17, 27 and so on, once every 10 ticks.
        if (server.m_129921_() % 10 != 7) return;
        ServerLevel level = KingdomOfHope.level(server);
        if (level == null) return;
        // True on every other run: 17 % 20 = 17 qualifies, 27 % 20 = 7 does not, and 37 does. This
        // gives once per 20 ticks.
        boolean fullTen = server.m_129921_() % 20 == 17;
        // Collect the risen first: acting on them can add or remove
        // entities while the level's entities are being walked.
        List<Mob> risen = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_()
                    && mob.m_19880_().contains(TAG)) {
                risen.add(mob);
            }
        }
        for (Mob mob : risen) {
            Kind kind = Kind.of(mob);
            // A mob carrying the tag but no valid kind is skipped and gets no bar.
            if (kind == null) continue;
            bar(mob, kind);
            act(level, mob, kind);
            if (fullTen) leash(level, mob);
        }
        // A boss that is gone or dead takes its bar with it.
        BARS.entrySet().removeIf(entry -> {
            // A UUID that no longer resolves to a living entity clears that bar's viewers before
            // the entry is dropped.
            Entity e = level.m_8791_(entry.getKey());
            if (e != null && e.m_6084_()) return false;
            entry.getValue().m_7706_();
            return true;
        });
        if (fullTen) {
            // Proximity triggers run once a second.
            for (ServerPlayer player : level.m_6907_()) {
                triggers(level, player);
            }
        }
    }

    /**
     * A bar is created once per boss UUID. Progress is the health fraction, for example 450/900 =
     * 0.5. Every run re-sorts every player in the level into viewers and non-viewers.
     */
    static void bar(Mob mob, Kind kind) {
        ServerBossEvent bar = BARS.computeIfAbsent(mob.m_20148_(),
                uuid -> new ServerBossEvent(kind.title(), kind.color, BossEvent.BossBarOverlay.NOTCHED_10));
        bar.m_142711_(mob.m_21223_() / mob.m_21233_());
        // Show the bar to those within 48 blocks of the boss.
        ServerLevel level = (ServerLevel) mob.m_9236_();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(mob) < 48.0 * 48.0) bar.m_6543_(player);
            else bar.m_6539_(player);
        }
    }

    /** A boss with no player within 64 blocks for more than 1200 ticks
     *  is removed. */
    static void leash(ServerLevel level, Mob mob) {
        // Each sighting of a player within 64 blocks refreshes a stored time. Because leash runs
        // only on full-ten runs, the 1200 limit is checked once per 20 ticks.
        long now = KingdomOfHope.now(level.m_7654_());
        if (level.m_45930_(mob, 64.0) != null) {
            mob.getPersistentData().m_128356_("shadowslave_hope_seen", now);
        } else if (now - mob.getPersistentData().m_128454_("shadowslave_hope_seen") > 1200L) {
            mob.m_146870_();
        }
    }

    // ---- The four ----------------------------------------------------

    static List<ServerPlayer> near(ServerLevel level, Mob mob, double range) {
        // Shared by the attacks, the Chainmaster snare and onDeath's witness list. It keeps only
        // living players passing the two mode checks and compares squared distance, so a range of
        // 6 means under 36.
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                    && player.m_20280_(mob) < range * range) {
                out.add(player);
            }
        }
        return out;
    }

    static void hit(Mob mob, LivingEntity target, float amount) {
        // The damage source names the boss as the attacking mob, so hits count as coming from it.
        target.m_6469_(mob.m_9236_().m_269111_().m_269333_(mob), amount);
    }

    static void act(ServerLevel level, Mob mob, Kind kind) {
        // Uses the boss's own age, so each boss keeps its own rhythm. Windows such as tick % 160 <
        // 10 are 10 ticks wide and act runs every 10 ticks, so one run normally lands in each
        // cycle: ages 0–9, 160–169 and so on.
        int tick = mob.f_19797_;
        // Strictly below half: a 900-maximum boss enrages under 450.
        boolean enraged = mob.m_21223_() < mob.m_21233_() / 2.0F;
        switch (kind) {
            case WARDEN -> {
                if (tick % 160 < 10) {
                    // The Quake: it hardens itself, strikes everyone close
                    // and shoves them outward.
                    mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 1));
                    for (ServerPlayer player : near(level, mob, 6.0)) {
                        hit(mob, player, 6.0F);
                        // The shove points from the boss to the player, flattened to unit length
                        // and scaled to 1.4, with a fixed upward push of 0.5.
                        Vec3 shove = player.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82490_(1.4);
                        player.m_5997_(shove.f_82479_, 0.5, shove.f_82481_);
                        // Flags the player so the changed motion is sent to the client.
                        player.f_19864_ = true;
                    }
                    ring(level, mob, ParticleTypes.f_123810_, 6.0);
                    level.m_5594_(null, mob.m_20183_(), SoundEvents.f_144242_,
                            SoundSource.HOSTILE, 2.0F, 0.5F);
                }
            }
            case COLOSSUS -> {
                if (tick % 140 < 10) {
                    // Vines that root (slowness 4), on a wide radius.
                    for (ServerPlayer player : near(level, mob, 10.0)) {
                        player.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 3), mob);
                        hit(mob, player, 4.0F);
                    }
                    ring(level, mob, ParticleTypes.f_123749_, 10.0);
                    level.m_5594_(null, mob.m_20183_(), SoundEvents.f_144206_,
                            SoundSource.HOSTILE, 2.0F, 0.5F);
                }
                if (enraged && tick % 300 < 10) {
                    // Below half health it calls two Awakened creatures
                    // around itself.
                    for (int i = 0; i < 2; i++) {
                        // Each offset is nextInt(7) − 3, which ranges from −3 to 3 on both axes.
                        BlockPos around = mob.m_20183_().m_7918_(
                                level.f_46441_.m_188503_(7) - 3, 0, level.f_46441_.m_188503_(7) - 3);
                        KingdomOfHope.spawn(level, around, CreatureRank.AWAKENED, false);
                    }
                }
            }
            case CHAINMASTER -> {
                if (tick % 120 < 10) {
                    // Chain Snare: drag the nearest player to it and strike.
                    ServerPlayer nearest = null;
                    // Starts at 400, 20 squared, so a player must be strictly closer than the
                    // range to be chosen. near has already applied the same limit.
                    double best = 20.0 * 20.0;
                    for (ServerPlayer player : near(level, mob, 20.0)) {
                        if (player.m_20280_(mob) < best) {
                            best = player.m_20280_(mob);
                            nearest = player;
                        }
                    }
                    if (nearest != null) {
                        // The reverse of the Warden's shove: it points from the player toward the
                        // boss, pulling them in.
                        Vec3 pull = mob.m_20182_().m_82546_(nearest.m_20182_()).m_82541_().m_82490_(1.6);
                        nearest.m_5997_(pull.f_82479_, 0.4, pull.f_82481_);
                        nearest.f_19864_ = true;
                        hit(mob, nearest, 8.0F);
                        level.m_5594_(null, nearest.m_20183_(), SoundEvents.f_11794_,
                                SoundSource.HOSTILE, 2.0F, 0.6F);
                    }
                }
                if (tick % 300 < 10) {
                    // Sets everyone close alight.
                    for (ServerPlayer player : near(level, mob, 8.0)) {
                        player.m_20254_(5);
                    }
                    ring(level, mob, ParticleTypes.f_123744_, 8.0);
                }
            }
            case HERALD -> {
                if (tick % 120 < 10) {
                    // Judgment: up to three random players nearby are struck.
                    List<ServerPlayer> nearby = near(level, mob, 28.0);
                    // Seeding from the level's random keeps the shuffle tied to the level's
                    // randomness. An empty list just strikes no one.
                    Collections.shuffle(nearby, new Random(level.f_46441_.m_188505_()));
                    // The min clamps the slice, so with one or two players nearby only those are
                    // struck.
                    for (ServerPlayer player : nearby.subList(0, Math.min(3, nearby.size()))) {
                        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                        if (bolt != null) {
                            bolt.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                            bolt.m_20874_(true); // visual only; the damage is dealt below
                            level.m_7967_(bolt);
                        }
                        // Applied even when no bolt could be created.
                        player.m_6469_(level.m_269111_().m_269104_(mob, mob), 8.0F);
                    }
                }
                if (enraged && tick % 200 < 10) {
                    // Below half health it lifts everyone close into the air.
                    for (ServerPlayer player : near(level, mob, 12.0)) {
                        player.m_147207_(new MobEffectInstance(MobEffects.f_19620_, 40, 1), mob);
                    }
                    ring(level, mob, ParticleTypes.f_123789_, 12.0);
                }
            }
        }
    }

    /**
     * Draws 32 points spaced π/16 apart (11.25°), which makes a full circle 0.3 above the boss's
     * feet at the given radius.
     */
    static void ring(ServerLevel level, Mob mob, ParticleOptions particle, double radius) {
        for (int i = 0; i < 32; i++) {
            double angle = (Math.PI * i) / 16.0;
            level.m_8767_(particle, mob.m_20185_() + Math.cos(angle) * radius, mob.m_20186_() + 0.3,
                    mob.m_20189_() + Math.sin(angle) * radius, 1, 0, 0.1, 0, 0.0);
        }
    }

    // ---- Triggers (once a second, per player) --------------------------

    static void triggers(ServerLevel level, ServerPlayer player) {
        // Players failing this mode check never raise a boss.
        if (player.m_5833_()) return;
        MinecraftServer server = level.m_7654_();
        BlockPos at = player.m_20183_();
        // The Tower Warden: once the Tower is open, it rises when a player
        // reaches the fifth floor.
        if (KingdomOfHope.marked(server, "tower_open")
                && KingdomBuilder.inTower(at)
                && KingdomBuilder.floorOf(at.m_123342_()) == 5
                && due(server, Kind.WARDEN) && alive(level, Kind.WARDEN) == null) {
            // Spawns at a fixed height of 33, centred on the Tower's x and 4.5 blocks toward
            // negative z.
            raise(level, Kind.WARDEN, new Vec3(KingdomBuilder.TOWER.m_123341_() + 0.5,
                    33.0, KingdomBuilder.TOWER.m_123343_() - 4.5));
        }
        // The Colossus and Chainmaster need no unlock, only closeness, the cooldown and no living
        // copy. Without the alive check a new copy would rise every second.
        if (at.m_123314_(COLOSSUS_AT, 28.0) && due(server, Kind.COLOSSUS)
                && alive(level, Kind.COLOSSUS) == null) {
            raise(level, Kind.COLOSSUS, Vec3.m_82539_(COLOSSUS_AT));
        }
        if (at.m_123314_(KingdomBuilder.CHAINWORKS, 18.0) && due(server, Kind.CHAINMASTER)
                && alive(level, Kind.CHAINMASTER) == null) {
            raise(level, Kind.CHAINMASTER, Vec3.m_82539_(CHAINMASTER_AT));
        }
    }

    // ---- Deaths: relics, the walls' memory and the Tower's seal --------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Ignores non-mobs, client-side deaths and every dimension except the Kingdom's.
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != KingdomOfHope.DIMENSION) return;
        Kind kind = Kind.of(mob);
        if (kind == null) {
            // A Kingdom creature: counted towards its Tower floor's seal.
            if (mob.m_19880_().contains("shadowslave_kingdom_mob")) towerGuardFell(level, mob);
            return;
        }
        MinecraftServer server = level.m_7654_();
        KingdomOfHope.Data data = KingdomOfHope.Data.get(server);
        // The stored time drives due(). Marking the data dirty is needed for the time to be saved.
        data.lastFell.put(kind.id, KingdomOfHope.now(server));
        data.m_77762_();
        // The result of mark chooses between the first-kill and repeat messages below.
        boolean first = KingdomOfHope.mark(server, "slain_" + kind.id);
        // Only players passing near's checks within 48 blocks receive the relic and story flag,
        // and this list's size is what gets logged.
        List<ServerPlayer> witnesses = near(level, mob, 48.0);
        for (ServerPlayer player : witnesses) {
            Memories.grant(player, kind.relicId(), true, 2);
            // The Herald's flag is "breaking", not its own name.
            HopeStory.flag(player, switch (kind) {
                case WARDEN -> "warden";
                case COLOSSUS -> "colossus";
                case CHAINMASTER -> "chainmaster";
                case HERALD -> "breaking";
            });
        }
        Component falls = Component.m_237110_(
                first ? "kingdom.shadowslave.boss_first" : "kingdom.shadowslave.boss_falls",
                kind.title()).m_130940_(ChatFormatting.GOLD);
        // The fall is announced to every player in the level, not just witnesses.
        for (ServerPlayer player : level.m_6907_()) {
            player.m_213846_(falls);
        }
        // Removed here at once, without waiting for the tick sweep to notice the dead entity.
        ServerBossEvent bar = BARS.remove(mob.m_20148_());
        if (bar != null) bar.m_7706_();
        TalnoLix.LOGGER.info("Shadow Slave: the {} fell in the Kingdom of Hope ({} near)",
                kind.id, witnesses.size());
        // The Herald's fall wins the Breaking.
        if (kind == Kind.HERALD) TheBreaking.won(level);
    }

    /** Counts a Kingdom creature's death on its Tower floor: five deaths
     *  free the floor, and once every floor is freed the Tower opens. */
    static void towerGuardFell(ServerLevel level, Mob killed) {
        // Deaths outside the Tower never count.
        if (!KingdomBuilder.inTower(killed.m_20183_())) return;
        int floor = KingdomBuilder.floorOf(killed.m_146904_());
        // Only floors 1 to 4 keep a counter, stored at index floor − 1. Floor 5 is where the
        // Warden rises.
        if (floor < 1 || floor >= 5) return;
        MinecraftServer server = level.m_7654_();
        KingdomOfHope.Data data = KingdomOfHope.Data.get(server);
        // Stops at 5 so that later kills neither count nor repeat the message.
        if (data.floorKills[floor - 1] >= 5) return;
        data.floorKills[floor - 1]++;
        data.m_77762_();
        // The message goes out only on the kill that lifts the count to exactly 5.
        if (data.floorKills[floor - 1] < 5) return;
        Component freed = Component.m_237110_("kingdom.shadowslave.floor_freed", floor)
                .m_130940_(ChatFormatting.AQUA);
        for (ServerPlayer player : level.m_6907_()) {
            player.m_213846_(freed);
        }
        boolean all = true;
        // Every entry of floorKills must have reached 5 before the Tower can open.
        for (int kills : data.floorKills) all &= kills >= 5;
        if (!all) return;
        // Unsealing and the announcement are gated on mark's result, so they happen only when mark
        // reports a new marking.
        if (KingdomOfHope.mark(server, "tower_open")) {
            KingdomBuilder.unseal(level);
            Component open = Component.m_237115_("kingdom.shadowslave.tower_open")
                    .m_130940_(ChatFormatting.GOLD);
            for (ServerPlayer player : level.m_6907_()) {
                player.m_213846_(open);
            }
            level.m_5594_(null, KingdomBuilder.TOWER, SoundEvents.f_11736_,
                    SoundSource.BLOCKS, 3.0F, 0.6F);
        }
    }

    /** Whether a Tower floor has been freed. */
    public static boolean floorFreed(MinecraftServer server, int floor) {
        // Same bounds as towerGuardFell: out-of-range floors report false without indexing the
        // array.
        return floor >= 1 && floor < 5
                && KingdomOfHope.Data.get(server).floorKills[floor - 1] >= 5;
    }

    // ---- Drops ---------------------------------------------------------

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != KingdomOfHope.DIMENSION) return;
        Kind kind = Kind.of(entity);
        if (kind != null) {
            // Every boss drops its own part plus 4 Ivory Shards and 3 Fallen Soul Shards. The
            // Warden's part is itself Ivory Shards, so it drops 8 + 4 = 12.
            entity.m_19983_(new ItemStack(kind.part.get(), kind.parts));
            entity.m_19983_(new ItemStack(ModItems.IVORY_SHARD.get(), 4));
            entity.m_19983_(new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), 3));
            return;
        }
        // Creatures that are not from the Kingdom, or that carry the Breaking tag, get no extra
        // drops.
        if (!entity.m_19880_().contains("shadowslave_kingdom_mob")
                || entity.m_19880_().contains("shadowslave_breaking")) return;
        // Ordinary Kingdom creatures may drop an Ivory Shard (more often in
        // the Tower), and near the Chainworks a chain link.
        boolean nearWorks = Math.abs(entity.m_20185_() - KingdomBuilder.CHAINWORKS.m_123341_()) <= 40
                && Math.abs(entity.m_20189_() - KingdomBuilder.CHAINWORKS.m_123343_()) <= 40;
        // The Chainworks check is a square reaching 40 blocks each way on x and z, ignoring
        // height.
        boolean tower = KingdomBuilder.inTower(entity.m_20183_());
        // A 40% Ivory Shard chance inside the Tower and 25% elsewhere.
        if (level.f_46441_.m_188501_() < (tower ? 0.4F : 0.25F)) {
            entity.m_19983_(new ItemStack(ModItems.IVORY_SHARD.get()));
        }
        // A separate roll of its own, so one creature can drop both a shard and a chain link.
        if (nearWorks && level.f_46441_.m_188501_() < 0.3F) {
            entity.m_19983_(new ItemStack(ModItems.HOPE_CHAIN_LINK.get()));
        }
    }
}
