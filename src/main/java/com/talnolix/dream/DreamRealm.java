package com.talnolix.dream;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.entity.GateWarden;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBosses;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.saint.Saints;
import com.talnolix.forge.FallenSet;
import com.talnolix.item.SoulShardItem;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryCarry;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.nightmare.ModDimensions;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;
import com.talnolix.util.PartyScaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Dream Realm: sleepers pulled onto the shore, trips and visits into the land,
 * and the Gate Warden that guards the way out.
 */
public final class DreamRealm {

    /** Entity tag on the Gate Warden. */
    public static final String WARDEN_TAG = "shadowslave.gate_warden";

    /** {@link net.minecraft.world.entity.Entity#getPersistentData} key: who woke it. */
    private static final String WARDEN_OWNER = "shadowslave_warden_owner";

    /** Ticks to wait before a delayed message is shown. */
    private static final int ARRIVAL_MESSAGE_DELAY = 70;

    /** Ticks during which repeated Gateway touches are ignored. */
    private static final int GATEWAY_COOLDOWN = 40;

    /** Blocks — beyond this a challenger drops out of the warden fight. */
    private static final double WARDEN_LEASH = 80.0;

    /** Player UUID → the Gate Warden they are fighting. */
    private static final Map<UUID, UUID> WARDENS = new HashMap<>();

    /** Keyed by the warden's UUID, so every challenger shares a bar. */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /** Ticks until the arrival message is shown. */
    private static final Map<UUID, Integer> ARRIVALS = new HashMap<>();

    /** Ticks until the countdown notice is shown. */
    private static final Map<UUID, Integer> NOTICES = new HashMap<>();

    /** The last gametime a player touched the Gateway core, for the cooldown above. */
    private static final Map<UUID, Long> GATEWAY_TOUCHED = new HashMap<>();

    /** Items that are kept when the stashed inventory is given back on leaving the dream. */
    public static final TagKey<Item> KEEPSAKES =
            ItemTags.create(TalnoLix.id("dream_keepsakes"));

    /** Players currently being sent home. */
    private static final Set<UUID> LEAVING = new HashSet<>();

    /** Players whose next tick runs {@link #escape}. */
    private static final Set<UUID> ESCAPING = new HashSet<>();

    private DreamRealm() {}

    /* ---- identity ---- */

    /** Whether this entity is in the Dream Realm. */
    public static boolean isInDream(Entity entity) {
        return entity.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM;
    }

