/*
 * Keeps a per-player hunter record inside the compound returned by Gates.persisted, under KEY:
 * reputation points, a daily bit mask of taken bounties, a lifetime bounty count and at most one
 * active contract. A player reaches the board by clicking the tagged Master villager, the Hall's
 * board block or the /hunters command. showBoard lists three rank-scaled cards, and take stores a
 * contract whose gate id starts at -1. onServerTick later opens a gate for that contract once the
 * hunter is at least AWAY blocks from world spawn, and tags the gate with the hunter's UUID. paid
 * settles a cleared gate and broken settles an uncleared one that closed. Standing gates the
 * shop's stock, and HallData plus upkeep keep a single Master standing at the saved Hall position.
 */
package com.talnolix.gate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.creature.CreatureRank;
import com.talnolix.economy.Wallet;
import com.talnolix.economy.WalletMerchantMenu;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Hunters: a Hall with one Master (a tagged villager) and a notice board. Players take
 * daily bounties there, which open a gate out in the world tagged to them, and are paid in
 * sigils and standing; standing unlocks the Hall's shop.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Hunters {
    /**
     * Only static members, so the class is never instantiated.
     */
    private Hunters() {}

    /**
     * Name of the child compound holding rep, day, taken, bounties and active; the admin reset
     * removes this whole compound in one step.
     */
    static final String KEY = "shadowslave_hunter";
    /**
     * Every Master lookup filters by this entity tag: nearMaster, upkeep, hallBuilt and the
     * interaction handlers.
     */
    static final String MASTER_TAG = "shadowslave_hunt_master";
    /**
     * Also passed as a format argument to every fail message and to the taken and waiting texts.
     */
    static final int AWAY = 128; // blocks from world spawn before a bounty gate may open
    /**
     * Radius used to grow the player's bounding box in nearMaster, so take and shop need the
     * Master within about 8 blocks on each axis.
     */
    private static final int NEAR_MASTER = 8;

    // ---------------------------------------------------------------- standing (reputation) ----

    /** What the Hall thinks of you: reputation tiers by points. */
    public enum Standing {
        /**
         * Thresholds must stay in ascending order, because Standing.of keeps the last one it
         * meets.
         */
        NOVICE(0), HUNTER(100), VETERAN(300), ELITE(700), MASTER(1500);

        public final int threshold;

        Standing(int threshold) { this.threshold = threshold; }

        public Component title() {
            // The key is built from the lower-cased constant name, for example VETERAN gives
            // hunter.shadowslave.standing.veteran; Locale.ROOT keeps the lowering the same on
            // every server locale.
            return Component.m_237115_("hunter.shadowslave.standing." + name().toLowerCase(Locale.ROOT));
        }

        public static Standing of(int points) {
            // Scans every tier and keeps the last one reached: 350 points passes NOVICE, HUNTER
            // and VETERAN but not ELITE, so it returns VETERAN, and any negative value stays
            // NOVICE.
            Standing s = NOVICE;
            for (Standing x : values()) if (points >= x.threshold) s = x;
            return s;
        }

        /** The rank above this one, or null at {@link #MASTER}. */
        @Nullable public Standing next() {
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }
    }

    /** The persisted hunter record, created on demand. */
    static CompoundTag record(ServerPlayer sp) {
        // Adds an empty child compound on first use, so every later read of a missing field yields
        // the default zero or empty value.
        CompoundTag p = Gates.persisted(sp);
        if (!p.m_128441_(KEY)) p.m_128365_(KEY, new CompoundTag());
        return p.m_128469_(KEY);
    }

    public static int standingPoints(ServerPlayer sp) {
        // A missing rep field reads as 0, so a new player starts at NOVICE.
        return record(sp).m_128451_("rep");
    }

    public static Standing standing(ServerPlayer sp) {
        return Standing.of(standingPoints(sp));
    }

    /** Credits standing, announcing any promotion the points buy. */
    static void addStanding(ServerPlayer sp, int n) {
        CompoundTag r = record(sp);
        Standing before = Standing.of(r.m_128451_("rep"));
        // The total is clamped at zero: 5 points with n = -10 become 0, not -5.
        r.m_128405_("rep", Math.max(0, r.m_128451_("rep") + n));
        Standing after = Standing.of(r.m_128451_("rep"));
        // Only a rise in tier is announced; a drop is silent, and a gain that skips a tier names
        // only the final one.
        if (after.ordinal() > before.ordinal()) {
            sp.m_213846_(Component.m_237110_("hunter.shadowslave.promoted", after.title())
                    .m_130940_(ChatFormatting.GOLD));
            sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    // ---------------------------------------------------------------- the board (bounties) ----

    private static long today(MinecraftServer server) {
        // Day index taken from the overworld's time at 24000 ticks a day, so every dimension
        // shares the same day boundary.
        return server.m_129783_().m_46468_() / 24000L;
    }

    /** Bit mask of today's bounties this player has already taken; resets each day. */
    private static int takenToday(ServerPlayer sp) {
        CompoundTag r = record(sp);
        // A new day rewrites the stored day and clears the mask; on day 0 with no stored day both
        // values are 0, and the mask already reads 0 anyway.
        if (r.m_128454_("day") != today(sp.f_8924_)) {
            r.m_128356_("day", today(sp.f_8924_));
            r.m_128405_("taken", 0);
        }
        // Bit i marks card i+1, so a mask of 5 (binary 101) means cards 1 and 3 were taken today.
        return r.m_128451_("taken");
    }

    /** The player's current contract, or null when free. {@code gate} is the live Gate id (-1 until the gate opens). */
    @Nullable
    private static CompoundTag active(ServerPlayer sp) {
        CompoundTag r = record(sp);
        // The contract holds rank, sigils, standing and gate, all written by take; gate is
        // replaced by onServerTick once the gate opens.
        return r.m_128441_("active") ? r.m_128469_("active") : null;
    }

    private static Rank rankOf(ServerPlayer sp) {
        // A player with no soul data counts as Rank.NONE and is therefore too weak for the board.
        return SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /** The gate rank matching a soul rank. */
    static CreatureRank gateRank(Rank r) {
        // The default branch sends every soul rank not listed here to CORRUPTED gates.
        return switch (r) {
            case NONE, ASPIRANT, SLEEPER -> CreatureRank.DORMANT;
            case AWAKENED -> CreatureRank.AWAKENED;
            case ASCENDED -> CreatureRank.FALLEN;
            default -> CreatureRank.CORRUPTED;
        };
    }

    /** A posted bounty: its slot, quarry rank and rewards. */
    record Bounty(int index, CreatureRank rank, int sigils, int standing) {}

    /** Today's three cards for this hunter: one below their own rank, one at it, one above (the stretch
     *  pays twice over). At the ends of the rank range the cards repeat a rank. */
    static List<Bounty> bounties(ServerPlayer sp) {
        int top = gateRank(rankOf(sp)).ordinal();
        int max = CreatureRank.CORRUPTED.ordinal();
        // Ranks are clamped to the valid range: with top 1 the cards are 0, 1, 2; with top 0 they
        // are 0, 0, 1; with top equal to max they are max-1, max, max.
        int[] ranks = {Math.max(0, top - 1), top, Math.min(max, top + 1)};
        List<Bounty> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            CreatureRank rank = CreatureRank.values()[ranks[i]];
            // Rewards grow with rank ordinal, so ordinal 2 pays 6 sigils and 45 standing.
            int sigils = 2 + 2 * rank.ordinal();
            int standing = 15 * (rank.ordinal() + 1);
            // The doubling applies only when card 3 is truly above the hunter; at the top rank it
            // was clamped down, so it pays the plain rate. An ordinal-2 stretch therefore pays 12
            // sigils and 90 standing.
            if (i == 2 && ranks[2] > top) { sigils *= 2; standing *= 2; } // the stretch
            out.add(new Bounty(i, rank, sigils, standing));
        }
        return out;
    }

    /**
     * Pays a hunter for a cleared gate: sigils and standing by the gate's rank (doubled for a
     * great gate), plus the bounty's reward when the gate was this hunter's contract.
     * Returns the chat line describing the payment.
     */
    static MutableComponent paid(ServerPlayer sp, Gate g) {
        // Base pay applies to any cleared gate: an ordinal-1 gate gives 2 sigils and 20 standing,
        // and a great one doubles that to 4 and 40.
        int sigils = (1 + g.rank.ordinal()) * (g.great ? 2 : 1);
        int standing = 10 * (g.rank.ordinal() + 1) * (g.great ? 2 : 1);

        // if the gate is this hunter's contract, claim the bounty reward too
        CompoundTag act = active(sp);
        // All three checks must pass: the gate was tagged for this player, a contract exists, and
        // the contract's stored gate id is this gate's id.
        boolean bounty = sp.m_20148_().equals(g.bountyFor) && act != null && act.m_128451_("gate") == g.id;
        if (bounty) {
            // The reward frozen at signing is added, and the contract is removed so it cannot be
            // claimed twice. The lifetime bounties counter then rises by one.
            sigils += act.m_128451_("sigils");
            standing += act.m_128451_("standing");
            record(sp).m_128473_("active");
            CompoundTag r = record(sp); r.m_128405_("bounties", r.m_128451_("bounties") + 1);
        }

        // The wallet receives a copy of the stack, while the original is kept only for its display
        // name in the chat line.
        ItemStack s = new ItemStack(ModItems.GATE_SIGIL.get(), sigils);
        Wallet.give(sp, s.m_41777_());
        addStanding(sp, standing);
        // Builds a line such as "6 <sigil name>, <standing text>". The caller decides where to
        // send it; only the bounty notice is sent here directly.
        MutableComponent out = Component.m_237113_(sigils + " ").m_7220_(s.m_41786_())
                .m_130946_(", ").m_7220_(Component.m_237110_("hunter.shadowslave.standing_gain", standing));
        if (bounty) sp.m_213846_(Component.m_237115_("hunter.shadowslave.bounty_done").m_130940_(ChatFormatting.GOLD));
        return out;
    }

    /** A bounty gate that closed uncleared: its online signer loses the contract and 10 standing. */
    static void broken(MinecraftServer server, Gate g) {
        // Only an online signer is settled here. An offline signer keeps the contract until a
        // later tick pass sees the gate gone and clears it without any standing loss.
        if (g.bountyFor == null) return;
        ServerPlayer sp = server.m_6846_().m_11259_(g.bountyFor);
        if (sp == null) return;
        CompoundTag act = active(sp);
        if (act == null || act.m_128451_("gate") != g.id) return;
        record(sp).m_128473_("active");
        // Goes through addStanding, so a hunter with fewer than 10 points drops to 0 rather than
        // below it.
        addStanding(sp, -10);
        sp.m_213846_(Component.m_237115_("hunter.shadowslave.bounty_failed").m_130940_(ChatFormatting.RED));
    }

    static boolean nearMaster(ServerPlayer sp) {
        // True only in the overworld, and only when some tagged villager lies inside the player's
        // box grown by NEAR_MASTER.
        return sp.m_9236_().m_46472_() == Level.f_46428_ && !sp.m_284548_()
                .m_6443_(Villager.class, sp.m_20191_().m_82400_(NEAR_MASTER),
                        v -> v.m_19880_().contains(MASTER_TAG)).isEmpty();
    }

    // ---------------------------------------------------------------- board UI & commands ----

    private static MutableComponent button(String key, String command, ChatFormatting color) {
        // The text carries its colour, runs the command when clicked, and shows the command text
        // on hover.
        return Component.m_237115_(key).m_130938_(s -> s.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /** The notice: hall header, three bounty lines, the active contract, and the shop button. */
    static void showBoard(ServerPlayer sp) {
        int points = standingPoints(sp);
        Standing st = Standing.of(points);
        Standing next = st.next();
        sp.m_213846_(Component.m_237115_("hunter.shadowslave.board.title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // At MASTER, next is null, so the variant without a next threshold is shown.
        sp.m_213846_(next == null
                ? Component.m_237110_("hunter.shadowslave.board.standing_max", st.title(), points)
                : Component.m_237110_("hunter.shadowslave.board.standing", st.title(), points, next.title(), next.threshold));

        // Players below AWAKENED see only the header and standing lines; take repeats this same
        // check.
        if (!rankOf(sp).atLeast(Rank.AWAKENED)) {
            sp.m_213846_(Component.m_237115_("hunter.shadowslave.board.too_weak").m_130940_(ChatFormatting.GRAY));
            return;
        }
        int taken = takenToday(sp);
        CompoundTag act = active(sp);
        for (Bounty b : bounties(sp)) {
            MutableComponent line = Component.m_237113_((b.index() + 1) + ". ").m_7220_(Component.m_237110_(
                    "hunter.shadowslave.board.line", Component.m_237115_(b.rank().translationKey()), b.sigils(), b.standing()));
            // A card taken today shows a grey label. A free card gets a take button only while no
            // contract is active; otherwise it is shown plain.
            if ((taken & (1 << b.index())) != 0) {
                line.m_130946_(" ").m_7220_(Component.m_237115_("hunter.shadowslave.board.taken").m_130940_(ChatFormatting.DARK_GRAY));
            } else if (act == null) {
                // The button passes the 1-based number that the take command's 1 to 3 argument
                // expects.
                line.m_130946_(" ").m_7220_(button("hunter.shadowslave.board.take", "/hunters take " + (b.index() + 1), ChatFormatting.GREEN));
            }
            sp.m_213846_(line);
        }
        if (act != null) {
            // The rank is read back by its id, with DORMANT used when the stored id is not
            // recognised.
            CreatureRank r = CreatureRank.byId(act.m_128461_("rank"), CreatureRank.DORMANT);
            // A waiting contract (gate -1) skips the lookup. An open gate shows its X and Z, while
            // a gate already gone but not yet cleared by the tick falls back to the waiting text.
            Gate g = act.m_128451_("gate") > 0 ? GateData.get(sp.f_8924_).gates.get(act.m_128451_("gate")) : null;
            Component state = g != null
                    ? Component.m_237110_("hunter.shadowslave.board.active_open", g.pos.m_123341_(), g.pos.m_123343_())
                    : Component.m_237110_("hunter.shadowslave.board.active_waiting", AWAY);
            sp.m_213846_(Component.m_237110_("hunter.shadowslave.board.active",
                            Component.m_237115_(r.translationKey()), state)
                    .m_130946_(" ").m_7220_(button("hunter.shadowslave.board.drop", "/hunters drop", ChatFormatting.RED)));
        }
        sp.m_213846_(button("hunter.shadowslave.board.shop", "/hunters shop", ChatFormatting.AQUA));
    }

    /** {@code /hunters take <n>}: sign a contract; its gate opens once the hunter is far enough from spawn. */
    static int take(ServerPlayer sp, int number) {
        // Checks run in order: presence, rank, free slot, then a valid card. Each failure sends a
        // red message and returns 0 to the command.
        if (!nearMaster(sp)) return fail(sp, "hunter.shadowslave.not_here");
        if (!rankOf(sp).atLeast(Rank.AWAKENED)) return fail(sp, "hunter.shadowslave.board.too_weak");
        if (active(sp) != null) return fail(sp, "hunter.shadowslave.already");
        int taken = takenToday(sp);
        int i = number - 1;
        // This repeats the command's 1 to 3 range, and also rejects a card already taken today;
        // the mask comes from takenToday, so it has already been reset for a new day.
        if (i < 0 || i > 2 || (taken & (1 << i)) != 0) return fail(sp, "hunter.shadowslave.no_such");
        // Cards are rebuilt from the current rank and their rewards copied into the contract, so a
        // later rank change does not alter the pay.
        Bounty b = bounties(sp).get(i);
        CompoundTag act = new CompoundTag();
        act.m_128359_("rank", b.rank().id());
        act.m_128405_("sigils", b.sigils());
        act.m_128405_("standing", b.standing());
        act.m_128405_("gate", -1); // no gate yet: it opens on a later tick
        record(sp).m_128365_("active", act);
        // Sets the card's bit: taking card 2 with a mask of 1 gives 3.
        record(sp).m_128405_("taken", taken | (1 << i));
        sp.m_213846_(Component.m_237110_("hunter.shadowslave.taken",
                Component.m_237115_(b.rank().translationKey()), AWAY).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /** {@code /hunters drop}: tear up the contract (no standing lost). */
    static int drop(ServerPlayer sp) {
        // Dropping costs no standing, but the card's bit stays set, so it cannot be taken again
        // today. A gate already open stays tagged, yet paid no longer finds a contract and broken
        // returns early.
        if (active(sp) == null) return fail(sp, "hunter.shadowslave.nothing");
        record(sp).m_128473_("active");
        sp.m_213846_(Component.m_237115_("hunter.shadowslave.dropped").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int fail(ServerPlayer sp, String key) {
        // The command result is 0 on failure and 1 on success.
        sp.m_213846_(Component.m_237110_(key, AWAY).m_130940_(ChatFormatting.RED));
        return 0;
    }

    // ---------------------------------------------------------------- tick: opening & settling ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of ticks where the tick count mod 40 is 5, which is every 2 seconds.
        // Since 200 is a multiple of 40, the mod-200 upkeep check below lands on these same
        // passes.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 5) return;
        MinecraftServer server = event.getServer();
        GateData data = GateData.get(server);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CompoundTag act = active(sp);
            if (act == null) continue;
            // An id above zero means the gate was opened; -1 means the contract is still waiting.
            int id = act.m_128451_("gate");
            if (id > 0) {
                // gate already open: the contract lapses once the gate is gone
                if (!data.gates.containsKey(id)) record(sp).m_128473_("active");
                continue;
            }
            // waiting: open the bounty gate once the hunter is alive in the overworld, far enough from spawn
            if (sp.m_9236_().m_46472_() != Level.f_46428_ || sp.m_5833_() || !sp.m_6084_()) continue;
            // This compares squared distance to world spawn against AWAY², which avoids a square
            // root.
            if (sp.m_20183_().m_123331_(server.m_129783_().m_220360_()) < AWAY * AWAY) continue;
            // The distance is measured in all three axes: a player 100 blocks off in both X and Z
            // at spawn height has 20000, which passes 16384, so the gate opens now.
            Integer opened = Gates.open(sp, CreatureRank.byId(act.m_128461_("rank"), CreatureRank.DORMANT), false);
            if (opened == null) continue; // no gate opened; try again next pass
            // The gate is tagged with the hunter's UUID and GateData is marked dirty. Storing the
            // id sends the next pass down the open-gate branch.
            data.gates.get(opened).bountyFor = sp.m_20148_();
            data.m_77762_();
            act.m_128405_("gate", opened);
        }
        // Keeps the Master in place every 200 ticks, or 10 seconds.
        if (server.m_129921_() % 200 == 5) upkeep(server);
    }

    // ---------------------------------------------------------------- the wallet shop ----

    /** One line of the counter: the standing it takes to stock, and the sigils it asks. */
    private record Ware(Standing needs, int price, Supplier<Item> item, int count) {}

    /** The counter's stock, unlocked by standing: soul shards and crystals, rank by rank. */
    private static final List<Ware> WARES = List.of(
            new Ware(Standing.NOVICE,  3, ModItems.DORMANT_SOUL_SHARD,   2),
            new Ware(Standing.NOVICE,  6, ModItems.DORMANT_SOUL_CRYSTAL, 1),
            new Ware(Standing.HUNTER,  4, ModItems.AWAKENED_SOUL_SHARD,  1),
            new Ware(Standing.HUNTER, 10, ModItems.AWAKENED_SOUL_CRYSTAL,1),
            new Ware(Standing.VETERAN, 8, ModItems.FALLEN_SOUL_SHARD,    1),
            new Ware(Standing.VETERAN,18, ModItems.FALLEN_SOUL_CRYSTAL,  1),
            new Ware(Standing.ELITE,  14, ModItems.CORRUPTED_SOUL_SHARD, 1),
            new Ware(Standing.ELITE,  30, ModItems.CORRUPTED_SOUL_CRYSTAL,1),
            new Ware(Standing.MASTER, 48, ModItems.GREAT_SOUL_SHARD,      1));

    /** The counter's stock for this standing. */
    static MerchantOffers offersFor(Standing st) {
        // Includes each ware whose required tier is at or below the given one: VETERAN stocks six
        // lines and MASTER all nine. Each offer has Integer.MAX_VALUE uses, no xp and no price
        // multiplier.
        MerchantOffers offers = new MerchantOffers();
        for (Ware w : WARES) {
            if (w.needs().ordinal() > st.ordinal()) continue;
            offers.add(new MerchantOffer(
                    new ItemStack(ModItems.GATE_SIGIL.get(), w.price()),
                    new ItemStack(w.item().get(), w.count()),
                    Integer.MAX_VALUE, 0, 0f));
        }
        return offers;
    }

    /** A one-customer merchant for the Hunters' counter; its screen is opened through {@link WalletMerchantMenu}. */
    static final class Counter implements Merchant {
        /**
         * The player whose standing chose the stock when the counter was built.
         */
        private final ServerPlayer customer;
        private final MerchantOffers offers;
        @Nullable private Player trading;

        Counter(ServerPlayer customer) {
            this.customer = customer;
            // Stock is fixed when the counter is built, so a promotion mid-trade shows up only
            // after the shop is reopened.
            this.offers = offersFor(standing(customer));
        }

        /**
         * Whoever is trading is stored and returned as given; shop sets it to the customer before
         * opening the menu.
         */
        public void m_7189_(@Nullable Player p) { this.trading = p; }

        @Nullable public Player m_7962_() { return trading; }

        public MerchantOffers m_6616_() { return offers; }

        /**
         * Replacing the offers is ignored, so the stock built from standing is the only stock this
         * counter has.
         */
        public void m_6255_(MerchantOffers o) { }

        /**
         * A completed trade only records a use on the offer; with a limit of Integer.MAX_VALUE it
         * never sells out.
         */
        public void m_6996_(MerchantOffer offer) { offer.m_45374_(); }

        public void m_7713_(ItemStack stack) { }

        /**
         * Xp stays at 0 and xp overrides are ignored, since the offers grant none.
         */
        public int m_7809_() { return 0; }

        public void m_6621_(int xp) { }

        public boolean m_7826_() { return false; }

        public SoundEvent m_7596_() { return SoundEvents.f_12509_; }

        public boolean m_183595_() { return false; }
    }

    /** Opens the counter if the Master is near. */
    static int shop(ServerPlayer sp) {
        // Requires the Master nearby, just like take; the menu title names the player's current
        // standing.
        if (!nearMaster(sp)) return fail(sp, "hunter.shadowslave.not_here");
        Counter c = new Counter(sp);
        c.m_7189_(sp);
        WalletMerchantMenu.open(c, sp,
                Component.m_237110_("hunter.shadowslave.shop.title", standing(sp).title()), 0);
        return 1;
    }

    // ---------------------------------------------------------------- the Hall (housing) ----

    /** Where a Hall stands: the Master's place, the board and the facing, in the overworld. */
    static final class HallData extends SavedData {
        /**
         * Position where the Master stands; null until a Hall is built, and upkeep and spawnMaster
         * do nothing while it is null.
         */
        @Nullable BlockPos master;
        /**
         * Block the board lives at; onUseBlock only reacts to a click at exactly this position.
         */
        @Nullable BlockPos board;
        /**
         * Sets the yaw that the Master is placed and recalled with; NORTH until a Hall records
         * another facing.
         */
        Direction facing = Direction.NORTH;

        static HallData get(MinecraftServer server) {
            // Kept in the overworld's data storage under a fixed name, loaded through load or
            // created fresh.
            return server.m_129783_().m_8895_().m_164861_(HallData::load, HallData::new, "shadowslave_hunters_hall");
        }

        private static HallData load(CompoundTag t) {
            HallData d = new HallData();
            // Missing positions stay null. A missing or unknown facing name yields null from the
            // name lookup, so it falls back to NORTH.
            if (t.m_128441_("master")) d.master = NbtUtils.m_129239_(t.m_128469_("master"));
            if (t.m_128441_("board")) d.board = NbtUtils.m_129239_(t.m_128469_("board"));
            d.facing = Direction.m_122402_(t.m_128461_("facing"));
            if (d.facing == null) d.facing = Direction.NORTH;
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            // Null positions are simply left out, which load then reads back as null.
            if (master != null) t.m_128365_("master", NbtUtils.m_129224_(master));
            if (board != null) t.m_128365_("board", NbtUtils.m_129224_(board));
            t.m_128359_("facing", facing.m_122433_());
            return t;
        }
    }

    /** The structure-build hook: move the Master (retire any old one) and remember the Hall. */
    public static void hallBuilt(MinecraftServer server, BlockPos master, BlockPos board, Direction facing) {
        HallData d = HallData.get(server);
        ServerLevel level = server.m_129783_();
        // Removes every tagged villager in a box centred on world spawn and reaching 160 blocks
        // sideways and 128 up and down, before the new Master is placed.
        for (Villager v : level.m_6443_(Villager.class,
                new AABB(level.m_220360_()).m_82377_(160, 128, 160),
                v -> v.m_19880_().contains(MASTER_TAG))) {
            v.m_146870_();
        }
        // The new Hall is saved and marked dirty before the new Master spawns, so upkeep then
        // guards the new position.
        d.master = master; d.board = board; d.facing = facing;
        d.m_77762_();
        spawnMaster(level, d);
    }

    /** The Master's standing place. */
    @Nullable
    public static BlockPos masterPos(MinecraftServer server) {
        return HallData.get(server).master;
    }

    private static void spawnMaster(ServerLevel level, HallData d) {
        // Nothing spawns without a saved position, or if the villager cannot be created.
        if (d.master == null) return;
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) return;
        v.m_34375_(new VillagerData(VillagerType.f_35825_, VillagerProfession.f_35599_, 5));
        // The Master is placed at the block's centre (X and Z plus 0.5), and its head and body are
        // turned to the Hall's facing.
        float yaw = d.facing.m_122435_();
        v.m_7678_(d.master.m_123341_() + 0.5, d.master.m_123342_(), d.master.m_123343_() + 0.5, yaw, 0f);
        v.m_5616_(yaw); v.m_5618_(yaw);
        v.m_21557_(true);
        v.m_20331_(true);
        v.m_21530_();
        v.m_20225_(false);
        // The tag is what every lookup and interaction handler uses to recognise this villager as
        // the Master.
        v.m_20049_(MASTER_TAG);
        v.m_6593_(Component.m_237115_("hunter.shadowslave.master").m_130940_(ChatFormatting.GOLD));
        v.m_20340_(true);
        level.m_7967_(v);
    }

    /** Keep the Master in the Hall: respawn when gone, recall when far, dedupe when doubled. */
    private static void upkeep(MinecraftServer server) {
        HallData d = HallData.get(server);
        if (d.master == null) return;
        ServerLevel level = server.m_129783_();
        if (!level.m_143340_(d.master)) return; // only while the Hall's chunk is loaded
        // Only tagged villagers within 24 blocks of the saved position count.
        List<Villager> found = level.m_6443_(Villager.class,
                new AABB(d.master).m_82400_(24),
                v -> v.m_19880_().contains(MASTER_TAG));
        // With none found, a fresh Master is spawned and the pass ends there.
        if (found.isEmpty()) { spawnMaster(level, d); return; }
        for (int i = 1; i < found.size(); i++) found.get(i).m_146870_(); // keep a single Master
        Villager v = found.get(0);
        // The squared distance is compared with 4, so a Master more than 2 blocks off is moved
        // back to the block centre with the Hall's facing.
        if (v.m_20183_().m_123331_(d.master) > 4.0) {
            v.m_7678_(d.master.m_123341_() + 0.5, d.master.m_123342_(), d.master.m_123343_() + 0.5, d.facing.m_122435_(), 0f);
        }
    }

    // ---------------------------------------------------------------- interaction wards ----

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Every interaction with the Master is cancelled and reported as a success. Only a server
        // player's main hand goes on: sneaking opens the shop, and otherwise the board is shown.
        if (!event.getTarget().m_19880_().contains(MASTER_TAG)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (sp.m_6144_()) shop(sp); else showBoard(sp);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // The position-specific interaction is cancelled too, with a PASS result, so only the
        // plain interaction handler above acts on the Master.
        if (event.getTarget().m_19880_().contains(MASTER_TAG)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    /** Right-clicking the Hall's board opens the notice. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Acts only for a server player's main-hand click on the saved board position in the
        // overworld.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getHand() != InteractionHand.MAIN_HAND) return;
        HallData d = HallData.get(sp.f_8924_);
        if (d.board == null || !event.getPos().equals(d.board) || sp.m_9236_().m_46472_() != Level.f_46428_) return;
        // When the block there no longer matches the board's block, the click goes ahead normally.
        if (!sp.m_9236_().m_8055_(d.board).m_60713_(Blocks.f_50624_)) return; // the board block is gone
        event.setCanceled(true);
        showBoard(sp);
    }

    /** The Master is never converted into another entity. */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (event.getEntity().m_19880_().contains(MASTER_TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Each branch requires a player source. Brigadier rejects a take number outside 1 to 3
        // before take runs.
        d.register(Commands.m_82127_("hunters")
                .executes(ctx -> { showBoard(ctx.getSource().m_81375_()); return 1; })
                .then(Commands.m_82127_("take")
                        .then(Commands.m_82129_("bounty", IntegerArgumentType.integer(1, 3))
                                .executes(ctx -> take(ctx.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(ctx, "bounty")))))
                .then(Commands.m_82127_("drop")
                        .executes(ctx -> drop(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("shop")
                        .executes(ctx -> shop(ctx.getSource().m_81375_()))));

        // The admin branch needs permission level 2, and it is handed to AdminCommands.register
        // rather than directly to the dispatcher.
        AdminCommands.register(d, Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("hunter")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("standing")
                                        .then(Commands.m_82129_("points", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                    // Writes the points directly, bypassing addStanding,
                                                    // so there is no clamping message and no promotion
                                                    // notice.
                                                    record(p).m_128405_("rep", IntegerArgumentType.getInteger(ctx, "points"));
                                                    ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.hunter.standing",
                                                            p.m_5446_(), standing(p).title(), standingPoints(p)), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("reset")
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                            // Removing the whole record clears points, the daily
                                            // mask, the bounty count and any contract at once; a
                                            // gate still tagged for the player then pays only the
                                            // base rate.
                                            Gates.persisted(p).m_128473_(KEY);
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.hunter.reset",
                                                    p.m_5446_()), true);
                                            return 1;
                                        })))));
    }
}
