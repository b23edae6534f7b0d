package com.talnolix.gate;

import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.balance.LongNight;
import com.talnolix.booktwo.NameWords;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Gates: rifts that tear open near Awakened and stronger players.
 *
 * <p>Each such player has a Gate due every GATE_INTERVAL_DAYS or so; it opens 16 to 40 blocks
 * from them, up to GATE_MAX_OPEN at once on the server, now and then as a Great Gate. Walking
 * into its ring leads to its rooms in the pocket dimension ({@link GateRoom}): guards in every
 * hall and the Keeper in the last, whose health grows with every other player who comes through.
 * Slaying the Keeper closes the Gate and pays everyone inside; a Great Gate's halls open one by
 * one as each is cleared. A Gate whose time runs out breaks and spills its creatures into the
 * world ({@link GateBreaks}). Closing and breaking are told to the {@link #LISTENERS}.</p>
 *
 * <p>The Gates themselves are kept in {@link GateData}; deadlines run on the overworld clock.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Gates {

    /** The Great Gate's Keeper. */
    public static final ResourceLocation GATE_LORD = TalnoLix.id("gate_lord");
    /** The Keeper's health modifier: one id, so it is replaced rather than stacked. */
    public static final UUID KEEPER_HEALTH = UUID.fromString("3f1c9a52-7b0e-4d8a-9c61-2e5b7a40d913");

    /** Told of every Gate that closes or breaks. */
    public static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /** What other systems hear of a Gate's end; each method does nothing unless overridden. */
    public interface Listener {
        /** The Gate closed: its Keeper fell or an admin closed it. {@code chain} is 0 outside a chain. */
        default void closed(MinecraftServer server, int id, int chain) {}

        /** The Gate closed with these players inside it. */
        default void closedWith(MinecraftServer server, int id, int chain, List<ServerPlayer> inside) {}

        /** The Gate broke at {@code pos}: its time ran out or an admin broke it. */
        default void broken(MinecraftServer server, int id, int chain, BlockPos pos, CreatureRank rank) {}
    }

    /** Persistent-data key tying a creature to its Gate's id. */
    static final String TAG = "shadowslave_gate";
    /** Persisted per player: the game time their next Gate is due. */
    private static final String NEXT = "shadowslave_gate_next";
    /** Persisted per player: where a Gate's rooms send them back to, and which Gate. */
    private static final String RETURN = "shadowslave_gate_return";

    /** Gates whose Keeper fell this tick, closed at its end. */
    private static final Set<Integer> FALLEN = new LinkedHashSet<>();
    /** A closed or broken Gate stays listed this long (5 minutes) before it is forgotten. */
    private static final long ENDED_KEEP = 6000L;
    /** Gates open this far from their player, and at least this far from each other. */
    private static final int MIN_AWAY = 16, MAX_AWAY = 40, APART = 24;
    /** Players within this of a Gate see its bar. */
    private static final double BAR_RANGE = 48.0;
    /** Seconds a Keeper may be missing from its loaded rooms before another takes its place. */
    private static final int KEEPER_GRACE = 5;
    /** Seconds a cleared hall stays empty before its far doorway opens. */
    private static final int HALL_GRACE = 3;

    private Gates() {}

    // ---------------------------------------------------------------- look-ups ----

    /** The rank's name, for chat and bars. */
    public static Component rankName(CreatureRank rank) {
        return Component.m_237115_(rank.translationKey());
    }

    /** The ceiling on a Keeper's health. */
    public static double healthCap() {
        return HealthCap.cap();
    }

    /** Whether the player is in the Gates' pocket dimension. */
    public static boolean inPocket(Player player) {
        return player.m_9236_().m_46472_() == GateRoom.DIMENSION;
    }

    /** Where everything the Gates keep on a player lives: the part of their data that survives death. */
    public static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // The tag is created on first use, so callers can write into the returned compound
        // straight away.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    @Nullable
    public static BlockPos posOf(MinecraftServer server, int id) {
        Gate g = GateData.get(server).gates.get(id);
        // Null for an id never used or already forgotten.
        return g == null ? null : g.pos;
    }

    @Nullable
    public static CreatureRank rankOf(MinecraftServer server, int id) {
        Gate g = GateData.get(server).gates.get(id);
        return g == null ? null : g.rank;
    }

    /** "open", "closed" or "broken"; "gone" once the Gate is forgotten or never was. */
    public static String stateOf(MinecraftServer server, int id) {
        Gate g = GateData.get(server).gates.get(id);
        return g == null ? "gone" : g.state.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Ticks until an open Gate breaks; 0 for any other. */
    public static long timeLeft(MinecraftServer server, int id) {
        Gate g = GateData.get(server).gates.get(id);
        if (g == null || g.state != Gate.State.OPEN) return 0;
        // Clamped because a passed deadline is only acted on once a second. Until then the result
        // is 0, not negative.
        return Math.max(0, g.deadline - now(server));
    }

    /** Players now in the Gate's rooms. */
    public static int insideCount(MinecraftServer server, Gate g) {
        return inside(server, g).size();
    }

    // ---------------------------------------------------------------- creatures ----

    /** The creatures a Gate of this rank draws from: every non-boss kind up to its rank, by id. */
    public static List<CreatureDef> pool(CreatureRank rank) {
        List<CreatureDef> out = new ArrayList<>();
        for (CreatureDef d : Creatures.all()) {
            // The rank order runs from weakest to strongest. A definition whose entity is not
            // registered is left out, so create never gets an unknown type from here.
            if (!d.boss() && d.rank().ordinal() <= rank.ordinal()
                    && ForgeRegistries.ENTITY_TYPES.getValue(d.entity()) != null) out.add(d);
        }
        // Sorted by id, so a draw does not depend on registry order.
        out.sort(Comparator.comparing(d -> d.id().toString()));
        return out;
    }

    /** One creature from the pool, weighted by its spawn weight (at least 1 each). */
    public static CreatureDef pick(List<CreatureDef> options, RandomSource r) {
        // Weights below 1 count as 1. For example, weights 3, 0 and 1 total 5, and rolls 0 to 2, 3
        // and 4 pick them in turn. The list must not be empty; spawnKeeper checks before calling.
        int total = 0;
        for (CreatureDef d : options) total += Math.max(1, d.spawnWeight());
        int roll = r.m_188503_(total);
        for (CreatureDef d : options) {
            roll -= Math.max(1, d.spawnWeight());
            if (roll < 0) return d;
        }
        return options.get(options.size() - 1);
    }

    /**
     * Builds one of the Gate's creatures at {@code at}, at this rank, tied to the Gate and never
     * despawning. It is not added to the level. Null for an unknown type or one that is not a mob.
     */
    @Nullable
    public static Mob create(ServerLevel level, ResourceLocation type, CreatureRank rank, Gate g, BlockPos at) {
        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(type);
        Entity e = t == null ? null : t.m_20615_(level);
        // A made entity that is not a mob is disposed of before null is returned.
        if (!(e instanceof Mob m)) {
            if (e != null) e.m_146870_();
            return null;
        }
        // Centred on the block and facing a random direction from 0 to 360 degrees.
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.m_213780_().m_188501_() * 360f, 0f);
        Creatures.assign(m, rank);
        m.m_21530_();
        // This tag is how halls() counts a Gate's own guards. It is also how the Keeper is told
        // apart from other creatures.
        m.getPersistentData().m_128405_(TAG, g.id);
        return m;
    }

    // ---------------------------------------------------------------- opening ----

    /**
     * Opens a Gate near the player: at {@code rank}, or when null the rank their soul calls for
     * (a step higher on a Long Night), which may come up white. Returns its id, or null when no
     * place near them will hold one.
     */
    @Nullable
    public static Integer open(ServerPlayer sp, @Nullable CreatureRank rank, boolean great) {
        ServerLevel level = sp.m_284548_();
        MinecraftServer server = sp.f_8924_;
        // Gates never open inside the pocket dimension itself.
        if (level.m_46472_() == GateRoom.DIMENSION) return null;
        BlockPos at = spot(level, sp.m_20183_());
        if (at == null) return null;
        // An explicit rank is used as given; only the soul-chosen rank gets the Long Night step.
        CreatureRank r = rank != null ? rank : LongNight.strengthen(server, Hunters.gateRank(soulRank(sp)));
        boolean white = WhiteGates.roll(level, rank);
        int id = openAt(level, at, r, SoulConfig.GATE_MINUTES.get(), sp.m_20148_(), 0, null);
        GateData data = GateData.get(server);
        Gate g = data.gates.get(id);
        // These flags are set after openAt stored the Gate, so the data is marked changed again.
        g.great = great;
        g.white = white;
        data.m_77762_();
        if (white) WhiteGates.opened(server, g);

        Component msg = Component.m_237110_(great ? "gate.shadowslave.opened_great" : "gate.shadowslave.opened",
                rankName(r), at.m_123341_(), at.m_123343_()).m_130940_(ChatFormatting.DARK_PURPLE);
        // Announced to everyone within 160 blocks, spectators included.
        for (ServerPlayer p : near(level, at, 160.0)) p.m_213846_(msg);
        level.m_5594_(null, at, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.8f, 0.6f);
        return id;
    }

    /**
     * Opens a Gate at exactly this place for {@code minutes} real minutes. {@code chain} links it
     * to others (0 for none); {@code target}, when set, is where it spills if it breaks.
     */
    public static int openAt(ServerLevel level, BlockPos pos, CreatureRank rank, int minutes,
                             @Nullable UUID owner, int chain, @Nullable BlockPos target) {
        MinecraftServer server = level.m_7654_();
        GateData data = GateData.get(server);
        long now = now(server);
        // Minutes become ticks at 1200 a minute, on the overworld clock.
        Gate g = new Gate(data.nextId++, level.m_46472_(), pos, rank, now, now + minutes * 1200L,
                data.freeSlot(), owner);
        g.chain = chain;
        g.target = target;
        data.gates.put(g.id, g);
        data.m_77762_();
        TalnoLix.LOGGER.info("Shadow Slave: Gate #{} ({}) opened at {} in {}", g.id, rank.id(),
                pos.m_123344_(), level.m_46472_().m_135782_());
        return g.id;
    }

    /** Makes the player's next Gate due at once. */
    public static void dueNow(ServerPlayer p) {
        // The next schedule pass, at most ten seconds away, opens it if the player still qualifies
        // and the open limit allows.
        persisted(p).m_128356_(NEXT, now(p.f_8924_));
    }

    /** Lowers an open Gate one rank; false when it is not open or already at the lowest. */
    public static boolean weaken(MinecraftServer server, int id) {
        GateData data = GateData.get(server);
        Gate g = data.gates.get(id);
        // Rank 0 is the floor.
        if (g == null || g.state != Gate.State.OPEN || g.rank.ordinal() == 0) return false;
        g.rank = CreatureRank.values()[g.rank.ordinal() - 1];
        // The bar's colour is reset from the Gate after the rank changes.
        if (g.bar != null) g.bar.m_6451_(g.color());
        data.m_77762_();
        return true;
    }

    /** A dry, open spot on the surface near {@code from}, clear of other open Gates; null if none. */
    @Nullable
    private static BlockPos spot(ServerLevel level, BlockPos from) {
        RandomSource r = level.m_213780_();
        List<Gate> open = GateData.get(level.m_7654_()).gates.values().stream()
                .filter(g -> g.state == Gate.State.OPEN && g.dim == level.m_46472_()).toList();
        // After 24 failed tries the call gives up and returns null.
        for (int tries = 0; tries < 24; tries++) {
            double a = r.m_188500_() * Math.PI * 2;
            // The distance is drawn evenly from 16 to 40 blocks.
            double d = MIN_AWAY + r.m_188500_() * (MAX_AWAY - MIN_AWAY);
            int x = (int) Math.floor(from.m_123341_() + Math.cos(a) * d);
            int z = (int) Math.floor(from.m_123343_() + Math.sin(a) * d);
            // Only loaded ground is read, so opening never forces a chunk to load.
            if (!level.m_46749_(new BlockPos(x, from.m_123342_(), z))) continue;
            BlockPos p = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Never over fluid or inside anything: two free blocks on dry ground.
            if (!level.m_6425_(p.m_7495_()).m_76178_() || !level.m_8055_(p).m_60795_()
                    || !level.m_8055_(p.m_7494_()).m_60795_()) continue;
            // Squared distance, compared against 24 squared (576).
            if (open.stream().anyMatch(g -> g.pos.m_123331_(p) < APART * APART)) continue;
            return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- entering and leaving ----

    /**
     * Takes the player into the Gate's rooms, building and peopling them on the first entry. The
     * way back is remembered unless they are already inside a Gate.
     */
    public static void enter(ServerPlayer sp, Gate g) {
        MinecraftServer server = sp.f_8924_;
        ServerLevel pocket = GateRoom.level(server);
        if (pocket == null || g.state != Gate.State.OPEN) {
            Spell.whisper(sp, "gate.shadowslave.no_way");
            return;
        }
        GateData data = GateData.get(server);
        // The rooms are built and stocked once, on the first entry. They are marked ticketed at
        // the same time, so tickOpen does not ticket them again.
        if (!g.built) {
            GateRoom.build(pocket, g.slot, g.rank, g.halls());
            g.built = true;
            g.ticketed = true;
            people(pocket, g);
        }
        // A player already in the pocket keeps their earlier record, so the way home stays the
        // outside world.
        if (!inPocket(sp)) {
            CompoundTag back = new CompoundTag();
            back.m_128359_("dim", sp.m_9236_().m_46472_().m_135782_().toString());
            back.m_128347_("x", sp.m_20185_());
            back.m_128347_("y", sp.m_20186_());
            back.m_128347_("z", sp.m_20189_());
            back.m_128405_("gate", g.id);
            persisted(sp).m_128365_(RETURN, back);
        }
        BlockPos a = GateRoom.arrival(g.slot);
        // Closes any open container screen before the cross-dimension move.
        sp.m_8127_();
        // Yaw 0 faces +Z, down the halls.
        sp.m_8999_(pocket, a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5, 0f, 0f);
        sp.m_183634_();
        // Every other player who comes through makes the Keeper stronger.
        if (g.entrants.add(sp.m_20148_())) keeperHealth(pocket, g);
        data.m_77762_();
        Spell.say(sp, "gate.shadowslave.entered", rankName(g.rank));
    }

    /** Sends the player back where they came in from, or to the overworld spawn without a record. */
    private static void leave(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        // Each record is used once: it is removed before the move.
        CompoundTag back = persisted(sp).m_128469_(RETURN);
        persisted(sp).m_128473_(RETURN);
        ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dim"));
        ServerLevel to = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        sp.m_8127_();
        if (to == null) {
            to = server.m_129783_();
            BlockPos spawn = to.m_220360_();
            sp.m_8999_(to, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, sp.m_146908_(), 0f);
        } else {
            sp.m_8999_(to, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"), sp.m_146908_(), 0f);
        }
        sp.m_183634_();
        // Back in the ring they came through: they must step out before it takes them again.
        Gate g = GateData.get(server).gates.get(back.m_128451_("gate"));
        // If the Gate is forgotten, nobody is marked and the ring is gone anyway.
        if (g != null) g.inRing.add(sp.m_20148_());
    }

    /** The exit station in the first hall sends the player back. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !inPocket(sp)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        for (Gate g : GateData.get(sp.f_8924_).gates.values()) {
            BlockPos exit = GateRoom.exit(g.slot);
            // The station is two blocks tall, and either block counts. Unbuilt Gates have no
            // station.
            if (g.built && (event.getPos().equals(exit) || event.getPos().equals(exit.m_7494_()))) {
                // Cancelled so the block's own use does not also run.
                event.setCanceled(true);
                leave(sp);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- the rooms' creatures ----

    /** Guards in every hall, and the Keeper at the far end of the last. */
    private static void people(ServerLevel pocket, Gate g) {
        RandomSource r = pocket.m_213780_();
        ResourceLocation[] guards = {TalnoLix.id("riftmaw"), TalnoLix.id("shardback"), TalnoLix.id("gatebound")};
        // Two guards at Dormant and one more a rank, to at most eight a hall.
        int count = Math.min(8, 2 + g.rank.ordinal());
        for (int k = 0; k < g.halls(); k++) {
            BlockPos c = GateRoom.hall(g.slot, k);
            for (int i = 0; i < count; i++) {
                // Offsets run from -10 to 10 across the hall and from -4 to 12 along it. For
                // example, rank ordinal 3 tries 5 guards a hall.
                BlockPos at = c.m_7918_(r.m_188503_(21) - 10, 0, r.m_188503_(17) - 4);
                // A spot on a pillar is skipped rather than burying the guard in it.
                if (!pocket.m_8055_(at).m_60795_()) continue;
                Mob m = create(pocket, guards[r.m_188503_(guards.length)], g.rank, g, at);
                if (m != null) pocket.m_7967_(m);
            }
        }
        spawnKeeper(pocket, g);
    }

    /**
     * The Keeper: the Gate Lord for a Great Gate, otherwise a creature of the Gate's own rank when
     * the pool has one. Its health is GATE_KEEPER_HEALTH times an ordinary one's (a boss-kind Gate
     * mob keeps its own), capped.
     */
    private static void spawnKeeper(ServerLevel pocket, Gate g) {
        RandomSource r = pocket.m_213780_();
        ResourceLocation type = GATE_LORD;
        if (!g.great) {
            List<CreatureDef> options = pool(g.rank);
            List<CreatureDef> best = options.stream().filter(d -> d.rank() == g.rank).toList();
            // The fallbacks run in order: a kind of exactly this rank, then any kind in the pool,
            // then gatebound.
            type = !best.isEmpty() ? pick(best, r).entity()
                    : !options.isEmpty() ? pick(options, r).entity() : TalnoLix.id("gatebound");
        }
        // Placed 8 blocks past the centre of the last hall.
        Mob m = create(pocket, type, g.rank, g, GateRoom.hall(g.slot, g.halls() - 1).m_7918_(0, 0, 8));
        if (m == null) return;
        m.m_6593_(Component.m_237110_("gate.shadowslave.keeper", m.m_6095_().m_20676_(), rankName(g.rank))
                .m_130940_(ChatFormatting.GOLD));
        m.m_20340_(true);
        // Added first, so the rank's own scaling is in place before the Keeper's is measured.
        pocket.m_7967_(m);
        double base = m.m_21233_();
        // For example, a base of 40 times 3 with a cap of 200 gives 120. The outer max keeps a cap
        // below the base from lowering the Keeper. The result is this Gate's own base and never
        // changes afterwards.
        g.keeperBase = m instanceof GateMob gm && gm.kind().boss ? base
                : Math.max(base, Math.min(healthCap(), base * SoulConfig.GATE_KEEPER_HEALTH.get()));
        g.keeper = m.m_20148_();
        g.keeperType = type;
        g.keeperMissing = 0;
        keeperHealth(pocket, g);
        // Filled to the maximum that keeperHealth has just set.
        m.m_21153_(m.m_21233_());
    }

    /**
     * Sets the Keeper's maximum health to its starting health plus GATE_KEEPER_PARTY_HEALTH of it
     * for each entrant past the first, capped; whatever it gains it is healed by.
     */
    private static void keeperHealth(ServerLevel pocket, Gate g) {
        if (g.keeper == null || !(pocket.m_8791_(g.keeper) instanceof LivingEntity keeper)) return;
        AttributeInstance hp = keeper.m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        // For example, a base of 120, a party share of 0.5 and three entrants give 120 × (1 + 0.5
        // × 2) = 240, before the cap.
        int others = Math.max(0, g.entrants.size() - 1);
        double target = Math.min(healthCap(),
                g.keeperBase * (1 + SoulConfig.GATE_KEEPER_PARTY_HEALTH.get() * others));
        float before = keeper.m_21233_();
        // The old modifier is removed first, so raw is the health without it. Without this, each
        // call would measure against its own previous boost.
        hp.m_22120_(KEEPER_HEALTH);
        double raw = keeper.m_21233_();
        // A multiplier over everything else, so the rank's own scaling cannot skew the result.
        if (target > raw) {
            // For example, a raw 150 with a target of 240 gives 0.6, and 150 × 1.6 = 240. A target
            // at or below raw adds no modifier.
            hp.m_22118_(new AttributeModifier(KEEPER_HEALTH, "Gate Keeper", target / raw - 1,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Only a gain heals. A lower maximum heals nothing.
        keeper.m_5634_(Math.max(0, keeper.m_21233_() - before));
    }

    /**
     * A fallen Keeper closes its Gate at the end of the tick: closing clears the rooms, which must
     * not happen while the Keeper is still dying in them.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Server side only, and only deaths in the pocket.
        if (e.m_9236_().m_5776_() || e.m_9236_().m_46472_() != GateRoom.DIMENSION) return;
        for (Gate g : GateData.get(e.m_20194_()).gates.values()) {
            if (g.state == Gate.State.OPEN && e.m_20148_().equals(g.keeper)) {
                FALLEN.add(g.id);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- ending ----

    /**
     * Closes the Gate: everyone inside is paid (coins doubling with each rank, plus the Hunters'
     * sigils and standing) and sent back, the rooms are cleared and the listeners told.
     */
    public static void close(MinecraftServer server, Gate g) {
        GateData data = GateData.get(server);
        // Taken before the Gate is ended. Everyone in this list is paid and sent back, even though
        // the state has already changed.
        List<ServerPlayer> inside = inside(server, g);
        end(server, g, Gate.State.CLOSED);
        data.closedTotal++;
        // The cast to long comes before the shift, so high ranks do not overflow an int. For
        // example, 10 coins at ordinal 3 pays 80.
        long coins = (long) SoulConfig.GATE_COINS.get() << g.rank.ordinal();
        for (ServerPlayer p : inside) {
            Wallet.add(p, Currency.COINS, coins);
            p.m_213846_(Component.m_237110_("gate.shadowslave.cleared", Currency.COINS.amount(coins),
                    Hunters.paid(p, g)).m_130940_(ChatFormatting.GOLD));
            NameWords.gateClosed(p);
            leave(p);
        }
        if (g.white) WhiteGates.closed(server, g, inside);
        // Everyone still inside is out, so the rooms can go.
        GateRoom.clear(server, g.slot, g.halls());
        data.m_77762_();
        ServerLevel level = server.m_129880_(g.dim);
        if (level != null) {
            Component msg = Component.m_237110_("gate.shadowslave.closed", g.pos.m_123341_(), g.pos.m_123343_())
                    .m_130940_(ChatFormatting.AQUA);
            for (ServerPlayer p : near(level, g.pos, 160.0)) p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: Gate #{} closed with {} inside", g.id, inside.size());
        // Each listener hears closed before closedWith.
        for (Listener l : LISTENERS) {
            l.closed(server, g.id, g.chain);
            l.closedWith(server, g.id, g.chain, inside);
        }
    }

    /**
     * Breaks the Gate: anyone inside is thrown out, its creatures spill into the world, a bounty
     * on it fails, and the listeners are told.
     */
    public static void breakGate(MinecraftServer server, GateData data, Gate g) {
        List<ServerPlayer> inside = inside(server, g);
        // Players are sent out before the rooms are cleared, and the creatures spill only after
        // the clearing.
        end(server, g, Gate.State.BROKEN);
        data.brokenTotal++;
        for (ServerPlayer p : inside) {
            Spell.whisper(p, "gate.shadowslave.thrown_out");
            leave(p);
        }
        GateRoom.clear(server, g.slot, g.halls());
        GateBreaks.spill(server, g);
        Hunters.broken(server, g);
        if (g.white) WhiteGates.broken(server, g);
        data.m_77762_();
        TalnoLix.LOGGER.info("Shadow Slave: Gate #{} broke at {}", g.id, g.pos.m_123344_());
        for (Listener l : LISTENERS) l.broken(server, g.id, g.chain, g.pos, g.rank);
    }

    private static void end(MinecraftServer server, Gate g, Gate.State state) {
        g.state = state;
        // The moment the ENDED_KEEP period starts counting from.
        g.endedAt = now(server);
        if (g.bar != null) {
            // Only tickOpen recreates a bar, and it runs for open Gates alone, so an ended Gate
            // stays without one.
            g.bar.m_7706_();
            g.bar = null;
        }
    }

    // ---------------------------------------------------------------- the clock ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Gates whose Keeper fell this tick close now; the rest is checked once a second, at phase
        // offset 11, and new Gates are due-checked every ten seconds.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        GateData data = GateData.get(server);
        // This runs every tick, ahead of the once-a-second pass. Only Gates still open are closed.
        for (Integer id : FALLEN) {
            Gate g = data.gates.get(id);
            if (g != null && g.state == Gate.State.OPEN) close(server, g);
        }
        FALLEN.clear();
        int t = server.m_129921_();
        // The once-a-second pass runs on ticks 11, 31, 51 and so on.
        if (t % 20 != 11) return;
        long now = now(server);
        // A copy, because closing and breaking can run from inside the loop.
        for (Gate g : new ArrayList<>(data.gates.values())) {
            if (g.state != Gate.State.OPEN) {
                // An ended Gate is forgotten 6000 ticks after it ended.
                if (now - g.endedAt >= ENDED_KEEP) {
                    data.gates.remove(g.id);
                    data.m_77762_();
                }
                continue;
            }
            // A passed deadline breaks the Gate before any other work for it this pass.
            if (now >= g.deadline) {
                breakGate(server, data, g);
                continue;
            }
            tickOpen(server, data, g, now);
        }
        strays(server, data);
        // Every such tick also passes the check above, so this runs once every ten seconds.
        if (t % 200 == 11) schedule(server, data, now);
    }

    private static void tickOpen(MinecraftServer server, GateData data, Gate g, long now) {
        ServerLevel level = server.m_129880_(g.dim);
        if (level == null) return;
        long left = g.deadline - now;
        // Warnings at five minutes and at one, to those inside and those near.
        if ((g.warned == 0 && left <= 6000) || (g.warned == 1 && left <= 1200)) {
            g.warned = left <= 1200 ? 2 : 1;
            Component msg = Component.m_237110_("gate.shadowslave.warning", (left + 1199) / 1200)
                    .m_130940_(ChatFormatting.RED);
            for (ServerPlayer p : inside(server, g)) p.m_213846_(msg);
            for (ServerPlayer p : near(level, g.pos, BAR_RANGE)) p.m_213846_(msg);
        }
        bar(server, level, g, left);
        ring(level, g);
        if (g.white) WhiteGates.tick(level, g, now);

        ServerLevel pocket = GateRoom.level(server);
        if (pocket == null || !g.built) return;
        // After a restart the rooms' chunks must be held loaded again.
        if (!g.ticketed) {
            GateRoom.ticket(pocket, g.slot, g.halls());
            g.ticketed = true;
        }
        if (g.keeper == null || pocket.m_8791_(g.keeper) == null) {
            // One count per second, so with KEEPER_GRACE at 5 a missing Keeper is replaced after
            // five straight checks.
            if (++g.keeperMissing >= KEEPER_GRACE) {
                // Reset first, so a Keeper that cannot be made is tried again after another grace.
                g.keeperMissing = 0;
                spawnKeeper(pocket, g);
                data.m_77762_();
            }
        } else {
            g.keeperMissing = 0;
        }
        // The last hall holds the Keeper, so no doorway ever opens past it.
        if (g.stage < g.halls() - 1) halls(server, pocket, data, g);
    }

    /** The bar over the Gate: rank and time left, for those near it and those inside. */
    private static void bar(MinecraftServer server, ServerLevel level, Gate g, long left) {
        if (g.bar == null) {
            g.bar = new ServerBossEvent(Component.m_237119_(), g.color(), BossEvent.BossBarOverlay.PROGRESS);
        }
        // Rounded up, so 1201 ticks left shows 1:01. Minutes are not padded and can pass 59.
        long s = (left + 19) / 20;
        g.bar.m_6456_(Component.m_237110_(g.great ? "gate.shadowslave.bar_great" : "gate.shadowslave.bar",
                rankName(g.rank), s / 60 + ":" + String.format("%02d", s % 60)));
        g.bar.m_6451_(g.color());
        // The divisor is at least 1, so a Gate with no duration cannot divide by zero.
        g.bar.m_142711_(Math.max(0f, Math.min(1f, (float) left / Math.max(1, g.deadline - g.opened))));
        List<ServerPlayer> see = new ArrayList<>(near(level, g.pos, BAR_RANGE));
        see.addAll(inside(server, g));
        // A copy is iterated, because removing players while going through the bar's own set would
        // break the loop.
        for (ServerPlayer p : new ArrayList<>(g.bar.m_8324_())) if (!see.contains(p)) g.bar.m_6539_(p);
        for (ServerPlayer p : see) if (!g.bar.m_8324_().contains(p)) g.bar.m_6543_(p);
    }

    /** Walking into the ring takes a player in; they must step out before it takes them again. */
    private static void ring(ServerLevel level, Gate g) {
        double cx = g.pos.m_123341_() + 0.5, cz = g.pos.m_123343_() + 0.5;
        for (int i = 0; i < 8; i++) {
            // Eight plumes at 45-degree steps on a circle of radius 1.5.
            double a = Math.PI * i / 4;
            level.m_8767_(ParticleTypes.f_123760_, cx + Math.cos(a) * 1.5, g.pos.m_123342_() + 1, cz + Math.sin(a) * 1.5,
                    2, 0.05, 0.5, 0.05, 0.02);
        }
        for (ServerPlayer p : new ArrayList<>(level.m_6907_())) {
            double dx = p.m_20185_() - cx, dz = p.m_20189_() - cz;
            // In the ring means within 1.5 blocks across, within 2.5 blocks up or down, alive and
            // not spectating.
            boolean in = !p.m_5833_() && p.m_6084_() && dx * dx + dz * dz <= 1.5 * 1.5
                    && Math.abs(p.m_20186_() - g.pos.m_123342_()) < 2.5;
            if (!in) {
                g.inRing.remove(p.m_20148_());
            } else if (g.inRing.add(p.m_20148_())) {
                enter(p, g);
            }
        }
    }

    /**
     * A Great Gate's halls: once a player has reached the current hall and its guards are gone for
     * a few seconds, its far doorway opens onto the next.
     */
    private static void halls(MinecraftServer server, ServerLevel pocket, GateData data, Gate g) {
        BlockPos c = GateRoom.hall(g.slot, g.stage);
        AABB hall = new AABB(c).m_82377_(GateRoom.HALF, GateRoom.HEIGHT, GateRoom.HALF);
        // Once a player has been seen in the hall, that stays true until the doorway opens.
        if (!pocket.m_6443_(ServerPlayer.class, hall, p -> !p.m_5833_()).isEmpty()) g.stageSeen = true;
        int guards = pocket.m_6443_(Mob.class, hall, m -> m.m_6084_()
                && m.getPersistentData().m_128451_(TAG) == g.id && !m.m_20148_().equals(g.keeper)).size();
        // Counts consecutive empty seconds. Any live guard, or no visitor yet, resets the count.
        // With HALL_GRACE at 3, the doorway opens on the third empty check in a row.
        g.stageEmpty = g.stageSeen && guards == 0 ? g.stageEmpty + 1 : 0;
        if (g.stageEmpty < HALL_GRACE) return;
        GateRoom.seal(pocket, g.slot, g.stage, false);
        g.stage++;
        g.stageSeen = false;
        g.stageEmpty = 0;
        data.m_77762_();
        // stage is now the index of the new hall, so stage + 1 is its number counted from 1.
        for (ServerPlayer p : inside(server, g)) Spell.say(p, "gate.shadowslave.hall_open", g.stage + 1, g.halls());
    }

    /** Players in the pocket outside every open Gate's rooms (a Gate gone while they were away) go home. */
    private static void strays(MinecraftServer server, GateData data) {
        ServerLevel pocket = GateRoom.level(server);
        if (pocket == null) return;
        for (ServerPlayer p : new ArrayList<>(pocket.m_6907_())) {
            boolean held = data.gates.values().stream().anyMatch(g -> g.state == Gate.State.OPEN && g.built
                    && GateRoom.box(g.slot, g.halls()).m_82390_(p.m_20182_()));
            // Spectators may stay anywhere in the pocket.
            if (!held && !p.m_5833_()) leave(p);
        }
    }

    /**
     * Each Awakened or stronger player in the overworld has a Gate due every GATE_INTERVAL_DAYS,
     * give or take a fifth; a player seen for the first time starts a full interval from now.
     */
    private static void schedule(MinecraftServer server, GateData data, long now) {
        if (!SoulConfig.GATES_ENABLED.get()) return;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Only living, non-spectating players in the overworld are scheduled.
            if (sp.m_9236_().m_46472_() != Level.f_46428_ || sp.m_5833_() || !sp.m_6084_()
                    || !soulRank(sp).atLeast(Rank.AWAKENED)) continue;
            CompoundTag p = persisted(sp);
            // A first sighting only sets the due time; no Gate opens on this pass.
            if (!p.m_128441_(NEXT)) {
                p.m_128356_(NEXT, now + interval(sp));
                continue;
            }
            if (now < p.m_128454_(NEXT)) continue;
            // Recounted for each player, so Gates opened earlier in this pass count toward the
            // limit.
            long open = data.gates.values().stream().filter(g -> g.state == Gate.State.OPEN).count();
            if (open >= SoulConfig.GATE_MAX_OPEN.get()) continue;
            boolean great = sp.m_217043_().m_188500_() < SoulConfig.GATE_GREAT_CHANCE.get();
            // No room near them this time: the Gate stays due and is tried again next pass.
            if (open(sp, null, great) != null) p.m_128356_(NEXT, now + interval(sp));
        }
    }

    /** GATE_INTERVAL_DAYS of 24000 ticks, varied by up to a fifth either way. */
    private static long interval(ServerPlayer sp) {
        // The spread is drawn from 0.8 up to 1.2. For example, 3 days gives 57,600 to 86,400
        // ticks.
        double spread = 0.8 + sp.m_217043_().m_188500_() * 0.4;
        return Math.round(SoulConfig.GATE_INTERVAL_DAYS.get() * 24000L * spread);
    }

    // ---------------------------------------------------------------- helpers ----

    private static long now(MinecraftServer server) {
        // The overworld clock serves every deadline, whichever dimension a Gate is in.
        return server.m_129783_().m_46467_();
    }

    private static Rank soulRank(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /** Players in the Gate's rooms right now. */
    private static List<ServerPlayer> inside(MinecraftServer server, Gate g) {
        ServerLevel pocket = GateRoom.level(server);
        if (pocket == null || !g.built) return new ArrayList<>();
        AABB box = GateRoom.box(g.slot, g.halls());
        // A mutable copy, so callers may change the list.
        return new ArrayList<>(pocket.m_6907_().stream().filter(p -> box.m_82390_(p.m_20182_())).toList());
    }

    /** Players in the level within {@code r} blocks of the spot, spectators included. */
    private static List<ServerPlayer> near(ServerLevel level, BlockPos pos, double r) {
        Vec3 c = Vec3.m_82512_(pos);
        // Compares squared distance, strictly inside r.
        return level.m_6907_().stream().filter(p -> p.m_20238_(c) < r * r).toList();
    }
}
