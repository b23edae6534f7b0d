package com.talnolix.nightmare.second;

import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionSpawns;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.registry.ModBlocks;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Nightmare seeds that grow in the regions of the Dream Realm.
 *
 * <p>Every region has a number of slots per tier (2 to 4): SN_SEEDS for
 * tier 2, SN_SEEDS_T3 for tier 3 and SN_SEEDS_T4 for tier 4. Each empty slot
 * now and then tries to grow a seed on a spot picked from the world seed,
 * never in a safe, protected or reserved spot. Walking near a seed gives a
 * hint toward it; touching it starts the nightmare.</p>
 *
 * <p>The state is kept per region and per slot in saved data in the Realm.
 * Each slot also has a <em>number</em>, derived from the world seed, the slot
 * and its generation, so the same number always gives the same nightmare.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NightmareSeeds {

    /** Re-pick the spot if it is bad this many times, then give up on the slot. */
    private static final int MAX_ATTEMPTS = 64;
    /** Distance within which players are told which way the nearest seed lies. */
    private static final int HINT_RANGE = 48;
    /** Distance within which a seed wakes its guardians. */
    private static final int GUARD_RANGE = 20;

    /** One slot's state. */
    static final class Slot {
        /** How many times this slot's seed has been used up. */
        int generation;
        /** Placement attempt in this generation, so a bad spot is not picked again. */
        int attempt;
        /** Its position if it has grown, still null if it is waiting to grow. */
        @Nullable BlockPos at;
        /** The dream tick after which it can spawn the guardians again. */
        long guardedUntil;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("gen", generation);
            t.m_128405_("attempt", attempt);
            if (at != null) {
                // The position is only written once the seed has grown, so load leaves it null for
                // a slot still waiting.
                t.m_128356_("at", at.m_121878_());
            }
            t.m_128356_("guarded", guardedUntil);
            return t;
        }

        static Slot load(CompoundTag t) {
            Slot s = new Slot();
            s.generation = t.m_128451_("gen");
            s.attempt = t.m_128451_("attempt");
            if (t.m_128441_("at")) {
                // Stored as a packed long, so the round trip keeps the exact block position.
                s.at = BlockPos.m_122022_(t.m_128454_("at"));
            }
            s.guardedUntil = t.m_128454_("guarded");
            return s;
        }
    }

    /** All seed slots, saved in the Dream Realm. */
    static final class Data extends SavedData {
        private static final String NAME = "shadowslave_nightmare_seeds";

        final Map<String, Slot> slots = new HashMap<>();

        static Data get(ServerLevel dream) {
            // Loads the saved slots once per level and creates an empty set if none exist yet.
            return dream.m_8895_().m_164861_(Data::load, Data::new, NAME);
        }

        Slot slot(Region region, int tier, int index) {
            // Tier 2 keys carry no tier part, so tier 2 slots and the other tiers never share a
            // key; changing either form orphans the saved slots under the old keys.
            String key = tier == 2 ? region.id() + "#" + index : region.id() + "#t" + tier + "#" + index;
            // A slot never saved starts empty at generation 0 and attempt 0, so raising a tier's
            // count simply adds new empty slots.
            return slots.computeIfAbsent(key, k -> new Slot());
        }

        private static Data load(CompoundTag tag) {
            Data d = new Data();
            CompoundTag s = tag.m_128469_("slots");
            for (String k : s.m_128431_()) {
                d.slots.put(k, Slot.load(s.m_128469_(k)));
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag s = new CompoundTag();
            // Every slot ever touched is written, including slots beyond the current configured
            // counts.
            slots.forEach((k, v) -> s.m_128365_(k, v.save()));
            tag.m_128365_("slots", s);
            return tag;
        }
    }

    /** The regions which grow seeds. */
    static List<Region> regions() {
        return List.of(
                Regions.PALE_STEPPE,
                Regions.BASTION, Regions.CHAINED_ISLES, Regions.GODGRAVE,
                Regions.HOLLOW_MOUNTAINS, Regions.RAVENHEART);
    }

    /** Grows seeds every 100 server ticks and checks players near seeds every 40. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !DreamConfig.SN_ENABLED.get()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        // Seeds only grow and hint while a player is in the Realm, so an empty Realm costs nothing
        // per tick.
        if (dream == null || dream.m_6907_().isEmpty()) {
            return;
        }
        int t = server.m_129921_();
        // Both checks use the server tick count, so on a tick divisible by 200 a grow pass and a
        // player pass both run.
        if (t % 100 == 0) {
            grow(dream);
        }
        if (t % 40 == 0) {
            for (ServerPlayer sp : dream.m_6907_()) {
                nearby(sp, dream);
            }
        }
    }

    static int count(int tier) {
        return switch (tier) {
            case 3 -> DreamConfig.SN_SEEDS_T3.get();
            case 4 -> DreamConfig.SN_SEEDS_T4.get();
            default -> DreamConfig.SN_SEEDS.get();
        };
    }

    /** Tries to grow a seed in every empty slot. */
    private static void grow(ServerLevel dream) {
        Data data = Data.get(dream);
        for (Region region : regions()) {
            RegionWorld world = RegionWorld.get(dream, region);
            for (int tier = 2; tier <= 4; tier++) {
                int count = count(tier);
                for (int i = 0; i < count; i++) {
                    Slot slot = data.slot(region, tier, i);
                    // A slot that has used all its attempts stays empty until consume starts a new
                    // generation and resets the attempts.
                    if (slot.at != null || slot.attempt >= MAX_ATTEMPTS) {
                        continue;
                    }
                    // A few tries per pass; the rest wait for the next one.
                    for (int tries = 0; tries < 4 && slot.at == null && slot.attempt < MAX_ATTEMPTS; tries++) {
                        // Tier 2 keeps the plain salt, so its spots do not change when the other
                        // tiers are added; tier 3 uses 24301 + 23757 = 48058.
                        int salt = tier == 2 ? 24301 : 24301 + tier * 7919;
                        // The inputs are the world seed, slot, generation and attempt only, so a
                        // given attempt always lands on the same spot and only the attempt counter
                        // moves it.
                        long h = RegionBuilder.hash(dream.m_7328_() ^ region.seedSalt(),
                                i * 1000 + slot.generation, slot.attempt, salt);
                        int margin = 24;
                        // Keeps the seed 24 blocks inside the region edge; Math.max(1, ...) stops
                        // a modulus of zero or below when the region is 48 blocks wide or less,
                        // which pins the seed at minX + 24.
                        int x = region.minX() + margin + (int) Math.floorMod(h,
                                (long) Math.max(1, (region.maxX() - region.minX()) - 2 * margin));
                        // The upper bits of the same hash give z, so x and z differ without a
                        // second hash.
                        int z = region.minZ() + margin + (int) Math.floorMod(h >>> 24,
                                (long) Math.max(1, (region.maxZ() - region.minZ()) - 2 * margin));
                        // Breaking without raising the attempt count means an unbuilt or unloaded
                        // spot is tried again on a later pass at the same position.
                        if (!world.isBuiltAt(x, z)) {
                            // The region is not built here yet: wait instead of
                            // counting this as a bad spot.
                            break;
                        }
                        BlockPos spawn = new BlockPos(x, 64, z);
                        if (!dream.m_46805_(spawn)) {
                            break; // Chunk not loaded; try again later.
                        }
                        // The seed needs dry, solid ground well above the bottom of
                        // the world, outside safe, protected and reserved spots.
                        BlockPos top = dream.m_5452_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                new BlockPos(x, 0, z));
                        BlockPos ground = top.m_7495_();
                        // Needs more than 8 blocks above the world bottom and no fluid on or under
                        // the spot, so seeds never sit in water or lava.
                        boolean good = top.m_123342_() > dream.m_141937_() + 8
                                && dream.m_6425_(ground).m_76178_()
                                && dream.m_6425_(top).m_76178_()
                                && dream.m_8055_(ground).m_60804_(dream, ground)
                                && !region.isSafe(x + 0.5, top.m_123342_(), z + 0.5)
                                && !region.isProtected(top)
                                && !region.blocksPlacement(top);
                        if (good) {
                            dream.m_7731_(top, ModBlocks.NIGHTMARE_SEED.get().m_49966_()
                                    .m_61124_(NightmareSeedBlock.TIER, tier), 3);
                            // Stored as an immutable copy so the saved position cannot change
                            // afterwards.
                            slot.at = top.m_7949_();
                        } else {
                            slot.attempt++;
                        }
                        // Marks the data dirty after each try, because both branches change the
                        // slot.
                        data.m_77762_();
                    }
                }
            }
        }
    }

    // -- consume, new generation --------------------------------------

    /**
     * Uses up a seed: the block is removed and the slot's generation
     * advances, so the next seed grows elsewhere and holds a new nightmare.
     */
    static void consume(MinecraftServer server, ResourceLocation regionId, int tier, int index) {
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        Region region = Regions.byId(regionId);
        if (dream == null || region == null) {
            return;
        }
        Data data = Data.get(dream);
        Slot slot = data.slot(region, tier, index);
        // The block is only removed if it is still a seed, so another block placed there is left
        // alone; the slot resets either way.
        if (slot.at != null && dream.m_8055_(slot.at).m_60713_(ModBlocks.NIGHTMARE_SEED.get())) {
            dream.m_7731_(slot.at, Blocks.f_50016_.m_49966_(), 3);
            dream.m_46796_(2001, slot.at,
                    Block.m_49956_(ModBlocks.NIGHTMARE_SEED.get().m_49966_()));
        }
        slot.at = null;
        // A new generation changes both the spot hash and the nightmare number, and clearing the
        // attempts lets the slot try to grow again.
        slot.generation++;
        slot.attempt = 0;
        data.m_77762_();
    }

    // ===================================================================
    //  nearby — seeds near a player
    // ===================================================================

    private static void nearby(ServerPlayer sp, ServerLevel dream) {
        // Spectators get neither hints nor guardians.
        if (sp.m_5833_()) {
            return;
        }
        Data data = Data.get(dream);
        // Hint toward the nearest seed; wake its guardians when close.
        Found f = nearest(dream, sp.m_20183_(), HINT_RANGE);
        if (f == null) {
            return;
        }
        if (!NightmareCall.gathering(sp)) {
            hint(sp, f.pos, f.tier);
        }
        double d = Math.sqrt(f.pos.m_123331_(sp.m_20183_()));
        // Creative players see hints but never wake guardians; the cooldown config is in minutes,
        // at 1200 ticks each.
        if (d <= GUARD_RANGE && !sp.m_7500_() && dream.m_46467_() >= f.slot.guardedUntil) {
            // The cooldown is set before the spawn, so a failed spawn still waits out the full
            // cooldown.
            f.slot.guardedUntil = dream.m_46467_()
                    + (long) DreamConfig.SN_GUARDIAN_COOLDOWN.get() * 1200L;
            data.m_77762_();
            // Guardians are drawn from the region's spawn table.
            RegionSpawns.Table table = RegionSpawns.of(f.region);
            List<ResourceLocation> kinds = table.entries().stream().map(RegionSpawns.Entry::entity).toList();
            guardians(dream, f.pos, f.tier, kinds, sp.m_217043_(), "shadowslave.shore_mob");
        }
    }

    static void hint(ServerPlayer sp, BlockPos pos, int tier) {
        double d = Math.sqrt(pos.m_123331_(sp.m_20183_()));
        String dir = direction(pos.m_123341_() - sp.m_20185_(), pos.m_123343_() - sp.m_20189_());
        var colour = tier >= 4 ? ChatFormatting.GOLD
                : tier == 3 ? ChatFormatting.RED : ChatFormatting.DARK_PURPLE;
        sp.m_5661_(Component.m_237110_("second_nightmare.shadowslave.seed.near",
                NightmareTiers.name(tier), (int) d, Component.m_237115_("direction.shadowslave." + dir))
                .m_130940_(colour), true);
    }

    /** Rank of the guardians for a seed tier. */
    static CreatureRank guardianRank(int tier) {
        return tier >= 4 ? CreatureRank.GREAT : tier == 3 ? CreatureRank.CORRUPTED : CreatureRank.FALLEN;
    }

    /** Spawns guardians around a seed; more of them at higher tiers. */
    static void guardians(ServerLevel level, BlockPos at, int tier, List<ResourceLocation> kinds,
            RandomSource r, @Nullable String tag) {
        if (kinds.isEmpty()) {
            return;
        }
        // Two or three guardians at tier 2, plus one for each tier above.
        int n = 2 + r.m_188503_(2) + (tier - 2);
        for (int i = 0; i < n; i++) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(kinds.get(r.m_188503_(kinds.size())));
            // Unknown ids and entities that are not mobs are skipped, so fewer guardians than n
            // may appear.
            if (type == null || !(type.m_20615_(level) instanceof Mob mob)) {
                continue;
            }
            double a = r.m_188500_() * Math.PI * 2.0;
            // The guardians stand on a circle of radius 4 around the seed, on top of the surface.
            int x = (int) Math.floor(at.m_123341_() + Math.cos(a) * 4.0);
            int z = (int) Math.floor(at.m_123343_() + Math.sin(a) * 4.0);
            BlockPos top = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            // A spot where the mob's box would collide is skipped rather than moved.
            if (!level.m_45772_(type.m_20585_(x + 0.5, top.m_123342_(), z + 0.5))) {
                continue;
            }
            mob.m_7678_(x + 0.5, top.m_123342_(), z + 0.5, r.m_188501_() * 360f, 0f);
            if (tag != null) {
                mob.m_20049_(tag);
            }
            // The guardian's rank scales with the seed's tier.
            Creatures.assign(mob, NightmareSeeds.guardianRank(tier));
            mob.m_6518_(level, level.m_6436_(top),
                    MobSpawnType.EVENT, null, null);
            level.m_7967_(mob);
        }
        level.m_5594_(null, at, SoundEvents.f_215781_,
                SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    // ===================================================================
    //  nearest
    // ===================================================================

    /** A grown seed found near a position. */
    record Found(Region region, int tier, int index, BlockPos pos, Slot slot) {
    }

    /**
     * The closest grown seed within range, at any tier, or null.
     */
    @Nullable
    static Found nearest(ServerLevel dream, BlockPos from, int range) {
        Data data = Data.get(dream);
        Found best = null;
        // Distances are compared squared, so range 1 means the seed must be within one block.
        double bestD = (double) range * range;
        for (Region region : regions()) {
            // Whole regions out of reach are skipped before looking at their slots.
            if (!region.near(from.m_123341_(), from.m_123343_(), range)) {
                continue;
            }
            for (int tier = 2; tier <= 4; tier++) {
                for (int i = 0; i < count(tier); i++) {
                    Slot s = data.slot(region, tier, i);
                    if (s.at != null) {
                        double d = s.at.m_123331_(from);
                        // On equal distance the later slot wins, since the check uses <=.
                        if (d <= bestD) {
                            bestD = d;
                            best = new Found(region, tier, i, s.at, s);
                        }
                    }
                }
            }
        }
        return best;
    }

    // ===================================================================
    //  use
    // ===================================================================

    /**
     * You touch a seed. It opens.
     */
    public static void use(ServerPlayer sp, BlockPos pos) {
        ServerLevel dream = sp.m_284548_();
        if (!DreamConfig.SN_ENABLED.get()) {
            return;
        }
        // you touched the block itself
        Found f = nearest(dream, pos, 1);
        // A seed that was used up, or one whose slot moved elsewhere, no longer matches the block,
        // so touching it only gives the dead message.
        if (f == null || !f.pos.equals(pos)) {
            Spell.whisper(sp, "second_nightmare.shadowslave.seed.dead");
            return;
        }
        // The slot's generation picks which nightmare this seed holds.
        long number = number(dream.m_7328_(), f.region, f.tier, f.index, f.slot.generation);
        enter(sp, pos, f.tier, number, f.region.id(), f.index);
    }

    /** Gathers the group at the seed and starts the run for it. */
    static void enter(ServerPlayer sp, BlockPos pos, int tier, long number,
            ResourceLocation source, int index) {
        NightmareCall.use(sp, pos, tier,
                () -> SecondNightmare.seedBusy(sp.f_8924_, source, tier, index),
                group -> SecondNightmare.start(group, tier, number, source, index));
    }

    // ===================================================================
    //  number
    // ===================================================================

    /**
     * The nightmare number of a seed; the same inputs always give the same nightmare.
     * @param generation how many times the slot's seed has been used up
     */
    public static long number(long worldSeed, Region region, int tier, int index, int generation) {
        // Its own salt keeps the number apart from the spot hash; tiers are spaced 100 indices
        // apart, so slot indices must stay below 100 for tiers to stay distinct.
        return RegionBuilder.hash(worldSeed ^ region.seedSalt(),
                index + (tier - 2) * 100, generation, 5136109);
    }

    // ===================================================================
    //  DEV
    // ===================================================================

    /** One line per slot with its state and number. */
    public static List<String> describe(ServerLevel dream) {
        List<String> out = new ArrayList<>();
        Data data = Data.get(dream);
        for (Region region : regions()) {
            for (int tier = 2; tier <= 4; tier++) {
                for (int i = 0; i < count(tier); i++) {
                    Slot s = data.slot(region, tier, i);
                    out.add(region.id().m_135815_() + " tier " + tier + " #" + i + ": "
                            + (s.at == null ? "growing (try " + s.attempt + ")" : s.at.m_123344_())
                            + " number " + number(dream.m_7328_(), region, tier, i, s.generation));
                }
            }
        }
        return out;
    }

    public static String direction(double dx, double dz) {
        // North is -Z, so angle 0 is north.
        double a = Math.toDegrees(Math.atan2(dx, -dz));
        String[] dirs = { "n", "ne", "e", "se", "s", "sw", "w", "nw" };
        // Rounding to the nearest 45 degrees and wrapping with floorMod turns -180..180 into one
        // of the eight names; for example, dx 1, dz -1 gives 45 degrees, which is "ne".
        return dirs[(int) Math.floorMod(Math.round(a / 45.0), 8L)];
    }

    private NightmareSeeds() {
    }
}
