/*
 * Runs consensual player-versus-player duels from challenge to payout. A pending challenge is
 * stored under the challenged player and expires after 1200 ticks. Accepting builds one Duel that
 * ACTIVE holds under both fighters' UUIDs. Each server tick then moves the duel through staking,
 * countdown and fighting until a time limit. The damage and death listeners stop a fight before
 * anyone really dies and hand the result to end, which sets cooldowns, records ratings and pays
 * stakes. Arena fighters are queued in RETURNING, and the next server tick teleports them to the
 * origin saved in their persistent data.
 */
package com.talnolix.duel;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.ShadowKing;
import com.talnolix.booktwo.NameWords;
import com.talnolix.clan.SpawnVillage;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.ShoreLayout;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.PacketGuard;
import com.talnolix.network.StakeStatePacket;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.quest.Quests;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Consensual player duels: a challenge is thrown with /duel, the other side
 * accepts, both lock their stakes, and after a countdown they fight inside a
 * ring, or in the arena when it is available.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Duels {
    /**
     * Used only for ring duels; an arena duel takes its countdown from the config in seconds,
     * multiplied by 20.
     */
    private static final int COUNTDOWN = 100; // 5 seconds
    /**
     * Compared against the difference in server tick count since the challenge was thrown. tick
     * also reuses it as the time limit for locking stakes.
     */
    private static final int CHALLENGE_TICKS = 1200; // 1 minute to accept
    /**
     * Counted after the countdown: the draw fires once ticks exceeds countdown + maxTicks, which
     * is 100 + 6000 = 6100 ticks for a ring duel.
     */
    private static final int MAX_TICKS = 6000; // 5 minutes, then a draw
    /**
     * In blocks. It is checked only for ring duels, and only after both players are confirmed to
     * be in the same level.
     */
    private static final int CHALLENGE_RANGE = 32;
    /**
     * RGB colour and particle scale for the circle drawn around ring duels every 10 ticks.
     */
    private static final DustParticleOptions RING = new DustParticleOptions(new Vector3f(0.75F, 0.55F, 1.0F), 1.2F);

    /**
     * from is the challenger and at is the server tick count when the challenge was thrown.
     * Because the map key is the challenged player, a newer challenge to the same player replaces
     * the older one.
     */
    private record Challenge(UUID from, long at) {}

    /**
     * Mutable state that both fighters share. staking ends in begin, and fighting becomes true in
     * tick once the countdown has run out.
     */
    static final class Duel {
        /**
         * a is always the challenger and b the player who accepted, because accept builds the duel
         * as new Duel(from, to).
         */
        final UUID a;
        final UUID b;
        /** Fought in the duel arena instead of a ring where the players stand. */
        final boolean arena;
        /** The level the fight takes place in. */
        ServerLevel level;
        /**
         * Set once in the constructor. The ring check, the particle circle and the spectator range
         * all measure from it.
         */
        Vec3 center;
        final int countdown;
        final int maxTicks;
        /**
         * Counts up from 0 during staking. begin resets it to 0, so the countdown is measured from
         * the moment both stakes are locked.
         */
        int ticks = 0;
        boolean fighting = false;
        /**
         * While true, damage to either fighter is cancelled, the ring is not enforced, and
         * forfeiting calls the duel off instead of losing it.
         */
        boolean staking = true;
        /**
         * Wager state for each side starts empty and unconfirmed. This class only passes the Duel
         * on to DuelStakes and never reads these fields itself.
         */
        DuelStakes.Stake stakeA = DuelStakes.Stake.NONE;
        DuelStakes.Stake stakeB = DuelStakes.Stake.NONE;
        boolean confirmA = false;
        boolean confirmB = false;
        boolean fairA = false;
        boolean fairB = false;
        /**
         * The bars are crossed: barA is shown to a but carries b's name and b's health, and barB
         * does the reverse.
         */
        final ServerBossEvent barA;
        final ServerBossEvent barB;

        Duel(ServerPlayer pa, ServerPlayer pb, boolean arena) {
            this.a = pa.m_20148_();
            this.b = pb.m_20148_();
            this.arena = arena;
            // The arena is in the overworld; otherwise the fight stays in the challenger's level.
            this.level = arena ? pa.f_8924_.m_129783_() : pa.m_284548_();
            // A ring duel is centred on the midpoint of the two fighters. For example, players at
            // x=0 and x=10 give a centre at x=5.
            this.center = arena ? DuelArena.center(pa.f_8924_)
                    : pa.m_20182_().m_82549_(pb.m_20182_()).m_82490_(0.5);
            // Arena timings come from the config.
            this.countdown = arena ? SoulConfig.ARENA_COUNTDOWN.get() * 20 : COUNTDOWN;
            // The config value is in seconds. For example, 180 becomes 3600 ticks of fighting
            // before a draw.
            this.maxTicks = arena ? SoulConfig.ARENA_TIME_LIMIT.get() * 20 : MAX_TICKS;
            this.barA = new ServerBossEvent(pb.m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
            this.barB = new ServerBossEvent(pa.m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        }

        /**
         * Returns b for any id that is not a, so callers must pass one of the two participants.
         */
        UUID other(UUID id) {
            return id.equals(a) ? b : a;
        }
    }

    /**
     * Entries leave only through accept, decline or the challenged player's logout. Expiry is
     * checked lazily when the challenge is accepted.
     */
    private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>(); // keyed by challenged
    /**
     * The same Duel object sits under two keys, so every removal must drop both keys, and
     * iteration must deduplicate.
     */
    static final Map<UUID, Duel> ACTIVE = new HashMap<>(); // keyed by both participants
    /**
     * Maps each player to the absolute server tick after which they may duel again. A missing
     * entry means no cooldown applies.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /** Arena fighters waiting to be sent back to where they came from. */
    private static final Set<UUID> RETURNING = new HashSet<>();
    /**
     * Key for the compound tag in the player's persistent data. While the tag is present, the
     * player is still owed a trip home.
     */
    private static final String ORIGIN = "shadowslave_duel_origin";

    private Duels() {
    }

    /**
     * True only when both players belong to the same duel and it has reached the fighting phase.
     * Staking and countdown return false.
     */
    public static boolean fighting(Player a, Player b) {
        Duel d = ACTIVE.get(a.m_20148_());
        return d != null && d.fighting && d.other(a.m_20148_()).equals(b.m_20148_());
    }

    @Nullable
    public static UUID opponent(UUID id) {
        Duel d = ACTIVE.get(id);
        // Returns null during staking and the countdown, not only when the player is not in a
        // duel.
        return d == null || !d.fighting ? null : d.other(id);
    }

    public static boolean inDuel(UUID id) {
        // True from accept until end or cancel, including the staking phase.
        return ACTIVE.containsKey(id);
    }

    /** In the arena right now, or on the way back from it. */
    public static boolean inArena(UUID id) {
        Duel d = ACTIVE.get(id);
        // && binds tighter than ||, so this reads as (an arena duel past staking) or (queued to
        // return).
        return d != null && d.arena && !d.staking || RETURNING.contains(id);
    }

    // --- Challenges -----------------------------------------------------------

    /** Arena duels need the arena built and both fighters standing in an ordinary world. */
    private static boolean usesArena(ServerPlayer a, ServerPlayer b) {
        // Decided for each pair at challenge time and again at accept time. The same two players
        // can therefore get an arena duel or a ring duel depending on where they stand.
        return DuelArena.usable(a.f_8924_) && ordinaryWorld(a) && ordinaryWorld(b);
    }

    private static boolean ordinaryWorld(ServerPlayer p) {
        ResourceKey<Level> d = p.m_9236_().m_46472_();
        // Only these three fixed dimension keys count as ordinary. The dream realm and any other
        // level fail.
        return d == Level.f_46428_ || d == Level.f_46429_ || d == Level.f_46430_;
    }

    /**
     * Any arena duel counts as busy, including one that is still staking and whose fighters have
     * not been moved yet.
     */
    private static boolean arenaBusy() {
        for (Duel d : ACTIVE.values()) {
            if (d.arena) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 on success and 0 on failure, as the command result. The checks run in order and
     * the first failure sets the message.
     */
    public static int challenge(ServerPlayer from, ServerPlayer to) {
        boolean arena = usesArena(from, to);
        String bad = cannotDuel(from, arena);
        if (bad == null) {
            // The self check runs after the challenger's own checks, so a player on cooldown is
            // told about the cooldown first.
            bad = to == from ? "duel.shadowslave.self" : null;
        }
        // The target's own reason is hidden from the challenger and replaced by a generic key.
        if (bad == null && cannotDuel(to, arena) != null) {
            bad = "duel.shadowslave.they_cannot";
        }
        // Several ring duels can run at once, but there is only one arena.
        if (bad == null && arena && arenaBusy()) {
            bad = "duel.shadowslave.arena_busy";
        }
        // Ring duels only: a different level, or more than 32 blocks apart, rejects the challenge.
        if (bad == null && !arena && (to.m_9236_() != from.m_9236_() || to.m_20270_(from) > CHALLENGE_RANGE)) {
            bad = "duel.shadowslave.too_far";
        }
        if (bad != null) {
            return fail(from, bad, to.m_5446_());
        }
        // Stores the challenger and the current tick, overwriting any challenge already pending
        // for this target.
        CHALLENGES.put(to.m_20148_(), new Challenge(from.m_20148_(), from.f_8924_.m_129921_()));
        from.m_213846_(Component.m_237110_("duel.shadowslave.challenged", to.m_5446_())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        // The target also sees the challenger's current rating.
        to.m_213846_(Component.m_237110_("duel.shadowslave.challenge",
                from.m_5446_(), rating(from.f_8924_, from.m_20148_())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        to.m_6330_(SoundEvents.f_11699_, SoundSource.PLAYERS, 0.8F, 1.4F);
        return 1;
    }

    public static int accept(ServerPlayer to) {
        // The challenge is removed before any checks, so an expired or refused accept still uses
        // it up.
        Challenge c = CHALLENGES.remove(to.m_20148_());
        // For example, a challenge thrown at tick 1000 and accepted at tick 2201 gives 1201 >
        // 1200, so it is rejected as missing.
        if (c == null || to.f_8924_.m_129921_() - c.at() > CHALLENGE_TICKS) {
            return fail(to, "duel.shadowslave.no_challenge");
        }
        // The challenger is looked up by UUID; if they are offline, the accept fails with gone.
        ServerPlayer from = to.f_8924_.m_6846_().m_11259_(c.from());
        if (from == null) {
            return fail(to, "duel.shadowslave.gone");
        }
        // Every condition is re-evaluated because up to a minute may have passed since the
        // challenge. Arena or ring may come out differently now.
        boolean arena = usesArena(from, to);
        String bad = cannotDuel(to, arena);
        if (bad == null && cannotDuel(from, arena) != null) {
            bad = "duel.shadowslave.they_cannot";
        }
        if (bad == null && arena && arenaBusy()) {
            bad = "duel.shadowslave.arena_busy";
        }
        if (bad == null && !arena && (from.m_9236_() != to.m_9236_() || from.m_20270_(to) > CHALLENGE_RANGE)) {
            bad = "duel.shadowslave.too_far";
        }
        if (bad != null) {
            return fail(to, bad, from.m_5446_());
        }
        // The challenger becomes a and the accepting player becomes b.
        Duel d = new Duel(from, to, arena);
        ACTIVE.put(d.a, d);
        ACTIVE.put(d.b, d);
        // Each fighter sees their own bar, which tracks the opponent.
        d.barA.m_6543_(from);
        d.barB.m_6543_(to);
        for (ServerPlayer p : List.of(from, to)) {
            p.m_213846_(Component.m_237110_("duel.shadowslave.begins", from.m_5446_(), to.m_5446_())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // The countdown does not start until both fighters have locked their wagers.
        DuelStakes.sendState(d, to.f_8924_);
        return 1;
    }

    /**
     * Declining only notifies the challenger, and only if they are online. No cooldown is set.
     */
    public static int decline(ServerPlayer to) {
        Challenge c = CHALLENGES.remove(to.m_20148_());
        if (c == null) {
            return fail(to, "duel.shadowslave.no_challenge");
        }
        ServerPlayer from = to.f_8924_.m_6846_().m_11259_(c.from());
        if (from != null) {
            from.m_213846_(Component.m_237110_("duel.shadowslave.declined", to.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * During staking the duel is called off with no rating. After staking the opponent wins. In
     * the countdown the duel still ends with a winner, but end neither rates nor pays it, because
     * fighting is still false.
     */
    public static int forfeit(ServerPlayer loser) {
        Duel d = ACTIVE.get(loser.m_20148_());
        if (d == null) {
            return fail(loser, "duel.shadowslave.not_in");
        }
        if (d.staking) {
            cancel(d, "duel.shadowslave.called_off");
            return 1;
        }
        end(d, d.other(loser.m_20148_()), "duel.shadowslave.forfeit");
        return 1;
    }

    @Nullable
    private static String cannotDuel(ServerPlayer p, boolean arena) {
        if (!SoulConfig.DUELS.get()) {
            return "duel.shadowslave.disabled";
        }
        if (ACTIVE.containsKey(p.m_20148_())) {
            return "duel.shadowslave.already";
        }
        // These three player state checks share the not_now message with the nightmare check that
        // follows.
        if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) {
            return "duel.shadowslave.not_now";
        }
        if (FirstNightmare.isInNightmare(p)) {
            return "duel.shadowslave.not_now";
        }
        Long cd = COOLDOWN.get(p.m_20148_());
        // The cooldown holds while the current tick is still below the stored end tick.
        if (cd != null && p.f_8924_.m_129921_() < cd) {
            return "duel.shadowslave.cooldown";
        }
        // Protected spots only matter for duels outside the arena.
        if (!arena && protectedSpot(p)) {
            return "duel.shadowslave.protected";
        }
        return null;
    }

    /** The dream realm's hub, the spawn village and the area around world spawn are duel-free. */
    private static boolean protectedSpot(ServerPlayer p) {
        // In the dream realm, only the hub test applies; the spawn radius is not used there.
        if (p.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM) {
            return ShoreLayout.inHub(p.m_20185_(), p.m_20189_());
        }
        int radius = SoulConfig.DUEL_PROTECTED_SPAWN.get();
        // A radius of 0 or less turns off both the village check and the spawn check. They apply
        // only in the same level that the arena uses.
        if (radius <= 0 || p.m_9236_() != p.f_8924_.m_129783_()) {
            return false;
        }
        if (SpawnVillage.inWalls(p.f_8924_, p.m_20185_(), p.m_20189_())) {
            return true;
        }
        BlockPos spawn = p.f_8924_.m_129783_().m_220360_();
        double dx = p.m_20185_() - spawn.m_123341_();
        double dz = p.m_20189_() - spawn.m_123343_();
        // Squared distances avoid a square root. For example, radius 16 with dx=10 and dz=12 gives
        // 100+144=244 ≤ 256, so the spot is protected.
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    // --- Tick loop ------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each duel advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterate a copy: ending a duel removes it from ACTIVE.
        for (Duel d : new ArrayList<>(new LinkedHashSet<>(ACTIVE.values()))) {
            tick(server, d);
        }
        if (!RETURNING.isEmpty()) {
            // Iterates a copy because ids are removed inside the loop. An offline player is
            // dropped here, but their origin tag stays, so onLogin queues them again.
            for (UUID id : List.copyOf(RETURNING)) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) {
                    sendBack(p);
                }
                RETURNING.remove(id);
            }
        }
    }

    /**
     * The checks run in order: presence, level, staking, countdown or time limit, then ring
     * enforcement and the health bars. Any ending returns early.
     */
    private static void tick(MinecraftServer server, Duel d) {
        ServerPlayer a = server.m_6846_().m_11259_(d.a);
        ServerPlayer b = server.m_6846_().m_11259_(d.b);
        // A fighter who logs off or leaves the duel's level loses; while staking for
        // the arena the fighters are not in the ring yet, so their level is not checked.
        if (a == null || b == null) {
            // If both fighters are gone, a is null, so b is named the winner.
            end(d, a == null ? d.b : d.a, "duel.shadowslave.left");
            return;
        }
        // The level check is skipped only for arena duels still staking, because those fighters
        // have not been teleported yet.
        if (!(d.arena && d.staking) && (a.m_9236_() != d.level || b.m_9236_() != d.level)) {
            // If a left the level, b wins; otherwise b must be the one who left, and a wins.
            end(d, a.m_9236_() != d.level ? d.b : d.a, "duel.shadowslave.left");
            return;
        }

        // Incremented before any phase checks, so the first staking tick is 1.
        d.ticks++;
        if (d.staking) {
            if (d.ticks % 20 == 0) {
                // The stake state is resent once a second.
                DuelStakes.sendState(d, server);
            }
            // Stakes not locked in time - call it off rather than wait forever.
            if (d.ticks > CHALLENGE_TICKS) {
                cancel(d, "duel.shadowslave.stake_timeout");
            }
            return;
        }
        if (!d.fighting) {
            // With a countdown of 100, the titles show 4, 3, 2 and 1 at ticks 20, 40, 60 and 80.
            // Tick 100 then shows the fight title instead.
            if (d.ticks % 20 == 0 && d.ticks < d.countdown) {
                int left = (d.countdown - d.ticks) / 20;
                for (ServerPlayer p : List.of(a, b)) {
                    title(p, Component.m_237113_(String.valueOf(left)).m_130940_(ChatFormatting.LIGHT_PURPLE), Component.m_237119_());
                    p.m_6330_(SoundEvents.f_12215_.m_203334_(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
            // From this tick on, onDamage lets damage through, and opponent and fighting report
            // the duel.
            if (d.ticks >= d.countdown) {
                d.fighting = true;
                for (ServerPlayer p : List.of(a, b)) {
                    title(p, Component.m_237115_("duel.shadowslave.fight").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), Component.m_237119_());
                    p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.6F, 1.4F);
                }
            }
        } else if (d.ticks > d.countdown + d.maxTicks) {
            end(d, null, "duel.shadowslave.time");
            return;
        }

        // The arena ring has a fixed radius. Ring duels take their radius from the config.
        double r = d.arena ? 12.5 : SoulConfig.DUEL_RING.get();

        // Bystanders are kept out of the arena ring.
        if (d.arena) {
            keepOut(d, a, b);
        } else {
            // Outside the arena the ring is drawn with particles.
            if (d.ticks % 10 == 0) {
                // Six particles per block of radius. For example, r=10 draws 60 particles every 10
                // ticks, 0.3 above the centre height.
                int n = (int) (r * 6);
                for (int i = 0; i < n; i++) {
                    double ang = Math.PI * 2 * i / n;
                    d.level.m_8767_(RING, d.center.f_82479_ + Math.cos(ang) * r, d.center.f_82480_ + 0.3, d.center.f_82481_ + Math.sin(ang) * r, 1, 0.0, 0.2, 0.0, 0.0);
                }
            }
        }

        // Keep combat confined to the ring.
        for (ServerPlayer p : List.of(a, b)) {
            // Only the horizontal distance from the centre counts; height is ignored.
            Vec3 off = p.m_20182_().m_82546_(d.center);
            Vec3 flat = new Vec3(off.f_82479_, 0, off.f_82481_);
            if (flat.m_82553_() > r) {
                // A fighter outside the ring is pushed 0.6 back toward the centre with a small
                // upward lift.
                Vec3 back = flat.m_82541_().m_82490_(-0.6);
                p.m_20334_(back.f_82479_, 0.25, back.f_82481_);
                p.f_19864_ = true;
                // Farther than 6 blocks beyond the ring, the push is replaced by a teleport to the
                // centre. For example, with r=10 a fighter at 17 blocks is teleported, and one at
                // 12 blocks is only pushed.
                if (flat.m_82553_() > r + 6) {
                    p.m_6021_(d.center.f_82479_, d.center.f_82480_, d.center.f_82481_);
                }
            }
        }

        // Each fighter's bar shows the opponent's health.
        d.barA.m_142711_(Math.max(0.0F, b.m_21223_() / b.m_21233_()));
        d.barB.m_142711_(Math.max(0.0F, a.m_21223_() / a.m_21233_()));
    }

    /** Puts non-fighters outside the arena ring and keeps them there for the fight. */
    private static void keepOut(Duel d, ServerPlayer a, ServerPlayer b) {
        // Checks every player in the duel's level, skipping the two fighters and any player
        // failing the two state checks.
        for (ServerPlayer p : d.level.m_6907_()) {
            if (p == a || p == b || p.m_5833_() || p.m_7500_()) {
                continue;
            }
            // Only players that DuelArena.inRing reports as inside the ring are moved.
            if (!DuelArena.inRing(d.center, p.m_20182_(), 0.5)) {
                continue;
            }
            Vec3 spot = DuelArena.standSpot(d.center, p.m_20182_());
            p.m_8127_();
            p.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            p.f_19789_ = 0.0F;
            p.m_5661_(Component.m_237115_("duel.shadowslave.arena_keep_out")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** Tells the non-fighters within 64 blocks of the duel. */
    private static void tellSpectators(Duel d, Component message) {
        // Compares squared distances, so the limit of 64 blocks is written as 4096.
        for (ServerPlayer p : d.level.m_6907_()) {
            if (p.m_20148_().equals(d.a) || p.m_20148_().equals(d.b)
                    || p.m_20182_().m_82557_(d.center) > 64.0 * 64.0) {
                continue;
            }
            p.m_213846_(message);
        }
    }

    // --- Taking a fighter home -------------------------------------------------

    private static void writeOrigin(ServerPlayer p) {
        // Remember where the fighter stood so they can be sent back.
        CompoundTag tag = new CompoundTag();
        // The level id is stored as a string that sendBack parses back into a dimension key.
        tag.m_128359_("Level", p.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("X", p.m_20185_());
        tag.m_128347_("Y", p.m_20186_());
        tag.m_128347_("Z", p.m_20189_());
        tag.m_128350_("Yaw", p.m_146908_());
        tag.m_128350_("Pitch", p.m_146909_());
        p.getPersistentData().m_128365_(ORIGIN, tag);
    }

    /**
     * Places the fighter at side blocks along x from the centre, facing yaw. begin uses -9 with
     * -90 for a and 9 with 90 for b, so the two face each other.
     */
    private static void takeToRing(Duel d, ServerPlayer p, double side, float yaw) {
        // An origin that is already saved is kept.
        if (!p.getPersistentData().m_128441_(ORIGIN)) {
            writeOrigin(p);
        }
        p.m_8127_();
        // The centre is cast to int, which truncates toward zero. The 3x3 chunks around it are
        // loaded before the teleport.
        loadAround(d.level, new BlockPos((int) d.center.f_82479_, (int) d.center.f_82480_, (int) d.center.f_82481_));
        p.m_8999_(d.level, d.center.f_82479_ + side, d.center.f_82480_, d.center.f_82481_, yaw, 0.0F);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
    }

    private static void sendBack(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData().m_128469_(ORIGIN);
        // A missing tag reads as an empty compound, so a player with no origin is left where they
        // are.
        if (tag.m_128456_()) {
            return;
        }
        // The tag is removed before the teleport, so a later login does not queue this player
        // again.
        p.getPersistentData().m_128473_(ORIGIN);
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Level"));
        // If the id cannot be parsed or names an unknown level, the player falls back to the same
        // level the arena uses.
        ServerLevel home = id == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (home == null) {
            home = p.f_8924_.m_129783_();
        }
        loadAround(home, BlockPos.m_274561_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")));
        p.m_8127_();
        p.m_8999_(home, tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
        // Brief protection after arriving home.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 4));
    }

    /** Loads the chunks around a position before a teleport. */
    private static void loadAround(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 converts block coordinates to chunk coordinates. For example, x=-17
        // gives chunk -2, and the loop loads chunks -3 to -1.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                level.m_6325_(x, z);
            }
        }
    }

    /**
     * Runs last among the listeners, so the amount it tests is the final damage after the others
     * have adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Fighters on their way home from the arena take no damage.
        if (RETURNING.contains(p.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        Duel d = ACTIVE.get(p.m_20148_());
        if (d == null) {
            return;
        }
        // Fighters take no damage while staking or counting down.
        if (!d.fighting) {
            event.setCanceled(true);
            return;
        }
        // Damage of this type from players is scaled by the duel config.
        if (event.getSource().m_7639_() instanceof ServerPlayer && event.getSource().m_276093_(DamageTypes.f_268530_)) {
            event.setAmount(event.getAmount() * SoulConfig.DUEL_ABILITY_DAMAGE.get().floatValue());
        }
        // In the arena a killing blow leaves the loser at one health and ends the duel.
        if (d.arena) {
            // For example, at health 6 a hit of 8 becomes 5, leaving 1 health. At health 0.5 the
            // amount is clamped to 0.
            if (p.m_21223_() - event.getAmount() <= 0.0F) {
                event.setAmount(Math.max(0.0F, p.m_21223_() - 1.0F));
                end(d, d.other(p.m_20148_()), "duel.shadowslave.won");
            }
            return;
        }
        // Outside the arena the loser is spared at two health points.
        if (p.m_21223_() - event.getAmount() <= 2.0F) {
            event.setAmount(Math.max(0.0F, p.m_21223_() - 2.0F));
            end(d, d.other(p.m_20148_()), "duel.shadowslave.won");
        }
    }

    /** Arena fighters and those on their way back cannot die; an arena death loses the duel. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Duel d = ACTIVE.get(p.m_20148_());
        // Arena protection starts only after staking, matching inArena.
        boolean arena = d != null && d.arena && !d.staking;
        if (!arena && !RETURNING.contains(p.m_20148_())) {
            return;
        }
        event.setCanceled(true);
        p.m_21153_(1.0F);
        if (arena) {
            end(d, d.other(p.m_20148_()), "duel.shadowslave.won");
        }
    }

    // --- Ending ---------------------------------------------------------------

    /** Calls off a duel that is still staking: no cooldown, no rating, nothing paid. */
    static void cancel(Duel d, String reasonKey) {
        // Both keys must go, because ACTIVE holds the same duel under each fighter.
        ACTIVE.remove(d.a);
        ACTIVE.remove(d.b);
        d.barA.m_7706_();
        d.barB.m_7706_();
        MinecraftServer server = d.level.m_7654_();
        for (UUID id : List.of(d.a, d.b)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) {
                continue;
            }
            // Tells each online fighter's client to close the stake screen.
            ModNetwork.sendToPlayer(StakeStatePacket.CLOSED, p);
            p.m_213846_(Component.m_237115_(reasonKey).m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Both wagers are down: start counting. In the arena, this is also when the
     * two fighters are taken to the ring. */
    static void begin(Duel d) {
        d.staking = false;
        // The countdown in tick measures from this reset.
        d.ticks = 0;
        MinecraftServer srv = d.level.m_7654_();
        ServerPlayer pa = srv.m_6846_().m_11259_(d.a);
        ServerPlayer pb = srv.m_6846_().m_11259_(d.b);
        if (pa != null && pb != null) {
            // With fair duels on, the fighters are evened out first; both are healed.
            if (SoulConfig.DUEL_FAIR.get()) {
                FairDuel.lower(pa, pb);
            }
            FairDuel.heal(pa);
            FairDuel.heal(pb);
        }
        // Ring duels are fought where the players stand, so nothing is teleported.
        if (!d.arena) {
            return;
        }
        MinecraftServer server = d.level.m_7654_();
        ServerPlayer a = server.m_6846_().m_11259_(d.a);
        ServerPlayer b = server.m_6846_().m_11259_(d.b);
        if (a == null || b == null) {
            return;
        }
        // If either fighter is offline, no one is moved. The next tick then ends the duel as left.
        takeToRing(d, a, -9.0, -90.0F);
        takeToRing(d, b, 9.0, 90.0F);
        tellSpectators(d, Component.m_237110_("duel.shadowslave.arena_begins",
                a.m_5446_(), b.m_5446_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    private static void end(Duel d, @Nullable UUID winner, String reasonKey) {
        // The duel is removed first, so inDuel and opponent report no duel while the rest of the
        // ending runs.
        ACTIVE.remove(d.a);
        ACTIVE.remove(d.b);
        d.barA.m_7706_();
        d.barB.m_7706_();

        MinecraftServer server = d.level.m_7654_();
        // Both fighters get the same cooldown end tick, even when the duel ends during staking or
        // the countdown. For example, a 60 s config adds 1200 ticks.
        long cd = server.m_129921_() + SoulConfig.DUEL_COOLDOWN.get() * 20L;
        COOLDOWN.put(d.a, cd);
        COOLDOWN.put(d.b, cd);

        // Remember the fighters' names for the rating table.
        ServerPlayer a = server.m_6846_().m_11259_(d.a);
        ServerPlayer b = server.m_6846_().m_11259_(d.b);
        DuelRatings ratings = DuelRatings.get(server);
        if (a != null) {
            ratings.name(d.a, a.m_36316_().getName());
        }
        if (b != null) {
            ratings.name(d.b, b.m_36316_().getName());
        }
        // Only a duel that reached the fight is rated.
        if (d.fighting) {
            // Scored from a's side: 1.0 if a won, 0.0 if b won, and 0.5 for a draw.
            ratings.record(d.a, d.b, winner == null ? 0.5 : (winner.equals(d.a) ? 1.0 : 0.0));
        }
        // A decided fight feeds the aspect win table.
        if (d.fighting && winner != null && a != null && b != null) {
            ServerPlayer won = winner.equals(d.a) ? a : b;
            ServerPlayer lost = won == a ? b : a;
            ratings.recordAspects(aspectOf(won), aspectOf(lost));
            ShadowKing.onDuelWon(won, lost);
            NameWords.duelWon(won, lost);
        }
        // Reached when a duel ends during staking, for example after a logout or a level change,
        // so the stake screen is closed.
        if (d.staking) {
            for (ServerPlayer p : new ServerPlayer[] {a, b}) {
                if (p != null) {
                    ModNetwork.sendToPlayer(StakeStatePacket.CLOSED, p);
                }
            }
        }
        ServerPlayer w = winner == null ? null : server.m_6846_().m_11259_(winner);
        // If the winner is offline or there is none, the message shows "?".
        Component winnerName = w != null ? w.m_5446_() : Component.m_237113_("?");

        for (ServerPlayer p : new ServerPlayer[] {a, b}) {
            if (p == null) {
                continue;
            }
            p.m_213846_(Component.m_237110_(reasonKey, winnerName).m_130940_(ChatFormatting.LIGHT_PURPLE));
            p.m_213846_(Component.m_237110_("duel.shadowslave.rating", ratings.rating(p.m_20148_()))
                    .m_130940_(ChatFormatting.GRAY));
            if (winner != null) {
                title(p, Component.m_237115_(p.m_20148_().equals(winner) ? "duel.shadowslave.victory" : "duel.shadowslave.defeat")
                                .m_130940_(p.m_20148_().equals(winner) ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                        Component.m_237119_());
            }
            // Both fighters get this effect for 100 ticks at amplifier 1, whatever the result.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
            if (d.fighting && winner != null && p.m_20148_().equals(winner)) {
                Guide.grant(p, "duel");
                Quests.event(p, "duel_won");
            }
            p.m_6330_(winner != null && p.m_20148_().equals(winner)
                            ? SoundEvents.f_12496_ : SoundEvents.f_12209_.m_203334_(),
                    SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        // Stakes are paid only for a decided fight, never for a draw or an unfought duel.
        if (d.fighting && winner != null) {
            DuelStakes.payOut(server, d, winner);
        }
        // Arena fighters are cleaned up and sent back where they came from.
        if (d.arena && !d.staking) {
            // leaveArena runs before the restore and heal below.
            leaveArena(d, a, b, winner, reasonKey);
        }
        // Every ending, ring or arena, restores and heals both online fighters.
        for (ServerPlayer p : new ServerPlayer[] {a, b}) {
            if (p != null) {
                FairDuel.restore(p);
                FairDuel.heal(p);
            }
        }
    }

    /** Clears harmful effects, fire and freezing from both fighters, queues them to be
     * sent home, and tells the onlookers how it ended. */
    private static void leaveArena(Duel d, @Nullable ServerPlayer a, @Nullable ServerPlayer b,
            @Nullable UUID winner, String reasonKey) {
        for (ServerPlayer p : new ServerPlayer[] {a, b}) {
            if (p != null) {
                // Iterates a copy because removing an effect changes the player's active effects.
                for (MobEffectInstance e : List.copyOf(p.m_21220_())) {
                    if (e.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                        p.m_21195_(e.m_19544_());
                    }
                }
                p.m_20095_();
                p.m_146917_(0);
                // Makes sure the fighter has at least 1 health before they are queued to go home.
                if (p.m_21223_() < 1.0F) {
                    p.m_21153_(1.0F);
                }
                // The teleport happens in the next onServerTick, after that tick's duels have run.
                // Until then onDamage and onDeath protect the player.
                RETURNING.add(p.m_20148_());
            }
        }
        Component w = winner == null ? null : nameOf(d, winner, a, b);
        Component l = winner == null ? null : nameOf(d, d.other(winner), a, b);
        tellSpectators(d, (winner == null ? Component.m_237115_("duel.shadowslave.arena_draw")
                : Component.m_237110_("duel.shadowslave.arena_won", w, l)).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * An offline fighter's name comes from the rating table, or "?" if there is no entry.
     */
    private static Component nameOf(Duel d, UUID id, @Nullable ServerPlayer a, @Nullable ServerPlayer b) {
        ServerPlayer p = id.equals(d.a) ? a : b;
        return p != null ? p.m_5446_()
                : Component.m_237113_(DuelRatings.get(d.level.m_7654_()).entry(id) == null
                        ? "?" : DuelRatings.get(d.level.m_7654_()).entry(id).name());
    }

    // --- Login ----------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A fighter with a saved origin who is no longer in a duel is sent home.
        if (p.getPersistentData().m_128441_(ORIGIN) && !ACTIVE.containsKey(p.m_20148_())) {
            RETURNING.add(p.m_20148_());
        }
    }

    // --- Cleanup --------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout during staking also goes through end rather than cancel, so both fighters get a
        // cooldown.
        Duel d = ACTIVE.get(event.getEntity().m_20148_());
        if (d != null) {
            end(d, d.other(event.getEntity().m_20148_()), "duel.shadowslave.left");
        }
        // Only a challenge made to the leaving player is dropped. One they sent stays pending, and
        // accepting it later reports gone.
        CHALLENGES.remove(event.getEntity().m_20148_());
        PacketGuard.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All in-memory duel state is dropped. Origin tags stored on players survive and are
        // handled at their next login.
        ACTIVE.clear();
        CHALLENGES.clear();
        COOLDOWN.clear();
        RETURNING.clear();
    }

    // --- Helpers --------------------------------------------------------------

    private static void title(ServerPlayer p, Component title, Component sub) {
        // Fade in 0, stay 20 and fade out 5 ticks. The subtitle is sent before the title text.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 20, 5));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    /**
     * The message is red, and the 0 it returns is the command's failure result.
     */
    private static int fail(ServerPlayer p, String key, Object... args) {
        p.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED));
        return 0;
    }

    /** The fighter's aspect, or null if they have none. */
    @Nullable
    private static ResourceLocation aspectOf(ServerPlayer p) {
        // A fighter without an aspect passes null into the aspect win table.
        return SoulDataHelper.get(p)
                .map(SoulData::getAspect)
                .orElse(null);
    }

    private static int rating(MinecraftServer server, UUID id) {
        return DuelRatings.get(server).rating(id);
    }

    // --- Commands -------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /ss duel ... alias for operators; the plain /duel stays for players.
        AdminCommands.register(dispatcher,
                Commands.m_82127_("ss")
                        .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("duel")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> challenge(c.getSource().m_81375_(), EntityArgument.m_91474_(c, "player"))))
                .then(Commands.m_82127_("accept")
                        .executes(c -> accept(c.getSource().m_81375_())))
                .then(Commands.m_82127_("decline")
                        .executes(c -> decline(c.getSource().m_81375_())))
                .then(Commands.m_82127_("forfeit")
                        .executes(c -> forfeit(c.getSource().m_81375_())))),
                Set.of("duel"));

        dispatcher.register(Commands.m_82127_("duel")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> challenge(c.getSource().m_81375_(), EntityArgument.m_91474_(c, "player"))))
                .then(Commands.m_82127_("accept")
                        .executes(c -> accept(c.getSource().m_81375_())))
                .then(Commands.m_82127_("decline")
                        .executes(c -> decline(c.getSource().m_81375_())))
                .then(Commands.m_82127_("forfeit")
                        .executes(c -> forfeit(c.getSource().m_81375_())))
                .then(Commands.m_82127_("top")
                        .executes(c -> {
                            DuelRatings r = DuelRatings.get(c.getSource().m_81377_());
                            c.getSource().m_288197_(() -> Component.m_237115_("duel.shadowslave.top")
                                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                            int i = 1;
                            // Lists up to ten entries. rank copies the counter into an effectively
                            // final variable so that the lambda can capture it.
                            for (DuelRatings.Entry e : r.top(10)) {
                                int rank = i++;
                                c.getSource().m_288197_(() -> Component.m_237110_("duel.shadowslave.top_line",
                                        rank, e.name(), e.rating(), e.wins(), e.losses()), false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("aspects")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            DuelRatings r = DuelRatings.get(c.getSource().m_81377_());
                            c.getSource().m_288197_(() -> Component.m_237115_("duel.shadowslave.aspects")
                                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                            for (Map.Entry<String, int[]> e : r.aspectTable()) {
                                int w = e.getValue()[0];
                                int l = e.getValue()[1];
                                // For example, 7 wins and 3 losses give 70%. Math.max keeps a row
                                // with no games from dividing by zero.
                                int pct = Math.round(100.0F * w / Math.max(1, w + l));
                                ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
                                Component name = id == null ? Component.m_237113_(e.getKey())
                                        : Component.m_237115_(Aspects.translationKey(id));
                                // A row is red only when there are at least 10 games and a win
                                // rate above 60%.
                                ChatFormatting colour = (w + l) >= 10 && pct > 60
                                        ? ChatFormatting.RED : ChatFormatting.GRAY;
                                c.getSource().m_288197_(() -> Component.m_237110_(
                                        "duel.shadowslave.aspects_line", name, w, l, pct).m_130940_(colour), false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("rating")
                        .executes(c -> showRating(c.getSource(), c.getSource().m_81375_()))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(c -> showRating(c.getSource(), EntityArgument.m_91474_(c, "target"))))));
    }

    private static int showRating(CommandSourceStack src, ServerPlayer p) {
        // A player with no entry is shown the defaults 1000, 0 and 0. Nothing is written to the
        // table.
        DuelRatings.Entry e = DuelRatings.get(src.m_81377_()).entry(p.m_20148_());
        src.m_288197_(() -> Component.m_237110_("duel.shadowslave.rating_of", p.m_5446_(),
                e == null ? 1000 : e.rating(), e == null ? 0 : e.wins(), e == null ? 0 : e.losses()), false);
        return 1;
    }
}
