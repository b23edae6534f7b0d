package com.talnolix.dream.saint;

import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.entity.Saint;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.party.Parties;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Talking to a Saint — and following where it points.
 *
 * <p>{@link #talk} is the conversation itself: a short script before the first journey,
 * then a greeting and the trip. {@link #useSigil} uses a Saint's sigil, which either
 * summons a Saint in front of the player or, once the way is open, sends them directly.
 * A resting Saint is also kept at a small site near world spawn.</p>
 *
 * <p>A Saint only ever offers places the player could already reach: the Pale Steppe
 * hold, their camp in a known region, and one exit for each region with an opened gate.
 * The Shore is never offered.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Saints {
    private Saints() {}

    // Offset of the rest site from world spawn while nothing has been built yet.
    private static final int REST_X = -9, REST_Z = 0;
    // Players within this horizontal distance of the site keep it built and staffed.
    private static final int BUILD_RANGE = 64;

    // ---- the conversation script --------------------------------------------------

    // How long, in ticks, stepping away keeps your place in a conversation.
    private static final int TALK_TIMEOUT = 600;

    // How long, in ticks, a summoned Saint stands before fading.
    private static final int SUMMON_TICKS = 1200;

    // The introduction has this many parts, delivered one per conversation.
    private static final int FIRST_TRIP_LINES = 3;

    private record Talk(int step, long at) {}

    private static final Map<UUID, Talk> TALKS = new HashMap<>();

    // ---- the find-it roll ---------------------------------------------------------

    // How long, in ticks, an offered choice stays open.
    private static final int CHOICE_TIMEOUT = 1200;
    // How close to the Saint you must be for its words to count.
    private static final double CHOICE_RANGE = 8D;
    // Key of the camp destination — it never collides with a namespaced region id.
    private static final String CAMP = "camp";

    /**
     * One place a Saint may name. Built fresh per ask so the camp is always the player's own
     * current one and a camp in an unknown region is simply absent.
     */
    public record Destination(String key, Region region, Vec3 at, float yaw) {}

    private record Choice(@Nullable UUID saint, long at) {
        // Null when the choice was offered by a sigil rather than a Saint.
        public @Nullable UUID saint() {
            return saint;
        }
    }

    private static final Map<UUID, Choice> CHOICES = new HashMap<>();

    /** One exchange with a Saint: the next line of its script, the choice of places, or the trip. */
    public static void talk(ServerPlayer sp, Saint saint) {
        long now = sp.f_8924_.m_129921_();
        Talk talk = TALKS.get(sp.m_20148_());
        // A conversation resumes only if the last exchange was under TALK_TIMEOUT ticks ago. For
        // example, after a line at tick 1000, talking at 1599 continues the script, while talking
        // at 1600 starts again from step 0.
        int step = talk != null && now - talk.at() < TALK_TIMEOUT ? talk.step() : 0;

        saint.greet();
        if (!DreamConfig.TRIPS.get() || sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM) == null) {
            say(sp, saint, "saint.shadowslave.resting");
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        DreamState st = DreamState.get(sp);
        if (data == null || !data.getRank().atLeast(Rank.AWAKENED)) {
            // Unready players alternate between two lines by step parity: steps 0, 2, 4 give the
            // first and 1, 3, 5 the second. The step keeps counting up for as long as they stay
            // unready.
            say(sp, saint, step % 2 == 0
                    ? "saint.shadowslave.unready.1" : "saint.shadowslave.unready.2");
            TALKS.put(sp.m_20148_(), new Talk(step + 1, now));
            return;
        }
        if (!st.escaped) {
            say(sp, saint, "saint.shadowslave.not_escaped");
            return;
        }
        if (st.active || DreamRealm.isInDream(sp) || FirstNightmare.isInNightmare(sp)) {
            say(sp, saint, "saint.shadowslave.busy");
            return;
        }
        if (st.wayOpen && DreamConfig.SAINT_CHOICE.get()) {
            // Once the way is open the Saint greets only on the first exchange, then offers places.
            if (step == 0) say(sp, saint, "saint.shadowslave.again");
            // The step is recorded before offering, so repeat exchanges within the timeout skip
            // the greeting and go straight to the places.
            TALKS.put(sp.m_20148_(), new Talk(step + 1, now));
            offer(sp, saint, destinations(sp));
            return;
        }

        // The way not yet open gives three script lines: steps 0, 1 and 2 say first.1 to first.3,
        // and the fourth exchange within the timeouts starts the trip. The way open gives one
        // "again" line, then the trip.
        int lines = st.wayOpen ? 1 : FIRST_TRIP_LINES;
        if (step < lines) {
            say(sp, saint, st.wayOpen ? "saint.shadowslave.again"
                    : "saint.shadowslave.first." + (step + 1));
            TALKS.put(sp.m_20148_(), new Talk(step + 1, now));
            return;
        }
        // The record is cleared before travelling so the next conversation starts from the
        // beginning.
        TALKS.remove(sp.m_20148_());
        take(sp, saint, null);
    }

    /**
     * Everywhere this player may be sent: their camp, if it lies in a known region away from
     * the hold, then the Pale Steppe hold, then one exit for each other region with an opened
     * gate. The first entry is the default destination.
     */
    public static List<Destination> destinations(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        List<Destination> out = new ArrayList<>();
        Region steppe = Regions.PALE_STEPPE;
        Vec3 hold = steppe.arrival();

        // The camp, unless it lies within 16 blocks of the hold.
        Region camp = Regions.byId(st.campRegion);
        Vec3 campAt = new Vec3(st.campX, st.campY, st.campZ);
        // The distance is compared squared (16 × 16 = 256) to skip a square root. A Steppe camp
        // this close to the hold would only duplicate the hold entry.
        if (camp != null && known(st, camp)
                && !(camp == steppe && campAt.m_82557_(hold) < 16D * 16D)) {
            // The camp is added first so that, when present, it becomes the default that take
            // reads with get(0).
            out.add(new Destination(CAMP, camp, campAt, st.campYaw));
        }
        // The hold — always offered.
        out.add(new Destination(steppe.id().toString(), steppe, hold, steppe.arrivalYaw()));
        // One exit per region with an opened gate, never the Shore.
        for (Region r : Regions.ALL) {
            if (r == Regions.SHORE || r == steppe) continue;
            for (Waygate g : r.waygates()) {
                if (st.gates.contains(g.key(r))) {
                    out.add(new Destination(r.id().toString(), r, g.exit(), g.exitYaw()));
                    // Only the first opened gate of a region is used, so each region key appears
                    // at most once and choose matches a key to a single place.
                    break;
                }
            }
        }
        return out;
    }

    /** A region is known if it is the Pale Steppe or one of its gates has been opened; the Shore never is. */
    private static boolean known(DreamState st, Region r) {
        if (r == Regions.SHORE) return false;
        if (r == Regions.PALE_STEPPE) return true;
        for (Waygate g : r.waygates()) if (st.gates.contains(g.key(r))) return true;
        return false;
    }

    /** Lay out the choices. From a Saint, the Saint speaks; from a sigil, a plain prompt does. */
    private static void offer(ServerPlayer sp, @Nullable Saint saint, List<Destination> places) {
        // This replaces any earlier open choice, so a player has at most one pending prompt and
        // its timer restarts here.
        CHOICES.put(sp.m_20148_(), new Choice(
                saint == null ? null : saint.m_20148_(), sp.f_8924_.m_129921_()));

        if (saint != null) say(sp, saint, "saint.shadowslave.choose");
        else {
            sp.m_213846_(Component.m_237115_("item.shadowslave.saints_sigil.choose")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            sp.m_6330_(SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.6F, 1.2F);
        }

        for (Destination d : places) {
            Component name = Component.m_237115_(d.region().nameKey());
            Component label = d.key().equals(CAMP)
                    ? Component.m_237110_("saint.shadowslave.choose.camp", name)
                    : d.region() == Regions.PALE_STEPPE
                    ? Component.m_237110_("saint.shadowslave.choose.hold", name)
                    : Component.m_237110_("saint.shadowslave.choose.gate", name);
            Style style = Style.f_131099_.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/saint go " + d.key()))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237110_("saint.shadowslave.choose.hover", name)));
            sp.m_213846_(Component.m_237113_("  » ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("[").m_7220_(label).m_130946_("]").m_130948_(style)));
        }
    }

    /** Act on a clicked destination. The offering Saint is looked up again by uuid. Returns whether the trip began. */
    public static boolean choose(ServerPlayer sp, String key) {
        // The choice is removed before any check, so every click spends it. A second click, even
        // after a failed one, reports it as expired.
        Choice c = CHOICES.remove(sp.m_20148_());
        // A missing or stale prompt is simply spent.
        if (c == null || sp.f_8924_.m_129921_() - c.at > CHOICE_TIMEOUT) {
            sp.m_5661_(Component.m_237115_("saint.shadowslave.choose.expired")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        Saint saint = null;
        if (c.saint() != null) {
            // The Saint is looked up in the player's current level, so it counts as gone if either
            // of them has changed dimension.
            if (!(sp.m_284548_().m_8791_(c.saint()) instanceof Saint s) || !s.m_6084_()
                    || s.m_20270_(sp) > CHOICE_RANGE) {
                // The Saint is gone, dead or too far away.
                sp.m_5661_(Component.m_237115_("saint.shadowslave.choose.too_far")
                        .m_130940_(ChatFormatting.GRAY), true);
                return false;
            }
            saint = s;
        }
        // Conditions are checked again because rank, dream state or party activity may have
        // changed since the offer.
        if (!DreamConfig.TRIPS.get() || !mayGo(sp)) {
            sp.m_5661_(Component.m_237115_("item.shadowslave.saints_sigil.silent")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        // The key must match one of the places the player may reach right now.
        for (Destination d : destinations(sp)) {
            if (d.key().equals(key)) {
                TALKS.remove(sp.m_20148_());
                take(sp, saint, d);
                return true;
            }
        }
        sp.m_5661_(Component.m_237115_("saint.shadowslave.choose.unknown")
                .m_130940_(ChatFormatting.GRAY), true);
        return false;
    }

    /** Send this player — and nearby party members — through, bound for {@code to} or the default place. */
    private static void take(ServerPlayer sp, @Nullable Saint saint, @Nullable Destination to) {
        if (saint != null) {
            saint.bless();
            say(sp, saint, "saint.shadowslave.go");
        }
        ServerLevel from = sp.m_284548_();
        from.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1,
                sp.m_20189_(), 50, 0.4, 1.0, 0.4, 0.05);
        from.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 1F, 0.8F);

        // Party members within 8 blocks who may go travel too: to the same place if they know
        // its region, otherwise to their own default place.
        Vec3 here = sp.m_20182_();
        for (ServerPlayer m : Parties.online(sp)) {
            // The leader is skipped here and travels last. Members must share the leader's level
            // and be within 8 blocks of the position captured before anyone moved.
            if (m == sp || m.m_9236_() != sp.m_9236_() || m.m_20182_().m_82554_(here) > 8D) continue;
            if (!mayGo(m)) continue;
            Component name = sp.m_5446_();
            // A member who does not know the chosen region falls back to their own first
            // destination, which is never the leader's camp.
            Destination theirs = to != null && known(DreamState.get(m), to.region())
                    ? to : destinations(m).get(0);
            DreamRealm.beginTrip(m, theirs.region(), theirs.at(), theirs.yaw());
            Spell.say(m, "saint.shadowslave.party", name);
        }
        // The leader starts last, after every member has been measured against their starting
        // position.
        Destination mine = to != null ? to : destinations(sp).get(0);
        DreamRealm.beginTrip(sp, mine.region(), mine.at(), mine.yaw());
        // Only a summoned Saint fades; a resting keeper stays at its site.
        if (saint != null && saint.summonedFor() != null) saint.vanish();
    }

    private static boolean mayGo(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        DreamState st = DreamState.get(sp);
        return data != null && data.getRank().atLeast(Rank.AWAKENED) && st.escaped && !st.active
                && !DreamRealm.isInDream(sp) && !FirstNightmare.isInNightmare(sp);
    }

    /** Say {@code key} as {@code saint}, in the chat voice used for the others. */
    public static void say(ServerPlayer sp, Saint saint, String key) {
        sp.m_213846_(Component.m_237110_("saint.shadowslave.speech",
                saint.m_5446_().m_6881_().m_130940_(ChatFormatting.GOLD),
                Component.m_237115_(key).m_130944_(ChatFormatting.ITALIC,
                        ChatFormatting.WHITE)));
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.6F, 1.2F);
    }

    // ---- the sigil ----------------------------------------------------------------

    /**
     * Use the sigil. With the way open it offers the places or starts the trip directly;
     * otherwise it summons a Saint in front of the player, unless one is already within
     * 24 blocks.
     */
    public static boolean useSigil(ServerPlayer sp) {
        // The dream check comes first so players inside it get their own message rather than the
        // generic refusal from mayGo.
        if (DreamRealm.isInDream(sp)) {
            sp.m_5661_(Component.m_237115_("item.shadowslave.saints_sigil.in_dream")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        if (!mayGo(sp)) {
            sp.m_5661_(Component.m_237115_("item.shadowslave.saints_sigil.silent")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        if (!DreamConfig.TRIPS.get()) return false;

        // With the way open no Saint is needed.
        if (DreamState.get(sp).wayOpen) {
            if (DreamConfig.SAINT_CHOICE.get()) {
                offer(sp, null, destinations(sp));
            } else {
                take(sp, null, null);
            }
            return true;
        }

        ServerLevel level = sp.m_284548_();
        // The player's box is inflated by 24 blocks on every side, so a Saint up to 24 blocks away
        // on any axis blocks a new summon.
        if (!level.m_45976_(Saint.class,
                sp.m_20191_().m_82400_(24D)).isEmpty()) {
            sp.m_5661_(Component.m_237115_("item.shadowslave.saints_sigil.near")
                    .m_130940_(ChatFormatting.GOLD), true);
            return false;
        }

        Saint saint = ModEntities.SAINT.get().m_20615_(level);
        if (saint == null) return false;
        // In front of you, roughly at your feet, facing you.
        Vec3 look = Vec3.m_82498_(0F, sp.m_146908_());
        BlockPos at = BlockPos.m_274561_(sp.m_20185_() + look.f_82479_ * 3D, sp.m_20186_(),
                sp.m_20189_() + look.f_82481_ * 3D);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.m_123341_(), at.m_123343_());
        // If the surface there is more than 4 blocks above or below the player's feet, for example
        // a cliff or a cave roof, the Saint stands at the player's own block height instead.
        if (Math.abs(y - sp.m_20186_()) > 4D) y = sp.m_146904_();
        // Turning the player's yaw by 180 degrees makes the Saint face back toward them.
        float yaw = sp.m_146908_() + 180F;
        saint.m_7678_(at.m_123341_() + 0.5D, y, at.m_123343_() + 0.5D, yaw, 0F);
        saint.m_5616_(yaw);
        saint.summonFor(sp, SUMMON_TICKS);
        level.m_7967_(saint);

        level.m_8767_(ParticleTypes.f_123810_, saint.m_20185_(),
                saint.m_20186_() + 1, saint.m_20189_(), 60, 0.3, 1.2, 0.3, 0.05);
        level.m_6263_(null, saint.m_20185_(), saint.m_20186_(), saint.m_20189_(),
                SoundEvents.f_11736_, SoundSource.NEUTRAL, 1F, 1.2F);
        say(sp, saint, "saint.shadowslave.summoned");
        return true;
    }

    // ---- the village shrine -------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs once every 40 ticks, at the end of ticks 17, 57, 97 and so on.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 17) return;
        if (!DreamConfig.TRIPS.get() || !DreamConfig.VILLAGE_SAINT.get()) return;
        tickRest(event.getServer());
    }

    /** The built rest site, or {@code null} if none has been built yet. */
    public static @Nullable BlockPos restSite(MinecraftServer server) {
        return data(server).built;
    }

    /**
     * Move the rest site to {@code spot}, or clear it, and place a keeper there when
     * village Saints are enabled.
     */
    public static void moveRest(MinecraftServer server, @Nullable BlockPos spot) {
        RestData data = data(server);
        data.built = spot;
        data.misses = 0;
        data.m_77762_();
        if (spot != null && DreamConfig.TRIPS.get() && DreamConfig.VILLAGE_SAINT.get()) {
            spawnKeeper(server.m_129783_(), spot);
        }
    }

    /**
     * While a player is near and the site is loaded: build the rest site if there is none,
     * otherwise respawn its keeper after three checks in a row without one.
     */
    private static void tickRest(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        RestData data = data(server);
        BlockPos spawn = level.m_220360_();
        // An unbuilt site uses y 0 as a placeholder. Only its x and z matter here, and buildRest
        // finds the real ground level.
        BlockPos site = data.built != null ? data.built
                : new BlockPos(spawn.m_123341_() + REST_X, 0, spawn.m_123343_() + REST_Z);

        boolean near = false;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - site.m_123341_();
            double dz = p.m_20189_() - site.m_123343_();
            // The range is checked horizontally and squared, so 64 × 64 = 4096 and players at any
            // height count.
            if (dx * dx + dz * dz <= BUILD_RANGE * BUILD_RANGE) { near = true; break; }
        }
        if (!near || !level.m_46805_(site)) return;

        // Building happens only while the site's chunk is loaded, so the heightmap and block
        // writes see real terrain.
        if (data.built == null) {
            data.built = buildRest(level, site.m_123341_(), site.m_123343_());
            data.m_77762_();
            spawnKeeper(level, data.built);
            return;
        }

        // Saints summoned by a sigil are excluded, so only a resting keeper keeps the site
        // staffed.
        boolean present = !level.m_6443_(Saint.class,
                new AABB(data.built).m_82400_(8D),
                (Saint x) -> x.summonedFor() == null).isEmpty();
        if (present) {
            data.misses = 0;
            return;
        }
        // Three checks in a row with no resting Saint near the site: place a new one.
        if (++data.misses >= 3) {
            data.misses = 0;
            spawnKeeper(level, data.built);
        }
    }

    /**
     * Clear a small round plaza at ground level, pave it, and put up four corner posts.
     * Returns the centre at ground level.
     */
    private static BlockPos buildRest(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // A limit of 11 keeps a 7 × 7 square minus the cells with |dx| = 3 and |dz| ≥ 2,
                // or the reverse, since 9 + 4 = 13. Cells at (±3, ±1) give 10 and stay.
                if (dx * dx + dz * dz > 11) continue;
                // Five blocks, from ground level up to y + 4, are cleared above each plaza cell.
                for (int dy = 0; dy <= 4; dy++) set(level, x + dx, y + dy, z + dz, Blocks.f_50016_.m_49966_());
                // The centre gets one block, the 3 × 3 ring around it (squared distance 1 or 2)
                // another, and the rest of the disc a third.
                BlockState pave = dx == 0 && dz == 0 ? Blocks.f_50282_.m_49966_()
                        : dx * dx + dz * dz <= 2 ? Blocks.f_152497_.m_49966_()
                        : Blocks.f_50387_.m_49966_();
                set(level, x + dx, y - 1, z + dz, pave);
                // Two layers under the paving, at y - 2 and y - 3, are filled so the plaza does
                // not sit over gaps.
                for (int dy = 2; dy <= 3; dy++) set(level, x + dx, y - dy, z + dz, Blocks.f_50493_.m_49966_());
            }
        }
        // Four corner posts, two blocks high with a cap.
        for (int[] o : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
            set(level, x + o[0], y, z + o[1], Blocks.f_50611_.m_49966_());
            set(level, x + o[0], y + 1, z + o[1], Blocks.f_50611_.m_49966_());
            set(level, x + o[0], y + 2, z + o[1], Blocks.f_50489_.m_49966_());
        }
        return new BlockPos(x, y, z);
    }

    /** Place a resting Saint at {@code spot}, facing east. */
    private static void spawnKeeper(ServerLevel level, BlockPos spot) {
        Saint saint = ModEntities.SAINT.get().m_20615_(level);
        if (saint == null) return;
        float yaw = Direction.EAST.m_122435_();
        saint.m_7678_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D, yaw, 0F);
        saint.m_5616_(yaw);
        level.m_7967_(saint);
    }

    private static void set(Level level, int x, int y, int z, BlockState state) {
        // Flag 3: update neighbours and send the change to clients.
        level.m_7731_(new BlockPos(x, y, z), state, 3);
    }

    /**
     * This drops both per-player maps. Without it, entries stay until overwritten or spent.
     */
    public static void forget(ServerPlayer sp) {
        TALKS.remove(sp.m_20148_());
        CHOICES.remove(sp.m_20148_());
    }

    /**
     * The rest site is stored once per server, in the overworld's saved data, whichever level the
     * caller is in.
     */
    private static RestData data(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(RestData::load, RestData::new, "shadowslave_saints_rest");
    }

    private static class RestData extends SavedData {
        @Nullable BlockPos built = null;
        /**
         * misses lives only in memory and is reset on load and whenever the site moves.
         */
        int misses = 0;

        static RestData load(CompoundTag tag) {
            RestData d = new RestData();
            if (tag.m_128441_("built")) d.built = NbtUtils.m_129239_(tag.m_128469_("built"));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // With no built key, load leaves built null, so the next nearby check builds a new
            // site.
            if (built != null) tag.m_128365_("built", NbtUtils.m_129224_(built));
            return tag;
        }
    }
}
