/*
 * Runs party arena fights in a dream-realm dimension, each in its own slot: a walled circular bowl
 * built at a fixed grid position. `start` gathers nearby online party members, checks rank and
 * access, claims the lowest free slot, builds the bowl, saves each fighter's return point and
 * teleports them in. A once-a-second server-tick pass then spawns waves until none remain, spawns
 * a boss, keeps mobs leashed and targeted, and ends the run on a win or loss. After a short delay,
 * `finish` clears mobs, returns fighters, releases chunk tickets and frees the slot. `RUNS` and
 * `BY_PLAYER` are the shared in-memory state and are not saved; server stop ends every run.
 */
package com.talnolix.arena;

import com.talnolix.TalnoLix;
import com.talnolix.climb.DivineClimb;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.party.Parties;
import com.talnolix.seventh.RebornScaling;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Arena fights: each run gets its own slot, a walled bowl in the dream realm, where the party
 * clears waves of mobs and then a boss.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Arenas {
    /**
     * Slots form an 8-wide grid stepping toward negative x and z, SPACING apart; a bowl and its
     * margin span about 48 blocks, so neighbouring cells never overlap.
     */
    public static final int RADIUS = 20, FLOOR_Y = 120, SLOTS = 32, SPACING = 160;
    public static final int BASE_X = -24_000, BASE_Z = -24_000;
    /** Persistent-data key marking a mob as belonging to an arena slot (slot + 1). */
    public static final String MOB_TAG = "shadowslave.arena";
    /**
     * Fixed modifier ids let `create` check whether a mob already carries the arena boost before
     * adding it again.
     */
    private static final UUID GROUP_HEALTH = UUID.fromString("a7e7a000-4c2b-4b5e-9a10-6e3a1d2c0f01");
    private static final UUID GROUP_DAMAGE = UUID.fromString("a7e7a000-4c2b-4b5e-9a10-6e3a1d2c0f02");
    /**
     * Keys of sub-tags kept under the player's "PlayerPersisted" compound: the saved entry point
     * and the per-arena cooldown end times.
     */
    private static final String RETURN = "shadowslave_arena_return";
    private static final String COOLDOWN = "shadowslave_arena_cooldown";

    /** One running arena: a party, a slot in the row, a boss bar. */
    public static final class Run {
        /**
         * Frozen at start: the definition whose waves, boss and hooks drive the whole run.
         */
        public final ArenaDef def;
        public final int slot;
        /**
         * Every fighter who entered, in entry order; never shrinks, even when fighters leave or
         * die.
         */
        public final List<UUID> fighters = new ArrayList<>();
        /**
         * Fighters who left, died or strayed; once added they are skipped by `inside` and `finish`
         * for the rest of the run.
         */
        public final Set<UUID> out = new HashSet<>();
        /**
         * Index of the current wave; -1 means none spawned yet, so the first empty check moves to
         * wave 0.
         */
        public int wave = -1;
        public boolean bossUp, won, lost;
        /**
         * Game time at which a won or lost run is handed to `finish`.
         */
        public long endAt;
        @Nullable public UUID boss;
        final ServerBossEvent bar;
        /**
         * Server ticks since start; begins negative for the warning phase, and logic runs when it
         * is a multiple of 20.
         */
        int ticks;

        Run(ArenaDef def, int slot) {
            this.def = def;
            this.slot = slot;
            // The boss bar starts with the arena title; `spawnBoss` later renames it.
            this.bar = new ServerBossEvent(Component.m_237115_("arena.shadowslave." + def.id() + ".title"),
                    def.color(), BossEvent.BossBarOverlay.NOTCHED_10);
        }

        public BlockPos center() { return Arenas.center(slot); }
    }

    /**
     * Slot number to run; a slot is taken from `start` until `finish` removes it.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    /**
     * Each active fighter's run; entries are dropped when the fighter leaves, strays or the run
     * finishes.
     */
    private static final Map<UUID, Run> BY_PLAYER = new HashMap<>();

    private Arenas() {}

    /**
     * Slot 9 gives column 1 and row 1, so the center is at (-24160, 120, -24160).
     */
    public static BlockPos center(int slot) {
        return new BlockPos(BASE_X - (slot % 8) * SPACING, FLOOR_Y, BASE_Z - (slot / 8) * SPACING);
    }

    @Nullable public static Run runOf(Player p) { return BY_PLAYER.get(p.m_20148_()); }
    public static Collection<Run> runs() { return RUNS.values(); }

    /**
     * Creates the sub-compound when it is absent so that callers always read from and write to the
     * stored tag.
     */
    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * A missing entry reads as zero, so a player who has never collected a reward is always past
     * the cooldown.
     */
    public static long cooldownUntil(Player p, ArenaDef def) {
        return persisted(p).m_128469_(COOLDOWN).m_128454_(def.id());
    }

    /** Start a run for the party. @return null on success, or a translation key for why not. */
    @Nullable
    public static String start(ServerPlayer leader, ArenaDef def) {
        // The leader's own run is checked here; members already in a run are skipped below rather
        // than blocking the start.
        if (runOf(leader) != null) return "arena.shadowslave.already";
        ServerLevel dream = leader.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return "arena.shadowslave.no_dream";

        List<ServerPlayer> group = new ArrayList<>();
        for (ServerPlayer m : Parties.online(leader)) {
            // Members count only when they are in the leader's dimension within 32 blocks (squared
            // distance 1024); the leader is always included.
            if (m == leader || (m.m_9236_() == leader.m_9236_() && m.m_20280_(leader) <= 1024.0))
                if (runOf(m) == null) group.add(m);
        }
        // Moving the leader to the front means trimming to `maxGroup` drops later members and
        // never the leader; with a limit of 3 and 5 gathered, the last two are cut.
        group.remove(leader);
        group.add(0, leader);
        while (group.size() > def.maxGroup()) group.remove(group.size() - 1);
        // A single member below the minimum rank, or rejected by the `allowed` test, refuses the
        // whole start before any slot is claimed.
        for (ServerPlayer m : group) {
            if (!SoulDataHelper.get(m).map(d -> d.getRank().atLeast(def.minRank())).orElse(false))
                return "arena.shadowslave.rank";
            if (def.allowed() != null && !def.allowed().test(m)) return "arena.shadowslave.not_allowed";
        }
        int slot = -1;
        // Takes the lowest free slot, so finished slots are reused first.
        for (int i = 0; i < SLOTS; i++) if (!RUNS.containsKey(i)) { slot = i; break; }
        if (slot < 0) return "arena.shadowslave.full";

        // The slot is registered before building so a concurrent start cannot pick it.
        Run run = new Run(def, slot);
        RUNS.put(slot, run);
        build(dream, run);
        for (ServerPlayer m : group) {
            run.fighters.add(m.m_20148_());
            BY_PLAYER.put(m.m_20148_(), run);
            // The entry point is stored before teleporting, since afterwards the player's position
            // is already the arena's.
            CompoundTag back = new CompoundTag();
            back.m_128359_("dim", m.m_9236_().m_46472_().m_135782_().toString());
            back.m_128347_("x", m.m_20185_());
            back.m_128347_("y", m.m_20186_());
            back.m_128347_("z", m.m_20189_());
            persisted(m).m_128365_(RETURN, back);
            BlockPos c = run.center();
            // Uses the list size after adding, so fighters stand 0.9, 1.8, 2.7 radians around a
            // 4-block circle.
            double angle = run.fighters.size() * 0.9;
            m.m_8999_(dream, c.m_123341_() + 0.5 + Math.cos(angle) * 4.0, c.m_123342_() + 1,
                    c.m_123343_() + 0.5 + Math.sin(angle) * 4.0, m.m_146908_(), 0.0f);
            m.m_213846_(Component.m_237115_("arena.shadowslave." + def.id() + ".enter")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            run.bar.m_6543_(m);
        }
        // The tick counter passes -40 and -20, where `tick` returns early, and reaches 0 after
        // three seconds to spawn the first wave.
        run.ticks = -60; // a breath before the first wave
        TalnoLix.LOGGER.info("Shadow Slave: arena {} started in slot {} with {} fighters",
                def.id(), slot, group.size());
        return null;
    }

    /** Clear the cell, lay the bowl, ticket its chunks. */
    static void build(ServerLevel level, Run run) {
        BlockPos c = run.center();
        // Chunk coordinates cover the bowl plus a 4-block margin; for slot 0, x runs from -24024
        // >> 4 = -1502 to -23976 >> 4 = -1499, which is four chunks per axis. `finish` removes
        // tickets with the same type, distance and key so they match.
        for (int cx = (c.m_123341_() - RADIUS - 4) >> 4; cx <= (c.m_123341_() + RADIUS + 4) >> 4; cx++)
            for (int cz = (c.m_123343_() - RADIUS - 4) >> 4; cz <= (c.m_123343_() + RADIUS + 4) >> 4; cz++)
                level.m_7726_().m_8387_(TicketType.f_9445_, new ChunkPos(cx, cz), 2,
                        new ChunkPos(cx, cz));

        BlockState floor = run.def.floor().m_49966_();
        BlockState wall = run.def.wall().m_49966_();
        // Every column within 21.5 blocks of the center gets a three-deep floor and twelve blocks
        // of air above it, which wipes whatever an earlier run left behind.
        for (int dx = -RADIUS - 2; dx <= RADIUS + 2; dx++) {
            for (int dz = -RADIUS - 2; dz <= RADIUS + 2; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > RADIUS + 1.5) continue;
                for (int dy = -2; dy <= 0; dy++) level.m_7731_(c.m_7918_(dx, dy, dz), floor, 2);
                for (int dy = 1; dy <= 12; dy++)
                    level.m_7731_(c.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 2);
                // Columns between 19.5 and 21.5 blocks out form the rim, a wall three blocks high.
                if (dist > RADIUS - 0.5) {
                    for (int dy = 1; dy <= 3; dy++) level.m_7731_(c.m_7918_(dx, dy, dz), wall, 2);
                }
                // Trim on top of the rim wall, every few blocks.
                if (dist > RADIUS - 0.5 && (dx + dz) % 7 == 0)
                    level.m_7731_(c.m_7918_(dx, 4, dz), Blocks.f_50682_.m_49966_(), 2);
            }
        }
        // A ring of eight blocks in the floor, twelve blocks out from the center.
        for (int k = 0; k < 8; k++) {
            // The eighth-turn angles are rounded to the block grid, so k = 1 lands at (8, 8)
            // because 12 × 0.707 = 8.49.
            double angle = k * Math.PI / 4.0;
            level.m_7731_(c.m_7918_((int) Math.round(Math.cos(angle) * 12),
                    0, (int) Math.round(Math.sin(angle) * 12)), Blocks.f_50701_.m_49966_(), 2);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase counts, so each server tick advances a run once; with no dream level,
        // counters freeze.
        if (event.phase != TickEvent.Phase.END || RUNS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        // Iterates over a copy because `tick` can reach `finish`, which removes the run from
        // `RUNS`.
        for (Run run : new ArrayList<>(RUNS.values())) {
            run.ticks++;
            if (run.ticks % 20 != 0) continue; // run logic once a second
            tick(server, dream, run);
        }
    }

    /** The fighters still standing in the arena. Those who stepped out count as fled. */
    static List<ServerPlayer> inside(MinecraftServer server, Run run) {
        // Offline, dead, out-of-dimension fighters and those farther than 32 blocks from the
        // center are marked out permanently and drop from the result.
        List<ServerPlayer> out = new ArrayList<>();
        BlockPos c = run.center();
        for (UUID u : run.fighters) {
            if (run.out.contains(u)) continue;
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null || !p.m_6084_() || p.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM
                    || p.m_20275_(c.m_123341_(), c.m_123342_(), c.m_123343_()) > 32.0 * 32.0) {
                run.out.add(u);
                if (p != null) {
                    run.bar.m_6539_(p);
                    // A fighter marked out loses the run mapping, so `runOf` returns null and they
                    // can start or join another run.
                    BY_PLAYER.remove(u);
                    // Not for a dead fighter: what the hook hands over would be lost with the body.
                    if (run.def.onEnd() != null && p.m_6084_()) run.def.onEnd().accept(p, run);
                    // Only living fighters still in the dream realm are teleported; a fighter
                    // already elsewhere keeps their position and their saved return point.
                    if (p.m_6084_() && p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) sendBack(p);
                }
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /** The living mobs tagged for this run's slot. */
    public static List<Mob> mobs(ServerLevel level, Run run) {
        // Searches a box 36 blocks out horizontally and 24 vertically. The tag stores slot + 1
        // because an untagged mob reads as 0, so it can never match slot 0.
        BlockPos c = run.center();
        return level.m_6443_(Mob.class,
                new AABB(c).m_82377_(RADIUS + 16.0, 24.0, RADIUS + 16.0),
                m -> m.m_6084_() && m.getPersistentData().m_128451_(MOB_TAG) == run.slot + 1);
    }

    static void tick(MinecraftServer server, ServerLevel dream, Run run) {
        // A finished run only waits out its delay; nothing else happens between the win or loss
        // and `finish`.
        if (run.won || run.lost) {
            if (dream.m_46467_() >= run.endAt) finish(server, dream, run);
            return;
        }
        if (run.ticks < 0) return; // warning phase
        // `inside` also evicts stragglers, so this call has side effects and runs every second
        // even when the run seems idle.
        List<ServerPlayer> in = inside(server, run);
        if (in.isEmpty()) {
            lose(server, dream, run);
            return;
        }
        // Collected before any spawning, so mobs from a wave spawned in this pass are not leashed
        // or retargeted until the next second.
        List<Mob> left = mobs(dream, run);

        if (run.def.onSecond() != null) run.def.onSecond().accept(run, in);

        if (run.bossUp) {
            // The boss is up. Winning means someone put him down.
            Entity boss = run.boss == null ? null : dream.m_8791_(run.boss);
            if (boss == null || !boss.m_6084_()) {
                win(server, dream, run, in);
                return;
            }
            if (boss instanceof Mob bm) {
                run.bar.m_142711_(Math.max(0f, bm.m_21223_() / bm.m_21233_()));
            }
        } else if (left.isEmpty()) {
            // Wave numbers reach `waves().size()` once every wave is cleared, which triggers the
            // boss; an empty wave list goes straight to the boss.
            run.wave++;
            if (run.wave < run.def.waves().size()) spawnWave(dream, run, in.size());
            else spawnBoss(dream, run, in.size());
        } else {
            // With 3 waves, the bar shows 0.75 during wave 0 and 0.25 during wave 2, reaching 0
            // only as the boss spawns.
            run.bar.m_142711_(1.0f - ((run.wave + 1f) / (run.def.waves().size() + 1f)));
        }

        // Anything that strayed too far from the center is hauled back, and a mob without a
        // living target is given a random fighter from the party in the ring.
        for (Mob m : left) {
            // 676 is 26 squared, so mobs more than 26 blocks from the center are teleported to
            // just above it.
            if (m.m_20275_(run.center().m_123341_(), run.center().m_123342_(), run.center().m_123343_())
                    > 676.0) {
                m.m_6021_(run.center().m_123341_() + 0.5, run.center().m_123342_() + 1, run.center().m_123343_() + 0.5);
            }
            if (m.m_5448_() == null || !m.m_5448_().m_6084_())
                m.m_6710_(in.get(dream.m_213780_().m_188503_(in.size())));
        }
    }

    /** Spawn one enemy at a random spot in the bowl, scaled to the party. */
    @Nullable
    static Mob create(ServerLevel level, Run run, ResourceLocation typeId, int fighters, double healthMult) {
        // Returns null for an unknown id or a non-Mob type; a created non-Mob entity is discarded
        // so nothing is left half-made.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.m_146870_();
            return null;
        }
        RandomSource random = level.m_213780_();
        BlockPos c = run.center();
        double angle = random.m_188500_() * Math.PI * 2.0;
        // Spawn points fall 8 to 17 blocks from the center, inside the rim at 19.5.
        double dist = 8.0 + random.m_188500_() * 9.0;
        mob.m_7678_(c.m_123341_() + 0.5 + Math.cos(angle) * dist, c.m_123342_() + 1,
                c.m_123343_() + 0.5 + Math.sin(angle) * dist, random.m_188501_() * 360.0f, 0.0f);
        if (Creatures.def(mob) != null) Creatures.assign(mob, run.def.rank());
        // Tags the mob as `mobs()` expects so this slot's queries and cleanup find it.
        mob.getPersistentData().m_128405_(MOB_TAG, run.slot + 1);
        mob.m_21530_();

        // With healthMult 1.5, perFighter 0.25 and 3 fighters, mult is 1.5 × 1.5 = 2.25; the
        // modifier adds 1.25 as a total multiplier, and health is then refilled to the new
        // maximum.
        double mult = healthMult * (1.0 + run.def.perFighter() * (fighters - 1));
        // The entity is added to the level before its attributes are changed; the modifier ids
        // guard against stacking if the mob already has them.
        level.m_7967_(mob);
        AttributeInstance hp = mob.m_21051_(Attributes.f_22276_);
        if (hp != null && mult != 1.0 && hp.m_22111_(GROUP_HEALTH) == null) {
            hp.m_22125_(new AttributeModifier(GROUP_HEALTH, "Arena", mult - 1.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            mob.m_21153_(mob.m_21233_());
        }
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        if (dmg != null && run.def.damageMult() != 1.0 && dmg.m_22111_(GROUP_DAMAGE) == null) {
            dmg.m_22125_(new AttributeModifier(GROUP_DAMAGE, "Arena",
                    run.def.damageMult() - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Scale by the strongest fighter in the run.
        RebornScaling.apply(mob,
                RebornScaling.strongest(level.m_7654_(), run.fighters));
        // Callers ignore the result in waves, so a failed spawn simply yields a smaller wave.
        return mob;
    }

    static void spawnWave(ServerLevel level, Run run, int fighters) {
        ArenaDef.Wave wave = run.def.waves().get(run.wave);
        // A base of 4 with 2 per extra fighter gives 8 mobs for a party of 3; each mob's type is
        // drawn uniformly from the wave's list.
        int count = wave.count() + (fighters - 1) * wave.perFighter();
        for (int i = 0; i < count; i++) {
            ResourceLocation typeId = wave.types().get(level.m_213780_().m_188503_(wave.types().size()));
            create(level, run, typeId, fighters, run.def.mobHealth());
        }
        // Messages go to whoever still views the bar, which excludes fighters already marked out.
        for (ServerPlayer p : run.bar.m_8324_()) {
            p.m_213846_(Component.m_237110_("arena.shadowslave.wave",
                    run.wave + 1, run.def.waves().size()).m_130940_(ChatFormatting.GRAY));
        }
        level.m_5594_(null, run.center(), SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 2.0f, 0.8f);
    }

    static void spawnBoss(ServerLevel level, Run run, int fighters) {
        Mob boss = create(level, run, run.def.boss(), fighters, run.def.bossHealth());
        // A boss that cannot be created still raises `bossUp` with no UUID, so the next pass finds
        // no boss and the run is won.
        if (boss == null) {
            run.bossUp = true;
            return;
        }
        boss.m_6593_(Component.m_237115_("arena.shadowslave." + run.def.id() + ".boss")
                .m_130940_(ChatFormatting.GOLD));
        boss.m_20340_(true);
        boss.m_146915_(true);
        // Storing the UUID lets `tick` find the boss again each second and track its health on the
        // bar.
        run.boss = boss.m_20148_();
        run.bossUp = true;
        run.bar.m_6456_(Component.m_237115_("arena.shadowslave." + run.def.id() + ".boss"));
        for (ServerPlayer p : run.bar.m_8324_()) {
            p.m_213846_(Component.m_237115_("arena.shadowslave." + run.def.id() + ".boss_rises")
                    .m_130940_(ChatFormatting.GOLD));
        }
        level.m_5594_(null, run.center(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    static void win(MinecraftServer server, ServerLevel level, Run run, List<ServerPlayer> in) {
        run.won = true;
        // Five seconds of delay before `finish` returns the players.
        run.endAt = level.m_46467_() + 100; // five seconds
        for (Mob m : mobs(level, run)) m.m_146870_();
        for (UUID u : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            // Reads the cooldown before writing it, so a player still on cooldown gets no reward
            // and no reset.
            boolean paid = level.m_46467_() >= cooldownUntil(p, run.def);
            p.m_213846_(Component.m_237115_("arena.shadowslave." + run.def.id() + ".won")
                    .m_130940_(ChatFormatting.GOLD));
            // Fighters who left or strayed still hear of the win but are never rewarded or put on
            // cooldown.
            if (paid && !run.out.contains(u)) {
                CompoundTag cooldown = persisted(p).m_128469_(COOLDOWN);
                cooldown.m_128356_(run.def.id(), level.m_46467_() + run.def.cooldown());
                // Put back explicitly because the compound read from an absent key is not attached
                // to the stored data.
                persisted(p).m_128365_(COOLDOWN, cooldown);
                run.def.reward().accept(p, run);
                // Some arenas count as feats for the climb.
                String feat = run.def.id().startsWith("reprise_") ? "reprise"
                        : run.def.id().startsWith("remnant_") ? "remnant"
                        : run.def.id().equals("vanished_archive") ? "archive" : null;
                if (feat != null) DivineClimb.recordFeat(p, feat);
            } else if (!paid) {
                p.m_213846_(Component.m_237110_("arena.shadowslave.cooldown",
                        (cooldownUntil(p, run.def) - level.m_46467_()) / 1200L).m_130940_(ChatFormatting.GRAY));
            }
            p.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.0f);
        }
        TalnoLix.LOGGER.info("Shadow Slave: arena {} won", run.def.id());
    }

    static void lose(MinecraftServer server, ServerLevel level, Run run) {
        run.lost = true;
        // A loss returns players after just one second, compared with five after a win.
        run.endAt = level.m_46467_() + 20; // one second
        for (UUID u : run.fighters) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) p.m_213846_(Component.m_237115_("arena.shadowslave."
                    + run.def.id() + ".lost").m_130940_(ChatFormatting.RED));
        }
        TalnoLix.LOGGER.info("Shadow Slave: arena {} lost", run.def.id());
    }

    static void finish(MinecraftServer server, ServerLevel level, Run run) {
        // Clear out the remaining mobs first.
        for (Mob m : mobs(level, run)) m.m_146870_();
        // Fighters already out were handled when they left; everyone else gets the end hook,
        // online, dead or alive.
        for (UUID u : run.fighters) {
            if (run.out.contains(u)) continue;
            // Removed before the online check so offline fighters are also released from the run.
            BY_PLAYER.remove(u);
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            run.bar.m_6539_(p);
            if (run.def.onEnd() != null) run.def.onEnd().accept(p, run);
            // Only living players still in the dream realm and within 60 blocks are moved; the
            // others keep their saved return point for `onLogin`.
            if (p.m_6084_() && p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM
                    && p.m_20275_(run.center().m_123341_(), run.center().m_123342_(), run.center().m_123343_()) < 60.0 * 60.0)
                sendBack(p);
        }
        // Let the chunks go; the blocks stay, ready for the next party.
        BlockPos c = run.center();
        for (int cx = (c.m_123341_() - RADIUS - 4) >> 4; cx <= (c.m_123341_() + RADIUS + 4) >> 4; cx++)
            for (int cz = (c.m_123343_() - RADIUS - 4) >> 4; cz <= (c.m_123343_() + RADIUS + 4) >> 4; cz++)
                level.m_7726_().m_8438_(TicketType.f_9445_, new ChunkPos(cx, cz), 2,
                        new ChunkPos(cx, cz));
        // Detaches every remaining viewer from the bar, and freeing the slot last lets `start`
        // reuse it.
        run.bar.m_7706_();
        RUNS.remove(run.slot);
    }

    /** Send the player back to where they entered, or to the spawn of that dimension. */
    public static void sendBack(ServerPlayer p) {
        // With no saved point, the dimension cannot be resolved and the level spawn is used
        // instead.
        CompoundTag back = persisted(p).m_128469_(RETURN);
        ResourceLocation dim = ResourceLocation.m_135820_(back.m_128461_("dim"));
        ServerLevel to = dim == null ? null
                : p.f_8924_.m_129880_(ResourceKey.m_135785_(
                        Registries.f_256858_, dim));
        // Falls back to the overworld when the saved dimension is unknown or not loaded.
        if (to == null) to = p.f_8924_.m_129783_();
        if (back.m_128441_("x")) {
            p.m_8999_(to, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"),
                    p.m_146908_(), 0.0f);
        } else {
            BlockPos spawn = to.m_220360_();
            p.m_8999_(to, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, p.m_146908_(), 0.0f);
        }
        // Clearing the entry means `onLogin` will not send the player back a second time.
        persisted(p).m_128473_(RETURN);
        p.m_183634_();
    }

    /** Walking out forfeits. */
    public static void leave(ServerPlayer p) {
        // Players not in a run are ignored. The run carries on for the others, and if nobody
        // remains inside, the next pass loses it.
        Run run = runOf(p);
        if (run == null) return;
        run.out.add(p.m_20148_());
        run.bar.m_6539_(p);
        BY_PLAYER.remove(p.m_20148_());
        if (run.def.onEnd() != null) run.def.onEnd().accept(p, run);
        sendBack(p);
    }

    /**
     * Ends each run at once, ignoring `endAt`, and iterates a copy because `finish` removes
     * entries. Without a dream level, runs are only marked lost.
     */
    public static void stopAll(MinecraftServer server) {
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        for (Run run : new ArrayList<>(RUNS.values())) {
            run.lost = true;
            if (dream != null) finish(server, dream, run);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Returning the player during logout means their saved position is outside the arena.
        if (event.getEntity() instanceof ServerPlayer sp && runOf(sp) != null) leave(sp);
    }

    /** Logged out mid-arena? Sent back when they return. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!persisted(sp).m_128441_(RETURN)) return;
        // Only players still in the arena area of the dream realm are moved: x and z below 200
        // past the grid's corner, which covers every slot since the grid extends toward negative
        // coordinates.
        if (runOf(sp) == null && sp.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM
                && sp.m_20185_() < BASE_X + 200 && sp.m_20189_() < BASE_Z + 200) sendBack(sp);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Finishes every run so fighters are teleported back before their data is saved.
        stopAll(event.getServer());
    }
}
