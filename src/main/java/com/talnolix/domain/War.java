/*
 * Runs seasonal wars between domains, keeping all season state in a "war" compound inside the
 * shared domain save data and marking that data dirty after each change. Points reach per-side and
 * per-player totals through score, which is fed by creature kills in the Godgrave and by an admin
 * command. A player's side comes from domain membership or from a mercenary sign-on. A
 * once-a-second server tick advances the clock, pauses it during the truce, updates one shared
 * boss bar, ends the season when time runs out and may start the next one. Ending a season turns
 * contributions into pending chest entries and titles, which deliver hands out at the end, on
 * login and every ten seconds.
 */
package com.talnolix.domain;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.gathering.Gathering;
import com.talnolix.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * War seasons between domains. A season lasts a fixed number of in-game
 * days. Members of a domain score for their own domain; players without one
 * can sign on as mercenaries for a domain. When the season ends the side
 * with the highest score wins (a tie means no winner), everyone who scored
 * gets a chest, and the winners also get a title.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class War {

    /**
     * One boss bar shared by all players for the running season. It is created on the first active
     * tick, cleared when a season ends, and set back to null on the next tick that finds no active
     * season.
     */
    private static ServerBossEvent bar;

    private War() {}

    // ===== state ===========================================================

    public static CompoundTag war(MinecraftServer server) {
        CompoundTag e = Domains.Data.get(server).extra;
        // The "war" compound is created and stored on first use, so every caller gets a tag
        // already attached to the save data and edits made on it persist.
        if (!e.m_128441_("war")) e.m_128365_("war", new CompoundTag());
        return e.m_128469_("war");
    }

    /**
     * Must follow every change to the war compound, or the edit may not be saved.
     */
    static void dirty(MinecraftServer server) { Domains.Data.get(server).m_77762_(); }

    public static boolean active(MinecraftServer server) {
        return war(server).m_128471_("active");
    }

    /** While the Gathering's truce holds, no points are scored and the
     *  season clock stands still. */
    public static boolean truce(MinecraftServer server) { return Gathering.truce(server); }

    /**
     * Game time in ticks of the server's main level. All season timestamps use this clock, at
     * 24000 ticks per in-game day.
     */
    static long now(MinecraftServer server) { return server.m_129783_().m_46467_(); }

    /** Who is in this war, on my side. "" if I sit it out. */
    public static String side(ServerPlayer sp) {
        String d = Domains.of(sp);
        if (!d.isEmpty()) return d;                      // natives fight for their house
        // Mercenary sides are read only while a season is active. The mercs map is keyed by UUID
        // string, and a missing key reads as "", so a player who has not signed on sits out.
        return active(sp.f_8924_)
                ? war(sp.f_8924_).m_128469_("mercs").m_128461_(sp.m_20149_()) : "";
    }

    public static Map<String, Integer> scores(MinecraftServer server) {
        // Insertion order fixes the order of sides in the boss bar, in the report and for the tie
        // check in end, with sword first and song second.
        Map<String, Integer> m = new LinkedHashMap<>();
        CompoundTag s = war(server).m_128469_("scores");
        // the two royal domains always appear; founded domains join them
        m.put("sword", s.m_128451_("sword"));
        m.put("song",  s.m_128451_("song"));
        // A founded domain with no points yet reads as 0, so every side is listed even before
        // anyone scores.
        for (String id : Domains.Data.get(server).founded.keySet()) {
            m.put(id, s.m_128451_(id));
        }
        return m;
    }

    // ===== scoring =========================================================

    /** Add points to the player's side. Does nothing if there is no war,
     *  the player has no side, or the truce is on. */
    public static void score(ServerPlayer sp, int n) {
        MinecraftServer server = sp.f_8924_;
        // The n <= 0 check keeps scores from falling: a zero or negative amount is dropped
        // silently.
        if (!active(server) || n <= 0 || truce(server)) {
            return;
        }
        String side = side(sp);                        // "" = sitting out
        if (side.isEmpty()) {
            return;
        }
        // Each nested compound is put back after it is edited, so that an empty one created for a
        // side or player scoring for the first time is stored rather than lost.
        CompoundTag w = war(server);
        CompoundTag s = w.m_128469_("scores");
        s.m_128405_(side, s.m_128451_(side) + n);
        w.m_128365_("scores", s);
        // personal contribution, for the chest
        CompoundTag c = w.m_128469_("contrib");
        Domains.story(sp, "war_fought");
        // The record keeps the side of the player's latest scoring, and end judges the win by that
        // side, so a player whose side changed during the season is judged by the last one.
        CompoundTag me = c.m_128469_(sp.m_20149_());
        me.m_128359_("side", side);
        me.m_128405_("score", me.m_128451_("score") + n);
        c.m_128365_(sp.m_20149_(), me);
        w.m_128365_("contrib", c);
        dirty(server);
    }

    /** How much you personally fought, this season. */
    public static int contribution(ServerPlayer sp) {
        // Reads 0 for a player who has not scored this season, because missing keys read as empty
        // or zero.
        return war(sp.f_8924_).m_128469_("contrib").m_128469_(sp.m_20149_()).m_128451_("score");
    }

    // ===== the season ======================================================

    /** Begin a new season. Returns false if one is already running. */
    public static boolean start(MinecraftServer server, int days) {
        CompoundTag w = war(server);
        // Refusing here keeps a running season's scores and contributions from being wiped by the
        // fresh compound built below.
        if (w.m_128471_("active")) {
            return false;
        }
        // A missing number reads as 0, so the first season is number 1 and later seasons count on
        // from the stored value.
        int n = w.m_128451_("number") + 1;
        // fresh season; undelivered chests and earned titles carry over
        CompoundTag fresh = new CompoundTag();
        fresh.m_128379_("active", true);
        fresh.m_128405_("number", n);
        fresh.m_128356_("startedAt", now(server));
        // The multiplication is done in long to avoid int overflow. Three days started at tick
        // 1000 end at 1000 + 72000 = 73000.
        fresh.m_128356_("endsAt", now(server) + days * 24000L);
        // Only these two entries survive into the new season; scores, contributions, mercs and the
        // winner are left behind. The pending list is read as a list of compound tags.
        fresh.m_128365_("pending", w.m_128437_("pending", 10));
        fresh.m_128365_("titles",  w.m_128469_("titles"));
        // Replacing the whole compound, rather than editing it, is what resets the season.
        Domains.Data.get(server).extra.m_128365_("war", fresh);
        dirty(server);

        Component msg =
                Component.m_237110_("war.shadowslave.season_start", n, days)
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        // The announcement reaches only the players who are online at that moment.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: war season {} began for {} days", n, days);
        WarFront.seasonStarted(server);
        return true;
    }

    /** End the season: score the factions, record contributions forward
     *  for delivery to the players.
     *  @return the winner's domain id, or "" if nobody won, or null if no war is
     *  active. */
    @Nullable
    public static String end(MinecraftServer server) {
        CompoundTag w = war(server);
        if (!w.m_128471_("active")) {
            return null;
        }

        // The highest score wins in map order. A later side that only equals the top marks a tie,
        // but a later side that beats it clears the tie. With sword 5, song 5 and a founded domain
        // at 7, the tie set by song is cleared and the founded domain wins with 7. If every score
        // is 0, nothing beats top, so the winner stays "".
        Map<String, Integer> s = scores(server);
        String winner = "";
        int top = 0;
        boolean tie = false;
        for (Map.Entry<String, Integer> e : s.entrySet()) {
            if (e.getValue() > top) {
                top = e.getValue();
                winner = e.getKey();
                tie = false;
            } else if (e.getValue() == top && top > 0) {
                tie = true;
            }
        }
        if (tie) {
            winner = "";
        }

        // Scores and contributions stay in the compound after the season ends; only the next start
        // replaces them.
        w.m_128379_("active", false);
        w.m_128359_("winner", winner);

        // pending deliveries and titles; chests go to whoever is online now,
        // the rest on login or on a later tick
        ListTag pending = w.m_128437_("pending", 10);
        // Pending entries from earlier seasons stay in the list, so a player who was offline for
        // several seasons collects one chest per season.
        CompoundTag titles = w.m_128469_("titles");
        CompoundTag contrib = w.m_128469_("contrib");
        for (String who : contrib.m_128431_()) {
            CompoundTag me = contrib.m_128469_(who);
            // A player whose contribution is zero earns no chest and no title.
            if (me.m_128451_("score") <= 0) {
                continue;
            }
            // When there is no winner, every stored side differs from "", so all contributors get
            // the smaller chest and nobody gets a title.
            boolean won = me.m_128461_("side").equals(winner);
            CompoundTag p = new CompoundTag();
            p.m_128359_("who", who);
            p.m_128379_("won", won);
            p.m_128405_("season", w.m_128451_("number"));
            pending.add(p);
            if (won) {
                // Titles are a per-player list of string tags keyed by UUID. A repeat win appends
                // a new title id rather than replacing the old one.
                ListTag mine = titles.m_128437_(who, 8);
                mine.add(StringTag.m_129297_("victor_" + w.m_128451_("number")));
                titles.m_128365_(who, mine);
            }
        }
        w.m_128365_("pending", pending);
        w.m_128365_("titles", titles);
        dirty(server);

        Component msg = winner.isEmpty()
                ? Component.m_237110_("war.shadowslave.season_end_none", w.m_128451_("number"))
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.m_237110_("war.shadowslave.season_end",
                        w.m_128451_("number"), Domains.name(server, winner), top)
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(msg);
        }
        if (bar != null) {
            bar.m_7706_();
        }

        WarFront.seasonEnded(server);
        // Delivering at once pays the players who are online now. The rest wait in pending until
        // they log in or the tick retry runs.
        deliver(server);
        TalnoLix.LOGGER.info("Shadow Slave: war season {} ended, won by {}",
                w.m_128451_("number"), winner.isEmpty() ? "nobody" : winner);
        return winner;
    }

    /** Hand out the prizes earned in past seasons to whoever is online
     *  and fought for them. */
    static void deliver(MinecraftServer server) {
        CompoundTag w = war(server);
        ListTag pending = w.m_128437_("pending", 10);
        boolean changed = false;
        // Walking backward lets entries be removed without shifting the ones not yet visited.
        for (int i = pending.size() - 1; i >= 0; i--) {
            CompoundTag p = pending.m_128728_(i);
            // Entries whose player is offline are skipped and kept for a later try.
            ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(p.m_128461_("who")));
            if (sp != null) {
                boolean won = p.m_128471_("won");
                Wallet.add(sp, Currency.COINS, won ? 3000L : 800L);
                Wallet.give(sp, new ItemStack(ModItems.CORRUPTED_SOUL_SHARD.get(), won ? 6 : 2));
                if (won) {
                    Wallet.give(sp, new ItemStack(ModItems.CORRUPTED_SOUL_CRYSTAL.get(), 1));
                }
                WarGear.chestExtras(sp, won);
                Domains.story(sp, "war_season");
                sp.m_213846_(Component
                        .m_237110_(won ? "war.shadowslave.chest_won" : "war.shadowslave.chest", p.m_128451_("season"))
                        .m_130940_(ChatFormatting.GOLD));
                // winners also gain reputation
                if (won) {
                    Domains.addRep(sp, 100);
                }
                // An entry is removed only after its payout, so it pays once per pass.
                pending.remove(i);
                changed = true;
            }
        }
        // Nothing is written or marked dirty when no online player was owed a chest.
        if (changed) {
            w.m_128365_("pending", pending);
            dirty(server);
        }
    }

    /** Title ids a player has won, e.g. "victor_3". */
    public static List<String> titles(ServerPlayer sp) {
        List<String> out = new ArrayList<>();
        // Reads the player's list of string tags; a player with no titles gets an empty list.
        for (Tag t : war(sp.f_8924_).m_128469_("titles").m_128437_(sp.m_20149_(), 8)) {
            out.add(t.m_7916_());
        }
        return out;
    }

    /** Hire yourself out to a domain for the running season. Only for
     *  players without a domain, and only once per season. */
    public static int signOn(ServerPlayer sp, String domain) {
        MinecraftServer server = sp.f_8924_;
        if (!active(server)) {
            return Domains.fail(sp, "war.shadowslave.no_season");
        }
        if (!Domains.of(sp).isEmpty()) {
            return Domains.fail(sp, "war.shadowslave.merc_pledged");
        }
        if (!Domains.exists(server, domain)) {
            return Domains.fail(sp, "domain.shadowslave.no_such");
        }
        CompoundTag m = war(server).m_128469_("mercs");
        // A stored non-empty domain means this player already signed on this season. start drops
        // the mercs map, so players can sign on again next season.
        if (!m.m_128461_(sp.m_20149_()).isEmpty()) {
            return Domains.fail(sp, "war.shadowslave.merc_already");
        }
        // The domain id is stored exactly as typed, once it has passed the existence check, and
        // side returns it unchanged for scoring.
        m.m_128359_(sp.m_20149_(), domain);
        war(server).m_128365_("mercs", m);
        dirty(server);
        sp.m_213846_(Component.m_237110_("war.shadowslave.merc_signed", Domains.name(server, domain))
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    // ===== scoring events ==================================================

    /** True if this player is in the Godgrave right now. */
    public static boolean inGodgrave(ServerPlayer sp) {
        return Regions.of(sp) == Regions.GODGRAVE;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a mob killed by a server player during an active season is considered. score
        // repeats the season check and adds the truce check.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp)
                || !(event.getEntity() instanceof Mob m) || !active(sp.f_8924_)) {
            return;
        }
        // Mobs without a creature definition give no points, even in the Godgrave.
        if (inGodgrave(sp) && Creatures.def(m) != null) {
            score(sp, 1);   // one point per creature killed in the Godgrave
        }
    }

    // ===== clock + HUD =====================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Server tick count. The offset 13 lines up the once-a-second, ten-second and one-minute
        // jobs on the same ticks.
        int t = server.m_129921_();
        // Runs on one tick in twenty, about once per second at the standard 20 ticks per second.
        if (t % 20 != 13) {
            return;
        }                // nothing here is worth doing every tick
        CompoundTag w = war(server);

        // retry chests for players who were offline when the season ended
        if (t % 200 == 13 && !w.m_128437_("pending", 10).isEmpty()) {
            // Runs every 200 ticks, about every ten seconds, and only when chests are waiting.
            deliver(server);
        }

        // With no season running, the bar is taken off screens and dropped, so the next season
        // starts with a fresh bar.
        if (!w.m_128471_("active")) {
            if (bar != null) {
                bar.m_7706_();
                bar = null;
            }
            // Auto-start is checked once every 1200 ticks, about once a minute, and only when the
            // config allows it.
            if (SoulConfig.WAR_AUTO.get() && t % 1200 == 13) {
                autoStart(server);
            }
            return;
        }

        // during a truce the season clock stands still: both ends move forward
        // by the second that just passed
        boolean truce = truce(server);
        if (truce) {
            // Game time also advances 20 ticks in that second, so shifting both ends by 20 keeps
            // the season length and the time left unchanged while the truce holds.
            w.m_128356_("endsAt", w.m_128454_("endsAt") + 20);
            w.m_128356_("startedAt", w.m_128454_("startedAt") + 20);
            dirty(server);
        }
        // When left reaches zero or below, the season ends on this tick and the bar is not
        // updated.
        long left = w.m_128454_("endsAt") - now(server);
        if (left <= 0) {
            end(server);
            return;
        }

        if (bar == null) {
            bar = new ServerBossEvent(Component.m_237119_(),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        }
        // Time left is shown as whole days, then hours of the day at 1000 ticks per hour. With
        // left at 50000, that gives 2 days and (50000 % 24000) / 1000 = 2 hours.
        MutableComponent title = truce
                ? Component.m_237110_("war.shadowslave.bar_truce", w.m_128451_("number"))
                : Component.m_237110_("war.shadowslave.bar",
                        w.m_128451_("number"), left / 24000, (left % 24000) / 1000);
        bar.m_6451_(truce ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.RED);
        for (Map.Entry<String, Integer> e : scores(server).entrySet()) {
            title.m_7220_(Component.m_237113_("  "))
                    .m_7220_(Domains.name(server, e.getKey()))
                    .m_130946_(": " + e.getValue());
        }
        bar.m_6456_(title);
        // The season length is at least 1 so the division cannot be by zero, and progress is
        // clamped to the range 0 to 1. With 36000 ticks left out of 72000, the bar shows half
        // full.
        long len = Math.max(1, w.m_128454_("endsAt") - w.m_128454_("startedAt"));
        bar.m_142711_(Math.max(0, Math.min(1, (float) left / len)));
        // Visibility is recomputed every second. Players with a side, or standing in the Godgrave,
        // are added to the bar; everyone else is removed.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!side(p).isEmpty() || inGodgrave(p)) {
                bar.m_6543_(p);
            } else {
                bar.m_6539_(p);
            }
        }
    }

    /** A new season begins when one is due. The first one begins at once;
     *  after that, when the last has been over for seven days. */
    static void autoStart(MinecraftServer server) {
        CompoundTag w = war(server);
        // endsAt still holds the last season's end time, because end leaves it in place, and
        // number 0 means no season has ever run. 168000 ticks is seven days of 24000, so a season
        // that ended at tick 100000 allows the next one from tick 268000.
        long endedAt = w.m_128454_("endsAt");
        if (w.m_128451_("number") == 0
                || now(server) - endedAt >= 168000L) {
            start(server, SoulConfig.WAR_DAYS.get());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Delivery on login pays every online player who is owed a chest, not only the one
        // joining.
        if (event.getEntity() instanceof ServerPlayer sp
                && !war(sp.f_8924_).m_128437_("pending", 10).isEmpty()) {
            deliver(sp.f_8924_);
        }
    }

    // ===== reporting =======================================================

    static List<Component> report(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        List<Component> out = new ArrayList<>();
        CompoundTag w = war(server);
        if (!w.m_128471_("active")) {
            out.add(Component
                    .m_237110_("war.shadowslave.status_peace", w.m_128451_("number"))
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Days left are rounded down to whole days, so the last day shows as 0.
            long left = w.m_128454_("endsAt") - now(server);
            out.add(Component
                    .m_237110_("war.shadowslave.status_war", w.m_128451_("number"), left / 24000)
                    .m_130940_(ChatFormatting.RED));
            for (Map.Entry<String, Integer> e : scores(server).entrySet()) {
                out.add(Component.m_237113_("  ")
                        .m_7220_(Domains.name(server, e.getKey()))
                        .m_130946_(": " + e.getValue()));
            }
            String side = side(sp);
            out.add(side.isEmpty()
                    ? Component.m_237115_("war.shadowslave.status_no_side")
                            .m_130940_(ChatFormatting.GRAY)
                    : Component.m_237110_("war.shadowslave.status_side",
                            Domains.name(server, side), contribution(sp))
                            .m_130940_(ChatFormatting.YELLOW));
        }
        // the campaign, beneath the season
        out.addAll(WarFront.report(sp));
        // Titles are listed whether or not a season is running.
        List<String> titles = titles(sp);
        if (!titles.isEmpty()) {
            // substring(7) drops the "victor_" prefix, so "victor_3" reads as Victor of Season 3.
            // This text is fixed English, not a translation key.
            out.add(Component.m_237110_("war.shadowslave.titles",
                    String.join(", ", titles.stream()
                            .map(t -> "Victor of Season " + t.substring(7)).toList()))
                    .m_130940_(ChatFormatting.GOLD));
        }
        return out;
    }

    // ===== commands ========================================================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The plain /war command needs a player as its source, and so do its merc, mode and battle
        // branches.
        event.getDispatcher().register(Commands.m_82127_("war")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    for (Component c : report(sp)) {
                        sp.m_213846_(c);
                    }
                    return 1;
                })
                .then(Commands.m_82127_("merc").then(Commands.m_82129_("domain", StringArgumentType.word())
                        .executes(ctx -> signOn(ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "domain")))))
                // toggle war mode on or off
                .then(Commands.m_82127_("mode")
                        .then(Commands.m_82127_("on").executes(ctx ->
                                WarGear.mode(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off").executes(ctx ->
                                WarGear.mode(ctx.getSource().m_81375_(), false))))
                // join the current battle
                .then(Commands.m_82127_("battle").executes(ctx ->
                        WarBattles.join(ctx.getSource().m_81375_())))
        );
        // admin controls for the war
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("war")

                        .then(Commands.m_82127_("start")
                                .executes(ctx -> start(ctx.getSource().m_81377_(), SoulConfig.WAR_DAYS.get()) ? 1 : 0)
                                .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 365))
                                        .executes(ctx -> start(ctx.getSource().m_81377_(),
                                                IntegerArgumentType.getInteger(ctx, "days")) ? 1 : 0)))
                        .then(Commands.m_82127_("end")
                                .executes(ctx -> end(ctx.getSource().m_81377_()) != null ? 1 : 0))
                        .then(Commands.m_82127_("battle").executes(ctx ->
                                WarBattles.open(ctx.getSource().m_81377_()) ? 1 : 0))
                        .then(Commands.m_82127_("score")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount",
                                                        IntegerArgumentType.integer(1, 100000))
                                                .executes(ctx -> {
                                                    // The admin score goes through the same checks as
                                                    // kills, so it does nothing with no active season,
                                                    // during the truce, or for a player without a side.
                                                    score(EntityArgument.m_91474_(ctx, "player"),
                                                            IntegerArgumentType.getInteger(ctx, "amount"));
                                                    return 1;
                                                }))))));
    }

    /** Extra influence per side for a region: the camps' influence in the
     *  Godgrave, nothing anywhere else. */
    public static Map<String, Integer> bonus(MinecraftServer server,
            Region r, Map<String, Integer> current) {
        // The current map is not read. Extra influence comes only from the front's camps, and the
        // Godgrave is matched by identity.
        return r == Regions.GODGRAVE ? WarFront.campInfluence(server) : Map.of();
    }
}
