package com.talnolix.booktwo;

import com.talnolix.TalnoLix;
import com.talnolix.clan.SpawnVillage;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.nightmare.second.NightmareCall;
import com.talnolix.registry.ModItems;
import com.talnolix.seventh.Ending;
import com.talnolix.seventh.Rebirth;
import com.talnolix.seventh.SeventhNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Ashfall Shore.
 *
 * <p>A party is called through a gate near the overworld spawn, once the Ring is broken. It is
 * dropped on an ash plain by the sea with a village of six houses and a square. Seven nights are
 * survived while hunters come up from the east shore at dusk, and the village's seven lanterns
 * gutter and are lit again by hand. After the seventh night the <em>Tidewraith</em> rises.</p>
 *
 * <p>The whole run is one class. The state is small enough to fit on the page.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AshfallShore {

    private AshfallShore() {}

    /** The Ashfall Shore's dimension. */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, TalnoLix.id("ashfall_shore"));

    /** Tag on the run's hunters. */
    static final String MOB_TAG = "shadowslave_ashfall";
    /** Tag on the villagers, kept apart from the hunters. */
    static final String VILLAGER_TAG = "shadowslave_ashfall_villager";
    /** Key of the per-player record and of the level's saved data. */
    static final String RECORD = "shadowslave_ashfall";

    /** The ground's y line. */
    static final int GROUND = 64;
    /** Lanterns around the village. */
    static final int LANTERNS = 7;
    /** Nights to survive. */
    static final int NIGHTS = 7;
    /** Ticks after a failed run before it opens again: twenty minutes. */
    static final long FAIL_WAIT = 24000L;

    /** The dusk hunters. */
    static final String[] FOES = {
                    "shadowslave:frozen_dead",
                    "shadowslave:carapace_scavenger",
                    "shadowslave:barrow_wight",
                    "shadowslave:dark_sea_wretch"
            };

    /** One run's state, in memory. */
    static final class Run {
        /** On at all. */
        boolean on;
        /** UUIDs inside the dimension. */
        final Set<UUID> inside = new HashSet<>();
        /** UUIDs that began the run. */
        final Set<UUID> began = new HashSet<>();
        /** Nights survived. */
        int night;
        /** Night phase (false is day). */
        boolean isNight;
        /** Game time the current phase ends. */
        long phaseEnd;
        /** Lantern states, by index. */
        final boolean[] lit = new boolean[LANTERNS];
        /** The all-lanterns-lit shard already given. */
        boolean allLitShard;
        /** The Tidewraith's uuid once it rises. */
        UUID boss;
        final List<BlockPos> cages = new ArrayList<>();
        boolean lastPhase;
    }

    static final Run RUN = new Run();

    /** On at all. */
    public static boolean running() {
        return RUN.on;
    }

    /** Inside the dimension, for the other gates. */
    public static boolean inside(Player p) {
        // All three must hold: a live run, membership, and actually standing in this dimension.
        return RUN.on && RUN.inside.contains(p.m_20148_()) && p.m_9236_().m_46472_() == DIMENSION;
    }

    /** This dimension's ServerLevel, or null if it's missing. */
    @Nullable
    static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    /** Per-player record, in the relog-surviving persisted tag. */
    static CompoundTag record(Player p) {
        CompoundTag per = SeventhNightmare.persisted(p);
        // The record tag is created on first use, so callers never get null.
        if (!per.m_128441_(RECORD)) per.m_128365_(RECORD, new CompoundTag());
        return per.m_128469_(RECORD);
    }

    /**
     * A day's length from the config, or 1800 ticks if the config isn't loaded yet.
     */
    static long dayTicks() {
        // Before the config loads, the day falls back to 30*60 = 1800 ticks.
        try {
            return SoulConfig.ASHFALL_DAY_TICKS.get();
        } catch (IllegalStateException e) {
            return 30 * 60L;
        }
    }

    /** A night's length from the config, or 2400 ticks if the config isn't loaded yet. */
    static long nightTicks() {
        // Before the config loads, the night falls back to 40*60 = 2400 ticks.
        try {
            return SoulConfig.ASHFALL_NIGHT_TICKS.get();
        } catch (IllegalStateException e) {
            return 40 * 60L;
        }
    }

    /** Whether a player may step through the gate right now; a reason for chat if not. */
    public static boolean eligible(ServerPlayer sp, boolean tell) {
        if (!SoulConfig.BOOK_TWO.get()) {
            if (tell) Spell.whisper(sp, "booktwo.shadowslave.disabled");
            return false;
        }
        if (!Ending.ringBroken(sp.f_8924_)) {
            if (tell) Spell.whisper(sp, "booktwo.shadowslave.not_broken");
            return false;
        }
        if (Rebirth.count(sp) <= 0) {
            if (tell) Spell.whisper(sp, "booktwo.shadowslave.not_reborn");
            return false;
        }
        CompoundTag r = record(sp);
        // getLong gives 0 when failedAt is absent, so wait is only meaningful after the key check
        // below. It is reported in whole minutes, rounded up: a wait of 1201 ticks shows as 2.
        long wait = r.m_128454_("failedAt") + FAIL_WAIT - sp.f_8924_.m_129783_().m_46467_();
        if (r.m_128441_("failedAt") && wait > 0) {
            if (tell) Spell.whisper(sp, "booktwo.shadowslave.cooldown", (wait + 1199) / 1200);
            return false;
        }
        return true;
    }

    /**
     * On the overworld: the gate's spot, ten east and eighteen north of spawn, on the spawn
     * village's ground if there is one.
     */
    static BlockPos gateAnchor(MinecraftServer server) {
        BlockPos origin = server.m_129783_().m_220360_();
        Integer ground = SpawnVillage.groundY(server);
        int y = ground != null ? ground
                : server.m_129783_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        origin.m_123341_() + 10, origin.m_123343_() - 18);
        return new BlockPos(origin.m_123341_() + 10, y, origin.m_123343_() - 18);
    }

    /** Five wide, five tall, on the anchor. */
    static void buildGate(ServerLevel world, BlockPos anchor) {
        BlockState frame = Blocks.f_50723_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 0; dy <= 4; dy++) {
                // The side columns and top row form the frame, which leaves a three-wide,
                // four-tall opening, and the row below is the base.
                boolean edge = Math.abs(dx) == 2 || dy == 4;
                world.m_7731_(anchor.m_7918_(dx, dy, 0), edge ? frame : air, 3);
            }
            world.m_7731_(anchor.m_7918_(dx, -1, 0), Blocks.f_50734_.m_49966_(), 3);
        }
        // The centre bottom block is the anchor that onUse matches and the tick checks for.
        world.m_7731_(anchor, Blocks.f_50729_.m_49966_(), 3);
        world.m_7731_(anchor.m_7918_(-2, 5, 0), Blocks.f_50682_.m_49966_(), 3);
        world.m_7731_(anchor.m_7918_(2, 5, 0), Blocks.f_50682_.m_49966_(), 3);
    }

    /** The anchor block the gate is activated on, and the lanterns inside. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // The gate itself. Only once the Ring is broken.
        if (sp.m_9236_().m_46472_() == Level.f_46428_
                && event.getPos().equals(gateAnchor(sp.f_8924_)) && Ending.ringBroken(sp.f_8924_)) {
            event.setCanceled(true);
            // The event is cancelled before the hand check, so an off-hand click at the gate does
            // nothing at all.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            NightmareCall.use(sp, event.getPos().m_7494_(), 24,
                    AshfallShore::running, group -> begin(sp.f_8924_, group));
            return;
        }

        // A lantern, inside. Lit by hand, with something that makes fire.
        if (sp.m_9236_().m_46472_() == DIMENSION && RUN.on) {
            int i = lanternAt(event.getPos());
            if (i < 0) return;
            // Cancelled for any lantern click, lit or not, so the click never reaches the block.
            event.setCanceled(true);
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            ItemStack held = sp.m_21205_();
            // Clicking a lit lantern costs nothing.
            if (RUN.lit[i]) return;
            if (!held.m_150930_(Items.f_42409_) && !held.m_150930_(Items.f_42000_)
                    && !held.m_150930_(Items.f_42053_)) {
                sp.m_5661_(Component.m_237115_("booktwo.shadowslave.ashfall.need_fire"), true);
                return;
            }
            // The first fire item loses one durability and breaks in the main hand. The other two
            // are used up one at a time unless the player's ability flag is set.
            if (held.m_150930_(Items.f_42409_)) {
                held.m_41622_(1, sp, user -> user.m_21190_(InteractionHand.MAIN_HAND));
            } else if (!sp.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            light(sp.m_284548_(), i, true);
            for (ServerPlayer p : players(sp.f_8924_)) {
                Spell.whisper(p, "booktwo.shadowslave.ashfall.lit", count(), LANTERNS);
            }
            // Relighting the seventh lantern can earn the all-lit shard here.
            checkAllLit(sp.f_8924_);
        }
    }

    /** A lantern's place: evenly around a radius-14 ring at the village's edge. */
    static BlockPos lantern(int i) {
        // The lanterns sit evenly on a radius-14 ring, rounded to whole blocks. Lantern 0 is at
        // (14, 0), and lantern 1, at about 51 degrees, rounds to (9, 11).
        double angle = i * 2 * Math.PI / LANTERNS;
        return new BlockPos((int) Math.round(Math.cos(angle) * 14),
                GROUND, (int) Math.round(Math.sin(angle) * 14));
    }

    /** Which lantern sits at this place, or -1. */
    static int lanternAt(BlockPos pos) {
        for (int i = 0; i < LANTERNS; i++) {
            BlockPos spot = lantern(i);
            // Any y from one below the ground to two above it counts, so a click on the ground
            // block, either post block or the lantern itself finds the same lantern.
            if (spot.m_123341_() == pos.m_123341_() && spot.m_123343_() == pos.m_123343_()
                    && pos.m_123342_() >= GROUND - 1 && pos.m_123342_() <= GROUND + 2) return i;
        }
        return -1;
    }

    /** Set a lantern's light, and say so. */
    static void light(ServerLevel world, int i, boolean on) {
        RUN.lit[i] = on;
        BlockPos pos = lantern(i);
        // The lantern goes two blocks above its spot, on top of the two-block post that build
        // places.
        world.m_7731_(pos.m_6630_(2),
                on ? Blocks.f_50681_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
        world.m_8767_(on ? ParticleTypes.f_123744_ : ParticleTypes.f_123755_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 2.5, pos.m_123343_() + 0.5, 12, 0.2, 0.2, 0.2, 0.01);
        world.m_5594_(null, pos, on ? SoundEvents.f_11942_ : SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** How many lanterns burn. */
    static int count() {
        int n = 0;
        for (boolean b : RUN.lit) if (b) n++;
        return n;
    }

    /** One place per server: whether the Shore has been grown there. */
    static final class Built extends SavedData {
        boolean built;

        static Built get(ServerLevel world) {
            return world.m_8895_().m_164861_(t -> {
                Built built = new Built();
                built.built = t.m_128471_("built");
                return built;
            }, Built::new, RECORD);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("built", built);
            return tag;
        }
    }

    /**
     * The Shore, written out once. A flat ash plain, sand and then the sea to the east, walls
     * round the other edges, and a village of six houses around a square at the origin.
     */
    static void build(ServerLevel world) {
        Built saved = Built.get(world);
        if (saved.built) return;
        // A fixed seed gives the same ash pattern whenever the Shore is built.
        RandomSource random = RandomSource.m_216335_(1234L);
        // Load the chunks up front, before any block is written.
        for (int cx = -5; cx <= 4; cx++) for (int cz = -5; cz <= 4; cz++) world.m_6325_(cx, cz);
        BlockState[] ash = {
                Blocks.f_152496_.m_49966_(), Blocks.f_49994_.m_49966_(),
                Blocks.f_50514_.m_49966_(), Blocks.f_50513_.m_49966_(),
                Blocks.f_50546_.m_49966_() };
        // Flag 2 sends each change to clients without neighbour block updates during the large
        // write.
        final int flags = 2;
        for (int x = -70; x <= 70; x++) {
            for (int z = -70; z <= 70; z++) {
                // stone under the ash, and the ash on top
                for (int y = GROUND - 6; y < GROUND - 1; y++) {
                    world.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), flags);
                }
                BlockState top;
                if (x > 44) {
                    world.m_7731_(new BlockPos(x, GROUND - 2, z), Blocks.f_49992_.m_49966_(), flags);
                    top = Blocks.f_49990_.m_49966_();
                } else if (x > 32) {
                    top = Blocks.f_49992_.m_49966_();
                } else {
                    top = ash[random.m_188503_(ash.length)];
                }
                world.m_7731_(new BlockPos(x, GROUND - 1, z), top, flags);
            }
        }
        // The walls round the edge, so no one walks off it.
        for (int d = -70; d <= 70; d++) {
            for (int y = GROUND; y < GROUND + 8; y++) {
                world.m_7731_(new BlockPos(-70, y, d), Blocks.f_152496_.m_49966_(), flags);
                // The north and south walls stop at x 44, where the water starts, so the sea edge
                // stays open. Every d past 44 rewrites the same column.
                world.m_7731_(new BlockPos(Math.min(d, 44), y, -70), Blocks.f_152496_.m_49966_(), flags);
                world.m_7731_(new BlockPos(Math.min(d, 44), y, 70), Blocks.f_152496_.m_49966_(), flags);
            }
        }
        // The square at the origin.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.m_7731_(new BlockPos(dx, GROUND - 1, dz), Blocks.f_49990_.m_49966_(), flags);
                if (dx != 0 || dz != 0) world.m_7731_(new BlockPos(dx, GROUND, dz), Blocks.f_50274_.m_49966_(), flags);
            }
        }
        // Six houses on a ring of radius 8: walls, a roof, a door facing the square, and a
        // lantern in the middle.
        for (int h = 0; h < 6; h++) {
            // The houses are 60 degrees apart, starting at 30 degrees. House 0 is at (7, 4) and
            // house 1 at (0, 8).
            double angle = h * Math.PI / 3 + Math.PI / 6;
            int cx = (int) Math.round(Math.cos(angle) * 8);
            int cz = (int) Math.round(Math.sin(angle) * 8);
            house(world, cx, cz, flags);
        }
        // Each lantern's post, two blocks high.
        for (int i = 0; i < LANTERNS; i++) {
            BlockPos p = lantern(i);
            world.m_7731_(p, Blocks.f_50479_.m_49966_(), flags);
            world.m_7731_(p.m_7494_(), Blocks.f_50479_.m_49966_(), flags);
        }
        // A causeway east over the sand and out into the water.
        for (int x = 40; x <= 58; x++) {
            for (int z = -1; z <= 1; z++) {
                world.m_7731_(new BlockPos(x, GROUND - 1, z), Blocks.f_50741_.m_49966_(), flags);
            }
        }
        // Marking the data dirty saves built=true, so the Shore is written only once per world.
        saved.built = true;
        saved.m_77762_();
    }

    /** One house on the ring's edge, centred at (cx, cz) on the ground. */
    static void house(ServerLevel world, int cx, int cz, int flags) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                for (int y = GROUND; y <= GROUND + 2; y++) {
                    world.m_7731_(new BlockPos(cx + dx, y, cz + dz),
                            wall ? Blocks.f_50741_.m_49966_() : Blocks.f_50016_.m_49966_(), flags);
                }
                world.m_7731_(new BlockPos(cx + dx, GROUND + 3, cz + dz),
                        Blocks.f_152559_.m_49966_(), flags); // roof
            }
        }
        // door, facing the square
        Direction face = Math.abs(cx) > Math.abs(cz)
                ? (cx > 0 ? Direction.WEST : Direction.EAST)
                : (cz > 0 ? Direction.NORTH : Direction.SOUTH);
        BlockPos door = new BlockPos(cx + face.m_122429_() * 2, GROUND, cz + face.m_122431_() * 2);
        world.m_7731_(door, Blocks.f_50016_.m_49966_(), flags);
        world.m_7731_(door.m_7494_(), Blocks.f_50016_.m_49966_(), flags);
        // the back wall, opposite the door, and a standing lantern in the middle
        world.m_7731_(new BlockPos(cx - face.m_122429_() * 2, GROUND + 1, cz - face.m_122431_() * 2),
                Blocks.f_50058_.m_49966_(), flags);
        world.m_7731_(new BlockPos(cx, GROUND + 2, cz), Blocks.f_50681_.m_49966_()
                .m_61124_(BlockStateProperties.f_61435_, false), flags);
    }

    /** Spin a run up for a called group. */
    static void begin(MinecraftServer server, List<ServerPlayer> group) {
        ServerLevel world = level(server);
        if (world == null) return;
        build(world);
        // Clear what a leftover run left behind.
        for (Entity e : new ArrayList<>(collect(world))) e.m_146870_();

        RUN.on = true;
        RUN.inside.clear();
        RUN.began.clear();
        RUN.night = 0;
        RUN.isNight = false;
        RUN.allLitShard = false;
        RUN.boss = null;
        RUN.cages.clear();
        RUN.lastPhase = false;
        // Every phase deadline uses the overworld's game time, the same clock the tick handler and
        // dusk and dawn read.
        RUN.phaseEnd = server.m_129783_().m_46467_() + dayTicks();

        // Every run starts with all lanterns lit.
        for (int i = 0; i < LANTERNS; i++) light(world, i, true);
        for (int v = 0; v < 6; v++) villager(world, v);

        int i = 0;
        for (ServerPlayer sp : group) {
            RUN.inside.add(sp.m_20148_());
            RUN.began.add(sp.m_20148_());
            // The record comes before the move.
            CompoundTag rec = record(sp);
            rec.m_128359_("from", sp.m_9236_().m_46472_().m_135782_().toString());
            rec.m_128347_("x", sp.m_20185_());
            rec.m_128347_("y", sp.m_20186_());
            rec.m_128347_("z", sp.m_20189_());

            // Players stand in a line along z at x -24.5, two blocks apart, facing east toward the
            // village. With three players they land at z -2.5, -0.5 and 1.5.
            sp.m_8999_(world, -24.5, GROUND, (i++ - group.size() / 2.0) * 2 + 0.5, -90, 0);
            sp.f_19789_ = 0;
            NightmareSeal.seal(sp, Rank.SLEEPER);
            Spell.say(sp, "booktwo.shadowslave.ashfall.enter");
            Ending.story(sp, "ashfall_entered");
        }
        TalnoLix.LOGGER.info("Shadow Slave: {} entered the Ashfall Shore", group.size());
    }

    /** The run's hunters, villagers and boss. */
    static List<Entity> collect(ServerLevel world) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.m_8583_()) {
            if (e.m_19880_().contains(MOB_TAG) || e.m_19880_().contains(VILLAGER_TAG)
                    || e.m_19880_().contains("shadowslave_tidewraith")) out.add(e);
        }
        return out;
    }

    /** Names the villagers are given. */
    static final String[] NAMES = {
            "Ilse", "Maro", "Teo", "Brenn", "Ava", "Corin", "Hale", "Nim", "Osk", "Pell", "Sefa",
            "Tamsin" };

    /** One villager, around the square, kept near the origin. */
    static void villager(ServerLevel world, int v) {
        Villager vil = EntityType.f_20492_.m_20615_(world);
        if (vil == null) return;
        // Six villagers, 60 degrees apart on a radius-4 circle round the square.
        double angle = v * Math.PI / 3;
        vil.m_7678_(Math.cos(angle) * 4 + 0.5, GROUND, Math.sin(angle) * 4 + 0.5, 0, 0);
        vil.m_34375_(vil.m_7141_().m_35565_(VillagerProfession.f_35591_));
        vil.m_21530_();
        vil.m_20049_(VILLAGER_TAG);
        vil.m_6593_(Component.m_237113_(NAMES[world.f_46441_.m_188503_(NAMES.length)]));
        // Villagers are tied to within 16 blocks of the origin.
        vil.m_21446_(BlockPos.f_121853_, 16);
        world.m_7967_(vil);
    }

    /** The live villagers. None counts the dead. */
    static List<Villager> villagers(ServerLevel world) {
        // This box covers the whole plain, from -70 to 70, with room to spare.
        return world.m_6443_(Villager.class,
                new AABB(-80, 0, -80, 80, 320, 80),
                v -> v.m_6084_() && v.m_19880_().contains(VILLAGER_TAG));
    }

    /** The in-dimension players, resolved. */
    static List<ServerPlayer> players(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID u : RUN.inside) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Send a player back to the gate and release the seal. */
    static void out(ServerPlayer sp, String key) {
        RUN.inside.remove(sp.m_20148_());
        NightmareSeal.release(sp);
        BlockPos a = gateAnchor(sp.f_8924_);
        sp.m_8999_(sp.f_8924_.m_129783_(), a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 2.5, 180, 0);
        sp.f_19789_ = 0;
        if (key != null) Spell.say(sp, key);
    }

    /** The run has been won. */
    static void won(MinecraftServer server) {
        ServerLevel world = level(server);
        // A whole village means all six villagers still alive.
        boolean whole = villagers(world).size() >= 6;
        for (ServerPlayer sp : players(server)) {
            NightmareSeal.raiseTrue(sp, Rank.SLEEPER);
            CompoundTag rec = record(sp);
            rec.m_128379_("cleared", true);
            rec.m_128405_("wins", rec.m_128451_("wins") + 1);
            rec.m_128473_("failedAt");
            Ending.story(sp, "ashfall");
            NameWords.ashfallWon(sp, whole);
            // If the inventory is full, the silk is dropped at the player instead of lost.
            if (!sp.m_150109_().m_36054_(new ItemStack(ModItems.ASHFALL_SILK.get()))) {
                sp.m_36176_(new ItemStack(ModItems.ASHFALL_SILK.get()), false);
            }
            Guide.grant(sp, "first_nightmare");
            Wallet.add(sp, Currency.COINS, 300L);
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1, 1);
            out(sp, "booktwo.shadowslave.ashfall.won");
        }
        // Everyone online who did not begin the run hears of the win.
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (!RUN.began.contains(other.m_20148_())) {
                other.m_213846_(Component.m_237115_("booktwo.shadowslave.ashfall.won_all")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        end(server, world);
    }

    /** The party has failed: they are out, and the gate will wait. */
    static void fail(MinecraftServer server, String key) {
        ServerLevel world = level(server);
        long now = server.m_129783_().m_46467_();
        // Every player who began the run gets the cooldown. Those still inside are sent out, and
        // those who left are only told.
        for (UUID u : RUN.began) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            // This stamp starts the twenty-minute wait that eligible checks.
            record(p).m_128356_("failedAt", now);
            if (RUN.inside.contains(u)) out(p, key);
            else Spell.whisper(p, key);
        }
        end(server, world);
    }

    /** Stop the run and clear its entities, villagers too: the next run spawns them again. */
    static void end(MinecraftServer server, @Nullable ServerLevel world) {
        RUN.on = false;
        Tidewraith.endBar();
        RUN.boss = null;
        RUN.inside.clear();
        // The began set is kept until the next begin, and only the entities and inside set are
        // cleared here.
        if (world != null) for (Entity e : collect(world)) e.m_146870_();
    }

    // ------------------------------------------------------------ the night

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // The gate: rebuilt if it goes missing, but only once the chapter is unlocked.
        int t = server.m_129921_();
        // Checked every 200 ticks, at an odd offset. The chunk must already be loaded, and the
        // gate is rebuilt only when the anchor block is gone.
        if (t % 200 == 77 && Ending.ringBroken(server) && SoulConfig.BOOK_TWO.get()
                && SpawnVillage.active(server)) {
            ServerLevel overworld = server.m_129783_();
            BlockPos anchor = gateAnchor(server);
            if (overworld.m_46749_(anchor) && !overworld.m_8055_(anchor).m_60713_(Blocks.f_50729_)) {
                buildGate(overworld, anchor);
            }
        }

        ServerLevel world = level(server);
        if (world == null) return;

        // Particles drifting over each player.
        if (t % 10 == 3) {
            for (ServerPlayer p : world.m_6907_()) {
                world.m_8767_(ParticleTypes.f_123790_, p.m_20185_(), p.m_20186_() + 4, p.m_20189_(), 20, 8, 3, 8, 0.01);
            }
        }
        // Everything below runs once a second.
        if (t % 20 != 11) return;

        // Anyone here who isn't in the run is sent out.
        for (ServerPlayer p : new ArrayList<>(world.m_6907_())) {
            // Spectators and creative players are left alone. Anyone else here without a place in
            // a live run is sent to the gate.
            if (!p.m_5833_() && !p.m_7500_()
                    && (!RUN.on || !RUN.inside.contains(p.m_20148_()))) {
                out(p, "booktwo.shadowslave.ashfall.cast_out");
            }
        }
        if (!RUN.on) return;

        // Vanished or left: in is in.
        RUN.inside.removeIf(u -> {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            return p == null || p.m_9236_().m_46472_() != DIMENSION;
        });
        if (RUN.inside.isEmpty()) { fail(server, "booktwo.shadowslave.ashfall.lost"); return; }
        List<Villager> folk = villagers(world);
        // The run is lost the moment no tagged villager is alive, even in daytime.
        if (folk.isEmpty()) { fail(server, "booktwo.shadowslave.ashfall.village_lost"); return; }

        long now = server.m_129783_().m_46467_();
        for (ServerPlayer p : players(server)) NightmareSeal.show(p);

        // The boss has the stage. No night cycle under a wraith.
        if (RUN.boss != null) { Tidewraith.tick(server, world); return; }

        if (RUN.isNight) {
            keepHunting(world, folk);
            if (now >= RUN.phaseEnd) dawn(server, world);
        } else if (now >= RUN.phaseEnd) {
            dusk(server, world, folk);
        }
    }

    /** Dusk: two lanterns gutter, and the hunters come up. */
    static void dusk(MinecraftServer server, ServerLevel world, List<Villager> folk) {
        RUN.night++;
        RUN.isNight = true;
        RUN.phaseEnd = server.m_129783_().m_46467_() + nightTicks();

        // Two lanterns gutter.
        List<Integer> burning = new ArrayList<>();
        for (int i = 0; i < LANTERNS; i++) if (RUN.lit[i]) burning.add(i);
        // At most two lanterns gutter each dusk, fewer if fewer burn, and lanterns already out are
        // never picked.
        for (int k = 0; k < 2 && !burning.isEmpty(); k++) {
            light(world, burning.remove(world.f_46441_.m_188503_(burning.size())), false);
        }
        // The villagers are renamed each dusk.
        for (Villager v : folk) {
            v.m_6593_(Component.m_237113_(NAMES[world.f_46441_.m_188503_(NAMES.length)]));
        }

        // The hunters come in from the east shore, more of them with each night and each player.
        int players = Math.max(1, RUN.inside.size());
        // Hunters per dusk, where an empty party counts as one player. Two players on night 1 give
        // 3+4+1=8, and on night 7 give 14.
        int n = 3 + 2 * players + RUN.night;
        // Nights 1 to 3 bring the lower rank, and every later night the higher.
        CreatureRank rank = RUN.night <= 3 ? CreatureRank.DORMANT : CreatureRank.AWAKENED;
        for (int i = 0; i < n; i++) foe(world, rank);

        for (ServerPlayer p : players(server)) {
            Spell.say(p, "booktwo.shadowslave.ashfall.dusk", RUN.night, NIGHTS);
            p.m_6330_(SoundEvents.f_11689_.m_203334_(), SoundSource.AMBIENT, 1.0F, 0.6F);
        }
    }

    /** One dusk hunter, spawned on the east shore facing the village. */
    static void foe(ServerLevel world, CreatureRank rank) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation(FOES[world.f_46441_.m_188503_(FOES.length)]));
        if (type == null) return;
        Entity e = type.m_20615_(world);
        // A registry type that isn't a Mob can't be given a target, so it is discarded before
        // spawning.
        if (!(e instanceof Mob m)) { if (e != null) e.m_146870_(); return; }
        // z runs from -40 to 40 and x from 36.5 to 43.5, so hunters land on the sand strip between
        // the ash and the sea.
        int z = world.f_46441_.m_188503_(81) - 40;
        m.m_7678_(36 + world.f_46441_.m_188503_(8) + 0.5, GROUND, z + 0.5, 90, 0);
        // Only creatures with a definition get a rank, and the rest spawn as they are.
        if (Creatures.def(m) != null) Creatures.assign(m, rank);
        m.m_20049_(MOB_TAG);
        m.m_21530_();
        world.m_7967_(m);
    }

    /**
     * Keep the hunters busy: any hunter without a live target is pointed at the nearest
     * villager or player.
     */
    static void keepHunting(ServerLevel world, List<Villager> folk) {
        List<LivingEntity> prey = new ArrayList<>(folk);
        prey.addAll(players(world.m_7654_()));
        for (Entity e : collect(world)) {
            if (!(e instanceof Mob m) || !m.m_19880_().contains(MOB_TAG) || !m.m_6084_()) continue;
            // A hunter keeps a target that is still alive, and only idle hunters are retargeted.
            if (m.m_5448_() != null && m.m_5448_().m_6084_()) continue;
            LivingEntity best = null;
            double d = Double.MAX_VALUE;
            for (LivingEntity p : prey) {
                // Squared distance is enough to compare which prey is nearest.
                double dd = p.m_20280_(m);
                if (dd < d) { d = dd; best = p; }
            }
            if (best != null) m.m_6710_(best);
        }
    }

    /** Dawn: the hunters go, and after the seventh night the boss rises. */
    static void dawn(MinecraftServer server, ServerLevel world) {
        RUN.isNight = false;
        RUN.phaseEnd = server.m_129783_().m_46467_() + dayTicks();

        for (Entity e : collect(world)) {
            if (e.m_19880_().contains(MOB_TAG)) {
                world.m_8767_(ParticleTypes.f_123783_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                        20, 0.3, 0.5, 0.3, 0.01);
                e.m_146870_();
            }
        }
        for (ServerPlayer p : players(server)) {
            Spell.say(p, "booktwo.shadowslave.ashfall.dawn", RUN.night, NIGHTS);
        }

        // The third night's survivors: a shard of their own.
        if (RUN.night == 3) {
            for (ServerPlayer p : players(server)) NightmareSeal.shard(p);
        }
        // Past the seventh dawn no new dusk comes, because boss state takes over the tick.
        if (RUN.night >= NIGHTS) {
            Tidewraith.rise(server, world);
        }
    }

    // ------------------------------------------------------------ the trials

    /** A shard, once, for having every lantern lit again from the third night on. */
    static void checkAllLit(MinecraftServer server) {
        // Given once per run, and only from night 3 on, when all seven burn at once.
        if (RUN.allLitShard || RUN.night < 3 || count() < LANTERNS) return;
        RUN.allLitShard = true;
        for (ServerPlayer p : players(server)) NightmareSeal.shard(p);
    }

    /** The Tidewraith's death goes to the boss; a player's death here is cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (Tidewraith.isBoss(event.getEntity())) {
            Tidewraith.slain(event.getEntity().m_20194_());
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_46472_() != DIMENSION) return;
        // A death here is only an escape: half health back, effects and fire cleared, and out.
        event.setCanceled(true);
        sp.m_21153_(sp.m_21233_() / 2);
        sp.m_21219_();
        sp.m_20095_();
        out(sp, "booktwo.shadowslave.ashfall.fell");
    }

    /** A login inside the Shore belongs at the gate. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Someone logging in inside the Shore without a live place in the run is sent to the gate,
        // and the chat message is left out.
        if (event.getEntity() instanceof ServerPlayer sp
                && sp.m_9236_().m_46472_() == DIMENSION && !inside(sp)) {
            out(sp, null);
        }
    }
}
