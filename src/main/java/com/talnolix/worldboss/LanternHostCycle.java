package com.talnolix.worldboss;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.entity.LanternHost;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.party.Parties;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Lantern Host's strike cycle — a world boss that stalks players and
 * then strikes.
 *
 * <p>While the cycle runs, every stalkable player (no Lights Beyond aspect,
 * not haunted, not spectating or in creative, not dueling, rank Sleeper or
 * higher) gathers dread and sees signs in the dark hours: distant lights,
 * whispers, glimpses of the host, stirring items and darkness. Once the
 * cycle's days are up, players are warned from dusk, and from midnight until
 * dawn the host manifests near the player with the most dread.</p>
 *
 * <p>If it survives until dawn, everyone who fought it or stood near it keeps
 * half their dread. If it is slain, those who damaged it lose all dread and are
 * rewarded, and the killer receives the Lantern memory and a one-time offer of
 * the Lights Beyond aspect. Either way the host then sleeps for the configured
 * rest days, during which dread drains.</p>
 *
 * <p>Admin: {@code /ss lanternhost status}, {@code /ss lanternhost day <n>},
 * {@code /ss lanternhost strike}, {@code /ss lanternhost dread <player>
 * <0–100>}, {@code /ss lanternhost reset}.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LanternHostCycle {

    public static final String DREAD = "shadowslave_lantern_host_dread";

    /** The last day the sleeping-host drain was applied to a player. */
    private static final String DRAIN_DAY = "shadowslave_lantern_host_drain_day";
    /** Set once a player has been offered the aspect for slaying the host. */
    private static final String OFFERED = "shadowslave_lantern_host_offered";

    private static final long UNSET = Long.MIN_VALUE;
    private static final int DAY = 24000, DUSK = 12500, NIGHT = 13000, MIDNIGHT = 18000, DAWN = 23000;

    /** Dread added per glimpse, and per fear stack received. */
    private static final float GLIMPSE_DREAD = 3.0f, PER_FEAR = 1.0f;
    /** Dread removed from a sleeper who slept near a party member. */
    private static final float SLEEP_COURAGE = 10.0f;
    /** Dread drained per day while the host sleeps. */
    private static final float SLEEP_DRAIN_PER_DAY = 3.0f;
    /** Whispers may appear once dread reaches here. */
    private static final int WHISPER_LINE_AT = 25;
    /** The host starts stirring items. */
    private static final int ITEMS_AT = 60;
    /** The host starts casting darkness. */
    private static final int DARKNESS_AT = 80;
    private static final DustParticleOptions GLOW =
        new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.12f), 1.2f);

    // === Live strikes & glimpses ===================================
    private static @Nullable LanternHost active;
    /** The glimpse currently shown to each player. */
    private static final Map<UUID, LanternHost> GLIMPSES = new HashMap<>();
    private static final Map<UUID, Long> NEXT_SIGN = new HashMap<>();
    private static final Map<UUID, Long> WARNED_NIGHT = new HashMap<>();

    private LanternHostCycle() {}

    // === Dread (the stalk meter) ===================================

    /** Haunt dread, kept by {@link HauntDread}. */
    public static float dread(ServerPlayer sp) { return HauntDread.get(sp); }
    public static void setDread(ServerPlayer sp, float value) { HauntDread.set(sp, value); }
    private static void addDread(ServerPlayer sp, float by) {
        setDread(sp, dread(sp) + by);
    }

    /** Does this player bear the Lights Beyond aspect? */
    public static boolean isBearer(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(soul ->
            Aspects.LIGHTS_BEYOND.equals(soul.getAspect())).orElse(false);
    }

    /** Fear stacks received raise a stalked player's dread. */
    public static void onFearReceived(ServerPlayer sp, int stacks) {
        if (enabled() && !sleeping(sp.f_8924_)
                && stalkable(sp)) {
            addDread(sp, stacks * PER_FEAR);
        }
    }

    /** Gives one stack of Lights Beyond fear. */
    public static void addFearFromBoss(ServerPlayer sp) {
        LightsBeyond.addFear(sp, 1);
    }

    /** Is this player in the Lantern Host's hunting pool? */
    private static boolean stalkable(ServerPlayer sp) {
        if (sp.m_5833_() || sp.m_7500_() || isBearer(sp)
                || HauntCycle.isHaunted(sp)) {
            return false;
        }
        if (Duels.inArena(sp.m_20148_())) {
            return false;
        }
        return SoulDataHelper.get(sp).map(soul -> soul.getRank().atLeast(Rank.SLEEPER))
            .orElse(false);
    }

    // === The cycle =================================================

    private static boolean enabled() {
        try {
            return SoulConfig.LANTERN_HOST_ENABLED.get();
        } catch (IllegalStateException notLoaded) {
            return false; // config not loaded yet
        }
    }

    private static long today(MinecraftServer server) {
        return server.m_129783_().m_46468_() / DAY;
    }

    private static int timeOfDay(MinecraftServer server) {
        return (int) (server.m_129783_().m_46468_() % DAY);
    }

    /** Is the stalk live right now: enabled and the host not sleeping. */
    public static boolean stalksNow(MinecraftServer server) {
        return enabled() && !sleeping(server);
    }

    private static boolean sleeping(MinecraftServer server) {
        return today(server) < data(server).cycleStart;
    }

    /**
     * The cycle's phase: 0 disabled; 1 gathering (days until the host may
     * strike); 2 striking; 3 sleeping (days until the cycle starts again).
     */
    public record Phase(int id, int daysLeft) {}

    public static Phase phase(MinecraftServer server) {
        if (!enabled()) return new Phase(0, 0);
        int cycle = SoulConfig.LANTERN_HOST_CYCLE_DAYS.get();
        if (active != null && !active.m_213877_()) return new Phase(2, 0);
        Data d = data(server);
        if (d.cycleStart == UNSET)
            return new Phase(1, Math.max(0, cycle - 1));
        long day = today(server);
        if (day < d.cycleStart)
            return new Phase(3, (int) (d.cycleStart - day));
        // Days left counts today as the first cycle day: with a 7-day cycle and cycleStart 10, day
        // 10 leaves 6 and day 16 leaves 0.
        long left = cycle - (day - d.cycleStart + 1);
        // Cycle due at a strikeable hour: the strike only waits on the clock.
        int time = timeOfDay(server);
        if (left <= 0 && time >= DUSK && time < DAWN
                && server.m_129783_().m_46791_()
                != Difficulty.PEACEFUL) {
            return new Phase(2, 0);
        }
        return new Phase(1, (int) Math.max(0, left));
    }

    // === The clock & the stalk =====================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The cycle runs once per second (every 20 ticks); time windows such as DUSK..MIDNIGHT are
        // therefore checked with one-second granularity.
        if (event.getServer().m_129921_() % 20 != 0) return;
        if (!enabled()) return;
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        tickPhantasms(overworld);
        GLIMPSES.values().removeIf(e -> e.m_213877_());

        Data d = data(server);
        long day = today(server);
        int time = timeOfDay(server);
        int cycle = SoulConfig.LANTERN_HOST_CYCLE_DAYS.get();
        int rest = SoulConfig.LANTERN_HOST_REST_DAYS.get();

        // Anchor the clock, and reset an implausibly far-out anchor.
        if (d.cycleStart == UNSET || d.cycleStart - day > rest + 2) {
            d.cycleStart = day;
            d.m_77762_();
        }

        // A living host: end the strike once it is gone or its time is up.
        if (active != null) {
            if (active.m_213877_()) endStrike(server, active, false);
            else if (overworld.m_46467_() >= active.getDepartAt()) {
                // Kept in a local because depart() may trigger events that end the strike and
                // clear active before endStrike runs; endStrike then returns early on the identity
                // check.
                LanternHost leaving = active;
                leaving.depart(overworld); // the host's time is up — it leaves
                endStrike(server, leaving, false);
            }
            // While a host lives, no draining, warning, signs or second manifest happen in the
            // same tick.
            return;
        }

        // Sleeping: dread drains for everyone not haunted.
        if (day < d.cycleStart) {
            for (ServerPlayer sp : overworld.m_6907_()) {
                if (!HauntCycle.isHaunted(sp)) drainWhileAsleep(sp, day);
            }
            return;
        }

        // Stalking. Once the cycle is due, players are warned from dusk to
        // midnight, and from midnight to dawn the host strikes.
        if (overworld.m_46791_()
                == Difficulty.PEACEFUL) return;
        List<ServerPlayer> prey = overworld.m_8795_(LanternHostCycle::stalkable);

        // Same day counting as phase(): the cycle is due on its last day, when cycleDay equals the
        // configured cycle length.
        long cycleDay = day - d.cycleStart + 1;
        if (cycleDay >= cycle) {
            if (time >= DUSK && time < MIDNIGHT) warn(overworld, prey, day, time);
            // Only one player is hunted per night: manifest sets active, and the early return
            // above skips all later ticks until the strike ends.
            if (time >= MIDNIGHT && time < DAWN && !prey.isEmpty()) {
                manifest(overworld, pick(prey, overworld.m_213780_()));
                return;
            }
        }

        // Reset the drain marker, tick dread, and show signs in the dark hours.
        long now = overworld.m_46467_();
        // True once every 1200 ticks (a minute); since the tick only runs on multiples of 20 this
        // lines up exactly.
        boolean minute = server.m_129921_() % 1200 == 0;
        for (ServerPlayer sp : prey) {
            // Clearing the marker while stalking makes the next sleep start its drain from its own
            // first day instead of charging for the days spent stalking.
            persisted(sp).m_128473_(DRAIN_DAY);
            HauntDread.tick(sp, day, time, minute);
            // NEXT_SIGN is in game ticks; a player with no entry gets a sign check at once.
            if (now < NEXT_SIGN.getOrDefault(sp.m_20148_(), 0L)) continue;
            NEXT_SIGN.put(sp.m_20148_(), now + signGap(sp));
            if (isDarkHour(sp, time)) sign(overworld, sp);
        }
    }

    private static void warn(ServerLevel level, List<ServerPlayer> prey,
                             long day, int time) {
        // Seconds until midnight for the action-bar countdown; at time 12500 this is (18000 -
        // 12500) / 20 = 275.
        int seconds = (MIDNIGHT - time) / 20;
        for (ServerPlayer sp : prey) {
            // The title shows once per player per night; the action-bar countdown below still
            // updates every tick of the loop.
            if (!Long.valueOf(day).equals(WARNED_NIGHT.get(sp.m_20148_()))) {
                WARNED_NIGHT.put(sp.m_20148_(), day);
                sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 60, 30));
                sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_("worldboss.shadowslave.lantern_host.waiting")
                        .m_130940_(ChatFormatting.GOLD)));
                sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237119_()));
            }
            sp.m_5661_(Component.m_237110_("worldboss.shadowslave.lantern_host.countdown",
                seconds).m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Returns the player with the highest dread, breaking ties at random; the list must not be
     * empty or random.nextInt(0) throws.
     */
    private static ServerPlayer pick(List<ServerPlayer> prey, RandomSource random) {
        float best = -1;
        List<ServerPlayer> tied = new ArrayList<>();
        for (ServerPlayer sp : prey) {
            float dread = dread(sp);
            // Starting best at -1 means the first player always sets it, even with zero dread.
            if (dread > best) { best = dread; tied.clear(); }
            if (dread == best) tied.add(sp);
        }
        return tied.get(random.m_188503_(tied.size()));
    }

    // === The strike ================================================

    private static @Nullable LanternHost manifest(ServerLevel level, ServerPlayer target) {
        // Glimpses are removed before the real host spawns so only one host body is near each
        // player during the strike.
        for (LanternHost old : GLIMPSES.values()) old.m_146870_();
        GLIMPSES.clear();

        LanternHost boss = ModEntities.LANTERN_HOST.get().m_20615_(level);
        if (boss == null) return null;
        RandomSource random = level.m_213780_();
        BlockPos at = null;
        // Up to 16 tries for a spot 8 to 14 blocks away, no more than 8 blocks above or below the
        // target, with room for the host's box; otherwise it spawns on the target's own position.
        for (int i = 0; i < 16 && at == null; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = 8 + random.m_188500_() * 6;
            int x = (int) Math.floor(target.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(target.m_20189_() + Math.sin(angle) * dist);
            BlockPos pos = new BlockPos(x, level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (Math.abs(pos.m_123342_() - target.m_20186_()) <= 8
                    && level.m_45772_(boss.m_6095_().m_20585_(
                    x + 0.5, pos.m_123342_(), z + 0.5))) at = pos;
        }
        if (at == null) at = target.m_20183_();
        boss.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
            random.m_188501_() * 360F, 0);
        boss.m_20049_("shadowslave.nightmare_boss");
        var scored = level.m_8795_(p -> !p.m_5833_() && !p.m_7500_()
            && p.m_20280_(target) <= 48 * 48.0);
        float sum = 0;
        for (ServerPlayer sp : scored) sum += dread(sp);
        // Scaling uses at least one player and the average dread of non-spectator, non-creative
        // players within 48 blocks of the target.
        boss.scaleFor(Math.max(1, scored.size()),
            scored.isEmpty() ? 0 : sum / scored.size());
        boss.m_6710_(target);
        // The host leaves at the next dawn.
        int now = (int) (level.m_46468_() % DAY);
        // Departure is the next dawn (tick 23000 of the day); at time 20000 that is 3000 ticks
        // away, and at 23500 it is 24000 + 23000 - 23500 = 23500 ticks away.
        boss.setDepartAt(level.m_46467_()
            + (now < DAWN ? DAWN - now : DAY + DAWN - now));
        level.m_7967_(boss);

        LostAndHidden.grant(target);
        active = boss;
        String name = target.m_36316_().getName();
        for (ServerPlayer online : level.m_7654_().m_6846_().m_11314_()) {
            online.m_213846_(Component.m_237110_("worldboss.shadowslave.lantern_host.arrives",
                name, at.m_123341_(), at.m_123343_())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (online.m_9236_() == level) {
                online.m_6330_(SoundEvents.f_215781_, SoundSource.HOSTILE, 1.0f, 0.5f);
            }
        }
        return boss;
    }

    /**
     * The strike is over — survived, or slain. Either way the host goes to
     * sleep for the rest days.
     */
    private static void endStrike(MinecraftServer server, LanternHost boss, boolean slain) {
        // Guards against ending the same strike twice, e.g. once from onDeath and again from the
        // tick that sees the host removed, which would otherwise halve dread and push the sleep
        // twice.
        if (active != boss) return;
        active = null;
        if (!slain) {
            // It survived: everyone who damaged it or stood near it keeps
            // half their dread.
            Set<UUID> there = new HashSet<>(boss.damagers());
            // Players within 48 blocks of the host count even if they never hit it; the set keeps
            // a damager who is also nearby from being halved twice.
            for (ServerPlayer sp : server.m_129783_().m_8795_(
                    p -> p.m_20280_(boss) <= 48 * 48.0)) there.add(sp.m_20148_());
            for (UUID id : there) {
                // Offline damagers are skipped and keep their full dread.
                ServerPlayer sp = server.m_6846_().m_11259_(id);
                if (sp == null) continue;
                setDread(sp, dread(sp) / 2f);
            }
        }
        beginSleep(server);
    }

    private static void beginSleep(MinecraftServer server) {
        Data d = data(server);
        long day = today(server);
        // A strike ending at or after NIGHT (13000) counts from tomorrow, so a host that leaves at
        // dawn (23000) sleeps the full rest days after that night rather than losing one; with 3
        // rest days, ending on day 10 at 23000 gives cycleStart 14.
        long base = timeOfDay(server) >= NIGHT ? day + 1 : day;
        d.cycleStart = base + SoulConfig.LANTERN_HOST_REST_DAYS.get();
        d.m_77762_();
        WARNED_NIGHT.clear();
    }

    /**
     * While the host sleeps, a player's dread drains by
     * {@link #SLEEP_DRAIN_PER_DAY} for each day passed since the last check.
     */
    private static void drainWhileAsleep(ServerPlayer sp, long day) {
        CompoundTag tag = persisted(sp);
        // With no marker the drain starts counting from today, so the first sleeping day removes
        // nothing.
        long last = tag.m_128441_(DRAIN_DAY)
            ? tag.m_128454_(DRAIN_DAY) : day;
        tag.m_128356_(DRAIN_DAY, day);
        // Several days passed at once (e.g. after sleeping or logging out) drain together: three
        // days since the last check removes 9 dread.
        if (day <= last) return;
        setDread(sp, dread(sp) - (day - last) * SLEEP_DRAIN_PER_DAY);
    }

    /** Whether it is dark enough for signs, as {@link HauntDread} decides. */
    private static boolean isDarkHour(ServerPlayer sp, int time) {
        return HauntDread.darkHour(sp, time);
    }

    // === Sleep: courage from company ===============================

    /**
     * A player who slept through the night close to an online party member
     * loses {@link #SLEEP_COURAGE} dread.
     */
    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level != level.m_7654_().m_129783_()  // the overworld clock only
                || !enabled()) return;
        for (ServerPlayer sp : level.m_6907_()) {
            if (!sp.m_5803_()) continue; // only the sleepers
            for (ServerPlayer member : Parties.online(sp)) {
                if (member != sp && member.m_9236_() == level
                        && member.m_20280_(sp) <= 16 * 16.0) {
                    addDread(sp, -SLEEP_COURAGE);
                    // Company is counted once per sleeper, however many party members are nearby.
                    break;
                }
            }
        }
    }

    // === The whisper tier ==========================================

    private static long signGap(ServerPlayer sp) { return HauntDread.signGap(sp); }

    private static void sign(ServerLevel level, ServerPlayer sp) {
        float dread = dread(sp);
        RandomSource r = sp.m_217043_();
        sp.m_6330_(r.m_188499_() ? SoundEvents.f_215766_ : SoundEvents.f_144212_,
            SoundSource.AMBIENT, 0.5f, 0.5f + r.m_188501_() * 0.3f);
        if (dread >= WHISPER_LINE_AT && r.m_188503_(3) == 0) {
            sp.m_213846_(Component.m_237115_(
                "worldboss.shadowslave.lantern_host.whisper." + r.m_188503_(5))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        lights(level, sp);

        // Glimpse chance rises with dread: 15% at 0, 40% at 50, 65% at 100.
        if (r.m_188501_() < 0.15f + dread / 200f) glimpse(level, sp);
        if (dread >= ITEMS_AT) stirItems(level, sp);
        if (dread >= DARKNESS_AT && r.m_188503_(3) == 0) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        }
    }

    private static void lights(ServerLevel level, ServerPlayer sp) {
        RandomSource r = sp.m_217043_();
        // Light count grows by one per 25 dread: 3 at 0, 7 at 100.
        for (int i = 0; i < 3 + (int) (dread(sp) / 25); i++) {
            double angle = r.m_188500_() * Math.PI * 2;
            double dist = 12 + r.m_188500_() * 14;
            double x = sp.m_20185_() + Math.cos(angle) * dist;
            double z = sp.m_20189_() + Math.sin(angle) * dist;
            double y = sp.m_20186_() + 0.5 + r.m_188500_() * 4;
            level.m_8624_(sp, GLOW, true, x, y, z, 6, 0.15, 0.15, 0.15, 0);
            level.m_8624_(sp, ParticleTypes.f_175827_, true, x, y, z, 2, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /** Show the player a glimpse of the host, facing them from afar. */
    private static void glimpse(ServerLevel level, ServerPlayer sp) {
        LanternHost old = GLIMPSES.get(sp.m_20148_());
        if (old != null && !old.m_213877_()) return;
        RandomSource r = sp.m_217043_();
        // Off to one side of where the player looks, 24–40 blocks away.
        double facing = Math.toDegrees(Math.atan2(
            -sp.m_20154_().f_82479_, sp.m_20154_().f_82481_));
        double yaw = Math.toRadians(facing + (r.m_188499_() ? 1 : -1)
            * (55 + r.m_188500_() * 30));
        double dist = 24 + r.m_188500_() * 16;
        int x = (int) Math.floor(sp.m_20185_() - Math.sin(yaw) * dist);
        int z = (int) Math.floor(sp.m_20189_() + Math.cos(yaw) * dist);
        // An unloaded column would give a bogus heightmap, so no glimpse there.
        if (!level.m_46805_(new BlockPos(x, 0, z))) return;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(y - sp.m_20186_()) > 12) return;

        LanternHost body = ModEntities.LANTERN_HOST.get().m_20615_(level);
        if (body == null) return;
        body.becomeGlimpse(sp);
        body.m_7678_(x + 0.5, y, z + 0.5, (float) Math.toDegrees(Math.atan2(
            x - sp.m_20185_(), sp.m_20189_() - z)), 0);
        body.m_5616_(body.m_146908_());
        // Dread is added and the glimpse recorded only if the entity actually joined the level.
        if (!level.m_7967_(body)) return;
        GLIMPSES.put(sp.m_20148_(), body);
        addDread(sp, GLIMPSE_DREAD);

        for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
            if (isBearer(other)) {
                other.m_213846_(Component.m_237115_(
                    "worldboss.shadowslave.lantern_host.watching_kin")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }
    }

    private static void stirItems(ServerLevel level, ServerPlayer sp) {
        for (ItemEntity item : level.m_45976_(ItemEntity.class,
                sp.m_20191_().m_82400_(8))) {
            item.m_20256_(item.m_20184_().m_82520_(0, 0.45, 0));
            // Without this flag clients would not see the upward push.
            item.f_19864_ = true; // sync the new motion to clients
            level.m_8624_(sp, ParticleTypes.f_175827_, true,
                item.m_20185_(), item.m_20186_(), item.m_20189_(), 3, 0.1, 0.1, 0.1, 0.01);
        }
    }

    // === The shape of fear =========================================

    /**
     * Conjures {@code count} phantasm mobs around the target, shaped like the
     * monster the target player last killed (a zombie or skeleton otherwise).
     * They carry no equipment drops, cannot be hurt, and vanish after
     * {@link #PHANTASM_TICKS} ticks or when the strike ends.
     */
    public static void shapeOfFear(ServerLevel level, LivingEntity target, int count) {
        RandomSource r = level.m_213780_();
        for (int i = 0; i < count; i++) {
            EntityType<?> type = target instanceof ServerPlayer sp
                ? LAST_KILL.get(sp.m_20148_()) : null;
            if (type == null) {
                type = r.m_188499_() ? EntityType.f_20501_ : EntityType.f_20524_;
            }
            // A last-kill type that does not create a Mob (or fails to create one) is skipped, so
            // fewer than count phantasms may appear.
            if (!(type.m_20615_(level) instanceof Mob mob)) continue;
            double angle = r.m_188500_() * Math.PI * 2;
            double dist = 2 + r.m_188500_() * 3;
            double x = target.m_20185_() + Math.cos(angle) * dist;
            double z = target.m_20189_() + Math.sin(angle) * dist;
            mob.m_7678_(x, target.m_20186_(), z, r.m_188501_() * 360F, 0);
            // Falls back to the target's exact position when the random spot collides with blocks.
            if (!level.m_45786_(mob)) {
                mob.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    r.m_188501_() * 360F, 0);
            }
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null);
            // Zero drop chance in every slot keeps gear from finalizeSpawn from dropping.
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.m_21409_(slot, 0);
            mob.m_20049_(PHANTASM_TAG);
            mob.m_6593_(Component.m_237115_("entity.shadowslave.lantern_host.phantasm")
                .m_130940_(ChatFormatting.DARK_GRAY));
            mob.m_6710_(target);
            // Tracked before being added so onJoin sees the entry and does not cancel the join.
            PHANTASMS.put(mob.m_20148_(), new Phantasm(mob, level.m_46467_() + PHANTASM_TICKS));
            level.m_7967_(mob);
            level.m_8767_(ParticleTypes.f_123755_, mob.m_20185_(),
                mob.m_20186_() + 1, mob.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
        }
    }

    private static void tickPhantasms(ServerLevel level) {
        if (PHANTASMS.isEmpty()) return;
        Iterator<Phantasm> it = PHANTASMS.values().iterator();
        while (it.hasNext()) {
            Phantasm p = it.next();
            if (p.mob.m_213877_() || level.m_46467_() >= p.until
                    || active == null) {
                p.mob.m_146870_();
                it.remove();
                continue;
            }
            if (p.mob.m_9236_() instanceof ServerLevel l) {
                l.m_8767_(ParticleTypes.f_123755_, p.mob.m_20185_(),
                    p.mob.m_20186_() + 1, p.mob.m_20189_(), 4, 0.25, 0.5, 0.25, 0.01);
            }
        }
    }

    /** The last monster type each player killed. */
    private static final Map<UUID, EntityType<?>> LAST_KILL = new HashMap<>();

    /** A conjured phantasm: it ignores hits and expires on a timer. */
    private static final String PHANTASM_TAG = "shadowslave.phantasm";
    private static final int PHANTASM_TICKS = 20 * 30;
    private record Phantasm(Mob mob, long until) {}
    private static final Map<UUID, Phantasm> PHANTASMS = new HashMap<>();

    /** Phantasms cannot be hurt; any hit dispels them. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side levels are ignored; the phantasm tracking lives only on the server.
        if (victim.m_9236_().m_5776_()) return;
        if (!victim.m_19880_().contains(PHANTASM_TAG)) return;
        event.setCanceled(true);
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123755_, victim.m_20185_(),
                victim.m_20186_() + 1, victim.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
        }
        PHANTASMS.remove(victim.m_20148_());
        victim.m_146870_();
    }

    /** A phantasm that is no longer tracked (e.g. loaded from disk) never rejoins. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_()) return;
        // Untracked phantasms, such as ones saved with a chunk and loaded after a restart, are
        // refused on join.
        if (entity.m_19880_().contains(PHANTASM_TAG)
                && !PHANTASMS.containsKey(entity.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;

        // Remember the last monster a player killed; phantasms and bosses
        // do not count.
        if (event.getSource().m_7639_() instanceof ServerPlayer sp
                && dead instanceof Monster
                && !dead.m_19880_().contains(PHANTASM_TAG)
                && !(dead instanceof WorldBossEntity)
                && !dead.m_19880_().contains("shadowslave.nightmare_boss")
                && !dead.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
            LAST_KILL.put(sp.m_20148_(), dead.m_6095_());
        }
        // Glimpses share the entity type but are never treated as a slain host.
        if (!(dead instanceof LanternHost boss) || boss.isGlimpse()
                || !(dead.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        for (UUID id : boss.damagers()) {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) continue;
            setDread(sp, 0);
            // Reward: three corrupted soul shards and half of max essence.
            ItemStack shards =
                new ItemStack(ModItems.CORRUPTED_SOUL_SHARD.get(), 3);
            // Shards that do not fit the inventory are dropped at the player.
            if (!sp.m_150109_().m_36054_(shards)) sp.m_36176_(shards, false);
            SoulDataHelper.get(sp).ifPresent(soul ->
                Abilities.giveEssence(sp, soul, Abilities.maxEssence(soul) / 2f));
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 0.7f);
            Quests.event(sp, "world_boss");
        }
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.m_213846_(Component.m_237115_("worldboss.shadowslave.lantern_host.slain")
                .m_130940_(ChatFormatting.GOLD));
        }
        // The killer — or the owner of the ally that killed it — gets the
        // Lantern memory and a one-time offer of the aspect.
        Entity src = event.getSource().m_7639_();
        ServerPlayer killer = src instanceof ServerPlayer sp ? sp : null;
        // If the killing blow came from an ally, its owner is credited when online.
        if (killer == null && src != null) {
            UUID owner = Allies.allyOf(src);
            if (owner != null) killer = server.m_6846_().m_11259_(owner);
        }
        if (killer != null) {
            SoulData data = SoulDataHelper.get(killer).orElse(null);
            if (data != null && data.ownedMemory(LightsBeyond.LANTERN) == null) {
                Memories.grant(killer, LightsBeyond.LANTERN, true);
            }
            CompoundTag tag = persisted(killer);
            // The aspect offer is made only once per player, ever; the memory is granted again
            // only if it is not owned.
            if (!tag.m_128471_(OFFERED)) {
                tag.m_128379_(OFFERED, true);
                BossAspectOffer.offer(killer, Aspects.LIGHTS_BEYOND);
            }
        }
        endStrike(server, boss, true);
    }

    // === Lifecycle & admin =========================================

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        NEXT_SIGN.remove(id);
        WARNED_NIGHT.remove(id);
        LAST_KILL.remove(id);
        LanternHost glimpse = GLIMPSES.remove(id);
        if (glimpse != null) glimpse.m_146870_(); // nothing outlives its mark
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (active != null) active.m_146870_();
        active = null;
        GLIMPSES.values().forEach(e -> e.m_146870_());
        GLIMPSES.clear();
        PHANTASMS.values().forEach(p -> p.mob.m_146870_());
        PHANTASMS.clear();
        NEXT_SIGN.clear();
        WARNED_NIGHT.clear();
        LAST_KILL.clear();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        AdminCommands.register(dispatcher, Commands.m_82127_("ss")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("lanternhost")
                .then(Commands.m_82127_("status")
                    .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("day")
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 1000))
                        .executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            int n = IntegerArgumentType.getInteger(ctx, "n");
                            Data d = data(server);
                            // Sets the clock so today is cycle day n: n = 1 makes today the
                            // cycleStart.
                            d.cycleStart = today(server) - n + 1;
                            d.m_77762_();
                            WARNED_NIGHT.clear();
                            ctx.getSource().m_288197_(() ->
                                Component.m_237110_("commands.shadowslave.lanternhost.day", n), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("strike")
                    .executes(ctx -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        if (active != null && !active.m_213877_()) {
                            ctx.getSource().m_81352_(Component.m_237115_(
                                "commands.shadowslave.lanternhost.already"));
                            return 0;
                        }
                        ServerLevel level = server.m_129783_();
                        // The admin strike picks from every non-spectator, ignoring stalkability,
                        // peaceful difficulty and time of day.
                        List<ServerPlayer> pool = level.m_8795_(
                            p -> !p.m_5833_());
                        if (pool.isEmpty()) {
                            ctx.getSource().m_81352_(Component.m_237115_(
                                "commands.shadowslave.lanternhost.nobody"));
                            return 0;
                        }
                        return manifest(level, pick(pool, level.m_213780_())) != null ? 1 : 0;
                    }))
                .then(Commands.m_82127_("dread")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                            .executes(ctx -> {
                                ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                int v = IntegerArgumentType.getInteger(ctx, "value");
                                setDread(p, v);
                                ctx.getSource().m_288197_(() ->
                                    Component.m_237110_("commands.shadowslave.lanternhost.dread",
                                        p.m_5446_(), v), true);
                                return 1;
                            }))))
                .then(Commands.m_82127_("reset")
                    .executes(ctx -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        if (active != null) active.m_146870_();
                        active = null;
                        Data d = data(server);
                        d.cycleStart = today(server);
                        d.m_77762_();
                        // Only online players are reset; offline players keep their dread.
                        for (ServerPlayer p : server.m_6846_().m_11314_()) setDread(p, 0);
                        WARNED_NIGHT.clear();
                        ctx.getSource().m_288197_(() ->
                            Component.m_237115_("commands.shadowslave.lanternhost.reset"), true);
                        return 1;
                    }))));
    }

    private static int status(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        Data d = data(server);
        long day = today(server);
        int cycle = SoulConfig.LANTERN_HOST_CYCLE_DAYS.get();
        Component phase;
        if (active != null && !active.m_213877_()) {
            phase = Component.m_237115_("commands.shadowslave.lanternhost.phase.striking");
        } else if (day < d.cycleStart) {
            phase = Component.m_237110_("commands.shadowslave.lanternhost.phase.sleeping",
                Math.max(0, d.cycleStart - day));
        } else {
            phase = Component.m_237110_("commands.shadowslave.lanternhost.phase.stalking",
                day - d.cycleStart + 1, cycle);
        }
        src.m_288197_(() -> Component.m_237110_(
            "commands.shadowslave.lanternhost.status", day, phase), false);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            int dread = (int) dread(p);
            src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.lanternhost.status_player", p.m_5446_(), dread), false);
        }
        return 1;
    }

    // === Persistence =============================================

    private static CompoundTag persisted(ServerPlayer sp) { return HauntDread.persisted(sp); }

    private static final String DATA_NAME = "shadowslave_lantern_host";

    /**
     * The cycle's saved data in the overworld. Data still stored under the
     * old {@code shadowslave_dead_lights} name is copied over once.
     */
    private static Data data(MinecraftServer server) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        // The current name is read first; the older name is copied only when no data exists under
        // the new one.
        Data data = storage.m_164858_(Data::load, DATA_NAME);
        if (data != null) return data;
        Data old = storage.m_164858_(Data::load, "shadowslave_dead_lights");
        // No data under either name: a fresh Data with cycleStart UNSET is created, and the next
        // tick anchors it.
        if (old == null) return storage.m_164861_(Data::load, Data::new, DATA_NAME);
        data = new Data();
        data.cycleStart = old.cycleStart;
        data.m_77762_();
        storage.m_164855_(DATA_NAME, data);
        TalnoLix.LOGGER.info(
            "Shadow Slave: moved the Lantern Host's cycle to its new saved data, {}.", DATA_NAME);
        return data;
    }

    private static class Data extends SavedData {
        /**
         * UNSET means the clock has never been anchored; phase() reports it as gathering with
         * cycle - 1 days left.
         */
        long cycleStart = UNSET;

        static Data load(CompoundTag tag) {
            Data data = new Data();
            if (tag.m_128441_("cycle_start")) data.cycleStart = tag.m_128454_("cycle_start");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("cycle_start", cycleStart);
            return tag;
        }
    }
}
