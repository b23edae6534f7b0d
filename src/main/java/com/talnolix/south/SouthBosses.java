/*
 * Keeps three fixed boss lairs in the level returned by SouthernQuadrant.level. On each run of the
 * server tick, it builds a lair once a player comes within 128 blocks, raises the boss when a
 * player is within 40 blocks and the cooldown has passed, and keeps a bar for each living boss.
 * Progress per lair is kept in the campaign's bosses compound under built_, y_, slain_ and fell_
 * keys, reached through state. BARS lives only in memory and is shared by the tick, bar and
 * onDeath. A death marks the lair slain, starts the return timer and announces the kill.
 */
package com.talnolix.south;

import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.registry.ModEntities;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The south's three bosses: their lairs, raising them when a player comes
 * close, their boss bars, and what happens when one falls.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SouthBosses {

    /** Twenty minutes, in ticks, before a fallen boss may rise again. */
    static final long RETURNS_AFTER = 24_000;

    /** Each boss, where its lair stands, and the colour of its bar. */
    public enum Lair {
        /**
         * Each lair stands at a fixed x and z, while its y is found when the lair is built; the
         * type supplier is resolved only when called, so the registry entry is read at use rather
         * than when the enum loads.
         */
        CARRION_QUEEN  ("carrion_queen",  20, 380, () -> ModEntities.CARRION_QUEEN.get(),  BossEvent.BossBarColor.WHITE),
        FROZEN_GENERAL ("frozen_general",  10, 800,  () -> ModEntities.FROZEN_GENERAL.get(), BossEvent.BossBarColor.BLUE),
        SOUTHERN_TITAN ("southern_titan",   0, 1300,   () -> ModEntities.SOUTHERN_TITAN.get(),  BossEvent.BossBarColor.PURPLE);

        public final String id;
        public final int x, z;
        final Supplier<EntityType<SouthMob>> type;
        final BossEvent.BossBarColor color;

        Lair(String id, int x, int z, Supplier<EntityType<SouthMob>> type, BossEvent.BossBarColor color) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.type = type;
            this.color = color;
        }

        public Component title() {
            return Component.m_237115_("entity.shadowslave." + id);
        }

        @org.jetbrains.annotations.Nullable
        static Lair of(SouthMob m) {
            for (Lair l : values()) {
                if (m.m_6095_() == l.type.get()) return l;
            }
            return null;
        }
    }

    /**
     * Boss bars keyed by the boss's UUID. Entries are added by bar and removed by the tick sweep
     * or onDeath, and none of them outlives the server.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    private SouthBosses() {
    }

    /**
     * Creates the bosses sub-compound the first time it is asked for, so callers can read and
     * write lair keys without checking; every writer here calls Campaign.dirty afterwards.
     */
    static CompoundTag state(MinecraftServer server) {
        CompoundTag c = Campaign.state(server);
        if (!c.m_128441_("bosses")) c.m_128365_("bosses", new CompoundTag());
        return c.m_128469_("bosses");
    }

    // -- Where they stand, and whether they stand ---------------------------

    public static BlockPos lairPos(MinecraftServer server, Lair l) {
        // A stored 0 counts as not yet built and falls back to height 70; build writes the real
        // floor height here.
        int y = state(server).m_128451_("y_" + l.id);
        return new BlockPos(l.x, y == 0 ? 70 : y, l.z);
    }

    public static boolean slain(MinecraftServer server, Lair l) {
        return state(server).m_128471_("slain_" + l.id);
    }

    /** The living one, if any. */
    @org.jetbrains.annotations.Nullable
    public static SouthMob alive(ServerLevel s, Lair l) {
        // Scans every entity in the level and returns the first living one of this lair's type;
        // mobs tagged shadowslave.south_called are skipped, since they are not lair bosses.
        for (Entity e : s.m_8583_()) {
            if (e instanceof SouthMob m && m.m_6084_() && m.m_6095_() == l.type.get()
                    && !m.m_19880_().contains("shadowslave.south_called")) return m;
        }
        return null;
    }

    // -- Building the lair ---------------------------------------------------

    /** Flatten a round pad, clear the space above it and dress it for the boss. Loads the chunks first. */
    static void build(ServerLevel s, Lair l) {
        MinecraftServer server = s.m_7654_();
        // Chunks within 24 blocks of the centre are loaded before any block is written. For
        // CARRION_QUEEN (20, 380) that is chunk x from (20-24)>>4 = -1 to 44>>4 = 2, and chunk z
        // from 356>>4 = 22 to 404>>4 = 25.
        for (int cx = (l.x - 24) >> 4; cx <= (l.x + 24) >> 4; cx++) {
            for (int cz = (l.z - 24) >> 4; cz <= (l.z + 24) >> 4; cz++) s.m_6325_(cx, cz);
        }
        // The floor goes on the higher of the heightmap and the level's m_5736_ value plus one, so
        // the pad is never set below that level. The floor layer itself is f, one below y.
        int y = Math.max(s.m_5736_() + 1, s.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, l.x, l.z));
        int f = y - 1;
        int flags = 18;
        RandomSource r = s.f_46441_;
        // The pad is a disc: a column is kept only when dx² + dz² ≤ rad², so with rad 16 the
        // offset (12, 11) is in (265 > 256 is false only below 257, so 144+121 = 265 is out) and
        // (12, 10) at 244 is in.
        int rad = l == Lair.SOUTHERN_TITAN ? 22 : 16;
        for (int dx = -rad; dx <= rad; dx++) {
            for (int dz = -rad; dz <= rad; dz++) {
                if (dx * dx + dz * dz > rad * rad) continue;
                BlockPos p = new BlockPos(l.x + dx, f, l.z + dz);
                // In the five layers under the floor, a block is filled only where one of the two
                // tests on what is there passes, so the pad does not hang over a gap.
                for (int yy = f - 5; yy < f; yy++) {
                    if (s.m_8055_(new BlockPos(p.m_123341_(), yy, p.m_123343_())).m_60795_()
                            || !s.m_6425_(new BlockPos(p.m_123341_(), yy, p.m_123343_())).m_76178_()) {
                        s.m_7731_(new BlockPos(p.m_123341_(), yy, p.m_123343_()), Blocks.f_50354_.m_49966_(), flags);
                    }
                }
                s.m_7731_(p, (r.m_188503_(4) == 0 ? Blocks.f_50568_ : Blocks.f_50354_).m_49966_(), flags);
                // Twelve layers above the floor are set to one block, clearing room for the boss
                // and its dressing.
                for (int yy = y; yy < y + 12; yy++) {
                    s.m_7731_(new BlockPos(p.m_123341_(), yy, p.m_123343_()), Blocks.f_50016_.m_49966_(), flags);
                }
            }
        }
        switch (l) {
            case CARRION_QUEEN -> {
                // Forty random blocks strewn across the floor.
                for (int i = 0; i < 40; i++) {
                    int dx = r.m_188503_(25) - 12;
                    int dz = r.m_188503_(25) - 12;
                    s.m_7731_(new BlockPos(l.x + dx, y, l.z + dz),
                            (r.m_188499_() ? Blocks.f_50453_ : Blocks.f_50127_).m_49966_(), flags);
                }
            }
            case FROZEN_GENERAL -> {
                // Up to nine pillars kept clear of the centre, and a short row in front.
                for (int i = 0; i < 9; i++) {
                    int dx = r.m_188503_(29) - 14;
                    int dz = r.m_188503_(29) - 14;
                    if (Math.abs(dx) < 5 && Math.abs(dz) < 5) continue;
                    int h = 3 + r.m_188503_(8);
                    // Each pillar is a 3×3 block of columns whose height drops by (a+b)%3. With h
                    // = 7, column (0,0) is 7 tall, (1,0) is 6, (1,1) is 5 and (2,1) is back to 7,
                    // which gives a ragged top.
                    for (int a = 0; a < 3; a++) {
                        for (int b = 0; b < 3; b++) {
                            for (int yy = 0; yy < h - (a + b) % 3; yy++) {
                                s.m_7731_(new BlockPos(l.x + dx + a, y + yy, l.z + dz + b),
                                        (r.m_188503_(5) == 0 ? Blocks.f_50224_ : Blocks.f_50222_).m_49966_(), flags);
                            }
                        }
                    }
                }
                // Five blocks from x-2 to x+2, six blocks toward negative z from the centre.
                for (int dx = -2; dx <= 2; dx++) {
                    s.m_7731_(new BlockPos(l.x + dx, y, l.z - 6), Blocks.f_50183_.m_49966_(), flags);
                }
            }
            case SOUTHERN_TITAN -> {
                // An upright ring with gaps behind the lair, and a scatter on the floor.
                for (int a = 0; a < 48; a++) {
                    // Skips a = 3, 10, 17, 24, 31, 38 and 45, leaving seven gaps in the 48 steps.
                    if (a % 7 == 3) continue;
                    double ang = a * Math.PI * 2 / 48;
                    int dx = (int) Math.round(Math.cos(ang) * 9);
                    // The radius is 9 in x and y, lifted by 9 so the ring runs from the floor (dy
                    // 0) to dy 18. All of it lies in the plane twelve blocks toward positive z.
                    int dy = (int) Math.round(Math.sin(ang) * 9) + 9;
                    s.m_7731_(new BlockPos(l.x + dx, y + dy, l.z + 12),
                            (a % 3 == 0 ? Blocks.f_50723_ : Blocks.f_50080_).m_49966_(), flags);
                }
                for (int i = 0; i < 30; i++) {
                    s.m_7731_(new BlockPos(l.x + r.m_188503_(31) - 15, y, l.z + r.m_188503_(31) - 15),
                            Blocks.f_50080_.m_49966_(), flags);
                }
            }
        }
        // The built flag and floor height are written only after all blocks are placed; lairPos
        // then reads this y.
        CompoundTag st = state(server);
        st.m_128379_("built_" + l.id, true);
        st.m_128405_("y_" + l.id, y);
        Campaign.dirty(server);
        TalnoLix.LOGGER.info("Shadow Slave: built the south's {} lair at {} {} {}", l.id, l.x, y, l.z);
    }

    // -- Raising and patrolling ---------------------------------------------

    /** Spawn one now. */
    @org.jetbrains.annotations.Nullable
    public static SouthMob raise(ServerLevel s, Lair l) {
        // Health is set after the mob is added to the level. The player count is at least 1, so
        // the multiplier is 1 + 0.5 per extra player: a kind health of 400 with three players
        // gives 400 × 2 = 800, unless HealthCap.cap() is lower.
        SouthMob m = l.type.get().m_20615_(s);
        if (m == null) return null;
        BlockPos at = lairPos(s.m_7654_(), l);
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, s.f_46441_.m_188501_() * 360, 0);
        m.m_21530_();
        m.m_20049_("shadowslave_south_mob");
        m.m_6593_(l.title().m_6881_().m_130940_(ChatFormatting.AQUA));
        m.m_20340_(true);
        s.m_7967_(m);
        // Scale health with the players nearby, never past the cap.
        int players = Math.max(1, s.m_45976_(ServerPlayer.class, m.m_20191_().m_82400_(48)).size());
        AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(Math.min(HealthCap.cap(), m.kind().health * (1 + 0.5 * (players - 1))));
        // The mob starts at its new maximum, because the attribute change raises the cap but not
        // the current health.
        m.m_21153_(m.m_21233_());
        s.m_5594_(null, at, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.6F);
        Component msg = Component.m_237110_("south.shadowslave.boss_rises", l.title()).m_130940_(ChatFormatting.AQUA);
        for (ServerPlayer p : s.m_6907_()) {
            // Only players within 96 blocks are told; the comparison uses squared distance.
            if (p.m_20280_(m) < 96 * 96.0) p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the {} rose in the south for {} player(s)", l.id, players);
        return m;
    }

    static boolean due(MinecraftServer server, Lair l) {
        long fell = state(server).m_128454_("fell_" + l.id);
        // A fell value of 0 means the boss has never fallen. Otherwise, a boss that fell at tick
        // 100000 is due again from 124000.
        return fell == 0 || server.m_129783_().m_46467_() - fell >= RETURNS_AFTER;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Does the work once every twenty ticks, when the counter modulo 20 equals 9.
        if (event.getServer().m_129921_() % 20 != 9) return;
        MinecraftServer server = event.getServer();
        ServerLevel s = SouthernQuadrant.level(server);
        if (s == null) return;
        if (s.m_6907_().isEmpty()) {
            // No one in the south: drop every boss bar.
            if (!BARS.isEmpty()) {
                BARS.values().forEach(ServerBossEvent::m_7706_);
                BARS.clear();
            }
            return;
        }
        CompoundTag st = state(server);
        // When two living bosses share a lair type, the one found later in the scan replaces the
        // earlier one, so each lair tracks at most one.
        Map<Lair, SouthMob> living = new EnumMap<>(Lair.class);
        for (Entity e : s.m_8583_()) {
            if (e instanceof SouthMob m && m.m_6084_() && m.kind().boss
                    && !m.m_19880_().contains("shadowslave.south_called")) {
                Lair l = Lair.of(m);
                if (l != null) living.put(l, m);
            }
        }
        for (Lair l : Lair.values()) {
            boolean near = false;
            boolean close = false;
            for (ServerPlayer p : s.m_6907_()) {
                double d = p.m_20275_(l.x + 0.5, p.m_20186_(), l.z + 0.5);
                if (d < 128 * 128.0) near = true;
                // Raising needs a player within 40 blocks who passes both player checks, while
                // building only needs one within 128 blocks.
                if (d < 40 * 40.0 && !p.m_5833_() && !p.m_7500_()) close = true;
            }
            // Building comes before raising in the same pass, so the first boss rises at the
            // stored floor height rather than the default of 70.
            if (near && !st.m_128471_("built_" + l.id)) build(s, l);
            SouthMob m = living.get(l);
            if (m == null && close && due(server, l)) m = raise(s, l);
            if (m != null) {
                bar(s, m, l);
                // Remember when a player was last within 64 blocks; after a
                // minute with no one near, the boss is discarded.
                if (s.m_45930_(m, 64) != null) {
                    m.getPersistentData().m_128356_("shadowslave_south_seen", server.m_129783_().m_46467_());
                } else if (server.m_129783_().m_46467_() - m.getPersistentData()
                        .m_128454_("shadowslave_south_seen") > 1200) {
                    m.m_146870_();
                }
            }
        }
        // Ends and drops each bar whose boss is no longer found alive in this level, including
        // bosses discarded above.
        BARS.entrySet().removeIf(en -> {
            Entity e = s.m_8791_(en.getKey());
            if (e != null && e.m_6084_()) return false;
            en.getValue().m_7706_();
            return true;
        });
    }

    static void bar(ServerLevel s, SouthMob m, Lair l) {
        // The bar is made on first sight of the boss and reused afterwards. Its progress is health
        // over maximum, for example 300 of 800 gives 0.375.
        ServerBossEvent bar = BARS.computeIfAbsent(m.m_20148_(),
                u -> new ServerBossEvent(l.title(), l.color, BossEvent.BossBarOverlay.NOTCHED_10));
        bar.m_142711_(m.m_21223_() / m.m_21233_());
        for (ServerPlayer p : s.m_6907_()) {
            // Players within 48 blocks get the bar, and farther ones lose it, so walking away
            // hides it.
            if (p.m_20280_(m) < 48 * 48.0) bar.m_6543_(p);
            else bar.m_6539_(p);
        }
    }

    // -- Death ---------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side deaths of lair bosses count; the south_called copies and non-boss kinds
        // are ignored.
        if (!(event.getEntity() instanceof SouthMob m) || m.m_9236_().m_5776_()
                || m.m_19880_().contains("shadowslave.south_called") || !m.kind().boss) return;
        Lair l = Lair.of(m);
        MinecraftServer server = m.m_20194_();
        if (l == null || server == null) return;
        CompoundTag st = state(server);
        // first is read before the slain flag is set, so only the first kill of each lair is
        // broadcast to every player, while later kills reach only players for whom
        // SouthernQuadrant.in is true.
        boolean first = !st.m_128471_("slain_" + l.id);
        st.m_128379_("slain_" + l.id, true);
        // Records the kill time that due compares against to hold the boss back for RETURNS_AFTER
        // ticks.
        st.m_128356_("fell_" + l.id, server.m_129783_().m_46467_());
        Campaign.dirty(server);
        Component msg = Component.m_237110_(first ? "south.shadowslave.boss_slain_first" : "south.shadowslave.boss_slain",
                l.title()).m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (first || SouthernQuadrant.in(p)) p.m_213846_(msg);
        }
        if (m.m_9236_() instanceof ServerLevel sl) {
            for (ServerPlayer p : sl.m_6907_()) {
                if (p.m_20280_(m) < 48 * 48.0) SouthernQuadrant.story(p, l.id);
            }
        }
        // The bar is ended here at once rather than waiting for the next tick's sweep.
        ServerBossEvent bar = BARS.remove(m.m_20148_());
        if (bar != null) bar.m_7706_();
        TalnoLix.LOGGER.info("Shadow Slave: the {} fell", l.id);
    }
}
