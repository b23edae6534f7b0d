/*
 * Runs a cycle of stalking bosses over in-world days: on every twentieth server tick each kind
 * either rests, picks an eligible overworld player, stalks them with signs, scares and a warning,
 * or strikes by spawning a boss near them or in a pocket level. Per-kind progress (target, start
 * day, rest day, counters) lives in saved world data, while live bosses, their adds, pending
 * aspect offers and per-player timers sit in static maps that shutdown empties. A running boss
 * diverts its kind's tick into strike handling until death, dawn, the target leaving or a stop
 * command calls finish, which clears adds and pocket and, when the boss is spent, starts the rest.
 * Death, join, game-event and login handlers and the admin commands under /ss haunt read and
 * change the same state.
 */
package com.talnolix.worldboss;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.entity.HauntBoss;
import com.talnolix.memory.Memories;
import com.talnolix.network.HauntFlashPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The stalkers, played out across in-world days.
 *
 * <p>Progress lives in {@link SavedData}; everything spawned (bosses and
 * their adds) is kept only in memory and discarded at shutdown.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HauntCycle {

    /**
     * Entity tag that marks boss minions; shapeNear skips tagged mobs as disguises and onJoin
     * refuses tagged entities not spawned this session.
     */
    private static final String ADD_TAG = "shadowslave.haunt_add";
    /**
     * Ticks per in-world day; today divides the overworld day time by it and timeOfDay takes the
     * remainder, so a time of 50000 gives day 2 at 2000.
     */
    private static final int DAY = 24000;

    // The phases of a night.
    private static final int DUSK = 12500;
    /**
     * Strikes start only between MIDNIGHT and DAWN; the warning title is allowed from DUSK.
     */
    private static final int MIDNIGHT = 18000;
    /**
     * Also the moment a boss departs: strike computes its leave time from the next DAWN.
     */
    private static final int DAWN = 23000;

    /**
     * Spacing of the first rest between kinds on a fresh world: ordinal 2 rests until today plus 8
     * days.
     */
    private static final int STAGGER_DAYS = 4;
    /**
     * A scare stage is cycleDay / 5, so a new scare becomes due on stalking days 5, 10, 15 and so
     * on.
     */
    private static final int SCARE_EVERY_DAYS = 5;
    /**
     * An offline target is dropped once today exceeds lastSeen by more than this; last seen on day
     * 10 means release on day 14.
     */
    private static final int RELEASE_AFTER_DAYS = 3;
    /**
     * countdown reports true once fewer than this many stalking days remain.
     */
    private static final int COUNTDOWN_DAYS = 7;
    /**
     * The Night Visitor strikes only after readyToStrike has been reached on this many different
     * days.
     */
    private static final int AWAKE_NIGHTS = 3;
    /**
     * Dread added by a basic scare, the behind-the-shoulder apparition and each nightmare.
     */
    private static final float SCARE_DREAD = 5f;
    /**
     * Cap for an add's base attack damage; values at or below it are left alone.
     */
    private static final double ADD_DAMAGE = 2.0;
    /**
     * Game ticks between two Listener answers to the same player; at 20 ticks a second this is 20
     * seconds.
     */
    private static final long LISTENER_ANSWER_GAP = 400;

    /** The live boss, by kind. Never persisted. */
    private static final Map<HauntKind, HauntBoss> ACTIVE = new EnumMap<>(HauntKind.class);

    /**
     * Per player, the game time at which the next sign check may run; begin and logout remove the
     * entry so the next check runs at once.
     */
    private static final Map<UUID, Long> NEXT_SIGN = new HashMap<>();
    /**
     * Per player, the day number of the last warning title, so warn shows it at most once per day.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();
    /**
     * Per player, the game time before which the Listener does not answer another loud noise.
     */
    private static final Map<UUID, Long> ANSWERED = new HashMap<>();
    /**
     * Per player, whether they were sleeping at the previous check; tickSleeper reacts only to the
     * change into sleep.
     */
    private static final Map<UUID, Boolean> WAS_SLEEPING = new HashMap<>();

    /**
     * Adds by the kind whose fight spawned them; dead or removed entries are culled on each read
     * and all are discarded when the strike ends.
     */
    private static final Map<HauntKind, List<Mob>> ADDS = new EnumMap<>(HauntKind.class);
    /** Adds spawned this session; any other tagged add is refused by {@link #onJoin}. */
    private static final Set<UUID> LIVE_ADDS = new HashSet<>();

    /** Aspect offers held back for winners who made the kill inside the pocket. */
    private static final Map<UUID, PendingOffer> OFFERS = new HashMap<>();

    /** How long after a kill in the pocket the offer is made. */
    private static final long OFFER_AFTER_POCKET_TICKS = 60;

    /**
     * A delayed aspect offer: the boss kind and the overworld game time from which sendOffers
     * makes it.
     */
    private record PendingOffer(HauntKind kind, long at) {}

    /**
     * Only static members are used; the class is never instantiated.
     */
    private HauntCycle() {}

    /** The online player with this id, or null. */
    @Nullable
    public static ServerPlayer player(MinecraftServer server, UUID id) {
        // Looks the id up in the server's player list.
        return server.m_6846_().m_11259_(id);
    }

    /**
     * Reading the config before it has loaded throws IllegalStateException; catching it makes
     * early ticks treat haunts as disabled instead of failing.
     */
    private static boolean enabled() {
        try {
            return SoulConfig.HAUNTS_ENABLED.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * Per-kind config values are arrays indexed by the kind's ordinal, so each kind needs a
     * matching entry.
     */
    private static boolean enabled(HauntKind k) {
        return SoulConfig.HAUNT_ENABLED[k.ordinal()].get();
    }

    private static int stalkDays(HauntKind k) {
        return SoulConfig.HAUNT_STALK_DAYS[k.ordinal()].get();
    }

    private static int restDays(HauntKind k) {
        return SoulConfig.HAUNT_REST_DAYS[k.ordinal()].get();
    }

    /**
     * Day number counted from the overworld's day time.
     */
    private static long today(MinecraftServer server) {
        return server.m_129783_().m_46468_() / DAY;
    }

    /**
     * Always in 0 to 23999, so the cast to int cannot overflow.
     */
    private static int timeOfDay(MinecraftServer server) {
        return (int) (server.m_129783_().m_46468_() % DAY);
    }

    // ---- Queries -----------------------------------------------------------

    /** The stalker hunting this player, if any. */
    @Nullable
    public static HauntKind hauntedBy(ServerPlayer sp) {
        // A player not attached to a server is treated as unhaunted.
        if (sp.f_8924_ == null) return null;
        Data d = data(sp.f_8924_);
        // Returns the first kind, in enum order, whose saved target is this player; startOn
        // refuses a second kind for the same player.
        for (HauntKind k : HauntKind.values()) {
            if (sp.m_20148_().equals(d.state(k).target)) return k;
        }
        return null;
    }

    public static boolean isHaunted(ServerPlayer sp) {
        return hauntedBy(sp) != null;
    }

    @Nullable
    public static HauntBoss active(HauntKind kind) {
        return ACTIVE.get(kind);
    }

    /**
     * The host bar's phase for this stalker: 2 while it strikes at this player
     * or on its final night after dusk, otherwise 1 with the days left.
     */
    public static LanternHostCycle.Phase phaseFor(ServerPlayer sp, HauntKind kind) {
        // Example: with 10 stalking days, stalkStart 5 and today 14, left is 10 - 10 = 0, so phase
        // 2 at time 19000 and phase 1 with 0 days at noon.
        MinecraftServer server = sp.f_8924_;
        HauntBoss boss = ACTIVE.get(kind);
        // A live boss aimed at this player wins over the day count.
        if (boss != null && !boss.m_213877_() && sp.m_20148_().equals(boss.targetId())) {
            return new LanternHostCycle.Phase(2, 0);
        }
        State s = data(server).state(kind);
        // Days remaining after today; it goes negative once the stalk overruns, which the max
        // below clamps to 0.
        long left = stalkDays(kind) - (today(server) - s.stalkStart + 1);
        int time = timeOfDay(server);
        if (left <= 0 && time >= DUSK && time < DAWN) {
            return new LanternHostCycle.Phase(2, 0);
        }
        return new LanternHostCycle.Phase(1, (int) Math.max(0, left));
    }

    /**
     * Rejected are players failing the two mode checks, anyone already hunted or in a duel arena,
     * and those without soul data.
     */
    private static boolean eligible(ServerPlayer sp, HauntKind kind) {
        if (sp.m_5833_() || sp.m_7500_() || isHaunted(sp) || Duels.inArena(sp.m_20148_())) {
            return false;
        }
        // Needs at least the SLEEPER rank and an aspect other than the one this kind offers, since
        // bearing it releases the target anyway.
        return SoulDataHelper.get(sp).map(d ->
                d.getRank().atLeast(Rank.SLEEPER) && !kind.aspect.equals(d.getAspect())
        ).orElse(false);
    }

    // ---- The clock ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per second at 20 ticks a second: only at the end phase, only on every
        // twentieth server tick and only while haunts are enabled.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 0
                || !enabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        Data d = data(server);
        long day = today(server);

        // First enabled run on a world: spread the kinds' first picks out; on day 3, ordinal 0 may
        // pick at once, ordinal 1 from day 7, ordinal 2 from day 11. The saved flag keeps this to
        // one time per world.
        if (!d.staggered) {
            d.staggered = true;
            for (HauntKind k : HauntKind.values()) {
                d.state(k).restUntil = day + k.ordinal() * STAGGER_DAYS;
            }
            // Marks the saved data dirty so the new rest days are written.
            d.m_77762_();
        }

        // Dead adds are dropped and ripe offers made before the kinds tick, so counts and rewards
        // are current.
        cullAdds();
        sendOffers(server);

        for (HauntKind kind : HauntKind.values()) {
            tick(server, overworld, d, kind, day);
        }
    }

    private static void tick(MinecraftServer server, ServerLevel overworld, Data d,
                             HauntKind kind, long day) {
        // Order matters: a live boss is handled even if its kind was switched off, then disabled
        // kinds release their target, idle kinds pick, and only an online target is stalked.
        State s = d.state(kind);

        HauntBoss boss = ACTIVE.get(kind);
        if (boss != null) {
            tickStrike(server, overworld, d, s, kind, boss, day);
            return;
        }
        if (!enabled(kind)) {
            // These can be switched off: anything being hunted is let go.
            if (s.target != null) release(d, s);
            return;
        }
        if (s.target == null) {
            // No new stalk starts before its rest day or while the overworld is on peaceful.
            if (day >= s.restUntil && overworld.m_46791_() != Difficulty.PEACEFUL) {
                pick(server, overworld, d, s, kind, day);
            }
            return;
        }

        ServerPlayer sp = player(server, s.target);
        // An offline target keeps the stalk frozen; lastSeen is not updated, so the release
        // counter keeps running.
        if (sp == null) {
            // Offline: the stalking pauses, and is dropped after a few days away.
            if (day - s.lastSeen > RELEASE_AFTER_DAYS) release(d, s);
            return;
        }
        // Updated once per day rather than every second, so the data is marked dirty only when the
        // day changes.
        if (s.lastSeen != day) {
            s.lastSeen = day;
            d.m_77762_();
        }

        // The aspect is read fresh each second, so a target who gains this kind's aspect mid-stalk
        // is let go on the next tick.
        boolean own = SoulDataHelper.get(sp).map(sd -> kind.aspect.equals(sd.getAspect())).orElse(false);
        if (own) {
            // The target now bears this stalker's own aspect: let them go.
            release(d, s);
            return;
        }
        // Outside the overworld or on peaceful the stalk only pauses; lastSeen has already been
        // refreshed, so the target is not released.
        if (sp.m_9236_() != overworld || overworld.m_46791_() == Difficulty.PEACEFUL) return;

        tickStalk(server, overworld, d, s, kind, sp, day);
    }

    private static void pick(MinecraftServer server, ServerLevel overworld, Data d, State s,
                             HauntKind kind, long day) {
        // No pick is made while LanternHostCycle.stalksNow reports true.
        if (LanternHostCycle.stalksNow(server)) return;
        List<ServerPlayer> pool = overworld.m_8795_(p -> eligible(p, kind));
        if (pool.isEmpty()) return; // nobody eligible
        // Picks one eligible overworld player uniformly at random and starts stalking them from
        // today.
        begin(d, s, kind, pool.get(overworld.m_213780_().m_188503_(pool.size())), day);
    }

    /**
     * Starts or restarts a stalk at day 1 with fresh scare and awake counters, and clears the sign
     * and warning timers so a sign can come at the next check and the warning can show today.
     */
    private static void begin(Data d, State s, HauntKind kind, ServerPlayer sp, long day) {
        s.target = sp.m_20148_();
        s.stalkStart = day;
        s.lastSeen = day;
        s.scareStage = 0;
        s.awakeNights = 0;
        d.m_77762_();
        NEXT_SIGN.remove(sp.m_20148_());
        WARNED.remove(sp.m_20148_());
        sp.m_213846_(Component.m_237115_("haunt.shadowslave." + kind.id + ".begins")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    /**
     * Only clears the target; restUntil is left as it was, so an expired rest lets the kind pick
     * again on its next tick.
     */
    private static void release(Data d, State s) {
        s.target = null;
        d.m_77762_();
    }

    /**
     * Sends the stalker to rest for its configured days, counted from
     * tomorrow once the night has begun.
     */
    private static void beginRest(MinecraftServer server, Data d, State s, HauntKind kind) {
        // Example with 3 rest days: a finish on day 10 at time 14000 sets restUntil 14, one at
        // time 5000 sets restUntil 13.
        long base = timeOfDay(server) >= 13000 ? today(server) + 1 : today(server);
        s.restUntil = base + restDays(kind);
        s.target = null;
        d.m_77762_();
    }

    // ---- Stalking ----------------------------------------------------------

    private static void tickStalk(MinecraftServer server, ServerLevel overworld, Data d, State s,
                                  HauntKind kind, ServerPlayer sp, long day) {
        // In a duel arena the stalker waits.
        if (Duels.inArena(sp.m_20148_())) return;
        // cycleDay is 1 on the start day, so with 5 stalking days the final night is day 5.
        int time = timeOfDay(server);
        int stalk = stalkDays(kind);
        long cycleDay = day - s.stalkStart + 1;
        long now = overworld.m_46467_();

        // About once a minute.
        boolean minute = server.m_129921_() % 1200 == 0;
        // Runs from 0 on day 1 to 1 on the last day; with 5 days, day 3 gives 0.5, and a
        // single-day stalk is always 1. It can exceed 1 if the stalk overruns.
        double progress = stalk <= 1 ? 1.0 : (double) (cycleDay - 1) / (stalk - 1);
        // Dread is ticked every second of the stalk, before any strike or scare.
        HauntDread.tick(sp, day, time, minute);

        // The bed check comes first so the Night Visitor can strike from dusk when the target lies
        // down, before the midnight rule below.
        if (kind == HauntKind.NIGHT_VISITOR) {
            tickSleeper(overworld, s, d, sp, cycleDay >= stalk, time);
        }
        // tickSleeper may have spawned the boss this tick; the signs and scares below stop once it
        // has.
        if (ACTIVE.get(kind) != null) return; // the sleeper was struck

        if (cycleDay >= stalk) {
            // The warning can appear from dusk on every day from the final day on, but only once
            // per day.
            if (time >= DUSK && time < DAWN) warn(sp, kind, day, time);
            // For the Night Visitor, readyToStrike counts awake nights, so it is called only
            // inside the strike window.
            if (time >= MIDNIGHT && time < DAWN && readyToStrike(s, kind, sp, day)) {
                strike(server, overworld, d, s, kind, sp);
                return; // the signs end when the boss wakes
            }
        }

        // Never on the final night.
        int stage = (int) (cycleDay / SCARE_EVERY_DAYS);
        // Example: on cycleDay 10 the stage is 2; with scareStage 1 a scare fires during the next
        // dark hour. Saving the stage lets each stage scare once, and the final day is excluded.
        if (stage > s.scareStage && cycleDay < stalk && HauntDread.darkHour(sp, time)) {
            s.scareStage = stage;
            d.m_77762_();
            // A negative choice makes scare pick one of its three forms at random.
            scare(overworld, kind, sp, -1);
        }

        // Signs are for the dark hours: a stalker keeps its secrets by daylight.
        if (now >= NEXT_SIGN.getOrDefault(sp.m_20148_(), 0L)) {
            // The next check time is set even in daylight, so a daytime check still uses up the
            // gap.
            NEXT_SIGN.put(sp.m_20148_(), now + HauntDread.signGap(sp));
            if (HauntDread.darkHour(sp, time)) {
                HauntSigns.sign(kind, overworld, sp, progress);
            }
        }
    }

    private static boolean readyToStrike(State s, HauntKind kind, ServerPlayer sp, long day) {
        // Other kinds strike at the first check after midnight on the final night.
        if (kind != HauntKind.NIGHT_VISITOR) return true;
        // Counts a night once per day number; lastAwakeNight starts at Long.MIN_VALUE, so the
        // first call counts. Checks on days 5, 6 and 7 make the third succeed.
        if (s.lastAwakeNight != day) {
            s.lastAwakeNight = day;
            s.awakeNights++;
        }
        return s.awakeNights >= AWAKE_NIGHTS;
    }

    /**
     * The Night Visitor at the bed: on the final night, lying down after dusk
     * brings the strike; before that, a nightmare and some dread.
     */
    private static void tickSleeper(ServerLevel overworld, State s, Data d,
                                    ServerPlayer sp, boolean strikeNight, int time) {
        boolean sleeping = sp.m_5803_();
        // put returns the previous value, null on the first check, so only the change from awake
        // to asleep passes.
        Boolean was = WAS_SLEEPING.put(sp.m_20148_(), sleeping);
        if (!sleeping || Boolean.TRUE.equals(was)) return;

        // On the final day, lying down between dusk and dawn wakes the player and starts the
        // strike straight into the dream pocket.
        if (strikeNight && time >= DUSK && time < DAWN) {
            // Out of bed and into the strike.
            sp.m_6145_(true, true);
            strike(overworld.m_7654_(), overworld, d, s, HauntKind.NIGHT_VISITOR, sp);
            return;
        }
        // Otherwise only a nightmare.
        HauntSigns.nightmare(overworld, sp);
        HauntDread.add(sp, SCARE_DREAD);
    }

    private static void warn(ServerPlayer sp, HauntKind kind, long day, int time) {
        // One title per player per day: the saved day is compared with today before sending.
        if (Long.valueOf(day).equals(WARNED.get(sp.m_20148_()))) return;
        WARNED.put(sp.m_20148_(), day);
        // Once a day.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 60, 30));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("haunt.shadowslave." + kind.id + ".tonight")
                        .m_130940_(ChatFormatting.DARK_RED)));
        // An empty subtitle replaces any subtitle left from another title.
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237119_()));
    }

    // ---- Scares ------------------------------------------------------------

    /** A startle of two sounds at the player. */
    public static void sting(ServerPlayer sp, HauntKind kind) {
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_11880_, 1f, 0.7f);
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_215769_, 0.5f, 1.4f);
    }

    /**
     * Frightens the target.
     *
     * <ul>
     *   <li><b>0</b> — a flash in the kind's colour, a sting and dread.</li>
     *   <li><b>1</b> — an apparition just behind the player.</li>
     *   <li><b>2</b> — an apparition ahead, with a moment of darkness.</li>
     * </ul>
     *
     * <p>Where an apparition finds no room, scare 0 is used instead.</p>
     *
     * @param which 0 to 2 to pick a scare, negative for a random one
     */
    public static void scare(ServerLevel level, HauntKind kind, ServerPlayer sp, int which) {
        // Explicit values pick the scare; any value above 1 falls to the default branch, and a
        // negative one draws 0 to 2 at random.
        int type = which >= 0 ? which : sp.m_217043_().m_188503_(3);
        switch (type) {
            case 0 -> {
                ModNetwork.sendToPlayer(new HauntFlashPacket(kind.color), sp);
                sting(sp, kind);
                HauntDread.add(sp, SCARE_DREAD);
            }
            case 1 -> {
                // The horizontal part of the look direction; when looking almost straight up or
                // down it is near zero, so +X is used rather than normalising a zero vector.
                Vec3 back = sp.m_20154_().m_82542_(1, 0, 1);
                back = back.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : back.m_82541_();
                // Just behind the shoulder.
                BlockPos at = HauntFx.standable(level,
                        (int) Math.floor(sp.m_20185_() - back.f_82479_ * 2.5),
                        (int) Math.floor(sp.m_20186_()),
                        (int) Math.floor(sp.m_20189_() - back.f_82481_ * 2.5), 4);
                // A null from apparition means it could not be placed; only success plays the low
                // sound and stops here.
                if (at != null && HauntSigns.apparition(level, kind, sp, at, 400,
                        true, true, SCARE_DREAD, "") != null) {
                    sp.m_6330_(SoundEvents.f_215766_, SoundSource.HOSTILE, 0.4f, 0.6f);
                    break;
                }
                // Recursing with 0 always lands in the basic scare, so the fallback cannot loop.
                scare(level, kind, sp, 0); // no room: the basic scare
            }
            default -> {
                // Far enough off to read it, near enough to mean something.
                Vec3 ahead = sp.m_20154_().m_82542_(1, 0, 1);
                // Same horizontal direction as case 1, but 7 blocks ahead instead of 2.5 behind.
                ahead = ahead.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : ahead.m_82541_();
                BlockPos at = HauntFx.standable(level,
                        (int) Math.floor(sp.m_20185_() + ahead.f_82479_ * 7),
                        (int) Math.floor(sp.m_20186_()),
                        (int) Math.floor(sp.m_20189_() + ahead.f_82481_ * 7), 4);
                if (at != null && HauntSigns.apparition(level, kind, sp, at, 40,
                        false, false, 0, "") != null) {
                    // Only when the apparition appears: a 50-tick effect with no particles or
                    // icon, plus the dread.
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 50, 0, false, false));
                    HauntDread.add(sp, SCARE_DREAD);
                    break;
                }
                scare(level, kind, sp, 0);
            }
        }
    }

    // ---- Striking ----------------------------------------------------------

    private static void strike(MinecraftServer server, ServerLevel overworld, Data d, State s,
                               HauntKind kind, ServerPlayer sp) {
        // Only the pocket kinds need it; they abort the strike if there is no pocket level.
        ServerLevel pocket = HauntPocket.level(server);
        // A boss made for the overworld; pocket kinds replace it below with one made for the
        // pocket level, and only the instance that is added counts.
        HauntBoss boss = ModEntities.HAUNT_BOSS.get().m_20615_(overworld);
        if (boss == null) return;

        // Dread is read here, before the player is moved, and scales the boss when it is set to
        // fight.
        float dread = HauntDread.get(sp);
        ServerLevel level = overworld;
        BlockPos spawn;
        switch (kind) {
            // Pocket kinds build their arena, move the player in, then spawn 10 blocks east of the
            // pocket centre, or exactly there if no standable block is found.
            case NIGHT_VISITOR, GATEMAW, BROOD_QUEEN -> {
                if (pocket == null) return;
                level = pocket;
                if (kind == HauntKind.NIGHT_VISITOR) {
                    HauntPocket.buildDream(pocket, kind);
                } else if (kind == HauntKind.GATEMAW) {
                    // A copy of the player's own ground.
                    HauntPocket.buildCopy(pocket, kind, sp.m_284548_(), sp.m_20183_());
                } else {
                    HauntPocket.buildHive(pocket, kind);
                }
                HauntPocket.enter(sp, pocket, kind);

                BlockPos c = HauntPocket.center(kind);
                BlockPos at = HauntFx.standable(pocket, c.m_123341_() + 10, c.m_123342_() + 1, c.m_123343_(), 10);
                spawn = at != null ? at : c.m_7918_(10, 1, 0);

                // Made again for the pocket level.
                boss = ModEntities.HAUNT_BOSS.get().m_20615_(pocket);
                if (boss == null) return;
            }
            case WELL_WRAITH -> {
                // It rises from the nearest water.
                BlockPos water = HauntFx.nearestWater(overworld, sp.m_20183_(), 48);
                // The Well Wraith rises from water within 48 blocks, or 6 blocks behind the player
                // if there is none, with sound and particles at that spot.
                spawn = water != null ? water : behind(overworld, sp, 6);
                HauntFx.sound(sp, Vec3.m_82512_(spawn), SoundEvents.f_12278_, 2f, 0.5f);
                HauntFx.particles(sp, ParticleTypes.f_123769_,
                        Vec3.m_82512_(spawn).m_82520_(0, 1, 0), 80, 0.8, 0.2);
            }
            // From behind.
            default -> spawn = behind(overworld, sp, kind == HauntKind.MASKED_WALKER ? 18 : 8);
        }

        boss.m_20049_("shadowslave.nightmare_boss");
        // Centred on the block, with a random yaw drawn from the player's random source.
        boss.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                sp.m_217043_().m_188501_() * 360f, 0);

        // It leaves at the next dawn.
        int now = timeOfDay(server);
        // Example: a strike at time 19000 leaves in 4000 ticks; a forced strike at 23500, after
        // dawn, waits for the next one, 24000 + 23000 - 23500 = 23500 ticks.
        long ticksToDawn = now < DAWN ? DAWN - now : DAY + DAWN - now;
        boss.setDepartAt(overworld.m_46467_() + ticksToDawn);

        // The Mimic spawns disguised as a nearby shape and gets no strike announcement until
        // unmasked calls it.
        if (kind == HauntKind.MIMIC) {
            // The Mimic arrives disguised and fights once unmasked.
            boss.becomeMasked(kind, sp, shapeNear(sp));
        } else {
            boss.becomeFight(kind, sp, dread);
        }

        // If the level refuses the entity nothing is recorded; only a boss that was added enters
        // ACTIVE and diverts the kind's ticks into tickStrike.
        if (!level.m_7967_(boss)) return;
        ACTIVE.put(kind, boss);
        if (kind != HauntKind.MIMIC) announce(sp, kind);
    }

    /** A standable point this far behind the direction the player faces. */
    private static BlockPos behind(ServerLevel level, ServerPlayer sp, double dist) {
        // Same horizontal-direction fallback as in scare; the standable search uses radius 8 and
        // falls back to the player's own block.
        Vec3 back = sp.m_20154_().m_82542_(1, 0, 1);
        back = back.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : back.m_82541_();
        BlockPos at = HauntFx.standable(level,
                (int) Math.floor(sp.m_20185_() - back.f_82479_ * dist),
                (int) Math.floor(sp.m_20186_()),
                (int) Math.floor(sp.m_20189_() - back.f_82481_ * dist), 8);
        return at != null ? at : sp.m_20183_();
    }

    private static void announce(ServerPlayer sp, HauntKind kind) {
        sp.m_213846_(Component.m_237115_("haunt.shadowslave." + kind.id + ".strike")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_215781_, 1f, 0.5f);
    }

    /** The disguise comes off: the thing wearing the body stops and fights. */
    public static void unmasked(HauntBoss boss, ServerPlayer sp) {
        // Clears the disguise and switches to the fight with the target's current dread, then
        // announces, stings and flashes as a normal strike would.
        boss.setShape("");
        boss.becomeFight(boss.kind(), sp, HauntDread.get(sp));
        boss.triggerAnim("action", "reveal");
        announce(sp, boss.kind());
        sting(sp, boss.kind());
        ModNetwork.sendToPlayer(new HauntFlashPacket(boss.kind().color), sp);
    }

    /**
     * A random shape for the Mimic to wear: another nearby player or a nearby
     * mob's type, else a villager.
     */
    public static String shapeNear(ServerPlayer sp) {
        // Candidates are other non-spectator players within 64 blocks (squared distance under
        // 4096) and the types of mobs in a box grown by 32, skipping bosses and adds.
        ServerLevel level = sp.m_284548_();
        List<String> shapes = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (p != sp && !p.m_5833_() && p.m_20280_(sp) < 64 * 64) {
                shapes.add("player:" + p.m_20148_());
            }
        }
        // Each mob adds its type once, so common types nearby are proportionally more likely to be
        // worn.
        for (Mob m : level.m_6443_(Mob.class, sp.m_20191_().m_82400_(32),
                m -> !(m instanceof HauntBoss) && !m.m_19880_().contains(ADD_TAG))) {
            ResourceLocation id = EntityType.m_20613_(m.m_6095_());
            if (id != null) shapes.add("type:" + id);
        }
        return shapes.isEmpty() ? "type:minecraft:villager"
                : shapes.get(sp.m_217043_().m_188503_(shapes.size()));
    }

    private static void tickStrike(MinecraftServer server, ServerLevel overworld, Data d, State s,
                                   HauntKind kind, HauntBoss boss, long day) {
        // A boss with no target id is handled like one whose target is offline.
        ServerPlayer sp = boss.targetId() == null ? null : player(server, boss.targetId());

        // Exit cases in order: boss already removed, target offline, target dead or in another
        // level, then dawn; only the dawn exit and deaths count as spent and start the rest.
        if (boss.m_213877_()) {
            // Already gone: close the strike and bring the player back.
            finish(server, kind, boss, false);
            if (sp != null) HauntPocket.leave(sp);
            return;
        }
        if (sp == null) {
            boss.m_146870_();
            finish(server, kind, boss, false);
            return;
        }
        // Unspent exits keep the saved target, so the stalk goes on and on its final night another
        // strike can follow.
        if (sp.m_9236_() != boss.m_9236_() || !sp.m_6084_()) {
            // Target dead or in another level: end it.
            boss.m_146870_();
            finish(server, kind, boss, false);
            HauntPocket.leave(sp);
            return;
        }

        // Gone at dawn.
        if (overworld.m_46467_() >= boss.getDepartAt()) {
            boss.depart();
            HauntDread.set(sp, HauntDread.get(sp) / 2f);
            sp.m_213846_(Component.m_237115_("haunt.shadowslave.departs")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            finish(server, kind, boss, true);
            HauntPocket.leave(sp);
        }
    }

    /** Ends a strike; a spent stalker goes to rest. */
    private static void finish(MinecraftServer server, HauntKind kind, HauntBoss boss, boolean spent) {
        // Identity check: a second finish for the same boss, or one for a boss already replaced,
        // does nothing, so onDeath and tickStrike cannot finish a strike twice.
        if (ACTIVE.get(kind) != boss) return; // already folded away
        ACTIVE.remove(kind);
        discardAdds(kind);
        // The kinds whose strike builds a pocket arena are the ones cleared here.
        if (kind == HauntKind.NIGHT_VISITOR || kind == HauntKind.GATEMAW
                || kind == HauntKind.BROOD_QUEEN) {
            HauntPocket.clear(server, kind);
        }
        // When the Listener's strike ends, two effects are removed from its target if online.
        if (kind == HauntKind.LISTENER && boss.targetId() != null) {
            // Clear the Listener's blinding effects.
            ServerPlayer sp = player(server, boss.targetId());
            if (sp != null) {
                sp.m_21195_(MobEffects.f_19610_);
                sp.m_21195_(MobEffects.f_216964_);
            }
        }
        Data d = data(server);
        State s = d.state(kind);
        // Only a spent stalker rests; beginRest also clears the target, so the next stalk picks
        // afresh.
        if (spent) {
            beginRest(server, d, s, kind);
        }
    }

    // ---- Death -------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // The first check filters by the death's level before anything else runs.
        if (dead.m_9236_().m_5776_()) return;

        if (dead instanceof ServerPlayer sp) {
            // Dying ends the strike and halves the dread.
            HauntKind kind = hauntedBy(sp);
            HauntBoss boss = kind == null ? null : ACTIVE.get(kind);
            if (boss != null) {
                HauntDread.set(sp, HauntDread.get(sp) / 2f);
                boss.m_146870_();
                finish(sp.f_8924_, kind, boss, true);
            }
            return;
        }

        // Only a boss in its fight form counts: killing a masked Mimic gives no rewards and no
        // rest here.
        if (!(dead instanceof HauntBoss boss) || !boss.fighting()
                || !(dead.m_9236_() instanceof ServerLevel level)) return;

        MinecraftServer server = level.m_7654_();
        HauntKind kind = boss.kind();
        ServerPlayer target = player(server, boss.targetId());

        // The killer is whoever dealt the blow — or whoever their ally did.
        Entity src = event.getSource().m_7639_();
        ServerPlayer killer = src instanceof ServerPlayer p ? p : null;
        if (killer == null && src != null) {
            UUID owner = Allies.allyOf(src);
            if (owner != null) killer = player(server, owner);
        }

        // Rewards go to the target even if someone else killed it: dread to zero, three corrupted
        // shards (dropped at their feet if the inventory is full), half their maximum essence and
        // a quest event.
        if (target != null) {
            HauntDread.set(target, 0f);
            ItemStack shards = new ItemStack(ModItems.CORRUPTED_SOUL_SHARD.get(), 3);
            if (!target.m_150109_().m_36054_(shards)) target.m_36176_(shards, false);
            SoulDataHelper.get(target).ifPresent(sd ->
                    Abilities.giveEssence(target, sd, Abilities.maxEssence(sd) / 2f));
            HauntFx.sound(target, target.m_20182_(), SoundEvents.f_12496_, 1f, 0.7f);
            Quests.event(target, "world_boss");
            target.m_213846_(Component.m_237115_("haunt.shadowslave." + kind.id + ".slain")
                    .m_130940_(ChatFormatting.GOLD));
        }

        if (killer != null) {
            // A killer in the pocket is offered the aspect 60 ticks later through sendOffers;
            // elsewhere the offer is made at once.
            if (HauntPocket.inPocket(killer)) {
                // In the pocket: the offer comes a little later.
                OFFERS.put(killer.m_20148_(),
                        new PendingOffer(kind, server.m_129783_().m_46467_()
                                + OFFER_AFTER_POCKET_TICKS));
            } else {
                offerAspect(killer, kind);
            }
        }

        // A slain boss counts as spent, so its kind rests; the target is then brought back from
        // any pocket.
        finish(server, kind, boss, true);
        if (target != null) HauntPocket.leave(target);
    }

    /** Makes the held-back offers whose delay has run out. */
    private static void sendOffers(MinecraftServer server) {
        if (OFFERS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        // The iterator lets entries be removed while walking the map.
        Iterator<Map.Entry<UUID, PendingOffer>> it = OFFERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingOffer> e = it.next();
            // Example: a kill at game time 1000 is due at 1060 and is made at the first per-second
            // check at or after it.
            if (now < e.getValue().at()) continue;
            // Dropped whether or not the player is online.
            ServerPlayer p = player(server, e.getKey());
            if (p != null) offerAspect(p, e.getValue().kind());
            it.remove();
        }
    }

    private static void offerAspect(ServerPlayer winner, HauntKind kind) {
        // The kind's memory is granted whenever the winner lacks it, even when the aspect offer
        // below is skipped.
        SoulData data = SoulDataHelper.get(winner).orElse(null);
        // Grant the kind's memory if it is not owned yet.
        if (data != null && data.ownedMemory(kind.memory) == null) {
            Memories.grant(winner, kind.memory, true);
        }

        // The aspect is offered once per kind.
        CompoundTag tag = HauntDread.persisted(winner);
        // Flag key per kind in the player's persisted tag; once set, later kills of that kind only
        // grant the memory.
        String offered = "shadowslave_haunt_offered_" + kind.id;
        if (!tag.m_128471_(offered)) {
            tag.m_128379_(offered, true);
            BossAspectOffer.offer(winner, kind.aspect);
        }
    }

    // ---- Adds --------------------------------------------------------------

    /**
     * Spawn a minion for a boss fight. Adds are tracked so they are discarded
     * when the strike ends; tagged adds not spawned this session are refused
     * by {@link #onJoin}.
     */
    public static void spawnAdd(ServerLevel level, HauntKind kind, EntityType<? extends Mob> type,
                                ServerPlayer target, Vec3 at) {
        // The mob is placed, finalised as a summoned spawn, capped in damage, set to drop no gear,
        // tagged and aimed at the target before being added.
        Mob mob = type.m_20615_(level);
        if (mob == null) return;
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null);

        // Adds hit for at most ADD_DAMAGE.
        AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
        // Only lowers the attack: a mob with base damage 1.5 keeps it, one with 7 drops to 2.
        if (attack != null && attack.m_22115_() > ADD_DAMAGE) {
            attack.m_22100_(ADD_DAMAGE);
        }
        // Adds drop none of their gear.
        for (EquipmentSlot s : EquipmentSlot.values()) mob.m_21409_(s, 0f);

        mob.m_20049_(ADD_TAG);
        mob.m_6710_(target);
        // Recorded before the add so onJoin, which sees the tag, lets this mob in; removed again
        // if the level refuses it.
        LIVE_ADDS.add(mob.m_20148_());
        if (!level.m_7967_(mob)) {
            LIVE_ADDS.remove(mob.m_20148_());
            return;
        }
        // Only mobs that made it into the level are tracked for culling and discard.
        ADDS.computeIfAbsent(kind, k -> new ArrayList<>()).add(mob);
    }

    /** The live adds of this kind; removed ones are culled on every read. */
    public static int adds(HauntKind kind) {
        // Culls removed mobs from the list before counting, so callers see only adds still
        // present.
        List<Mob> list = ADDS.get(kind);
        if (list == null) return 0;
        list.removeIf(Entity::m_213877_);
        return list.size();
    }

    private static void discardAdds(HauntKind kind) {
        // Removes the kind's list and discards each mob, also dropping it from LIVE_ADDS.
        List<Mob> list = ADDS.remove(kind);
        if (list != null) {
            for (Mob m : list) {
                LIVE_ADDS.remove(m.m_20148_());
                m.m_146870_();
            }
        }
    }

    private static void cullAdds() {
        // Run each second so the lists do not keep removed mobs between fights.
        for (HauntKind k : HauntKind.values()) adds(k);
    }

    /** An add not spawned this session is left over from an old fight: refuse it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // LIVE_ADDS is emptied at shutdown, so a tagged add saved with a chunk is always refused
        // when it loads after a restart.
        if (!event.getLevel().m_5776_()
                && e.m_19880_().contains(ADD_TAG)
                && !LIVE_ADDS.contains(e.m_20148_())) {
            event.setCanceled(true);
        }
    }

    // ---- The Listener ------------------------------------------------------

    /**
     * Loud noises made by the Listener's target: heard by the boss while it
     * is out, otherwise answered by a sign now and then.
     */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only events caused by a player are considered, and only while haunts are enabled.
        if (!(event.getContext().f_223711_() instanceof ServerPlayer sp) || !enabled()) return;
        GameEvent e = event.getVanillaEvent();
        Data d = data(level.m_7654_());
        // Reacts only for the player the Listener is stalking and only to events HauntSigns.loud
        // accepts.
        if (!sp.m_20148_().equals(d.state(HauntKind.LISTENER).target)
                || !HauntSigns.loud(e, sp)) return;

        HauntBoss boss = ACTIVE.get(HauntKind.LISTENER);
        // With the boss out, the noise position and time reach it only if it stands in the same
        // level as the sound.
        if (boss != null) {
            // Out: it hears, if it is in this level.
            if (boss.m_9236_() == level) {
                boss.heard(event.getEventPosition(), level.m_46467_());
            }
            return;
        }
        // Signs are answered only in the overworld.
        if (level != level.m_7654_().m_129783_()) return;

        long now = level.m_46467_();
        // At most one answer per 400 game ticks for each player; the next allowed time is stored
        // before answering.
        if (now < ANSWERED.getOrDefault(sp.m_20148_(), 0L)) return;
        ANSWERED.put(sp.m_20148_(), now + LISTENER_ANSWER_GAP);
        HauntSigns.answer(level, sp, e);
    }

    // ---- World lifecycle ---------------------------------------------------

    /**
     * A player who logs in still marked for a return from the pocket, with no
     * strike running against them, is sent back.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player marked for return who has no running strike, or is not haunted at all, is sent
        // back from the pocket on login.
        if (event.getEntity() instanceof ServerPlayer sp && HauntPocket.hasReturn(sp)) {
            HauntKind kind = hauntedBy(sp);
            if (kind == null || ACTIVE.get(kind) == null) HauntPocket.leave(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the in-memory timers are dropped; saved stalking state stays, so the stalk resumes
        // when they return.
        UUID id = event.getEntity().m_20148_();
        NEXT_SIGN.remove(id);
        WARNED.remove(id);
        ANSWERED.remove(id);
        WAS_SLEEPING.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Nothing spawned here is kept past shutdown.
        for (HauntBoss b : ACTIVE.values()) b.m_146870_();
        ACTIVE.clear();
        for (HauntKind k : HauntKind.values()) discardAdds(k);
        LIVE_ADDS.clear();
        OFFERS.clear();
        NEXT_SIGN.clear();
        WARNED.clear();
        ANSWERED.clear();
        WAS_SLEEPING.clear();
    }

    // ---- Commands ----------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /ss haunt with a status line for every kind, and per kind status, stop, start,
        // strike, scare and day subcommands, the whole tree requiring permission level 2.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.m_82127_("haunt").executes(ctx -> statusAll(ctx.getSource()));

        for (HauntKind kind : HauntKind.values()) {
            root.then(Commands.m_82127_(kind.id)
                    .executes(ctx -> status(ctx.getSource(), kind))
                    .then(Commands.m_82127_("status")
                            .executes(ctx -> status(ctx.getSource(), kind)))
                    .then(Commands.m_82127_("stop")
                            .executes(ctx -> stop(ctx.getSource(), kind)))
                    .then(Commands.m_82127_("start")
                            .executes(ctx -> start(ctx.getSource(), kind,
                                    ctx.getSource().m_81375_()))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> start(ctx.getSource(), kind,
                                            EntityArgument.m_91474_(ctx, "player")))))
                    .then(Commands.m_82127_("strike")
                            .executes(ctx -> forceStrike(ctx.getSource(), kind,
                                    ctx.getSource().m_81375_()))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(ctx -> forceStrike(ctx.getSource(), kind,
                                            EntityArgument.m_91474_(ctx, "player")))))
                    .then(Commands.m_82127_("scare")
                            .executes(ctx -> scareCommand(ctx.getSource(), kind, -1))
                            .then(Commands.m_82129_("type", IntegerArgumentType.integer(0, 2))
                                    .executes(ctx -> scareCommand(ctx.getSource(), kind,
                                            IntegerArgumentType.getInteger(ctx, "type")))))
                    .then(Commands.m_82127_("day")
                            .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 1000))
                                    .executes(ctx -> {
                                        // Sets stalkStart so today becomes stalking day n: today
                                        // 40 with n 3 gives stalkStart 38 and cycleDay 40 - 38 + 1
                                        // = 3.
                                        int n = IntegerArgumentType.getInteger(ctx, "n");
                                        // Moves the stalking clock, not the day.
                                        Data d = data(ctx.getSource().m_81377_());
                                        d.state(kind).stalkStart = today(ctx.getSource().m_81377_()) - n + 1;
                                        d.m_77762_();
                                        ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                "commands.shadowslave.haunt.day",
                                                new Object[]{Component.m_237115_(kind.nameKey()), n}), true);
                                        return 1;
                                    }))));
        }

        // Registered under the shared /ss admin command.
        AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss").requires(src -> src.m_6761_(2))
                        .then(root));
    }

    /**
     * Refuses if the player is hunted by another kind or this kind hunts someone else; the same
     * pair again restarts the stalk from day 1.
     */
    public static boolean startOn(MinecraftServer server, HauntKind kind, ServerPlayer sp) {
        Data d = data(server);
        State s = d.state(kind);
        // One stalker per player, one player per stalker.
        HauntKind other = hauntedBy(sp);
        if (other != null && other != kind) return false;
        if (s.target != null && !s.target.equals(sp.m_20148_())) return false;
        begin(d, s, kind, sp, today(server));
        return true;
    }

    /**
     * Returns 1 on success and 0 with a busy message otherwise.
     */
    private static int start(CommandSourceStack src, HauntKind kind, ServerPlayer sp) {
        if (!startOn(src.m_81377_(), kind, sp)) {
            src.m_81352_(Component.m_237110_("commands.shadowslave.haunt.busy", new Object[]{sp.m_5446_()}));
            return 0;
        }
        src.m_288197_(() -> Component.m_237110_("commands.shadowslave.haunt.started",
                new Object[]{Component.m_237115_(kind.nameKey()), sp.m_5446_()}), true);
        return 1;
    }

    /**
     * Refuses while this kind already has a boss out; otherwise restarts the stalk and strikes at
     * once, whatever the time of day.
     */
    private static int forceStrike(CommandSourceStack src, HauntKind kind, ServerPlayer sp) {
        MinecraftServer server = src.m_81377_();
        if (ACTIVE.get(kind) != null) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.haunt.already"));
            return 0;
        }
        if (!startOn(server, kind, sp)) {
            src.m_81352_(Component.m_237110_("commands.shadowslave.haunt.busy", new Object[]{sp.m_5446_()}));
            return 0;
        }
        Data d = data(server);
        strike(server, server.m_129783_(), d, d.state(kind), kind, sp);
        // strike can return without spawning, so success is read back from ACTIVE.
        return ACTIVE.get(kind) != null ? 1 : 0;
    }

    private static int scareCommand(CommandSourceStack src, HauntKind kind, int which) {
        MinecraftServer server = src.m_81377_();
        // Scares the kind's current target, wherever that player is, and fails if there is none or
        // they are offline.
        State s = data(server).state(kind);
        ServerPlayer sp = s.target == null ? null : player(server, s.target);
        if (sp == null) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.haunt.nobody"));
            return 0;
        }
        scare(sp.m_284548_(), kind, sp, which);
        return 1;
    }

    /**
     * Removes any live boss without starting a rest, returns the player from the pocket, then
     * frees the kind with restUntil set to today so it may pick again on its next tick.
     */
    private static int stop(CommandSourceStack src, HauntKind kind) {
        MinecraftServer server = src.m_81377_();
        Data d = data(server);
        State s = d.state(kind);
        HauntBoss boss = ACTIVE.get(kind);
        if (boss != null) {
            ServerPlayer sp = boss.targetId() == null ? null : player(server, boss.targetId());
            // Ended without rest.
            boss.m_146870_();
            finish(server, kind, boss, false);
            if (sp != null) HauntPocket.leave(sp);
        }
        s.target = null;
        s.restUntil = today(server);
        d.m_77762_();
        src.m_288197_(() -> Component.m_237110_("commands.shadowslave.haunt.stopped",
                new Object[]{Component.m_237115_(kind.nameKey())}), true);
        return 1;
    }

    /**
     * First match wins: striking, then stalking with the current day out of the configured days,
     * then resting with days left, else waiting.
     */
    private static Component line(MinecraftServer server, HauntKind kind) {
        State s = data(server).state(kind);
        long day = today(server);
        Component name = Component.m_237115_(kind.nameKey());
        if (ACTIVE.get(kind) != null) {
            return Component.m_237110_("commands.shadowslave.haunt.status.striking", new Object[]{name});
        }
        if (s.target != null) {
            ServerPlayer sp = player(server, s.target);
            // An offline target is shown by its id.
            Component who = sp != null ? sp.m_5446_() : Component.m_237113_(s.target.toString());
            return Component.m_237110_("commands.shadowslave.haunt.status.stalking",
                    new Object[]{name, who, day - s.stalkStart + 1, stalkDays(kind)});
        }
        if (day < s.restUntil) {
            return Component.m_237110_("commands.shadowslave.haunt.status.resting",
                    new Object[]{name, s.restUntil - day});
        }
        return Component.m_237110_("commands.shadowslave.haunt.status.waiting", new Object[]{name});
    }

    private static int status(CommandSourceStack src, HauntKind kind) {
        Component line = line(src.m_81377_(), kind);
        src.m_288197_(() -> line, false);
        return 1;
    }

    private static int statusAll(CommandSourceStack src) {
        for (HauntKind k : HauntKind.values()) status(src, k);
        return 1;
    }

    // ---- Hints -------------------------------------------------------------

    /**
     * Whether the Well Wraith's countdown shows: fewer than
     * {@link #COUNTDOWN_DAYS} days left in its hunt.
     */
    public static boolean countdown(ServerPlayer sp, HauntKind kind) {
        // Only the Well Wraith has a countdown.
        if (kind != HauntKind.WELL_WRAITH) {
            return false;
        }
        State s = data(sp.f_8924_).state(kind);
        // Example: 20 stalking days started on day 1; on day 14 the days left are 20 - 14 = 6,
        // below 7, so it shows.
        return stalkDays(kind) - (today(sp.f_8924_) - s.stalkStart + 1) < COUNTDOWN_DAYS;
    }

    // ---- Data --------------------------------------------------------------

    private static Data data(MinecraftServer server) {
        // One shared record in the overworld's data storage, loaded from disk the first time and
        // created empty if absent.
        return server.m_129783_().m_8895_()
                .m_164861_(Data::load, Data::new, "shadowslave_haunts");
    }

    /**
     * Mutable per-kind progress, changed in place; every change that must survive a restart is
     * followed by marking Data dirty.
     */
    private static final class State {
        /** The day from which the stalker may pick a target again. */
        long restUntil = 0;
        /**
         * The stalked player; null while resting or waiting.
         */
        @Nullable
        UUID target;
        /**
         * Day number of stalking day 1.
         */
        long stalkStart;
        /**
         * Last day the target was online, for the offline release.
         */
        long lastSeen;
        /**
         * Not among the saved keys, so after a restart the next readyToStrike call counts as a new
         * night.
         */
        long lastAwakeNight = Long.MIN_VALUE;
        /**
         * Highest scare stage already played; compared with cycleDay / 5.
         */
        int scareStage;
        /**
         * Distinct days the Night Visitor has reached its strike check.
         */
        int awakeNights;
    }

    private static class Data extends SavedData {
        /**
         * States are created on first access, so save writes only the kinds that have been looked
         * at.
         */
        final Map<HauntKind, State> states = new EnumMap<>(HauntKind.class);
        /**
         * Set once the first-run rest spreading has been applied.
         */
        boolean staggered;

        State state(HauntKind k) {
            return states.computeIfAbsent(k, x -> new State());
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            d.staggered = tag.m_128471_("staggered");
            for (HauntKind k : HauntKind.values()) {
                // A kind missing from the tag keeps a default state; the target is read only when
                // present.
                if (!tag.m_128441_(k.id)) continue;
                CompoundTag t = tag.m_128469_(k.id);
                State s = d.state(k);
                s.restUntil = t.m_128454_("rest_until");
                if (t.m_128403_("target")) s.target = t.m_128342_("target");
                s.stalkStart = t.m_128454_("stalk_start");
                s.lastSeen = t.m_128454_("last_seen");
                s.scareStage = t.m_128451_("scare_stage");
                s.awakeNights = t.m_128451_("awake_nights");
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Each state is written under its kind's id; a null target is omitted so load leaves
            // it null.
            tag.m_128379_("staggered", staggered);
            for (Map.Entry<HauntKind, State> e : states.entrySet()) {
                CompoundTag t = new CompoundTag();
                State s = e.getValue();
                t.m_128356_("rest_until", s.restUntil);
                if (s.target != null) t.m_128362_("target", s.target);
                t.m_128356_("stalk_start", s.stalkStart);
                t.m_128356_("last_seen", s.lastSeen);
                t.m_128405_("scare_stage", s.scareStage);
                t.m_128405_("awake_nights", s.awakeNights);
                tag.m_128365_(e.getKey().id, t);
            }
            return tag;
        }
    }
}