    /** Whether the dream is reachable on this server at all. */
    public static boolean isEnabled(ServerPlayer sp) {
        return DreamConfig.ENABLED.get()
                && sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM) != null;
    }

    /** Whether the player is currently being sent home. */
    static boolean isLeaving(ServerPlayer sp) {
        return LEAVING.contains(sp.m_20148_());
    }

    /**
     * Called once the First Nightmare is over: with no grace period the player enters
     * at once, otherwise the countdown to the shore starts.
     */
    public static boolean enterAfterNightmare(
            ServerPlayer sp,
            @Nullable ResourceLocation returnDim,
            double x, double y, double z, float yaw, ListTag stash) {
        if (!isEnabled(sp)) {
            return false;
        }
        // No grace period: straight in.
        if (DreamConfig.DAYS_BEFORE_SHORE.get() <= 0) {
            return enter(sp, returnDim, x, y, z, yaw, stash);
        }

        schedule(sp, true);
        return false;
    }

    /**
     * Put a sleeper on the countdown to the shore.
     *
     * <p>The pull lands on the first nightfall at least the configured number of
     * days from now.
     */
    public static void schedule(ServerPlayer sp, boolean announce) {
        DreamState st = DreamState.get(sp);
        long now = sp.f_8924_.m_129783_().m_46468_();

        // Adding at least one full day of 24000 ticks means the pull is never scheduled for the
        // current tick, even when the configured day count is zero or negative.
        long target = now + (long) Math.max(1, DreamConfig.DAYS_BEFORE_SHORE.get()) * 24000L;
        // Round up to this night's (or the next) nightfall.
        long nightfall = Math.floorDiv(target, 24000L) * 24000L + 13000L;
        // This picks the 13000-tick mark inside the target's day, or the one a day later if that
        // mark has already passed. For example, now=5000 with two days gives target=53000; that
        // day's mark is 61000, which is at or after the target, so pullAt=61000.
        st.pullAt = nightfall >= target ? nightfall : nightfall + 24000L;
        // Both warning bits are cleared, so a rescheduled countdown warns again from the start.
        st.warned = 0;
        DreamState.save(sp, st);

        if (announce) {
            NOTICES.put(sp.m_20148_(), ARRIVAL_MESSAGE_DELAY);
        }
    }

    /** Whole days left before this player is pulled to the shore, or -1 when none is scheduled. */
    public static int daysLeft(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        if (st.pullAt <= 0 || st.active) {
            return -1;
        }
        long left = st.pullAt - sp.f_8924_.m_129783_().m_46468_();
        // Any partial day rounds up to a whole day. For example, 1 tick left gives 1, exactly
        // 24000 gives 1, and 24001 gives 2. An overdue pull reports 0 rather than a negative
        // number.
        return (int) Math.max(0, (left + 23999) / 24000);
    }

    /**
     * Pull a player into the dream now, from wherever they stand.
     *
     * <p>Refused in the dream itself and in the Nightmare.
     */
    public static boolean enterFromHere(ServerPlayer sp) {
        if (!isEnabled(sp) || isInDream(sp) || FirstNightmare.isInNightmare(sp)) return false;

        // Wake a sleeping player before moving them.
        if (sp.m_5803_()) sp.m_6145_(true, true);

        // Stash the inventory to give back on leaving.
        ListTag stash = sp.m_150109_().m_36026_(new ListTag());
        return enter(
                sp,
                sp.m_9236_().m_46472_().m_135782_(),
                sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(),
                stash);
    }

    /** @return whether the dream has taken the player */
    private static boolean enter(
            ServerPlayer sp,
            @Nullable ResourceLocation returnDim,
            double x, double y, double z, float yaw,
            ListTag stash) {

        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            TalnoLix.LOGGER.warn("Dream Realm dimension is missing; "
                    + "sending {} home instead", sp.m_7755_().getString());
            return false;
        }

        DreamState st = DreamState.get(sp);
        // This guard keeps a second capture from overwriting the stash and the return point with
        // the dream's own empty inventory and position.
        if (st.active) {
            return false; // already captured; do not re-take the inventory
        }
        st.active = true;
        st.trip = false;
        // Any pending countdown is cancelled, so tickCountdown will not try to pull a player who
        // is already inside.
        st.pullAt = 0; // a scheduled pull ends here
        st.hubFound = false;
        // Each capture starts the shore over.
        st.wardenSlain = false;
        st.guardians = 0;
        // The home and stash have to be saved before the inventory is cleared below. Otherwise the
        // items would be lost with no record of them.
        rememberHome(sp, st, returnDim, x, y, z, yaw, stash);
        DreamState.save(sp, st);

        // Build the arrival area before moving the player there.
        Vec3 arrival = ShoreLayout.arrivalPoint();
        // The arrival area is built first so the player is not placed into ungenerated or solid
        // ground.
        Regions.buildNow(dream, arrival.f_82479_, arrival.f_82481_, 24);

        // The player arrives with nothing.
        sp.m_150109_().m_6211_();
        resetBody(sp);

        // Deaths in the dream respawn at the arrival point.
        sp.m_9158_(DreamDimensions.DREAM_REALM,
                BlockPos.m_274446_(arrival), 180f, true, false);
        sp.m_8999_(dream, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 180f, 0f);

        SoulDataHelper.refresh(sp);
        // The welcome is delayed by ARRIVAL_MESSAGE_DELAY ticks and is only shown if the player is
        // still in the dream when the delay runs out.
        ARRIVALS.put(sp.m_20148_(), ARRIVAL_MESSAGE_DELAY);
        return true;
    }

    /** Remember where to send the player back to, and what to give back. */
    private static void rememberHome(
            ServerPlayer sp,
            DreamState st,
            @Nullable ResourceLocation returnDim,
            double x, double y, double z, float yaw,
            ListTag stash) {
        // Where to send them back.
        st.returnDim = returnDim;
        st.returnX = x;
        st.returnY = y;
        st.returnZ = z;
        st.returnYaw = yaw;
        // A copy is stored, so later changes to the caller's list do not reach the saved stash.
        st.stash = stash.m_6426_();

        // Their own respawn point, restored on leaving.
        st.prevSpawnDim = sp.m_8963_().m_135782_();
        st.prevSpawnPos = sp.m_8961_();
        st.prevSpawnAngle = sp.m_8962_();
        st.prevSpawnForced = sp.m_8964_();
    }

    /* ---- travel into a region ---- */

    /** A trip to the saved camp, or to the Pale Steppe. */
    public static boolean beginTrip(ServerPlayer sp) {
        return beginTrip(sp, null, null, 0f);
    }

    /**
     * Step out into the land.
     *
     * <p>Where the trip lands, in order:
     * <ol>
     *   <li><b>a named destination</b> — once the way is open, and if it is not the
     *       Shore; it becomes the camp;</li>
     *   <li><b>the saved camp</b> — once the way is open, if the camp is a known
     *       region other than the Shore;</li>
     *   <li><b>the Pale Steppe</b> — which then becomes the camp.</li>
     * </ol>
     */
    public static boolean beginTrip(ServerPlayer sp, @Nullable Region to, @Nullable Vec3 toAt, float toYaw) {
        if (!isEnabled(sp) || !DreamConfig.TRIPS.get() || isInDream(sp) || FirstNightmare.isInNightmare(sp)) {
            return false;
        }
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        DreamState st = DreamState.get(sp);
        if (dream == null || st.active) {
            return false;
        }

        // Wake a sleeping player before moving them.
        if (sp.m_5803_()) sp.m_6145_(true, true);

        Region camp = Regions.byId(st.campRegion);

        // A named destination wins once the way is open, unless it is the Shore.
        boolean chosen = st.wayOpen && to != null && toAt != null && to != Regions.SHORE;
        Region region;
        Vec3 at;
        float yaw;

        if (chosen) {
            region = to;
            at = toAt;
            yaw = toYaw;
            st.setCamp(region.id(), at, yaw);
        } else if (st.wayOpen && camp != null && camp != Regions.SHORE) {
            // Land where the last trip left off.
            region = camp;
            at = new Vec3(st.campX, st.campY, st.campZ);
            yaw = st.campYaw;
        } else {
            region = Regions.PALE_STEPPE;
            at = region.arrival();
            yaw = region.arrivalYaw();
            st.setCamp(region.id(), at, yaw);
        }

        // This must be read before wayOpen is set to true below, or no trip would ever count as
        // the first.
        boolean first = !st.wayOpen;

        // Dream-walking saints keep their own gear, as does everyone when the config says so.
        boolean saint = SoulConfig.DREAM_WALK.get() && DreamWalk.isSaint(sp);
        boolean keeps = DreamConfig.TRIP_KEEPS_INVENTORY.get() || saint;
        st.ownGear = saint;
        // A keeping trip stores an empty stash. goHome reads that empty stash, together with the
        // config or ownGear, as "nothing to give back".
        ListTag stash = keeps ? new ListTag() : sp.m_150109_().m_36026_(new ListTag());

        st.active = true;
        st.trip = true;
        st.wayOpen = true;

        rememberHome(sp, st, sp.m_9236_().m_46472_().m_135782_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                sp.m_146908_(), stash);
        // State is saved before the build and the teleport, so a failed build still leaves a
        // consistent record of where home is.
        DreamState.save(sp, st);

        // Build before moving, but travel even if building fails.
        try {
            Regions.buildNow(dream, at.f_82479_, at.f_82481_, 32);
        } catch (RuntimeException e) {
            TalnoLix.LOGGER.error("Building {} around {} failed; travelling anyway", region.id(), at, e);
        }
        if (chosen) {
            // A named destination may sit inside the freshly built ground: find room to
            // stand, and record that as the camp.
            at = standingRoom(dream, at);
            st.setCamp(region.id(), at, yaw);
            DreamState.save(sp, st);
        }

        // Summoned memories follow the player across.
        List<Integer> carried = keeps ? List.of() : MemoryCarry.summoned(sp);
        if (!keeps) {
            sp.m_150109_().m_6211_();
        }
        resetBody(sp);
        sp.m_9158_(DreamDimensions.DREAM_REALM, BlockPos.m_274446_(at), yaw, true, false);
        sp.m_8999_(dream, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);

        // The expected arrival is registered after the teleport call, with the final position and
        // facing.
        DreamTravel.expect(sp, region, at, yaw);

        SoulDataHelper.refresh(sp);
        MemoryCarry.resummon(sp, carried);
        sp.m_6330_(SoundEvents.f_11860_, SoundSource.PLAYERS, 0.6f, 0.8f);
        title(
                sp,
                region.nameKey(),
                first ? "dream.shadowslave.trip.first.subtitle" : "dream.shadowslave.trip.subtitle",
                ChatFormatting.GOLD);

        if (first) {
            Spell.say(sp, "dream.shadowslave.trip.first.1");
            Spell.say(sp, "dream.shadowslave.trip.first.2");
            if (!keeps) {
                Spell.say(sp, "dream.shadowslave.trip.first.3");
            }
            Guide.grant(sp, "way_back");
        } else {
            Spell.say(sp, "dream.shadowslave.trip.again");
        }
        return true;
    }

    /* ---- visiting ---- */

    /** Whether this player is allowed back into the dream for a look around. */
    public static boolean canVisit(ServerPlayer sp) {
        return canVisit(sp, false);
    }

    /**
     * @param anyRank skip the requirement of being at least Awakened
     */
    public static boolean canVisit(ServerPlayer sp, boolean anyRank) {
        // Not from inside the dream or the Nightmare.
        if (!isEnabled(sp) || !DreamConfig.RETURN_TRIPS.get()
                || isInDream(sp) || FirstNightmare.isInNightmare(sp)) {
            return false;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The rank check is skipped by anyRank, but an active dream state always blocks a visit.
        return (anyRank || (data != null && data.getRank().atLeast(Rank.AWAKENED)))
                && !DreamState.get(sp).active;
    }

    /**
     * Walk into the dream for a look around.
     *
     * <p>Unlike a capture, the player arrives at the castle and keeps their gear.
     */
    public static boolean visit(ServerPlayer sp) {
        return visit(sp, false);
    }

    /** @param anyRank skip the requirement of being at least Awakened */
    public static boolean visit(ServerPlayer sp, boolean anyRank) {
        if (!canVisit(sp, anyRank)) {
            return false;
        }
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return false;
        }

        // Wake a sleeping player before moving them.
        if (sp.m_5803_()) sp.m_6145_(true, true);

        DreamState st = DreamState.get(sp);
        st.active = true;
        st.visiting = true;
        st.trip = false;
        // Marking the castle as found makes respawnPoint and sendBack use the hub instead of the
        // shore arrival point.
        st.hubFound = true;            // visitors start at the castle
        st.wardenSlain = false;
        st.returnDim = sp.m_9236_().m_46472_().m_135782_();
        st.returnX = sp.m_20185_();
        st.returnY = sp.m_20186_();
        st.returnZ = sp.m_20189_();
        st.returnYaw = sp.m_146908_();
        // An empty stash together with visiting=true makes goHome leave the inventory untouched.
        st.stash = new ListTag();      // and they lose nothing

        st.prevSpawnDim = sp.m_8963_().m_135782_();
        st.prevSpawnPos = sp.m_8961_();
        st.prevSpawnAngle = sp.m_8962_();
        st.prevSpawnForced = sp.m_8964_();
        DreamState.save(sp, st);

        Vec3 hub = ShoreLayout.hubPoint();
        Regions.buildNow(dream, hub.f_82479_, hub.f_82481_, 24);

        sp.m_9158_(DreamDimensions.DREAM_REALM, ShoreLayout.hubBlock(), 180f, true, false);
        sp.m_8999_(dream, hub.f_82479_, hub.f_82480_, hub.f_82481_, 180f, 0f);
        sp.m_6330_(SoundEvents.f_12590_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Spell.say(sp, "dream.shadowslave.visit.arrive");
        return true;
    }

    /**
     * Walk back out of a visit — from the castle, or from anywhere when
     * {@code anywhere} is set.
     *
     * @return whether the player was a visitor and is now on their way home
     */
    public static boolean endVisit(ServerPlayer sp, boolean anywhere) {
        DreamState st = DreamState.get(sp);
        if (!st.active || !st.visiting) {
            return false;
        }
        // The castle check wants the hub footprint and a height of at least 84. This matches the
        // test in tickHub.
        if (!anywhere && (!ShoreLayout.inHub(sp.m_20185_(), sp.m_20189_()) || sp.m_20186_() < 84.0)) {
            // Visits end from the castle.
            Spell.whisper(sp, "dream.shadowslave.visit.from_castle");
            return false;
        }
        goHome(sp, st);
        Spell.say(sp, "dream.shadowslave.visit.leave");
        return true;
    }

    /** End a trip and send the player home. */
    public static boolean wake(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        if (!st.active || !st.trip) {
            return false;
        }
        goHome(sp, st);
        sp.m_6330_(SoundEvents.f_12590_, SoundSource.PLAYERS, 1.0f, 1.2f);
        Spell.say(sp, "dream.shadowslave.trip.wake");
        return true;
    }

    /**
     * Move within the land: same dimension, inventory untouched.
     *
     * <p>The camp moves with them, and they leave any region boss fights.
     *
     * @param to   the destination's registry entry
     * @param at   where to arrive
     * @param yaw  how to face
     */
    public static void travel(ServerPlayer sp, Region to, Vec3 at, float yaw) {
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return;
        }
        DreamState st = DreamState.get(sp);

        try {
            Regions.buildNow(dream, at.f_82479_, at.f_82481_, 32);
        } catch (RuntimeException e) {
            TalnoLix.LOGGER.error("Building {} around {} failed; travelling anyway", to.id(), at, e);
        }
        // A fresh build may have buried or raised the ground at the target, so the saved camp uses
        // the adjusted height.
        at = standingRoom(dream, at);
        st.setCamp(to.id(), at, yaw);
        DreamState.save(sp, st);
        // Boss fights are left before the teleport, so no region boss keeps tracking a player who
        // has moved away.
        RegionBosses.leaveAll(sp);
        sp.m_9158_(DreamDimensions.DREAM_REALM, BlockPos.m_274446_(at), yaw, true, false);
        sp.m_8127_(); // dismount before teleporting
        sp.m_8999_(dream, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        DreamTravel.expect(sp, to, at, yaw);
    }

    /**
     * The nearest height in this column, up to six blocks up or down, with two clear
     * blocks over solid ground; {@code at} itself when there is none.
     */
    static Vec3 standingRoom(ServerLevel level, Vec3 at) {
        BlockPos base = BlockPos.m_274446_(at);
        // Thirteen probes run in the order 0, +1, -1, +2, -2 … +6, -6, so the nearest height wins
        // and an upward offset beats a downward one at the same distance.
        for (int i = 0; i <= 12; i++) {
            int dy = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            BlockPos p = base.m_6630_(dy);
            if (clear(level, p) && clear(level, p.m_7494_()) && !clear(level, p.m_7495_())) {
                // When the exact block already fits, the original vector comes back with its
                // fractional Y intact. Any other hit snaps Y to the block's floor height.
                return dy == 0 ? at : new Vec3(at.f_82479_, p.m_123342_(), at.f_82481_);
            }
        }
        return at;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        // A block counts as clear only when its collision shape is empty. Blocks without
        // collision, such as plants, therefore count as room to stand.
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static void announceArrival(ServerPlayer sp) {
        sp.m_6330_(SoundEvents.f_12590_, SoundSource.PLAYERS, 1.0f, 0.6f);
        title(sp, "dream.shadowslave.arrive.title", "dream.shadowslave.arrive.subtitle", ChatFormatting.DARK_RED);
        Spell.say(sp, "dream.shadowslave.arrive.1");
        Spell.say(sp, "dream.shadowslave.arrive.2");
        Spell.say(sp, "dream.shadowslave.arrive.3");
        Guide.grant(sp, "dream_realm");
    }

    /* ---- the way out ---- */

    /**
     * Escape the Dream Realm.
     *
     * <p>The player wakes at least Awakened, with no fragments left.
     */
    public static boolean escape(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        if (!st.active) {
            return false;
        }

        // Escaping a visit ends the visit. There is nothing owed and nothing lost.
        if (st.visiting) {
            // A visit only takes the visit path: no rank is granted, fragments are not reset and
            // no sigil is given.
            return endVisit(sp, true);
        }

        // The rank is raised only when it is below Awakened, so a higher rank is never lowered.
        // Fragments are always set to zero.
        SoulDataHelper.modify(sp, d -> {
            if (!d.getRank().atLeast(Rank.AWAKENED)) {
                d.setRank(Rank.AWAKENED);
            }
            d.setFragments(0);
        });
        // With escaped set, tickCountdown never starts another pull for this player.
        st.escaped = true;

        goHome(sp, st);

        Abilities.refill(sp);

        sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.0f);
        sp.m_6330_(SoundEvents.f_11860_, SoundSource.PLAYERS, 0.6f, 1.2f);
        title(sp, "dream.shadowslave.escape.title", "dream.shadowslave.escape.subtitle", ChatFormatting.GOLD);
        Spell.say(sp, "dream.shadowslave.escape.1");
        Spell.say(sp, "dream.shadowslave.escape.2");
        Spell.say(sp, "dream.shadowslave.escape.3");
        Guide.grant(sp, "awakened");

        if (DreamConfig.TRIPS.get() && DreamConfig.SIGIL_ON_ESCAPE.get()) {
            ItemStack sigil = new ItemStack(DreamRegistry.SAINTS_SIGIL.get());
            // If the sigil does not fit in the inventory, it is dropped at the player instead of
            // being lost.
            if (!sp.m_150109_().m_36054_(sigil)) {
                sp.m_36176_(sigil, false);
            }
            Spell.say(sp, "dream.shadowslave.escape.sigil");
        }
        return true;
    }

    /** Leave the dream without the rank and rewards of an escape. */
    public static boolean leave(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        if (!st.active) {
            return false;
        }
        goHome(sp, st);
        Spell.whisper(sp, "dream.shadowslave.left");
        return true;
    }

    /** Send the player back where they came from and give back what the dream took. */
    private static void goHome(ServerPlayer sp, DreamState st) {
        // Warden, boss and region tracking are cleared first, so none of them keep pointing at a
        // player who is leaving the dream.
        removeWarden(sp);

        RegionBosses.leaveAll(sp);
        Regions.forget(sp);

        // A visit, or a trip that kept its own gear, has nothing to give back.
        boolean keepsAll = st.visiting
                || (st.trip && st.stash.isEmpty()
                    && (DreamConfig.TRIP_KEEPS_INVENTORY.get() || st.ownGear));

        // Summoned memories follow the player home.
        List<Integer> carried = keepsAll ? List.of() : MemoryCarry.summoned(sp);

        if (!keepsAll) {
            // Soul shards and keepsakes survive the swap back to the stashed inventory.
            List<ItemStack> kept = new ArrayList<>();
            Inventory inv = sp.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack stack = inv.m_8020_(i);
                if (stack.m_41720_() instanceof SoulShardItem
                        || stack.m_204117_(KEEPSAKES)) {
                    // Copies are taken because the clear call below empties the slots these stacks
                    // came from.
                    kept.add(stack.m_41777_());
                }
            }
            inv.m_6211_();
            // The stash replaces whatever the player holds in the dream. Only shards and keepsakes
            // come back on top of it.
            inv.m_36035_(st.stash);
            for (ItemStack keep : kept) {
                if (!inv.m_36054_(keep)) {
                    sp.m_36176_(keep, false);
                }
            }
        }

        // Only a capture resets the body on the way out.
        if (!st.trip && !st.visiting) {
            resetBody(sp);
        }

        // Restore the player's own respawn point.
        ResourceKey<Level> spawnDim = st.prevSpawnDim == null
                ? Level.f_46428_
                : ResourceKey.m_135785_(Registries.f_256858_, st.prevSpawnDim);
        sp.m_9158_(spawnDim, st.prevSpawnPos, st.prevSpawnAngle, st.prevSpawnForced, false);

        ServerLevel home = st.returnDim == null ? null
                : sp.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, st.returnDim));
        // A saved return point that is in the dream or the Nightmare is rejected, so leaving can
        // never loop back into either.
        boolean usable = home != null
                && home.m_46472_() != DreamDimensions.DREAM_REALM
                && home.m_46472_() != ModDimensions.NIGHTMARE;
        double x = st.returnX, y = st.returnY, z = st.returnZ;
        float yaw = st.returnYaw;
        if (!usable) {
            // The return dimension is missing or unusable: fall back to the world spawn.
            home = sp.f_8924_.m_129783_();
            BlockPos spawn = home.m_220360_();
            x = spawn.m_123341_() + 0.5;
            y = spawn.m_123342_();
            z = spawn.m_123343_() + 0.5;
            yaw = 0f;
        }

        // State is cleared and saved before the teleport, so any dimension-change handling during
        // the move already sees the player as outside the dream.
        st.active = false;
        st.visiting = false;
        st.trip = false;
        st.ownGear = false;
        st.wardenSlain = false;
        st.stash = new ListTag(); // it is back on them now
        DreamState.save(sp, st);

        // LEAVING is set only for the length of the teleport. The finally block clears it even if
        // the teleport throws, so isLeaving cannot stay true.
        LEAVING.add(sp.m_20148_());
        try {
            sp.m_8999_(home, x, y, z, yaw, 0f);
        } finally {
            LEAVING.remove(sp.m_20148_());
        }
        SoulDataHelper.refresh(sp);

        MemoryCarry.resummon(sp, carried);
    }

    /** Rebuild around the player's dream respawn point and set them down there. */
    static void sendBack(ServerPlayer sp) {
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return;
        }
        DreamState st = DreamState.get(sp);
        Vec3 p = respawnPoint(st);
        Regions.buildNow(dream, p.f_82479_, p.f_82481_, 24);

        // Both branches of the hub test give 180, so every non-trip return faces 180 whether or
        // not the hub was found.
        float yaw = st.trip ? st.campYaw : (st.hubFound ? 180f : 180f);
        sp.m_8999_(dream, p.f_82479_, p.f_82480_, p.f_82481_, yaw, 0f);
        SoulDataHelper.refresh(sp);
    }

    /** Where a player respawns, given where they have been in the Dream. */
    static Vec3 respawnPoint(DreamState st) {
        if (st.trip) {
            Region camp = Regions.byId(st.campRegion);
            // An unknown camp region falls back to the Pale Steppe.
            return camp == null ? Regions.PALE_STEPPE.arrival()
                    : new Vec3(st.campX, st.campY, st.campZ);
        }
        return st.hubFound ? ShoreLayout.hubPoint() : ShoreLayout.arrivalPoint();
    }

    /* ---- per-tick ---- */

    static void playerTick(ServerPlayer sp) {
        // An escape queued by a Gateway touch runs here, at the start of the next tick, and the
        // rest of that tick is skipped.
        if (ESCAPING.remove(sp.m_20148_())) {
            escape(sp);
            return;
        }

        Integer arrival = ARRIVALS.get(sp.m_20148_());
        if (arrival != null) {
            if (arrival <= 0) {
                ARRIVALS.remove(sp.m_20148_());
                if (isInDream(sp)) {
                    announceArrival(sp);
                }
            } else {
                ARRIVALS.put(sp.m_20148_(), arrival - 1);
            }
        }

        Integer notice = NOTICES.get(sp.m_20148_());
        if (notice != null) {
            if (notice <= 0) {
                NOTICES.remove(sp.m_20148_());
                Spell.say(sp, "dream.shadowslave.countdown.start", DreamConfig.DAYS_BEFORE_SHORE.get());
            } else {
                NOTICES.put(sp.m_20148_(), notice - 1);
            }
        }

        DreamState st = DreamState.get(sp);
        if (!isInDream(sp)) {
            // Outside the dream the countdown is checked once every 20 ticks rather than on every
            // tick.
            if (sp.f_19797_ % 20 == 0) {
                tickCountdown(sp, st);
            }
            return;
        }
        if (sp.m_5833_()) {
            return; // spectators are left alone
        }
        // The dream's rules apply only while captured, and not in creative.
        Regions.playerTick(sp, st, st.active && !sp.m_7500_());
    }

    /**
     * The countdown to the shore, for sleepers outside the dream.
     */
    private static void tickCountdown(ServerPlayer sp, DreamState st) {
        if (st.active || st.escaped || !isEnabled(sp) || FirstNightmare.isInNightmare(sp)) {
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Only players whose rank is exactly Sleeper are counted down. Any other rank, or missing
        // soul data, stops the countdown.
        if (data == null || data.getRank() != Rank.SLEEPER) {
            return;
        }

        if (st.pullAt <= 0) {
            // No countdown yet: start one, if sleepers are to be pulled at all.
            if (!DreamConfig.PULL_SLEEPERS.get()) {
                return;
            }
            schedule(sp, false);
            Spell.say(sp, "dream.shadowslave.countdown.start", DreamConfig.DAYS_BEFORE_SHORE.get());
            return;
        }

        long left = st.pullAt - sp.f_8924_.m_129783_().m_46468_();
        if (left <= 0) {
            if (sp.m_5803_()) sp.m_6145_(true, true);
            Spell.say(sp, "dream.shadowslave.pulled");
            // pullAt is cleared and saved before entering, so a refused entry does not fire the
            // pull again on every check.
            st.pullAt = 0;
            DreamState.save(sp, st);
            enterFromHere(sp);

            // Party members who are still sleepers are pulled along.
            for (ServerPlayer member : Parties.online(sp)) {
                // The puller is skipped here, as are members in the Nightmare and members already
                // in the dream.
                if (member == sp || FirstNightmare.isInNightmare(member) || isInDream(member)) continue;

                DreamState ms = DreamState.get(member);
                SoulData md = SoulDataHelper.get(member).orElse(null);
                if (ms.active || md == null || md.getRank() != Rank.SLEEPER) continue;

                ms.pullAt = 0;
                DreamState.save(member, ms);
                Spell.say(member, "dream.shadowslave.pulled_party", sp.m_5446_());
                enterFromHere(member);
            }
            return;
        }

        // Warn once on the last day, and once more just before the pull.
        if (left <= 1000 && (st.warned & 2) == 0) {
            st.warned |= 3;
            DreamState.save(sp, st);
            sp.m_6330_(SoundEvents.f_11878_, SoundSource.AMBIENT, 0.8f, 0.5f);
            Spell.say(sp, "dream.shadowslave.countdown.tonight");
        } else if (left <= 24000 && (st.warned & 1) == 0) {
            st.warned |= 1;
            DreamState.save(sp, st);
            Spell.say(sp, "dream.shadowslave.countdown.day");
        }
    }

    /**
     * Whether the tide leaves this player alone: wearing the Shorebound set, having
     * the Silent Tide clan perk, or carrying a present tide charm memory.
     */
    public static boolean tideProof(ServerPlayer sp) {
        if (FallenSet.SHOREBOUND.worn(sp)) {
            return true;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return false;
        }
        if (ClanPerks.is(data, ClanPerks.SILENT_TIDE)) {
            return true;
        }
        MemoryEntry charm = data.findMemory(Memories.TIDE_CHARM);
        // The memory counts only when the player owns it and it is also present on them.
        return charm != null && Memories.isPresent(sp, charm);
    }

    /* ---- the hub ---- */

    static void tickHub(ServerPlayer sp, DreamState st) {
        if (!ShoreLayout.inHub(sp.m_20185_(), sp.m_20189_()) || sp.m_20186_() < 84.0) {
            return;
        }

        if (!st.hubFound) {
            st.hubFound = true;
            Guide.grant(sp, "castle");
            DreamState.save(sp, st);
            // Respawn at the castle from now on.
            sp.m_9158_(DreamDimensions.DREAM_REALM, ShoreLayout.hubBlock(), 180f, true, false);
            sp.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 0.8f);
            title(sp, "dream.shadowslave.hub.title", "dream.shadowslave.hub.subtitle", ChatFormatting.GOLD);
            Spell.say(sp, "dream.shadowslave.hub.1");
            Spell.say(sp, "dream.shadowslave.hub.2");
        }

        // Regenerate while in the castle.
        if (sp.m_21223_() < sp.m_21233_() && !sp.m_21023_(MobEffects.f_19605_)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }

    /* ---- the Gate Warden ---- */

    /**
     * The player touched the Gateway core.
     *
     * <p>Touches within {@link #GATEWAY_COOLDOWN} ticks of the last one are ignored.
     */
    public static void onGatewayTouch(ServerPlayer sp) {
        long now = sp.m_9236_().m_46467_();
        Long last = GATEWAY_TOUCHED.get(sp.m_20148_());
        // Game time is used for the cooldown, so touches less than 40 ticks apart are ignored.
        if (last != null && now - last < GATEWAY_COOLDOWN) {
            return;
        }
        // The cooldown is restamped on every accepted touch, including touches that are then
        // refused below.
        GATEWAY_TOUCHED.put(sp.m_20148_(), now);

        DreamState st = DreamState.get(sp);
        // The Gateway only answers players held on the shore.
        if (!st.active || st.trip) {
            sp.m_5661_(Component.m_237115_("dream.shadowslave.gateway.unbound")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (st.visiting) {
            endVisit(sp, true);
            return;
        }
        if (st.wardenSlain) {
            // The warden is dead: the way out is open.
            ESCAPING.add(sp.m_20148_());
            return;
        }

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return;
        }

        // Enough shore shards must be claimed first.
        int shards = ShoreShards.claimed(data);
        if (shards < ShoreShards.required()) {
            Spell.whisper(sp, "dream.shadowslave.gateway.shards", shards, ShoreShards.required());
            return;
        }

        // Then the soul core must be filled to the configured fraction.
        int capacity = SoulStats.capacity(data.getRank());
        double fill = SoulStats.fill(data.getFragments(), capacity);
        double needed = DreamConfig.GATEWAY_CORE_FILL.get();

        // The 1e-6 slack stops a fill that is equal to the needed fraction, apart from
        // floating-point error, from being refused.
        if (fill + 1e-6 < needed) {
            Spell.whisper(
                    sp,
                    "dream.shadowslave.gateway.hollow",
                    (int) Math.floor(fill * 100),
                    (int) Math.round(needed * 100));
            return;
        }

        // A player who is already in a live warden fight is told the way is guarded instead of
        // getting a second warden.
        if (findWarden(sp) != null) {
            sp.m_5661_(
                    Component.m_237115_("dream.shadowslave.gateway.guarded").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Nothing can be fought on peaceful: the warden counts as slain.
        if (sp.m_9236_().m_46791_() == Difficulty.PEACEFUL) {
            st.wardenSlain = true;
            DreamState.save(sp, st);
            Spell.say(sp, "dream.shadowslave.warden.peaceful");
            return;
        }

        spawnWarden(sp);
    }

    private static void spawnWarden(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();

        // One warden at a time: a later challenger joins the existing fight.
        GateWarden existing = wardenNearSpire(level);
        if (existing != null) {
            joinWarden(sp, existing);
            Spell.say(sp, "dream.shadowslave.warden.join");
            return;
        }

        GateWarden warden = DreamRegistry.GATE_WARDEN.get().m_20615_(level);
        // If the entity could not be created, nothing is spawned and the touch does nothing.
        if (warden == null) {
            return;
        }

        Vec3 at = ShoreLayout.wardenSpawn();
        warden.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        warden.setHome(at);
        // The warden is made persistent so it does not despawn mid-fight.
        warden.m_21530_();
        warden.m_20049_(WARDEN_TAG);
        warden.m_20049_("shadowslave.nightmare_boss");
        // Remember who woke it.
        warden.getPersistentData().m_128362_(WARDEN_OWNER, sp.m_20148_());
        warden.m_6593_(Component.m_237115_("entity.shadowslave.gate_warden"));
        warden.m_6710_(sp);
        level.m_7967_(warden);

        joinWarden(sp, warden);

        title(sp, "dream.shadowslave.warden.title", "dream.shadowslave.warden.subtitle", ChatFormatting.DARK_RED);
        Spell.say(sp, "dream.shadowslave.warden.wakes");
    }

    /** A living Gate Warden near the spire, if there is one. */
    @Nullable
    private static GateWarden wardenNearSpire(ServerLevel level) {
        Vec3 at = ShoreLayout.wardenSpawn();
        return level
                .m_6443_(
                        GateWarden.class,
                        new AABB(at, at).m_82400_(WARDEN_LEASH),
                        w -> w.m_6084_() && w.m_19880_().contains(WARDEN_TAG))
                .stream()
                .findFirst()
                .orElse(null);
    }

    private static void joinWarden(ServerPlayer sp, GateWarden warden) {
        WARDENS.put(sp.m_20148_(), warden.m_20148_());
        bar(warden).m_6543_(sp);
        sp.m_6330_(SoundEvents.f_12363_, SoundSource.HOSTILE, 1.5f, 0.5f);
        sp.m_6330_(SoundEvents.f_12563_, SoundSource.HOSTILE, 0.5f, 1.4f);
        // Health is rescaled each time a challenger joins, based on the current number of
        // challengers. The bar is then synced to the new ratio.
        PartyScaling.scaleHealth(warden, challengers(warden).size(), SoulConfig.PARTY_HEALTH_PER_PLAYER.get());
        // The progress is clamped at zero so a negative health value never reaches the bar.
        bar(warden).m_142711_(Math.max(0f, warden.m_21223_() / warden.m_21233_()));
    }

    /**
     * Challengers are found by scanning every fight entry for this warden's UUID.
     */
    private static List<UUID> challengers(GateWarden warden) {
        List<UUID> out = new ArrayList<>();
        WARDENS.forEach((player, w) -> {
            if (w.equals(warden.m_20148_())) {
                out.add(player);
            }
        });
        return out;
    }

    static void tickWarden(ServerPlayer sp) {
        GateWarden warden = findWarden(sp);
        if (warden == null) {
            return;
        }
        // A challenger who moves beyond the leash or dies is dropped from the fight. The warden
        // itself is only discarded by removeWarden once nobody is left fighting it.
        if (warden.m_20270_(sp) > WARDEN_LEASH || !sp.m_6084_()) {
            // Too far away, or dead: out of the fight.
            Spell.whisper(sp, "dream.shadowslave.warden.sleeps");
            removeWarden(sp);
            return;
        }
        bar(warden).m_142711_(Math.max(0f, warden.m_21223_() / warden.m_21233_()));
    }

    /**
     * The warden fell.
     *
     * <p>Everyone fighting it is credited, not only the killer: its challengers, the
     * player who woke it, anyone nearby, and their nearby party members.
     */
    static void onWardenDeath(GateWarden warden) {
        // Without a server there is no player list to credit, so nothing is done.
        if (warden.m_20194_() == null) {
            return;
        }

        Set<UUID> freed = new HashSet<>(challengers(warden));
        UUID owner = wardenOwner(warden);
        if (owner != null) {
            freed.add(owner);
        }
        for (ServerPlayer near : warden.m_9236_().m_45976_(ServerPlayer.class, warden.m_20191_().m_82400_(32.0))) {
            freed.add(near.m_20148_());
        }
        // Nearby party members of every credited player are added as well.
        freed = new HashSet<>(Parties.withNearbyParty(freed, warden.m_20194_(), warden));

        for (UUID id : freed) {
            // The fight entry is removed even for offline players, so it cannot outlive the
            // warden.
            WARDENS.remove(id);
            ServerPlayer p = warden.m_20194_().m_6846_().m_11259_(id);
            if (p == null) continue;

            DreamState st = DreamState.get(p);
            // Players who are not in an active dream state, or who were already credited, get no
            // second reward.
            if (!st.active || st.wardenSlain) continue;
            st.wardenSlain = true;
            DreamState.save(p, st);

            p.m_6330_(SoundEvents.f_11859_, SoundSource.PLAYERS, 1.0f, 0.6f);
            title(p, "dream.shadowslave.warden.slain.title", "dream.shadowslave.warden.slain.subtitle",
                    ChatFormatting.GOLD);
            Spell.say(p, "dream.shadowslave.warden.slain");
            Guide.grant(p, "gate_warden");
        }

        // The bar is removed after the credit loop so every credited player has already been
        // handled.
        ServerBossEvent bar = BARS.remove(warden.m_20148_());
        if (bar != null) {
            bar.m_7706_();
        }
    }

    @Nullable
    static UUID wardenOwner(Entity warden) {
        return warden.getPersistentData().m_128403_(WARDEN_OWNER)
                ? warden.getPersistentData().m_128342_(WARDEN_OWNER)
                : null;
    }

    static boolean wardenStillWanted(GateWarden warden) {
        if (warden.m_20194_() == null) return false;

        List<UUID> ids = challengers(warden);
        UUID owner = wardenOwner(warden);
        // The owner still counts while they are not in the challenger list, for example after a
        // relog.
        if (owner != null && !ids.contains(owner)) {
            ids.add(owner);
        }
        for (UUID id : ids) {
            ServerPlayer p = warden.m_20194_().m_6846_().m_11259_(id);
            // The warden stays wanted while at least one owner or challenger is online, alive, in
            // the dream, within the leash, captured and not yet credited.
            if (p != null
                    && p.m_6084_()
                    && isInDream(p)
                    && warden.m_20270_(p) <= WARDEN_LEASH
                    && DreamState.get(p).active
                    && !DreamState.get(p).wardenSlain) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static GateWarden findWarden(ServerPlayer sp) {
        UUID id = WARDENS.get(sp.m_20148_());
        if (id == null) {
            return null;
        }
        Entity e = sp.m_284548_().m_8791_(id);
        // A UUID that no longer resolves, or that resolves to a dead entity, counts as stale.
        if (e instanceof GateWarden w && w.m_6084_()) {
            return w;
        }
        // Stale: drop it so the bar does not stick
        WARDENS.remove(sp.m_20148_());
        ServerBossEvent bar = BARS.get(id);
        if (bar != null) {
            bar.m_6539_(sp);
        }
        return null;
    }

    static void removeWarden(ServerPlayer sp) {
        GateWarden warden = findWarden(sp);
        // The entry is removed before the challenger count below, so this player no longer counts
        // toward keeping the warden alive.
        WARDENS.remove(sp.m_20148_());
        if (warden == null) {
            return;
        }
        ServerBossEvent bar = BARS.get(warden.m_20148_());
        if (bar != null) {
            bar.m_6539_(sp);
        }
        // Only unsummon when nobody is fighting it anymore.
        if (challengers(warden).isEmpty()) {
            warden.m_146870_();
            if (bar != null) {
                bar.m_7706_();
            }
            BARS.remove(warden.m_20148_());
        }
    }

    private static ServerBossEvent bar(GateWarden warden) {
        // There is one bar per warden, created lazily. This is why every challenger sees the same
        // progress.
        return BARS.computeIfAbsent(
                warden.m_20148_(),
                id -> new ServerBossEvent(
                        Component.m_237115_("entity.shadowslave.gate_warden"),
                        BossEvent.BossBarColor.PURPLE,
                        BossEvent.BossBarOverlay.NOTCHED_10));
    }

    /* ---- lifecycle ---- */

    static void onLogin(ServerPlayer sp) {
        // On login, cached state is dropped so the stored data is read fresh.
        DreamState.uncache(sp);
        Regions.forget(sp);
    }

    static void onLogout(ServerPlayer sp) {
        // Removing the warden first ensures that, if the last challenger logs out, the warden and
        // its bar are discarded.
        removeWarden(sp);
        ARRIVALS.remove(sp.m_20148_());
        NOTICES.remove(sp.m_20148_());
        ESCAPING.remove(sp.m_20148_());
        GATEWAY_TOUCHED.remove(sp.m_20148_());

        RegionBosses.leaveAll(sp);
        Regions.forget(sp);
        BloodTide.forget(sp);
        DreamTravel.forget(sp);
        DreamWalk.forget(sp);
        Saints.forget(sp);
        DreamState.uncache(sp);
    }

    /** Full health, air and food, with no effects, fire or fall distance. */
    private static void resetBody(ServerPlayer sp) {
        sp.m_21219_();
        sp.m_20095_();
        sp.m_183634_();
        sp.m_20301_(sp.m_6062_());
        sp.m_21153_(sp.m_21233_());
        sp.m_36324_().m_38705_(20);
        sp.m_36324_().m_38717_(5.0f);
    }

    static void title(ServerPlayer sp, String titleKey, String subtitleKey, ChatFormatting color) {
        // The timings are 20 ticks to fade in, 70 to stay and 20 to fade out. The timing is sent
        // before the subtitle and the title text.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 70, 20));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(subtitleKey)
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_(titleKey).m_130940_(color)));
    }
}
