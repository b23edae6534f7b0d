package com.talnolix.citadel;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.clan.ClanPerks;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.gate.GateBreaks;
import com.talnolix.guard.Garrisons;
import com.talnolix.party.Parties;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Sieges on claimed citadels.
 *
 * Every few in-game days a claimed citadel is assaulted. The owners are warned,
 * get time to gather, and then face three waves of creatures marching on the
 * heart; the last wave has one creature a rank higher. Clearing the last wave
 * pays coins and shards to owners nearby. If the horde holds the heart too long,
 * or the last wave outlasts the assault timer, the citadel loses one upgrade.
 * An assault whose heart is not loaded is decided by chance.
 *
 * Players may also challenge another owner's citadel in a clan siege: once
 * accepted, attackers who hold the heart uncontested long enough take it over.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CitadelSieges {

    private CitadelSieges() {}



    /** Persistent-data key marking a horde mob with its citadel's site key. */
    static final String SIEGE_TAG = "shadowslave_siege";
    /** Waves in one assault. */
    static final int WAVES = 3;
    /** Time to gather after the warning — five minutes. */
    static final long GATHER_TICKS = 6000L;
    /** Two minutes per wave. */
    static final long WAVE_TICKS = 2400L;
    /** After this long since the assault began, a last wave still standing means the citadel falls. */
    static final long ASSAULT_TICKS = 14400L;
    /** Sweeps an attacker must hold the heart uncontested to take a citadel in a clan siege. */
    private static final int HOLD_NEED = 60;
    private static final int HEART_RANGE = 4;
    private static final int DEFEND_RANGE = 8;
    static final int HOLD_NEED_FOR_TEST = HOLD_NEED;
    /** site key → sweeps with part of the horde at the heart.
        Cleared when an assault's first wave starts. */
    private static final java.util.Map<String, Integer> OVERRUN = new java.util.HashMap<>();

    // ---- the sweep ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The sweep runs once a second, on the end phase of every 20th server tick whose count
        // leaves remainder 7, so it is spread away from other once-a-second work that uses other
        // remainders.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 7) {
            return;
        }
        if (!SoulConfig.CITADELS_ENABLED.get()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return;
        }
        CitadelData data = CitadelData.get(server);
        long now = server.m_129783_().m_46467_();
        for (Region r : Regions.ALL) {
            Citadels.Site s = Citadels.site(server, r);
            if (s == null) {
                continue;
            }
            CitadelData.Holding h = data.peek(s.key());
            // A holding with y of 0 has no placed citadel to assault; only claimed holdings with a
            // height take part.
            if (h == null || h.y == 0 || !h.claimed()) {
                continue;
            }
            assault(server, dream, data, s, h, now);
        }
        tickClanSieges(server, dream, data);
    }

    /** Owners of this citadel who are online right now. */
    private static List<ServerPlayer> ownersOnline(MinecraftServer server, CitadelData.Holding h) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (Citadels.isOwner(p, h)) {
                out.add(p);
            }
        }
        return out;
    }

    private static void tell(List<ServerPlayer> who, Component msg) {
        for (ServerPlayer p : who) {
            p.m_213846_(msg);
        }
    }

    static void assault(MinecraftServer server, ServerLevel d, CitadelData data,
                        Citadels.Site s, CitadelData.Holding h, long now) {
        // The interval is read before the enabled check, but it is only used once assaults are on.
        // For example, 3 days gives 72000 ticks.
        long interval = SoulConfig.CITADEL_ASSAULT_DAYS.get() * 24000L;
        if (!SoulConfig.CITADEL_ASSAULTS.get()) {
            return; // assaults off — no countdown running either
        }
        // First sighting of a claimed citadel: the clock starts, not the assault.
        if (h.nextAssault == 0L) { h.nextAssault = now + interval; data.m_77762_(); return; }

        if (h.assaultAt == 0L) {
            if (now < h.nextAssault) {
                return; // not yet
            }
            // No owner online to warn: no gathering, wait until one is.
            if (ownersOnline(server, h).isEmpty()) {
                return;
            }
            // assaultAt marks the end of the gathering and the start of the fight, and wave 0
            // means no wave has been spawned yet. GATHER_TICKS / 1200 gives the minutes shown,
            // here 5.
            h.assaultAt = now + GATHER_TICKS;
            h.wave = 0;
            data.m_77762_();
            tell(ownersOnline(server, h), Component.m_237110_(
                    "citadel.shadowslave.siege.gathering", Citadels.name(s), GATHER_TICKS / 1200L)
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (now < h.assaultAt) {
            return;
        }

        BlockPos heart = Citadels.heart(s, h.y);
        boolean live = d.m_143340_(heart);
        // Wave 0 past assaultAt is the moment the fight begins. If the heart is not loaded at that
        // moment, the whole assault is settled by chance instead.
        if (h.wave == 0) {
            if (!live) {
                resolveUnattended(server, d, data, s, h, now);
                return;
            }
            h.wave = 1;
            h.waveStarted = now;
            // The overrun count starts fresh for every assault, so hold time left over from an
            // earlier assault never counts.
            OVERRUN.remove(s.key());
            spawnWave(d, s, h, 1);
            data.m_77762_();
            tell(nearAndOwners(server, d, s, h), Component.m_237110_(
                    "citadel.shadowslave.siege.wave", Citadels.name(s), 1, WAVES)
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        // Once waves are running, an unloaded heart pauses the waves and the overrun count. The
        // clocks still advance, so a timed-out wave may come on the next loaded sweep.
        if (!live) {
            return; // heart unloaded mid-assault: wait until it is loaded again
        }
        List<Mob> horde = horde(d, s, h);
        // This compares squared distances: HEART_RANGE 4 means within 16 squared blocks of the
        // heart.
        boolean atHeart = horde.stream().anyMatch(
                m -> m.m_20183_().m_123331_(heart) <= HEART_RANGE * HEART_RANGE);
        // The count only grows on sweeps with a mob at the heart and never falls during an
        // assault. Thirty such sweeps, about 30 seconds, need not be in a row.
        int over = OVERRUN.merge(s.key(), atHeart ? 1 : 0, Integer::sum);
        if (over >= 30) {
            lose(server, d, data, s, h, now, "citadel.shadowslave.siege.overrun");
            return;
        }
        // Wave cleared or timed out: the next wave, or the outcome after the last one.
        if (horde.isEmpty() || now - h.waveStarted >= WAVE_TICKS) {
            // Only the last wave decides the outcome. Mobs left from earlier waves carry the same
            // tag and count as part of this horde.
            if (h.wave >= WAVES) {
                if (horde.isEmpty()) {
                    win(server, d, data, s, h, now);
                } else if (now - h.assaultAt >= ASSAULT_TICKS) {
                    // The assault ran out of time with the horde still standing
                    lose(server, d, data, s, h, now, "citadel.shadowslave.siege.held_walls");
                }
                // else: the last wave keeps fighting
                return;
            }
            h.wave++;
            h.waveStarted = now;
            spawnWave(d, s, h, h.wave);
            data.m_77762_();
            tell(nearAndOwners(server, d, s, h), Component.m_237110_(
                    "citadel.shadowslave.siege.wave", Citadels.name(s), h.wave, WAVES)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** Online owners plus every player within 128 blocks of the citadel. */
    private static List<ServerPlayer> nearAndOwners(MinecraftServer server, ServerLevel d,
                                                    Citadels.Site s, CitadelData.Holding h) {
        Set<ServerPlayer> out = new HashSet<>(ownersOnline(server, h));
        for (ServerPlayer p : d.m_6907_()) {
            // 16384 is 128 squared, so this reaches players within 128 blocks of the citadel
            // centre at heart height.
            if (p.m_20275_(s.x(), h.y, s.z()) < 16384.0) {
                out.add(p);
            }
        }
        return new ArrayList<>(out);
    }

    /** Living mobs of this citadel's assault around its walls. */
    static List<Mob> horde(ServerLevel d, Citadels.Site s, CitadelData.Holding h) {
        // The search box is the citadel box grown by 48 blocks. Only mobs that are alive and
        // tagged with this site's key count, so a mob that walks farther out drops out of the
        // horde.
        return d.m_6443_(Mob.class, Citadels.box(s, h.y).m_82400_(48.0),
                m -> m.m_6084_() && s.key().equals(m.getPersistentData().m_128461_(SIEGE_TAG)));
    }

    private static List<CreatureDef> pool(CreatureRank rank) {
        List<CreatureDef> out = new ArrayList<>();
        for (CreatureDef d : Creatures.all()) {
            // The pool takes all non-boss creatures of this rank or lower, so higher ranks draw
            // from a larger pool.
            if (d.boss() || d.rank().ordinal() > rank.ordinal()) {
                continue;
            }
            String p = d.entity().m_135815_();
            if (p.equals("lake_lurker") || p.equals("dark_sea_wretch")
                    || p.equals("sunken_sentinel") || p.equals("abyss_crawler")) {
                continue; // water creatures are left out
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(d.entity());
            // f_20510_ is compared as the registry's fallback value for an unknown id.
            if (type == null || type == EntityType.f_20510_) {
                continue; // entity type not registered
            }
            out.add(d);
        }
        // A stable order, so the random draw does not depend on registry order
        out.sort(java.util.Comparator.comparing(d -> d.id().toString()));
        return out;
    }

    /** Spawn one wave on land and send it marching on the heart. Returns how many. */
    static int spawnWave(ServerLevel d, Citadels.Site s, CitadelData.Holding h, int wave) {
        // The comment below is carried out further down, by the rank passed to Creatures.assign,
        // not by the pool.
        CreatureRank rank = Citadels.rank(s.region());
        // On the last wave the first creature is one rank higher.
        List<CreatureDef> options = pool(rank);
        // With no usable creature, the wave is empty and 0 is returned. The wave still counts and
        // can end at once as cleared.
        if (options.isEmpty()) {
            return 0;
        }
        RandomSource r = d.m_213780_();

        int defenders = 0; // non-spectators within 64 blocks scale the wave
        for (ServerPlayer p : d.m_6907_()) {
            // 4096 is 64 squared, and spectators do not scale the wave.
            if (!p.m_5833_() && p.m_20275_(s.x(), h.y, s.z()) < 4096.0) {
                defenders++;
            }
        }
        // For example, rank ordinal 1, wave 3 and four defenders give 5 + 2 + 3 + 3 = 13. The
        // first defender adds nothing, and extra defenders add at most 6.
        int count = 5 + 2 * rank.ordinal() + wave + Math.min(6, Math.max(0, defenders - 1));
        BlockPos heart = Citadels.heart(s, h.y);
        int made = 0;
        for (int i = 0; i < count; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            // Spawns fall on a ring 22 to 32 blocks from the centre, outside the walls, which sit
            // 14 blocks from the centre.
            double dist = 22.0 + r.m_188500_() * 10.0;
            int x = (int) Math.floor(s.x() + Math.cos(a) * dist);
            int z = (int) Math.floor(s.z() + Math.sin(a) * dist);
            // A spawn point far above or below the citadel falls back to a spot
            // 20 blocks north of its centre.
            int y = d.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // More than 12 blocks of height difference moves the spawn to 20 blocks north of the
            // centre, just outside the north wall. That spot is not checked again.
            if (Math.abs(y - h.y) > 12) {
                x = s.x(); z = s.z() - 14 - 6;
                y = d.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            }
            CreatureDef d2 = options.get(r.m_188503_(options.size()));
            // Every id in the pool was checked as registered, so getValue does not return null
            // here.
            Entity e = ForgeRegistries.ENTITY_TYPES.getValue(d2.entity()).m_20615_(d);
            if (!(e instanceof Mob mob)) {
                if (e != null) e.m_146870_();
                // Only mobs can join the siege; anything else is discarded
                continue;
            }
            mob.m_7678_(x + 0.5, y, z + 0.5, r.m_188501_() * 360f, 0f);
            // Only the first mob of the last wave is raised one rank, capped at CORRUPTED.
            Creatures.assign(mob, wave == WAVES && i == 0
                    ? CreatureRank.values()[Math.min(rank.ordinal() + 1, CreatureRank.CORRUPTED.ordinal())]
                    : rank);
            // The site key tag is what horde() matches. The heart position is stored as a packed
            // long so onJoin can set up the march again after a reload.
            mob.getPersistentData().m_128359_(SIEGE_TAG, s.key());
            mob.getPersistentData().m_128356_("shadowslave_siege_heart", heart.m_121878_());
            // m_21530_ makes the mob persistent, so it stays while the siege runs even with no
            // player near.
            mob.m_21530_();
            d.m_7967_(mob);
            made++;
        }
        // A sound at the heart announces the wave.
        d.m_5594_(null, heart, net.minecraft.sounds.SoundEvents.f_12355_.m_203334_(),
                net.minecraft.sounds.SoundSource.HOSTILE, 64F, 0.8F);
        return made;
    }

    // ---- the march ----------------------------------------------------------
    // Siege mobs get their march on the heart whenever they join the level.

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Runs on the server side only. Only pathfinding mobs can take the march goal, and it is
        // added at priority 4 each time the mob joins a level, including after chunk reloads.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof PathfinderMob mob)) {
            return;
        }
        if (!mob.getPersistentData().m_128441_("shadowslave_siege_heart")) {
            return;
        }
        mob.f_21345_.m_25352_(4, new GateBreaks.March(mob,
                BlockPos.m_122022_(mob.getPersistentData().m_128454_("shadowslave_siege_heart"))));
    }

    // ---- outcomes -----------------------------------------------------------


    static void win(MinecraftServer server, ServerLevel d, CitadelData data,
                    Citadels.Site s, CitadelData.Holding h, long now) {
        // end runs first so the next assault is scheduled even if a reward fails.
        end(data, h, now);
        CreatureRank rank = Citadels.rank(s.region());
        // The reward doubles with each rank: 100, 200, 400 and so on. Only owners within 64 blocks
        // receive coins and two shards.
        long coins = 100L << rank.ordinal();
        for (ServerPlayer p : d.m_6907_()) {
            if (p.m_20275_(s.x(), h.y, s.z()) > 4096.0
                    || !Citadels.isOwner(p, h)) {
                continue;
            }
            Wallet.add(p, Currency.COINS, coins);
            Wallet.give(p, new ItemStack(CitadelWorks.shard(rank), 2));
        }
        tell(nearAndOwners(server, d, s, h), Component.m_237110_(
                "citadel.shadowslave.siege.won", Citadels.name(s), Currency.COINS.amount(coins))
                .m_130940_(ChatFormatting.GOLD));
        TalnoLix.LOGGER.info("Shadow Slave: the Citadel of {} held against its assault", s.key());
    }

    /** The assault succeeds: the horde is removed and one upgrade is lost — not the citadel. */
    static void lose(MinecraftServer server, ServerLevel d, CitadelData data,
                     Citadels.Site s, CitadelData.Holding h, long now, String why) {
        end(data, h, now);
        // The horde is removed so that leftover mobs cannot count toward the next assault.
        for (Mob m : horde(d, s, h)) {
            m.m_146870_();
        }
        CitadelWorks.Work lost = loseUpgrade(d, s, h);
        data.m_77762_();
        tell(nearAndOwners(server, d, s, h), Component.m_237110_(why, Citadels.name(s))
                .m_130946_(" ").m_7220_(lost == null
                ? Component.m_237115_("citadel.shadowslave.siege.nothing_lost")
                : Component.m_237110_("citadel.shadowslave.siege.lost",
                Component.m_237115_("citadel.shadowslave.work." + lost.id())))
                .m_130940_(ChatFormatting.RED));
        TalnoLix.LOGGER.info("Shadow Slave: the Citadel of {} fell to its assault and lost {}",
                s.key(), lost);
    }

    /** The assault is over, for good or ill. The clock restarts. */
    private static void end(CitadelData data, CitadelData.Holding h, long now) {
        h.assaultAt = 0L;
        h.wave = 0;
        h.nextAssault = now + SoulConfig.CITADEL_ASSAULT_DAYS.get() * 24000L;
        data.m_77762_();
    }

    /** Heart not loaded when the assault begins: decided by chance, better with guards and walls. */
    static void resolveUnattended(MinecraftServer server, ServerLevel d, CitadelData data,
                                  Citadels.Site s, CitadelData.Holding h, long now) {
        // For example, guards level 2 with walls gives 0.2 + 0.4 + 0.2 = 0.8. The chance is capped
        // at 0.95, so there is always some chance of falling.
        double hold = 0.20 + 0.20 * CitadelWorks.level(h, CitadelWorks.Work.GUARDS)
                + (CitadelWorks.level(h, CitadelWorks.Work.WALLS) > 0 ? 0.20 : 0.0);
        // Holding here skips spawning and rewards and only restarts the clock.
        if (d.m_213780_().m_188500_() < Math.min(0.95, hold)) {
            end(data, h, now);
            tell(ownersOnline(server, h), Component.m_237110_(
                    "citadel.shadowslave.siege.held_alone", Citadels.name(s))
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            lose(server, d, data, s, h, now, "citadel.shadowslave.siege.fell_alone");
        }
    }

    /** Lowers the first built upgrade by one level, removes what it placed, and returns it. */
    @Nullable
    static CitadelWorks.Work loseUpgrade(ServerLevel d, Citadels.Site s, CitadelData.Holding h) {
        // The first upgrade found in this fixed order loses one level, so guards go before
        // waygate, forge and walls.
        for (CitadelWorks.Work w : new CitadelWorks.Work[]{
                CitadelWorks.Work.GUARDS, CitadelWorks.Work.WAYGATE,
                CitadelWorks.Work.FORGE, CitadelWorks.Work.WALLS}) {
            int lv = CitadelWorks.level(h, w);
            if (lv <= 0) {
                continue;
            }
            // A level that reaches 0 is removed from the map rather than stored as 0.
            if (lv - 1 <= 0) {
                h.upgrades.remove(w.id());
            } else {
                h.upgrades.put(w.id(), lv - 1);
            }
            switch (w) {
                case GUARDS -> Garrisons.setCitadelPost(d.m_7654_(),
                        CitadelWorks.postSpot(s, h.y), lv - 1);
                case WAYGATE -> d.m_7731_(CitadelWorks.waygateSpot(s, h.y),
                        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                case FORGE -> d.m_7731_(CitadelWorks.forgeSpot(s, h.y),
                        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                case WALLS -> breach(d, s, h.y);
            }
            return w;
        }
        return null;
    }

    /** Knocks twelve gaps into the upper part of the walls. */
    private static void breach(ServerLevel d, Citadels.Site s, int y) {
        RandomSource r = d.m_213780_();
        for (int i = 0; i < 12; i++) {
            // along runs from -11 to 11. The sides are north and south (z ±14) or west and east (x
            // ±14).
            int along = r.m_188503_(23) - 11;
            int side = r.m_188503_(4);
            int dx = side < 2 ? along : (side == 2 ? -14 : 14);
            int dz = side < 2 ? (side == 0 ? -14 : 14) : along;
            // Each gap clears from 3, 4 or 5 up to 6 blocks above the base.
            for (int yy = 3 + r.m_188503_(3); yy <= 6; yy++) {
                d.m_7731_(new BlockPos(s.x() + dx, y + yy, s.z() + dz),
                        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    // =====================================================================
    // =      CLAN SIEGES - one side challenges another's citadel           =
    // =====================================================================

    static final class ClanSiege {
        final String citadel;
        final String attackerType, attackerId, attackerName;
        final java.util.Set<UUID> attackers = new HashSet<>();
        final java.util.Set<UUID> defenders = new HashSet<>();
        long startsAt, endsAt;
        int held;
        boolean accepted;
        final long askedAt;
        ClanSiege(String citadel, String type, String id, String name, long now) {
            this.citadel = citadel; attackerType = type; attackerId = id;
            attackerName = name; askedAt = now;
        }
    }

    static final java.util.Map<String, ClanSiege> SIEGES = new HashMap<>();
    static final long CHALLENGE_TICKS = 2400L;    // two minutes to answer
    static final long COUNTDOWN_TICKS = 2400L;    // after acceptance: prepare
    static final long CLAN_SIEGE_TICKS = 12000L;  // ten minutes to force the gate

    public static boolean foes(@Nullable MinecraftServer server, UUID a, UUID b) {
        if (server == null || SIEGES.isEmpty()) {
            return false;
        }
        long now = server.m_129783_().m_46467_();
        for (ClanSiege c : SIEGES.values()) {
            // Foes only count after acceptance and once the countdown has ended.
            if (!c.accepted || now < c.startsAt) {
                continue; // not accepted or not started yet
            }
            boolean opposite = (c.attackers.contains(a) && c.defenders.contains(b))
                    || (c.defenders.contains(a) && c.attackers.contains(b));
            // Both must be within the besieged citadel
            if (opposite && inside(server, c, a) && inside(server, c, b)) {
                return true;
            }
        }
        return false;
    }

    /** In the dream realm, within this citadel's bounds. */
    private static boolean inside(MinecraftServer server, ClanSiege c, UUID who) {
        ServerPlayer p = server.m_6846_().m_11259_(who);
        if (p == null || p.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return false;
        }
        Citadels.Site s = siteByKey(server, c.citadel);
        CitadelData.Holding h = s == null ? null
                : CitadelData.get(server).of(s.key());
        return s != null && h != null && Citadels.box(s, h.y)
                .m_82400_(CitadelSieges.HEART_RANGE).m_82390_(p.m_20182_());
    }

    /** The Site for a key. */
    @Nullable
    static Citadels.Site siteByKey(MinecraftServer server, String key) {
        for (Region r : Regions.ALL) {
            Citadels.Site s = Citadels.site(server, r);
            if (s != null && s.key().equals(key)) {
                return s;
            }
        }
        return null;
    }

    /** Your side in a clan war: your clan if you have one, else your group, else you alone. */
    @Nullable
    static String[] sideOf(ServerPlayer sp) {
        SoulData soul = SoulDataHelper.get(sp).orElse(null);
        net.minecraft.resources.ResourceLocation clan =
                soul == null ? null : ClanPerks.clanOf(soul);
        if (clan != null) {
            return new String[]{"clan", clan.toString(), clan.toString()};
        }
        Parties.Party party = Parties.of(sp.m_20148_());
        UUID leader = party != null ? party.leader() : sp.m_20148_();
        // A party led by an offline player falls back to this player's own name as the side name.
        ServerPlayer l = sp.f_8924_.m_6846_().m_11259_(leader);
        return new String[]{"group", leader.toString(),
                l != null ? l.m_36316_().getName() : sp.m_36316_().getName()};
    }

    // ---- challenging, accepting ------------------------------------------------

    static int challenge(ServerPlayer sp, String key) {
        if (!SoulConfig.CITADEL_CLAN_SIEGES.get()) {
            return fail(sp, "citadel.shadowslave.clan_siege.off");
        }
        Citadels.Site s = siteByKey(sp.f_8924_, key);
        CitadelData data = CitadelData.get(sp.f_8924_);
        CitadelData.Holding h = s == null ? null : data.peek(s.key());
        if (h == null || !h.claimed()) {
            return fail(sp, "citadel.shadowslave.clan_siege.unheld");
        }
        if (Citadels.isOwner(sp, h)) {
            return fail(sp, "citadel.shadowslave.clan_siege.own");
        }
        // Only a current owner of some citadel may challenge.
        boolean holdsOne = data.holdings.values().stream().anyMatch(x -> Citadels.isOwner(sp, x));
        if (!holdsOne) {
            return fail(sp, "citadel.shadowslave.clan_siege.no_citadel");
        }
        if (SIEGES.containsKey(key) || h.assaultAt != 0L) {
            return fail(sp, "citadel.shadowslave.clan_siege.busy");
        }
        // A side already at the per-owner limit cannot challenge for another citadel.
        String[] side = sideOf(sp);
        // Holdings already owned by this side are counted against the per-owner limit.
        long held = data.holdings.values().stream()
                .filter(x -> x.ownerType.equals(side[0]) && x.ownerId.equals(side[1])).count();
        if (held >= SoulConfig.CITADEL_MAX_PER_OWNER.get()) {
            return fail(sp, "citadel.shadowslave.clan_siege.too_many");
        }

        long now = sp.f_8924_.m_129783_().m_46467_();
        ClanSiege c = new ClanSiege(key, side[0], side[1], side[2], now);
        c.attackers.add(sp.m_20148_());
        // The siege is stored before owners are checked, so it is removed again right below when
        // no owner is online to ask.
        SIEGES.put(key, c);

        Component who = sp.m_5446_();
        net.minecraft.network.chat.MutableComponent ask = Component.m_237110_(
                "citadel.shadowslave.clan_siege.asked", who, Citadels.name(s))
                .m_130940_(ChatFormatting.RED).m_130946_(" ")
                .m_7220_(Component.m_237115_("citadel.shadowslave.clan_siege.accept")
                        .m_130938_(st -> st.m_131140_(ChatFormatting.GREEN)
                                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                        "/citadel accept " + key))));
        List<ServerPlayer> owners = ownersOnline(sp.f_8924_, h);
        if (owners.isEmpty()) {
            SIEGES.remove(key);
            return fail(sp, "citadel.shadowslave.clan_siege.nobody");
        }
        tell(owners, ask); // two minutes to answer it
        sp.m_213846_(Component.m_237110_("citadel.shadowslave.clan_siege.sent",
                Citadels.name(s), CHALLENGE_TICKS / 1200L).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    static int accept(ServerPlayer sp, String key) {
        ClanSiege c = SIEGES.get(key);
        Citadels.Site s = siteByKey(sp.f_8924_, key);
        CitadelData.Holding h = s == null ? null : CitadelData.get(sp.f_8924_).peek(key);
        // Only an owner can accept, and only once. A challenge whose two minutes have passed is
        // removed on the sweep, so it can no longer be accepted.
        if (c == null || c.accepted || h == null || !Citadels.isOwner(sp, h)) {
            return fail(sp, "citadel.shadowslave.clan_siege.none");
        }
        long now = sp.f_8924_.m_129783_().m_46467_();
        c.accepted = true;
        c.startsAt = now + COUNTDOWN_TICKS;
        c.endsAt = c.startsAt + CLAN_SIEGE_TICKS;
        Component msg = Component.m_237110_("citadel.shadowslave.clan_siege.on",
                Citadels.name(s), c.attackerName, COUNTDOWN_TICKS / 1200L,
                CLAN_SIEGE_TICKS / 1200L).m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            p.m_213846_(msg); // announced to everyone online
        }
        return 1;
    }

    private static int fail(ServerPlayer sp, String key) {
        sp.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
        return 0;
    }

    // ---- the war --------------------------------------------------------

    private static void tickClanSieges(MinecraftServer server, ServerLevel d, CitadelData data) {
        if (SIEGES.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // A copy is iterated because entries are removed inside the loop.
        for (ClanSiege c : new ArrayList<>(SIEGES.values())) {
            Citadels.Site s = siteByKey(server, c.citadel);
            CitadelData.Holding h = s == null ? null : data.peek(c.citadel);
            if (s == null || h == null || !h.claimed()) {
                SIEGES.remove(c.citadel); // the citadel is gone or no longer claimed
                continue;
            }
            if (!c.accepted) {
                // Before acceptance, the challenge expires once more than CHALLENGE_TICKS have
                // passed since it was asked.
                if (now - c.askedAt > CHALLENGE_TICKS) {
                    SIEGES.remove(c.citadel); // the challenge was not answered in time
                }
                continue;
            }
            // Enlist online players of either side.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                String[] side = sideOf(p);
                // A player on the attacking side is never enlisted as a defender, even if they are
                // also an owner. Players are enlisted for good, even after they log off.
                if (side[0].equals(c.attackerType) && side[1].equals(c.attackerId)) {
                    c.attackers.add(p.m_20148_());
                } else if (Citadels.isOwner(p, h)) {
                    c.defenders.add(p.m_20148_());
                }
            }
            if (now < c.startsAt) {
                continue;
            }
            BlockPos heart = Citadels.heart(s, h.y);
            boolean attackerAt = false, defenderNear = false;
            for (ServerPlayer p : d.m_6907_()) {
                if (!p.m_6084_() || p.m_5833_()) {
                    continue;
                }
                // Attackers must stand at the heart; a defender close by contests it
                if (c.attackers.contains(p.m_20148_()) && p.m_20183_().m_123331_(heart) <= HEART_RANGE * HEART_RANGE) {
                    attackerAt = true;
                }
                // DEFEND_RANGE 8 against HEART_RANGE 4, both squared: a defender anywhere within 8
                // blocks contests the heart.
                if (c.defenders.contains(p.m_20148_()) && p.m_20183_().m_123331_(heart) <= DEFEND_RANGE * DEFEND_RANGE) {
                    defenderNear = true;
                }
            }
            if (attackerAt && !defenderNear) {
                // Sweeps come once a second, so HOLD_NEED of 60 means a minute of uncontested
                // hold. The count is never reset when the heart is contested.
                c.held++;
            }
            // A hold reached after endsAt still wins if it is reached on the same sweep, because
            // it is checked first.
            if (c.held >= HOLD_NEED) {
                // The attackers take the citadel.
                SIEGES.remove(c.citadel);
                // The old owner's works are handled before ownership moves, and the guard upgrade
                // is dropped afterwards.
                CitadelWorks.lose(server, s, h);
                h.ownerType = c.attackerType;
                h.ownerId = c.attackerId;
                h.ownerName = c.attackerName;
                h.members.clear();
                // A group owns through its party members; a clan has no member list here
                if (c.attackerType.equals("group")) {
                    Parties.Party party = Parties.of(UUID.fromString(c.attackerId));
                    if (party != null) {
                        h.members.addAll(party.members());
                    } else {
                        // With no party, the side id is the player's own UUID, so that player is
                        // the only member.
                        h.members.add(UUID.fromString(c.attackerId));
                    }
                }
                h.claimedAt = now;
                h.upgrades.remove(CitadelWorks.Work.GUARDS.id());
                data.m_77762_();
                Component msg = Component.m_237110_("citadel.shadowslave.clan_siege.taken",
                        Citadels.name(s), Citadels.owner(h)).m_130940_(ChatFormatting.GOLD);
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    p.m_213846_(msg);
                }
            } else if (now >= c.endsAt) {
                SIEGES.remove(c.citadel); // the attackers failed — the citadel stays with its owner
                Component msg = Component.m_237110_("citadel.shadowslave.clan_siege.held",
                        Citadels.name(s), Citadels.owner(h)).m_130940_(ChatFormatting.GOLD);
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    p.m_213846_(msg);
                }
            }
        }
    }

    /** A lethal blow between clan-siege foes does not kill: the victim is healed,
        extinguished and sent outside the citadel. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingDamageEvent event) {
        if (SIEGES.isEmpty() || !(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Only hits that would kill are handled. Equal damage to health counts as lethal.
        if (event.getAmount() < sp.m_21223_()) {
            return; // non-lethal hits pass through
        }
        UUID attacker = com.talnolix.duel.PvpGuard.attackerOf(event.getSource());
        if (attacker == null || !foes(sp.f_8924_, attacker, sp.m_20148_())) {
            return;
        }
        // The first siege the victim is listed in sets where they are sent: 24 blocks north of the
        // centre, outside the north wall, placed on the top surface.
        for (ClanSiege c : SIEGES.values()) {
            if (!c.attackers.contains(sp.m_20148_()) && !c.defenders.contains(sp.m_20148_())) {
                continue;
            }
            Citadels.Site s = siteByKey(sp.f_8924_, c.citadel);
            if (s == null) {
                continue;
            }
            CitadelData.Holding h = CitadelData.get(sp.f_8924_).of(s.key());
            // Cancelling the event stops the damage, and health is then set to full.
            event.setCanceled(true);
            sp.m_21153_(sp.m_21233_());
            sp.m_20095_();
            Vec3 out = new Vec3(s.x() + 0.5, h.y, s.z() - 14 - 10 + 0.5);
            sp.m_8999_(sp.m_284548_(), out.f_82479_,
                    sp.m_284548_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types
                            .MOTION_BLOCKING_NO_LEAVES, (int) out.f_82479_, (int) out.f_82481_),
                    out.f_82481_, 0f, 0f);
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.clan_siege.fallen")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
    }

    // ---- commands -------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("citadel")
                .then(Commands.m_82127_("challenge")
                        .then(Commands.m_82129_("citadel", StringArgumentType.word())
                                .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "citadel")))))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("citadel", StringArgumentType.word())
                                .executes(ctx -> accept(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "citadel"))))));

        // Admin: make a citadel's assault due now.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("siege")
                        .then(Commands.m_82129_("citadel", StringArgumentType.word())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    String key = StringArgumentType.getString(ctx, "citadel");
                                    Citadels.Site s = siteByKey(server, key);
                                    CitadelData data = CitadelData.get(server);
                                    CitadelData.Holding h = s == null ? null : data.peek(key);
                                    if (h == null || !h.claimed()) {
                                        ctx.getSource().m_81352_(Component.m_237115_(
                                                "citadel.shadowslave.clan_siege.unheld"));
                                        return 0;
                                    }
                                    // The gathering begins on the next sweep.
                                    h.nextAssault = server.m_129783_().m_46467_();
                                    h.assaultAt = 0L;
                                    data.m_77762_();
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                            "commands.shadowslave.siege.due", Citadels.name(s)), true);
                                    return 1;
                                }))));
    }
}
