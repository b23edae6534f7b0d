package com.talnolix.sacred;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.SacredSteps;
import com.talnolix.command.AdminCommands;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.entity.Saint;
import com.talnolix.nightmare.second.NightmareCall;
import com.talnolix.nightmare.second.NightmareSeedBlock;
import com.talnolix.nightmare.second.SecondNightmare;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The sacred road: a per-player quest line. A SUPREME player hears of it from a saint, touches the
 * shrine of each of the seven regions, uses the sacred key at the Ravenheart shrine to start a
 * trial, and after winning it is given a nightmare seed beside that shrine.
 *
 * The player's stage and touched shrines are kept in the player's persisted data; shrine and seed
 * positions are kept per dream level in {@link Shrines}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SacredRoad {

    /**
     * Stages run in this order and are compared with < and >=, so the numbers must stay ascending.
     * READY means the trial is won and the seed placed; DONE means the nightmare was conquered.
     */
    public static final int UNHEARD = 0, HEARD = 1, KEY = 2, TRIAL = 3, READY = 4, DONE = 5;

    /** Key of the road's compound inside the player's persisted data. */
    private static final String TAG = "shadowslave_sacred_road";
    private static final String STAGE = "stage", TOUCHED = "touched";

    private SacredRoad() {}

    /** The seven regions, in order. The order fixes each region's bit in the touched mask. */
    public static List<Region> regions() {
        return List.of(Regions.SHORE, Regions.PALE_STEPPE, Regions.BASTION, Regions.CHAINED_ISLES,
                Regions.GODGRAVE, Regions.HOLLOW_MOUNTAINS, Regions.RAVENHEART);
    }

    /**
     * Gives a region its bit in the touched mask. With the seven regions, SHORE is 1 and
     * RAVENHEART is 64. A region outside regions() gives indexOf -1 and so 1 << -1, the sign bit,
     * so callers check membership first.
     */
    private static int bit(Region region) {
        return 1 << regions().indexOf(region);
    }

    /**
     * Returns the road compound. Both compounds are written back each time, so a compound that was
     * missing and created by the lookup is attached before anything is stored in it. Values kept
     * under the persisted tag carry over when the player entity is recreated.
     */
    private static CompoundTag tag(Player p) {
        CompoundTag persisted = p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag t = persisted.m_128469_(TAG);
        persisted.m_128365_(TAG, t);
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        return t;
    }

    public static int stage(Player p) {
        // A missing stage reads as 0, which is UNHEARD.
        return tag(p).m_128451_(STAGE);
    }

    public static int touched(Player p) {
        return tag(p).m_128451_(TOUCHED);
    }

    public static int touchedCount(Player p) {
        // The mask keeps only the seven region bits, so a stray higher bit cannot count as a
        // touched shrine.
        return Integer.bitCount(touched(p) & ((1 << regions().size()) - 1));
    }

    public static void setStage(Player p, int stage) {
        // The stage is clamped to UNHEARD..DONE. For example, 9 is stored as 5.
        tag(p).m_128405_(STAGE, Math.max(0, Math.min(DONE, stage)));
    }

    /**
     * Removing both keys makes them read 0 again, which is UNHEARD with nothing touched.
     */
    public static void reset(Player p) {
        CompoundTag t = tag(p);
        t.m_128473_(STAGE);
        t.m_128473_(TOUCHED);
    }

    public static boolean ready(Player p) {
        return stage(p) >= READY;
    }

    // ── the shrines ──────────────────────────────────────────────────────────────────────────────

    /** Per-level record of raised shrines and the placed seed. */
    static final class Shrines extends SavedData {

        /** region id → shrine position. */
        final Map<String, BlockPos> built = new HashMap<>();
        /** region id → next search attempt index. Not saved to disk. */
        final Map<String, Integer> attempts = new HashMap<>();
        /**
         * Stored as a packed long. It is null until a trial has been won in this level.
         */
        @Nullable BlockPos seed;

        static Shrines load(CompoundTag tag) {
            Shrines s = new Shrines();
            CompoundTag b = tag.m_128469_("built");
            // Positions are stored as packed longs keyed by region id, matching the save format
            // written below.
            for (String k : b.m_128431_()) s.built.put(k, BlockPos.m_122022_(b.m_128454_(k)));
            if (tag.m_128441_("seed")) s.seed = BlockPos.m_122022_(tag.m_128454_("seed"));
            return s;
        }

        /**
         * Saves only built and seed. Attempts are lost on reload, so the shrine search starts
         * again from index 0.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag b = new CompoundTag();
            built.forEach((k, v) -> b.m_128356_(k, v.m_121878_()));
            tag.m_128365_("built", b);
            if (seed != null) tag.m_128356_("seed", seed.m_121878_());
            return tag;
        }

        static Shrines get(ServerLevel dream) {
            // The data is created empty when it has not been saved yet, so the result is never
            // null.
            return dream.m_8895_().m_164861_(Shrines::load, Shrines::new,
                    "shadowslave_sacred_shrines");
        }
    }

    @Nullable public static BlockPos shrine(ServerLevel dream, Region region) {
        return Shrines.get(dream).built.get(region.id().toString());
    }

    @Nullable public static BlockPos seed(ServerLevel dream) {
        return Shrines.get(dream).seed;
    }

    /**
     * Makes sure the shrine of a region exists. A recorded shrine is restored if its block is gone;
     * otherwise up to six candidate spots around the region's arrival point are tried, and a spot
     * that passes every check gets the shrine built on it.
     */
    public static void ensureShrine(ServerLevel dream, Region region) {
        Shrines data = Shrines.get(dream);
        String key = region.id().toString();
        BlockPos have = data.built.get(key);
        if (have != null) {
            // Put the shrine block back if it was removed.
            if (dream.m_46805_(have) && !dream.m_8055_(have).m_60713_(ModBlocks.SACRED_SHRINE.get())) {
                dream.m_7731_(have, ModBlocks.SACRED_SHRINE.get().m_49966_(), 3);
            }
            return;
        }

        RegionWorld world = RegionWorld.get(dream, region);
        Vec3 in = region.arrival();
        // Candidates lie 28 to 83 blocks from the arrival point, chosen by a hash of the world seed
        // and the attempt index. The index carries over between calls, so each call tries new spots.
        int attempt = data.attempts.getOrDefault(key, 0);
        for (int tries = 0; tries < 6; tries++, attempt++) {
            // The hash is deterministic, so the same world seed and attempt give the same
            // candidate spot every time.
            long h = RegionBuilder.hash(dream.m_7328_() ^ region.seedSalt(), attempt, 7, 0x5AC2ED);
            // The angle comes in tenths of a degree: a remainder of 900 is a quarter turn.
            double angle = (Math.floorMod(h, 3600L) / 3600.0) * Math.PI * 2;
            // The distance uses hash bits above those used for the angle. 28 + (0..55) gives 28 to
            // 83 blocks.
            double dist = 28 + Math.floorMod(h >>> 20, 56L);
            int x = (int) Math.floor(in.f_82479_ + Math.cos(angle) * dist);
            int z = (int) Math.floor(in.f_82481_ + Math.sin(angle) * dist);
            // The spot must lie inside this region and in its built area.
            if (Regions.at(x, z) != region || !world.isBuiltAt(x, z)) continue;
            // Only judge ground whose chunk is loaded.
            if (!dream.m_46805_(new BlockPos(x, 64, z))) continue;
            // The top is the first free block above the ground, ignoring leaves. The ground is the
            // block beneath it.
            BlockPos top = dream.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            BlockPos ground = top.m_7495_();
            // Rejects spots near the bottom of the world and spots with fluid at the ground or on
            // top.
            if (top.m_123342_() <= dream.m_141937_() + 8
                    || !dream.m_6425_(ground).m_76178_() || !dream.m_6425_(top).m_76178_()) continue;
            if (!dream.m_8055_(ground).m_60804_(dream, ground)) continue;
            // Keeps shrines out of safe, protected and placement-blocked areas.
            if (region.isSafe(x + 0.5, top.m_123342_(), z + 0.5) || region.isProtected(top)
                    || region.blocksPlacement(top)) continue;
            // The spot's height must be within 24 blocks of the arrival height before the costlier
            // path search runs.
            if (Math.abs(top.m_123342_() - in.f_82480_) <= 24) {
                // Except on the shore, the arrival point must be reachable on foot from the spot.
                if (region == Regions.SHORE || walkable(dream, top, BlockPos.m_274446_(in))) {
                    build(dream, top);
                    // Stored as an immutable copy, since the heightmap position may be a mutable
                    // one.
                    data.built.put(key, top.m_7949_());
                    // Marks the data dirty so the new shrine is saved.
                    data.m_77762_();
                    TalnoLix.LOGGER.info("Sacred shrine of {} at {}", key, top);
                    return;
                }
            }
        }
        // Remember how far the search has gone so the next call tries new spots.
        data.attempts.put(key, attempt);
    }

    /** A block a player can move through: no collision, or a door or fence gate. */
    private static boolean passable(ServerLevel l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        return s.m_60812_(l, p).m_83281_() || (Object) s.m_60734_() instanceof DoorBlock
                || (Object) s.m_60734_() instanceof FenceGateBlock;
    }

    /** Somewhere a player could stand: two passable blocks without fluid at the feet, with solid
     *  ground or fluid underneath. */
    private static boolean standable(ServerLevel l, BlockPos p) {
        BlockPos down = p.m_7495_();
        // The test on the block below accepts solid ground or fluid, so swimming counts as
        // standing.
        return passable(l, p) && passable(l, p.m_7494_()) && l.m_6425_(p).m_76178_()
                && (!l.m_8055_(down).m_60812_(l, down).m_83281_() || !l.m_6425_(down).m_76178_());
    }

    /**
     * Breadth-first walk from {@code from} that succeeds on coming near {@code to}, stepping up at
     * most one block and dropping at most three. Gives up, answering false, after 30 000 positions.
     */
    private static boolean walkable(ServerLevel l, BlockPos from, BlockPos to) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(from));
        Set<BlockPos> seen = new HashSet<>(List.of(from));
        // The search stops after 30 000 visited positions so a large open area cannot stall the
        // tick.
        while (!queue.isEmpty() && seen.size() < 30_000) {
            BlockPos p = queue.poll();
            // Success means coming within a horizontal Manhattan distance under 6 and a height
            // within 4 of the target.
            if (Math.abs(p.m_123341_() - to.m_123341_()) + Math.abs(p.m_123343_() - to.m_123343_()) < 6
                    && Math.abs(p.m_123342_() - to.m_123342_()) <= 4)
                return true;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Take the highest standable block in this direction: one up, level, or up to three down.
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos n = p.m_121945_(d).m_6630_(dy);
                    // The unloaded-chunk check stops the search from loading chunks. Only the
                    // first standable height in a direction is queued.
                    if (l.m_46805_(n) && standable(l, n)
                            && (dy <= 0 || passable(l, p.m_6630_(2)))) { // headroom to jump up
                        if (seen.add(n)) queue.add(n);
                        break;
                    }
                }
            }
        }
        return false;
    }

    private static void build(ServerLevel dream, BlockPos at) {
        // A 5x5 floor with a different border, cleared space above it, corner posts, and the shrine.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = at.m_7918_(dx, -1, dz);
                // The outer ring of the 5x5 floor (|dx| or |dz| = 2) uses one block and the inner
                // 3x3 another.
                dream.m_7731_(floor, Math.abs(dx) == 2 || Math.abs(dz) == 2
                        ? Blocks.f_152555_.m_49966_()
                        : Blocks.f_152593_.m_49966_(), 3);
                // Clear four blocks of headroom over the whole floor.
                for (int y = 0; y < 4; y++) {
                    BlockPos air = at.m_7918_(dx, y, dz);
                    // Only non-air blocks are replaced, which avoids needless updates.
                    if (!dream.m_8055_(air).m_60795_()) dream.m_7731_(air, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        // A post at each corner with a block on top of it.
        for (int dx : new int[] {-2, 2}) for (int dz : new int[] {-2, 2}) {
            dream.m_7731_(at.m_7918_(dx, 0, dz), Blocks.f_152558_.m_49966_(), 3);
            dream.m_7731_(at.m_7918_(dx, 1, dz), Blocks.f_50682_.m_49966_(), 3);
        }
        // The shrine is placed last, so clearing the headroom cannot remove it.
        dream.m_7731_(at, ModBlocks.SACRED_SHRINE.get().m_49966_(), 3);
    }

    // ── the road begins: a saint hears of it ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Saint) || !(event.getEntity() instanceof ServerPlayer sp)
                || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        hearFromSaint(sp);
    }

    /**
     * Starts the road for a SUPREME player who has not heard of it yet. Returns whether it did.
     */
    public static boolean hearFromSaint(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Only a player of exactly SUPREME rank at UNHEARD starts the road. The progress text uses
        // atLeast instead.
        if (data == null || data.getRank() != Rank.SUPREME || stage(sp) != UNHEARD) return false;
        setStage(sp, HEARD);
        Spell.say(sp, "sacred.shadowslave.rumour.1");
        Spell.say(sp, "sacred.shadowslave.rumour.2");
        Guide.grant(sp, "sacred_road");
        return true;
    }

    // ── finding a shrine ─────────────────────────────────────────────────────────────────────────

    /**
     * A player used a shrine. While hearing, the shrine is marked touched; with the key in hand at
     * the Ravenheart shrine the trial begins.
     */
    public static void useShrine(ServerPlayer sp, BlockPos pos, ItemStack held) {
        ServerLevel dream = sp.m_284548_();
        if (dream.m_46472_() != DreamDimensions.DREAM_REALM) return;

        Region region = Regions.at(pos.m_123341_(), pos.m_123343_());
        int stage = stage(sp);
        // Before HEARD, or outside the seven regions, every shrine stays silent.
        if (stage < HEARD || region == null || !regions().contains(region)) {
            Spell.whisper(sp, "sacred.shadowslave.shrine.silent");
            return;
        }

        if (stage == HEARD) {
            int b = bit(region);
            if ((touched(sp) & b) != 0) {
                Spell.whisper(sp, "sacred.shadowslave.shrine.known", touchedCount(sp));
                return;
            }
            // Touching is idempotent because an already set bit returns earlier with the known
            // message.
            tag(sp).m_128405_(TOUCHED, touched(sp) | b);
            dream.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                    pos.m_123343_() + 0.5, 40, 0.4, 0.9, 0.4, 0.03);
            sp.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.8F);
            Spell.say(sp, "sacred.shadowslave.shrine.touched",
                    Component.m_237115_("region." + region.id().m_135827_() + "." + region.id().m_135815_()),
                    touchedCount(sp));
            // All seven bits set moves the road to KEY.
            if (touchedCount(sp) >= regions().size()) {
                setStage(sp, KEY);
                Spell.say(sp, "sacred.shadowslave.shrine.all");
            }
            return;
        }

        // Only KEY and TRIAL go on to the key check. Any other stage reaching this point is READY
        // or DONE.
        if (stage != KEY && stage != TRIAL) {
            Spell.whisper(sp, stage == READY ? "sacred.shadowslave.shrine.go" : "sacred.shadowslave.shrine.done");
            return;
        }
        if (region != Regions.RAVENHEART) {
            Spell.whisper(sp, "sacred.shadowslave.shrine.elsewhere");
            return;
        }
        if (!held.m_150930_(ModItems.SACRED_KEY.get())) {
            Spell.whisper(sp, "sacred.shadowslave.shrine.needs_key");
            return;
        }
        // The stage becomes TRIAL only if the trial actually began. Using the shrine again during
        // TRIAL tries begin once more.
        if (SacredTrial.begin(sp, pos)) setStage(sp, TRIAL);
    }

    /** The trial was won: one key is taken, the stage advances and the seed is placed. */
    static void trialWon(ServerPlayer sp, BlockPos shrine) {
        ItemStack key = null;
        // When several stacks hold keys, the last one in the main inventory is used.
        for (ItemStack s : sp.m_150109_().f_35974_)
            if (s.m_150930_(ModItems.SACRED_KEY.get())) key = s;
        if (key == null && sp.m_21205_().m_150930_(ModItems.SACRED_KEY.get())) key = sp.m_21205_();
        // Only one key is taken. If none is found, the stage still advances.
        if (key != null) key.m_41774_(1);
        setStage(sp, READY);

        ServerLevel dream = sp.m_284548_();
        placeSeed(dream, shrine);
        Spell.say(sp, "sacred.shadowslave.trial.won");
        sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** Puts the seed three blocks east of the shrine, on the nearest floor, and records it. */
    public static void placeSeed(ServerLevel dream, BlockPos shrine) {
        Shrines data = Shrines.get(dream);
        BlockPos at = shrine.m_7918_(3, 0, 0);
        BlockState seed = ModBlocks.NIGHTMARE_SEED.get().m_49966_()
                .m_61124_(NightmareSeedBlock.TIER, 5);
        // Searches from 3 above down to 3 below for an air block over a non-air block. If none is
        // found, the seed goes at shrine height.
        for (int y = 3; y >= -3; y--) {
            BlockPos p = at.m_7918_(0, y, 0);
            if (dream.m_8055_(p).m_60795_() && !dream.m_8055_(p.m_7495_()).m_60795_()) { at = p; break; }
        }
        dream.m_7731_(at, seed, 3);
        // Each placement replaces the one recorded seed position for this level.
        data.seed = at.m_7949_();
        data.m_77762_();
    }

    // ── the seed ─────────────────────────────────────────────────────────────────────────────────

    /** Calls the tier 5 nightmare from the seed. */
    public static void useSeed(ServerPlayer sp, BlockPos pos) {
        // The seed always calls tier 5. The nightmare is started with a random seed from the
        // player's random source.
        NightmareCall.use(sp, pos, 5, () -> false,
                group -> SecondNightmare.start(group, 5, sp.m_217043_().m_188505_(), null, -1));
    }

    /** Marks the road done; when advanced, names the step reached. */
    public static void conquered(ServerPlayer sp, boolean advanced) {
        setStage(sp, DONE);
        Guide.grant(sp, "fifth_nightmare");
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (advanced && data != null && data.getAspect() != null)
            Spell.say(sp, "sacred.shadowslave.reached", Component.m_237115_(SacredSteps.nameKey(data.getAspect())));
    }

    // ── the compass ──────────────────────────────────────────────────────────────────────────────

    /**
     * Every 40 ticks, shows players on the road the bearing and distance to the shrine they still
     * need in their current region: an untouched one while hearing, the Ravenheart one afterwards.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Runs once every 40 ticks, offset to tick 17 of each cycle.
        if (server.m_129921_() % 40 != 17) return;
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;

        for (ServerPlayer sp : dream.m_6907_()) {
            int stage = stage(sp);
            if (stage < HEARD || stage >= READY) continue;
            Region region = Regions.at(sp.m_20185_(), sp.m_20189_());
            if (region == null || !regions().contains(region)) continue;

            // The shrine is searched for or restored lazily while a player on the road is in its
            // region.
            ensureShrine(dream, region);
            boolean wanted = stage == HEARD
                    ? (touched(sp) & bit(region)) == 0
                    : region == Regions.RAVENHEART;
            if (!wanted) continue;
            BlockPos at = shrine(dream, region);
            if (at == null) continue;

            double dx = at.m_123341_() + 0.5 - sp.m_20185_();
            double dz = at.m_123343_() + 0.5 - sp.m_20189_();
            int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // Under 4 blocks away, nothing is shown.
            if (d < 4) continue;
            sp.m_5661_(Component.m_237110_("sacred.shadowslave.hud.shrine", bearing(dx, dz), d)
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static Component bearing(double dx, double dz) {
        String[] names = {"north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};
        // atan2(dx, -dz) puts 0° at north, that is -z, and grows toward east, +x. For example,
        // dx=1, dz=0 gives 90°, which is east.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        return Component.m_237115_("sacred.shadowslave.bearing."
                + names[(int) Math.floorMod(Math.round(angle / 45), 8L)]);
    }

    // ── the record a player reads ────────────────────────────────────────────────────────────────

    public static Component progress(Player p) {
        return switch (stage(p)) {
            case HEARD -> Component.m_237110_("sacred.shadowslave.progress.1", touchedCount(p), regions().size());
            case KEY -> Component.m_237115_("sacred.shadowslave.progress.2");
            case TRIAL -> Component.m_237115_("sacred.shadowslave.progress.3");
            case READY -> Component.m_237115_("sacred.shadowslave.progress.4");
            case DONE -> Component.m_237115_("sacred.shadowslave.progress.5");
            // The default case covers UNHEARD and any stored value outside the known stages.
            default -> Component.m_237115_(
                    SoulDataHelper.get(p).map(d -> d.getRank().atLeast(Rank.SUPREME)).orElse(false)
                            ? "sacred.shadowslave.progress.0" : "sacred.shadowslave.progress.none");
        };
    }

    // ── commands ─────────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("sacred").executes(ctx -> {
            ServerPlayer sp = ctx.getSource().m_81375_();
            ctx.getSource().m_288197_(() -> progress(sp), false);
            return 1;
        }));
        AdminCommands.register(d, Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("sacred")
                        .then(Commands.m_82127_("stage")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, DONE))
                                                .executes(ctx -> {
                                                    ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                                                    int stage = IntegerArgumentType.getInteger(ctx, "stage");
                                                    setStage(sp, stage);
                                                    // Jumping to KEY or later also marks all seven
                                                    // shrines touched, keeping the mask consistent with
                                                    // the stage.
                                                    if (stage >= KEY)
                                                        tag(sp).m_128405_(TOUCHED, (1 << regions().size()) - 1);
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237113_(sp.m_36316_().getName() + ": ")
                                                                    .m_7220_(progress(sp)), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                                    ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                                    reset(sp);
                                    // A reset also ends any running trial for the player.
                                    SacredTrial.abandon(sp);
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_(sp.m_36316_().getName() + ": ")
                                                    .m_7220_(progress(sp)), true);
                                    return 1;
                                })))));
    }
}
