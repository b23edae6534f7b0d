package com.talnolix.worldboss;

import com.talnolix.aspect.Allies;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.util.PartyScaling;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The world boss. Every few in-game days, at dusk, a boss appears near a random
 * awakened player and stays for 10 000 ticks (~8 real minutes). Everyone who
 * contributed to the kill, or stood nearby, gets soul shards and coins.
 *
 * <p>The boss departs on its own clock if no one kills it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldBoss {

    /** Which boss answers the call; the order of the constants is the rotation order. */
    public enum Kind {
        TYRANT("eclipse_tyrant", "worldboss.shadowslave.arrives", "worldboss.shadowslave.slain",
                "shadowslave_tyrant_slain", "world_boss"),
        HERALD("frenzy_herald", "worldboss.shadowslave.herald_arrives", "worldboss.shadowslave.herald_slain",
                "shadowslave_herald_slain", "frenzy_herald"),
        VERMILION("vermilion_emperor", "worldboss.shadowslave.vermilion_emperor_arrives",
                "worldboss.shadowslave.vermilion_emperor_slain", "shadowslave_vermilion_emperor_slain",
                "vermilion_emperor"),
        ARGENT("argent_emperor", "worldboss.shadowslave.argent_emperor_arrives",
                "worldboss.shadowslave.argent_emperor_slain", "shadowslave_argent_emperor_slain",
                "argent_emperor");

        private final String key;
        private final String arrivesKey;
        private final String slainKey;
        private final String firstKillTag;
        private final String guideStep;

        Kind(String key, String arrivesKey, String slainKey, String firstKillTag, String guideStep) {
            this.key = key;
            this.arrivesKey = arrivesKey;
            this.slainKey = slainKey;
            this.firstKillTag = firstKillTag;
            this.guideStep = guideStep;
        }

        String key() { return key; }
        net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.monster.Monster> type() {
            return this == TYRANT ? ModEntities.ECLIPSE_TYRANT.get()
                    : this == HERALD ? ModEntities.FRENZY_HERALD.get()
                    : this == VERMILION ? ModEntities.VERMILION_EMPEROR.get()
                    : ModEntities.ARGENT_EMPEROR.get();
        }
        String arrivesKey() { return arrivesKey; }
        String slainKey() { return slainKey; }
        String firstKillTag() { return firstKillTag; }
        /** The kill memory this boss rewards. */
        net.minecraft.resources.ResourceLocation memory() {
            return this == TYRANT ? Memories.ECLIPSE_FANG
                    : this == HERALD ? Memories.HERALD_TALON
                    : this == VERMILION ? Memories.VERMILION_BRAND : Memories.ARGENT_CRESCENT;
        }
        String guideStep() { return guideStep; }

        /** Which kind this boss is; anything unrecognised counts as the Tyrant. */
        static Kind of(net.minecraft.world.entity.monster.Monster boss) {
            if (boss instanceof com.talnolix.entity.FrenzyHeraldBoss) return HERALD;
            if (boss instanceof com.talnolix.entity.VermilionEmperor) return VERMILION;
            if (boss instanceof com.talnolix.entity.ArgentEmperor) return ARGENT;
            return TYRANT;
        }
    }

    /** Dusk window, in day ticks. */
    private static final int DUSK_FROM = 13000;
    private static final int DUSK_TO = 14500;
    /** How long a summoned boss stays before departing, in ticks. */
    private static final int STAY_TICKS = 10000;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once every 100 server ticks, at the end of the tick, to keep the check cheap.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) return;
        if (!SoulConfig.WORLD_BOSS.get()) return;
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld.m_46791_() == net.minecraft.world.Difficulty.PEACEFUL) return;
        if (overworld.m_6907_().isEmpty()) return;

        Data data = data(event.getServer());
        // A day has 24000 ticks: day time 30500 is day 1 at tick 6500.
        long day = overworld.m_46468_() / 24000L;
        int time = (int) (overworld.m_46468_() % 24000L);

        if (data.nextDay == 0L) { // first run, don't summon the day the world is created
            data.nextDay = nextMultiple(day, SoulConfig.WORLD_BOSS_DAYS.get());
            data.m_77762_();
        }
        // Only a day past nextDay resets the schedule; on nextDay itself the dusk window is still
        // checked, so a server started late that evening can still summon.
        if (day > data.nextDay) { // missed window (server off) — wait the next cycle
            data.nextDay = nextMultiple(day, SoulConfig.WORLD_BOSS_DAYS.get());
            data.m_77762_();
        }

        // Warn before dusk so a player can head out, then summon once dusk actually falls.
        int warn = SoulConfig.WORLD_BOSS_WARNING.get() * 20;
        // The warning window ends exactly at DUSK_FROM, so it never overlaps the summon window.
        // warnedDay keeps it to one broadcast per day even though this check runs every 100 ticks.
        if (warn > 0 && day == data.nextDay && time >= DUSK_FROM - warn && time < DUSK_FROM
                && data.warnedDay != day && find(overworld, data) == null) {
            data.warnedDay = day;
            data.m_77762_();
            // Arrival is projected in game time: the current tick plus the day ticks left until
            // dusk.
            long arrives = overworld.m_46467_() + (DUSK_FROM - time);
            for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
                Notices.bossSoon(p, next(data).type(), arrives);
            }
        }
        // The summon window is 1500 day ticks, checked every 100 ticks, so a failed summon gets
        // about 15 more tries before the day is lost.
        if (day != data.nextDay || time < DUSK_FROM || time >= DUSK_TO) return;
        if (find(overworld, data) != null) return;

        Kind kind = next(data); // the turn decides who answers the call
        if (summon(overworld, null, kind) != null) {
            // Only a successful summon advances the rotation; a failed one retries while the window lasts.
            data.nextDay = day + SoulConfig.WORLD_BOSS_DAYS.get();
            data.spawned++;
            data.m_77762_();
        }
    }

    /** Rotates through the kinds by spawn count; the emperors join only when enabled. */
    private static Kind next(Data data) {
        java.util.List<Kind> order = SoulConfig.WORLD_BOSS_EMPERORS.get()
                ? java.util.List.of(Kind.values())
                : java.util.List.of(Kind.TYRANT, Kind.HERALD);
        // floorMod keeps the index in range even if spawned has gone negative. Switching the
        // emperors on or off reshuffles whose turn it is, because the same count is taken modulo 2
        // or 4.
        return order.get(Math.floorMod(data.spawned, order.size()));
    }

    /**
     * Rounds up to the next multiple of every strictly after day, never below every: day 0 with
     * every 3 gives 3, day 7 gives 9, day 9 gives 12. A zero interval from config would divide by
     * zero here.
     */
    private static long nextMultiple(long day, int every) {
        long n = (day / every + 1) * every;
        return Math.max(every, n);
    }

    /**
     * Summon a boss near {@code near}, or near a random eligible player if none is given.
     * Shared by the dusk timer and the admin command so both behave the same.
     */
    @Nullable
    public static Monster summon(ServerLevel level, @Nullable ServerPlayer near, Kind kind) {
        RandomSource random = level.m_213780_();
        if (near == null) {
            // Only stand it in front of someone of at least Sleeper rank — an
            // Unawakened walking in dusk must not be ambushed by a boss at their heels.
            List<ServerPlayer> players = level.m_8795_(p -> !p.m_5833_() && !p.m_7500_());
            // If every player is a spectator or in creative, fall back to all of them; the rank
            // filter below still applies.
            if (players.isEmpty()) players = level.m_6907_();
            List<ServerPlayer> pool = players.stream()
                    .filter(p -> SoulDataHelper.get(p).map(d -> d.getRank().atLeast(Rank.SLEEPER)).orElse(false))
                    .toList();
            // No player of Sleeper rank or above means no boss; the timer retries on its next
            // check.
            if (pool.isEmpty()) return null;
            near = pool.get(random.m_188503_(pool.size()));
        }
        Monster boss = kind.type().m_20615_(level);
        // Only WorldBossEntity types carry the party scaling and the departure clock, so any other
        // type is refused.
        if (!(boss instanceof WorldBossEntity wb)) return null;

        // Somewhere in the open around the target, not inside them.
        net.minecraft.core.BlockPos at = null;
        // Up to 16 tries at a ring 24 to 40 blocks from the target. A spot must be in a loaded
        // chunk, have no fluid underfoot and leave room for the boss's bounding box.
        for (int i = 0; i < 16 && at == null; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double distance = 24.0 + random.m_188500_() * 16.0;
            int x = (int) Math.floor(near.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(near.m_20189_() + Math.sin(angle) * distance);
            if (!level.m_46805_(new net.minecraft.core.BlockPos(x, 0, z))) continue; // chunk not loaded
            int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
            if (level.m_6425_(pos.m_7495_()).m_76178_() // no fluid underfoot
                    && level.m_45772_(boss.m_6095_().m_20585_(x + 0.5, y, z + 0.5))) {
                at = pos;
            }
        }
        // The fallback is placed at the target's own height, 8 blocks away on x and z, with no
        // checks at all.
        if (at == null) at = near.m_20183_().m_7918_(8, 0, 8); // no open spot found — fall back beside the target
        boss.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, random.m_188501_() * 360.0f, 0.0f);
        // find() picks the live boss by this tag, so leaving it out would let the timer summon
        // another.
        boss.m_20049_("shadowslave.world_boss");          // marks it as the world boss
        boss.m_20049_("shadowslave.nightmare_boss");      // counts as a nightmare boss
        boss.m_20049_("shadowslave.track_contributors");  // record who damages it, for kill credit

        // Scale it to the players standing near the target when it appears.
        ServerPlayer target = near;
        // The count includes the target, but Math.max still guards against a zero scale.
        int party = level.m_8795_(p -> p.m_20280_(target) < 96.0 * 96.0 && !p.m_5833_()).size();
        wb.scaleForParty(Math.max(1, party));

        // The departure tick is fixed when the boss is summoned; bossHere sends the same deadline
        // to every player.
        wb.setDepartAt(level.m_46467_() + STAY_TICKS);
        boss.m_6710_(target);
        level.m_7967_(boss);

        // The world sees it, and every player on the server is told where.
        net.minecraft.core.BlockPos where = at;
        String name = target.m_36316_().getName();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237110_(kind.arrivesKey(), name, where.m_123341_(), where.m_123343_())
                    .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));
            // Every player gets the chat line, but the sound plays only for players in the boss's
            // own level.
            if (p.m_9236_() == level) {
                p.m_6330_(net.minecraft.sounds.SoundEvents.f_11894_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.6f);
            }
            Notices.bossHere(p, boss.m_6095_(), name, where.m_123341_(), where.m_123343_(), level.m_46467_() + STAY_TICKS);
        }
        return boss;
    }

    /** The live world boss, if one is already abroad. */
    @Nullable
    private static Monster find(ServerLevel level, Data data) {
        for (net.minecraft.world.entity.Entity e : level.m_8583_()) {
            // Needs all three: the WorldBossEntity type, alive, and the world boss tag. A boss
            // spawned any other way does not block the timer.
            if (e instanceof Monster m && e instanceof WorldBossEntity && m.m_6084_()
                    && m.m_19880_().contains("shadowslave.world_boss")) {
                return m;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Lantern hosts and haunts get no world boss reward.
        if (event.getEntity() instanceof com.talnolix.entity.LanternHost
                || event.getEntity() instanceof com.talnolix.entity.HauntBoss) return;
        // Both casts have to hold, and the kill must be on the server side, before any reward is
        // handed out.
        if (!(event.getEntity() instanceof WorldBossEntity) || !(event.getEntity() instanceof Monster boss)
                || !(boss.m_9236_() instanceof ServerLevel level)) return;
        Kind kind = Kind.of(boss);
        if (boss instanceof com.talnolix.entity.FrenzyHeraldBoss fh) fh.dismissHounds(level);
        // Credit goes to everyone who contributed to the fight, plus everyone alive nearby.
        java.util.Set<java.util.UUID> credited = new java.util.HashSet<>(PartyScaling.contributors(boss));
        // Those nearby must be alive and within 48 blocks; contributors get credit at any
        // distance.
        List<ServerPlayer> present = level.m_8795_(p -> p.m_20280_(boss) < 48.0 * 48.0 && p.m_6084_());
        for (ServerPlayer p : present) credited.add(p.m_20148_());
        for (java.util.UUID id : credited) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            // Credit is kept by UUID, so a contributor who has logged out since is skipped, not
            // paid later.
            if (p == null) continue; // offline players forfeit
            give(p, new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), 2));
            give(p, new ItemStack(ModItems.AWAKENED_SOUL_SHARD.get(), 4));
            Wallet.add(p, Currency.COINS, SoulConfig.ECON_WORLD_BOSS_COINS.get());
            String firstKey = kind.firstKillTag();
            // Each kind keeps its own first-kill flag in the player's persistent data. It is set
            // straight after reading, so only this kill counts as the first.
            boolean first = !p.getPersistentData().m_128471_(firstKey);
            p.getPersistentData().m_128379_(firstKey, true);
            // The first kill always grants the memory; later kills grant it a quarter of the time.
            if (first || p.m_217043_().m_188501_() < 0.25f) Memories.grant(p, kind.memory(), true);
            // Only the two emperors give ichor, and only on a player's first kill of that emperor.
            if (first && (kind == Kind.VERMILION || kind == Kind.ARGENT)) {
                give(p, new ItemStack(com.talnolix.registry.ModItems.ICHOR.get()));
            }
            p.m_213846_(Component.m_237115_(kind.slainKey()).m_130940_(net.minecraft.ChatFormatting.GOLD));
            com.talnolix.util.Guide.grant(p, kind.guideStep());
            com.talnolix.quest.Quests.event(p, "world_boss");
            p.m_6330_(net.minecraft.sounds.SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // The player who landed the kill, or the owner of the ally that did, is offered the boss's aspect.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (killer == null && event.getSource().m_7639_() != null) {
            UUID owner = Allies.allyOf(event.getSource().m_7639_());
            if (owner != null) killer = level.m_7654_().m_6846_().m_11259_(owner);
        }
        if (killer != null) BossAspectOffer.offer(killer, BossAspectOffer.aspectOf(kind));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !SoulConfig.WORLD_BOSS.get()) return;
        ServerLevel overworld = sp.f_8924_.m_129783_();
        Data d = data(sp.f_8924_);
        Monster boss = find(overworld, d);
        if (boss instanceof WorldBossEntity wb) {
            // The world boss is abroad — say so to whoever just logged in.
            Notices.bossHere(sp, boss.m_6095_(), null, boss.m_146903_(), boss.m_146907_(), wb.getDepartAt());
        } else {
            // Not abroad yet, but the countdown is running — and there is no chat line
            // to catch up with, so say what is coming.
            long day = overworld.m_46468_() / 24000L;
            int time = (int) (overworld.m_46468_() % 24000L);
            // Repeats the warning only if one was already sent today and dusk has not yet come, so
            // a late joiner gets the same countdown.
            if (d.warnedDay == day && day == d.nextDay && time < DUSK_FROM) {
                Notices.bossSoon(sp, next(d).type(), overworld.m_46467_() + (DUSK_FROM - time));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any aspect offer still pending for the player who left.
        BossAspectOffer.forget(event.getEntity().m_20148_());
    }

    private static void give(Player p, ItemStack stack) {
        // Items that do not fit in the inventory are dropped at the player's feet.
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
    }

    // ---- /ss worldboss ----
    // Admin commands: spawn a boss on demand, or check the timer's status.

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher) {
        // Needs permission level 2. A bare "spawn" summons the Tyrant, and every spawn ignores the
        // rotation and the spawn count.
        AdminCommands.register(dispatcher, net.minecraft.commands.Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(net.minecraft.commands.Commands.m_82127_("worldboss")
                        .then(net.minecraft.commands.Commands.m_82127_("spawn")
                                .executes(ctx -> {
                                    // Fails with an exception if the command comes from a
                                    // non-player source.
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    return summon(sp.m_284548_(), sp, Kind.TYRANT) == null ? 0 : 1;
                                })
                                .then(net.minecraft.commands.Commands.m_82127_("tyrant")
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            return summon(sp.m_284548_(), sp, Kind.TYRANT) == null ? 0 : 1;
                                        }))
                                .then(net.minecraft.commands.Commands.m_82127_("herald")
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            return summon(sp.m_284548_(), sp, Kind.HERALD) == null ? 0 : 1;
                                        }))
                                .then(net.minecraft.commands.Commands.m_82127_("vermilion")
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            return summon(sp.m_284548_(), sp, Kind.VERMILION) == null ? 0 : 1;
                                        }))
                                .then(net.minecraft.commands.Commands.m_82127_("argent")
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            return summon(sp.m_284548_(), sp, Kind.ARGENT) == null ? 0 : 1;
                                        })))
                        .then(net.minecraft.commands.Commands.m_82127_("status")
                                .executes(ctx -> {
                                    net.minecraft.server.MinecraftServer server = ctx.getSource().m_81377_();
                                    Data data = data(server);
                                    long day = server.m_129783_().m_46468_() / 24000L;
                                    // The status line reports the live boss as its packed block
                                    // position, or "-" when there is none.
                                    Monster t = find(server.m_129783_(), data);
                                    Kind next = next(data);
                                    ctx.getSource().m_288197_(() -> Component.m_237110_(
                                            "commands.shadowslave.worldboss.status",
                                            day, data.nextDay, t == null ? "-" : t.m_20183_().m_123344_(),
                                            Component.m_237115_("entity.shadowslave." + next.key())), false);
                                    return 1;
                                }))));
    }

    private static Data data(net.minecraft.server.MinecraftServer server) {
        // Stored once, in the overworld's data storage, so the schedule is shared by the whole
        // server.
        return server.m_129783_().m_8895_()
                .m_164861_(Data::load, Data::new, "shadowslave_world_boss");
    }

    private static class Data extends SavedData {
        /**
         * Zero means no schedule yet; the first tick then sets a date, so a boss is never summoned
         * on day zero.
         */
        long nextDay = 0L;
        /** Bosses summoned so far; drives the rotation. */
        int spawned = 0;
        /** Day a warning has been broadcast for. */
        long warnedDay = -1L;

        static Data load(CompoundTag tag) {
            Data d = new Data();
            d.nextDay = tag.m_128454_("next_day");
            d.spawned = tag.m_128451_("spawned");
            // A missing warned_day reads as -1, which never equals a real day, so no warning
            // counts as sent.
            d.warnedDay = tag.m_128441_("warned_day") ? tag.m_128454_("warned_day") : -1L;
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("next_day", nextDay);
            tag.m_128405_("spawned", spawned);
            tag.m_128356_("warned_day", warnedDay);
            return tag;
        }
    }

    private WorldBoss() {}
}
