package com.talnolix.nightmare.second;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.registry.ModBlocks;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Tier 3 and tier 4 nightmare gates in the overworld. Each slot's gate is aimed at a distance between
 * the configured minimum and maximum from spawn, derived from the world seed, and is only grown once
 * the chunk at its aim is loaded.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class OverworldGates {

    public static final ResourceLocation ID = TalnoLix.id("overworld");

    /** Within this, a player is hinted towards the gate. */
    private static final int HINT_RANGE = 64;
    /** Within this, the gate's guardians are summoned. */
    private static final int GUARD_RANGE = 24;
    /** A slot is tried at most this many times, then it stays empty until it is consumed. */
    private static final int MAX_ATTEMPTS = 64;

    private static final String CALL_KEY = "shadowslave_gate_call";

    private static final List<ResourceLocation> GUARDIANS = List.of(
                    TalnoLix.id("shadow_stalker"), TalnoLix.id("frozen_dead"),
                    TalnoLix.id("starving_hound"), TalnoLix.id("barrow_wight"),
                    TalnoLix.id("fallen_devil"));

    // ===== persistent state =================================================

    static final class Data extends SavedData {

        private static final String NAME = "shadowslave_overworld_gates";

        /** key "tier#index" */
        final Map<String, NightmareSeeds.Slot> slots = new HashMap<>();

        static Data get(final ServerLevel overworld) {
            return overworld.m_8895_().m_164861_(Data::load, Data::new, NAME);
        }

        NightmareSeeds.Slot slot(final int tier, final int index) {
            return slots.computeIfAbsent(tier + "#" + index, k -> new NightmareSeeds.Slot());
        }

        private static Data load(final CompoundTag tag) {
            final Data d = new Data();
            final CompoundTag s = tag.m_128469_("slots");
            for (String k : s.m_128431_())
                d.slots.put(k, NightmareSeeds.Slot.load(s.m_128469_(k)));
            return d;
        }

        @Override
        public CompoundTag m_7176_(final CompoundTag tag) {
            final CompoundTag s = new CompoundTag();
            slots.forEach((k, v) -> s.m_128365_(k, v.save()));
            tag.m_128365_("slots", s);
            return tag;
        }
    }

    /**
     * A tier other than 3 or 4 has no overworld gates, so every loop over count(tier) for it is
     * empty.
     */
    static int count(final int tier) {
        return tier == 3 ? DreamConfig.OW_GATES_T3.get() : tier == 4 ? DreamConfig.OW_GATES_T4.get() : 0;
    }

    // ===== service ==========================================================

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!DreamConfig.SN_ENABLED.get() || !DreamConfig.OW_GATES.get()) return;
        final MinecraftServer server = event.getServer();
        final ServerLevel overworld = server.m_129783_();
        if (overworld.m_6907_().isEmpty()) return; // no one in the overworld to grow or call gates for

        // The three jobs run on different cadences of the server tick counter: growth every 100
        // ticks, hints and guardians every 40, calls every 200. A tick divisible by several of
        // them runs each of those jobs.
        final int t = server.m_129921_();
        if (t % 100 == 0) grow(overworld);

        if (t % 40 == 0)
            for (ServerPlayer sp : overworld.m_6907_())
                nearby(sp, overworld);

        if (t % 200 == 0)
            for (ServerPlayer sp : overworld.m_6907_())
                call(sp, overworld);
    }

    // ===== placement ========================================================

    /**
     * Where a slot's gate is aimed, derived from the world seed, the slot, its generation and its
     * attempt count.
     */
    static BlockPos intended(final ServerLevel overworld, final int tier, final int index,
                             final NightmareSeeds.Slot slot) {
        // The hash inputs fix the aim: the same seed, tier, index, generation and attempt always
        // give the same spot, so raising attempt or generation is the only way to move it. tier *
        // 1000 + index keeps slots apart only while index stays below 1000.
        final long h = RegionBuilder.hash(overworld.m_7328_() ^ 0x6a7e6a7eL, tier * 1000 + index,
                slot.generation * 97 + slot.attempt, 0xE6A7E);
        final int min = DreamConfig.OW_MIN_DISTANCE.get();
        // max is forced at least 16 above min so that the modulus below is never zero or negative,
        // even when the configured maximum is below the minimum.
        final int max = Math.max(min + 16, DreamConfig.OW_MAX_DISTANCE.get());
        // The angle takes one of 3600 steps, a tenth of a degree each; a remainder of 900 gives a
        // quarter turn, pi/2.
        final double angle = Math.floorMod(h, 3600L) / 3600.0 * Math.PI * 2;
        // Uses bits of the hash above the twentieth so the distance does not move with the angle.
        // With min 1000 and max 3000 the distance falls in 1000..2999.
        final double dist = min + Math.floorMod(h >>> 20, (long) (max - min));
        final BlockPos spawn = overworld.m_220360_();
        int x = (int) Math.round(spawn.m_123341_() + Math.cos(angle) * dist);
        int z = (int) Math.round(spawn.m_123343_() + Math.sin(angle) * dist);
        // keep the shrine inside the world border
        final WorldBorder border = overworld.m_6857_();
        // Clamped 24 blocks inside each border edge, so a 5x5 shrine and the four-block corner
        // search can never cross it. A border narrower than 48 blocks makes the max side win.
        x = (int) Math.max(border.m_61955_() + 24, Math.min(border.m_61957_() - 24, x));
        z = (int) Math.max(border.m_61956_() + 24, Math.min(border.m_61958_() - 24, z));
        // Y is fixed at 64; only x and z matter for the aim, and the real height comes from the
        // heightmap in findSpot.
        return new BlockPos(x, 64, z);
    }

    /**
     * Grows a gate for every empty slot whose aim lies in a loaded chunk. Aims in watery biomes are
     * re-rolled, and a site without a good spot counts as a failed attempt; a slot that reaches
     * {@link #MAX_ATTEMPTS} is no longer tried.
     */
    private static void grow(final ServerLevel overworld) {
        final Data data = Data.get(overworld);
        for (int tier = 3; tier <= 4; ++tier) {
            for (int i = 0; i < count(tier); ++i) {
                final NightmareSeeds.Slot slot = data.slot(tier, i);
                // A slot with a gate standing, or one that has used up its attempts, is skipped
                // until consume resets it.
                if (slot.at != null || slot.attempt >= MAX_ATTEMPTS) continue;
                BlockPos aim = intended(overworld, tier, i, slot);
                // re-roll aims that fall in ocean or river biomes
                for (int k = 0; k < 8 && wet(overworld, aim) && slot.attempt < MAX_ATTEMPTS; ++k) {
                    slot.attempt++;
                    data.m_77762_();
                    aim = intended(overworld, tier, i, slot);
                }
                // An unloaded aim spends no attempt and is tried again on a later pass, so gates
                // grow only where players have loaded the world.
                if (!overworld.m_46805_(aim)) continue;
                final BlockPos spot = findSpot(overworld, aim);
                if (spot == null) {
                    slot.attempt++;
                } else {
                    shrine(overworld, spot, tier);
                    // The stored position is made immutable, since it is kept in saved data and
                    // compared with equals later.
                    slot.at = spot.m_7949_();
                }
                data.m_77762_();
            }
        }
    }

    /** Whether the biome at the aim is a watery one. */
    private static boolean wet(final ServerLevel level, final BlockPos aim) {
        final ServerChunkCache source = level.m_7726_();
        // Reads the biome straight from the generator's biome source at quart resolution, so the
        // chunk does not need to be loaded.
        final Holder<Biome> biome = source.m_8481_().m_62218_().m_203407_(
                QuartPos.m_175400_(aim.m_123341_()), QuartPos.m_175400_(64), QuartPos.m_175400_(aim.m_123343_()),
                source.m_214994_().m_224579_());
        return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_)
            || biome.m_203656_(BiomeTags.f_207605_);
    }

    /**
     * Searches a grid around the aim, spaced four blocks apart, for the first good surface spot in a
     * loaded chunk.
     */
    @Nullable
    private static BlockPos findSpot(final ServerLevel level, final BlockPos aim) {
        // Rings 0, 4, 8 and 12 give grids of 1, 9, 25 and 49 points. Inner points are tested again
        // on each larger ring, which repeats work but still returns the nearest ring's spot first.
        for (int ring = 0; ring <= 12; ring += 4)
            for (int dx = -ring; dx <= ring; dx += 4)
                for (int dz = -ring; dz <= ring; dz += 4) {
                    final BlockPos p = aim.m_7918_(dx, 0, dz);
                    if (!level.m_46805_(p)) continue;
                    final BlockPos top = level.m_5452_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p);
                    if (good(level, top)) return top;
                }
        return null;
    }

    public static boolean good(final ServerLevel level, final BlockPos top) {
        // Keeps clear of 8 blocks above the world bottom and 12 below the top, which leaves
        // headroom for the four cleared blocks and the corner pillars.
        if (top.m_123342_() <= level.m_141937_() + 8 || top.m_123342_() >= level.m_151558_() - 12)
            return false;
        // the spot and the ground beneath it must be dry, and the ground solid
        final BlockPos ground = top.m_7495_();
        if (!level.m_6425_(top).m_76178_() || !level.m_6425_(ground).m_76178_()) return false;
        if (!level.m_8055_(ground).m_60804_(level, ground)) return false;
        for (final int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
            final BlockPos q = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    top.m_7918_(c[0], 0, c[1]));
            // Each corner of the 5x5 footprint must be within 2 blocks of the centre's height, so
            // the shrine does not sit on a cliff or float.
            if (Math.abs(q.m_123342_() - top.m_123342_()) > 2) return false;
            if (!level.m_6425_(q).m_76178_()) return false;
        }
        return true;
    }

    /**
     * Lays a 5x5 floor under the spot with different corner blocks, clears four blocks of air above it,
     * stacks two blocks on each corner and places the seed of the given tier at the centre.
     */
    public static void shrine(final ServerLevel level, final BlockPos top, final int tier) {
        final BlockState floor = Blocks.f_50735_.m_49966_();
        for (int dx = -2; dx <= 2; ++dx)
            for (int dz = -2; dz <= 2; ++dz) {
                final BlockPos p = top.m_7918_(dx, -1, dz);
                final boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                // Flag 3 updates the neighbours and sends the change to clients, so the shrine
                // shows up at once.
                level.m_7731_(p, corner ? Blocks.f_50723_.m_49966_() : floor, 3);
                // clear the space above the floor
                for (int y = 0; y < 4; ++y)
                    level.m_7731_(p.m_6630_(y + 1), Blocks.f_50016_.m_49966_(), 3);
                if (corner) {
                    level.m_7731_(p.m_7494_(), Blocks.f_50711_.m_49966_(), 3);
                    level.m_7731_(p.m_6630_(2), Blocks.f_50682_.m_49966_(), 3);
                }
            }
        // The seed is placed last; the loop above already cleared the air at top, which is the
        // first block above the floor.
        level.m_7731_(top, ModBlocks.NIGHTMARE_SEED.get().m_49966_()
                .m_61124_(NightmareSeedBlock.TIER, tier), 3);
    }

    /** A gate closed: its seed is destroyed and its slot will grow again, somewhere else. */
    static void consume(final MinecraftServer server, final int tier, final int index) {
        final ServerLevel overworld = server.m_129783_();
        final Data data = Data.get(overworld);
        final NightmareSeeds.Slot slot = data.slot(tier, index);
        // Only removes the block if it is still a seed, so whatever a player put there after
        // breaking the seed is left alone.
        if (slot.at != null && overworld.m_8055_(slot.at).m_60713_(ModBlocks.NIGHTMARE_SEED.get())) {
            overworld.m_7731_(slot.at, Blocks.f_50016_.m_49966_(), 3);
            overworld.m_46796_(2001, slot.at, Block.m_49956_(ModBlocks.NIGHTMARE_SEED.get().m_49966_()));
        }
        // The slot is reset even if the seed was already gone. A new generation with attempt 0
        // gives a new aim on the next growth pass.
        slot.at = null;
        slot.generation++;
        slot.attempt = 0;
        data.m_77762_();
    }

    record Found(int tier, int index, BlockPos pos, NightmareSeeds.Slot slot) {}

    @Nullable
    static Found nearest(final ServerLevel overworld, final BlockPos from, final int range,
                         final int onlyTier) {
        final Data data = Data.get(overworld);
        Found best = null;
        // Compared as squared distances to skip the square root; a range of 1 in use() matches
        // only the exact column.
        double bestD = (double) range * range;
        for (int tier = 3; tier <= 4; ++tier) {
            if (onlyTier != 0 && tier != onlyTier) continue;
            for (int i = 0; i < count(tier); ++i) {
                final NightmareSeeds.Slot s = data.slot(tier, i);
                final BlockPos p = s.at != null ? s.at
                        : (onlyTier != 0 && s.attempt < MAX_ATTEMPTS ? intended(overworld, tier, i, s) : null);
                if (p == null) continue;
                // Distance is measured horizontally, at the gate's own height. Ties keep the later
                // slot because of <=.
                final double d = p.m_123331_(new BlockPos(from.m_123341_(), p.m_123342_(), from.m_123343_()));
                if (d <= bestD) {
                    bestD = d;
                    best = new Found(tier, i, p, s);
                }
            }
        }
        return best;
    }

    /** Hints a player towards a nearby gate and summons its guardians when the player comes close. */
    private static void nearby(final ServerPlayer sp, final ServerLevel overworld) {
        if (sp.m_5833_()) return;
        final Found f = nearest(overworld, sp.m_20183_(), HINT_RANGE, 0);
        if (f == null || f.slot.at == null) return;
        // no hint while a gathering is under way
        if (!NightmareCall.gathering(sp))
            NightmareSeeds.hint(sp, f.pos, f.tier);
        // This distance is full 3D, unlike the search, so a player far above or below the gate
        // does not wake the guardians.
        final double d = Math.sqrt(f.pos.m_123331_(sp.m_20183_()));
        if (d > GUARD_RANGE) return;
        if (sp.m_7500_() || overworld.m_46467_() < f.slot.guardedUntil) return;
        // The cooldown is set in minutes; 1200 ticks is one minute, so 5 gives 6000 ticks.
        f.slot.guardedUntil = overworld.m_46467_() + DreamConfig.SN_GUARDIAN_COOLDOWN.get() * 1200L;
        // Saved data must be marked dirty or the cooldown is lost on restart.
        Data.get(overworld).m_77762_();
        NightmareSeeds.guardians(overworld, f.pos, f.tier, GUARDIANS, sp.m_217043_(), null);
    }

    /**
     * Tells a player whose next tier has overworld gates the rounded distance and rough direction of
     * the nearest one, at most once per configured interval.
     */
    private static void call(final ServerPlayer sp, final ServerLevel overworld) {
        final SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || SecondNightmare.inRun(sp)) return;
        final int tier = NightmareTiers.next(sp, data);
        if (tier < 3 || count(tier) == 0) return;
        final CompoundTag t = sp.getPersistentData().m_128469_("PlayerPersisted");
        final long now = overworld.m_46467_();
        final long last = t.m_128454_(CALL_KEY);
        final int every = DreamConfig.OW_CALL_MINUTES.get();
        // The first call happens at once, with last still 0. After that an interval of 0 or less
        // turns calls off.
        if (last != 0 && (every <= 0 || now - last < every * 1200L)) return;
        final Found f = nearest(overworld, sp.m_20183_(), 1000000, tier);
        if (f == null) return;
        final double d = Math.sqrt(f.pos.m_123331_(new BlockPos(sp.m_146903_(), f.pos.m_123342_(), sp.m_146907_())));
        // The call is not recorded when it is skipped, so it fires as soon as the player moves out
        // of the hint range.
        if (d < HINT_RANGE) return; // close enough for the nearby hint
        t.m_128356_(CALL_KEY, now);
        // Written back in case the compound was freshly made by the lookup and not yet attached.
        sp.getPersistentData().m_128365_("PlayerPersisted", t);
        // Rounds to the nearest 50 blocks: 1274 becomes 1250, and 1275 becomes 1300.
        final int rounded = (int) (Math.round(d / 50.0) * 50);
        final String dir = NightmareSeeds.direction(f.pos.m_123341_() - sp.m_20185_(), f.pos.m_123343_() - sp.m_20189_());
        Spell.say(sp, "second_nightmare.shadowslave.gate.call", NightmareTiers.name(tier), rounded,
                Component.m_237115_("direction.shadowslave." + dir));
    }

    /** A player used the seed at {@code pos}: enters its nightmare if it is a standing overworld gate. */
    public static void use(final ServerPlayer sp, final BlockPos pos) {
        if (!DreamConfig.SN_ENABLED.get()) return;
        final ServerLevel overworld = sp.m_284548_();
        if (overworld != sp.f_8924_.m_129783_()) return;
        final Found f = nearest(overworld, pos, 1, 0);
        if (f == null || f.slot.at == null || !f.slot.at.equals(pos)) {
            Spell.whisper(sp, "second_nightmare.shadowslave.seed.dead");
            return;
        }
        // Uses the same hash inputs as the aim seed but with a different seed mix and no attempt,
        // so the nightmare stays the same across re-rolls of one generation.
        final long number = RegionBuilder.hash(overworld.m_7328_() ^ 0xE6A7EL, f.tier * 1000 + f.index,
                f.slot.generation, 5136109);
        NightmareSeeds.enter(sp, pos, f.tier, number, ID, f.index);
    }

    public static List<String> describe(final ServerLevel overworld) {
        final List<String> out = new ArrayList<>();
        final Data data = Data.get(overworld);
        for (int tier = 3; tier <= 4; ++tier)
            for (int i = 0; i < count(tier); ++i) {
                final NightmareSeeds.Slot s = data.slot(tier, i);
                out.add("overworld tier " + tier + " #" + i + ": " + (s.at != null
                        ? s.at.m_123344_()
                        : "waiting at " + intended(overworld, tier, i, s).m_123344_()
                                + " (try " + s.attempt + ")"));
            }
        return out;
    }

    private OverworldGates() {
    }
}
