/*
 * Keeps one square overworld deed per owner, holding its members and upgrade levels in world saved
 * data that every lookup reads through Data.get. Players claim, buy upgrades, manage members and
 * leap home through the /base command tree, while operators list or remove deeds under /ss base.
 * Claiming and buying check rules and payment before they change data, then mark the data dirty
 * and place the steward or the upgrade's blocks. Forge event handlers read the same data to cancel
 * break, place and use inside other players' deeds, strip deed blocks from explosions, and give a
 * periodic effect where the hearth is built. Deed size comes from the config radius plus the SIZE
 * level, so every area check follows upgrades at once.
 */
package com.talnolix.clan;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.guard.Garrisons;
import com.talnolix.npc.Npcs;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModItems;
import com.talnolix.seventh.SeventhNightmare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player bases: a square of overworld land staked with {@code /base claim}, paid in coins.
 * Each base gets a steward NPC who sells upgrades (works) for coins and soul shards.
 * Inside a base, only the owner and members may break, place or use blocks, and
 * explosions leave its blocks alone.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Bases {

    /** The steward's id prefix: "base_&lt;owner uuid&gt;". */
    public static final String NPC_PREFIX = "base_";

    /** Blocks of deed either way of the centre, per level of #SIZE. */
    public static final int SIZE_STEP = 12;

    /** Ticks between bell leaps (5 minutes). */
    public static final int HOME_COOLDOWN = 6000;

    /** The persistent player-data key for the last leap. */
    static final String HOME_AT = "shadowslave_base_home_at";

    /** The upgrades the steward sells. Each {@link #SIZE} level widens the deed by
     *  {@link Bases#SIZE_STEP} blocks either way of the centre. */
    public enum Work {
        /**
         * Each row is (maxLevel, level-1 coins, level-1 shards); for example, SIZE at level 2
         * costs 800 << 1 = 1600 coins and 16 shards.
         */
        WARD(1, 600, 6),
        SIZE(2, 800, 8),
        GUARDS(3, 300, 4),
        FORGE(1, 400, 6),
        HEARTH(1, 400, 4),
        HOME(1, 500, 8);

        /**
         * Once a deed's level reaches this value, buy refuses the work and showWorks shows it as
         * done.
         */
        public final int maxLevel;
        /** What level 1 costs; each further level doubles both. */
        public final int coins, shards;

        Work(int maxLevel, int coins, int shards) {
            this.maxLevel = maxLevel;
            this.coins = coins;
            this.shards = shards;
        }

        /**
         * The lowercase constant name is the key in Base.works, the /base buy argument and part of
         * the translation keys, so renaming a constant orphans saved levels under the old key.
         */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Doubles per level by shifting left: level 1 gives coins, level 3 gives coins * 4;
         * callers pass a level of at least 1.
         */
        public int coins(int level) {
            return coins << (level - 1);
        }

        public int shards(int level) {
            return shards << (level - 1);
        }

        /**
         * Linear scan over the six works; an unknown id gives null, which the buy command turns
         * into a result of 0 without a message.
         */
        @Nullable
        public static Work byId(String id) {
            for (Work w : values()) {
                if (w.id().equals(id)) return w;
            }
            return null;
        }
    }

    /** One deed. Work levels are kept by work id. */
    public static final class Base {
        /**
         * Also the key of this deed in Data.bases, so one player owns at most one deed.
         */
        public UUID owner;
        public String ownerName = "";
        /** Where the lot was staked; the steward stands two blocks off it. */
        public BlockPos center;
        /**
         * Players other than the owner who pass allowed() and may use /base home and /base works
         * here.
         */
        public final Set<UUID> members = new HashSet<>();
        public final Map<String, Integer> works = new HashMap<>();

        /**
         * Works never bought are absent from the map and read as level 0.
         */
        public int level(Work w) {
            return works.getOrDefault(w.id(), 0);
        }

        /**
         * Half-width of the square in blocks; for example, a config radius of 24 with SIZE level 1
         * gives 24 + 12 = 36, a deed 73 blocks wide.
         */
        public int half() {
            return SoulConfig.BASE_RADIUS.get() + SIZE_STEP * level(Work.SIZE);
        }

        /**
         * Inclusive Chebyshev test on x and z only, so height never matters.
         */
        public boolean inside(double x, double z) {
            // square test around the middle of the staked block
            return Math.abs(x - center.m_123341_() - 0.5) <= half()
                    && Math.abs(z - center.m_123343_() - 0.5) <= half();
        }

        /**
         * The owner passes without being in members.
         */
        public boolean allowed(Player p) {
            return p.m_20148_().equals(owner) || members.contains(p.m_20148_());
        }

        public String npcId() {
            return NPC_PREFIX + owner;
        }

        /**
         * Works are written as int tags under their ids, and members as a list of UUID strings.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("owner", owner);
            t.m_128359_("name", ownerName);
            t.m_128365_("center", NbtUtils.m_129224_(center));
            ListTag m = new ListTag();
            for (UUID u : members) m.add(StringTag.m_129297_(u.toString()));
            t.m_128365_("members", m);
            CompoundTag w = new CompoundTag();
            works.forEach(w::m_128405_);
            t.m_128365_("works", w);
            return t;
        }

        /**
         * Members is read as a list of string tags (type 8); entries that fail to parse as a UUID
         * are skipped rather than failing the whole load.
         */
        static Base load(CompoundTag t) {
            Base b = new Base();
            b.owner = t.m_128342_("owner");
            b.ownerName = t.m_128461_("name");
            b.center = NbtUtils.m_129239_(t.m_128469_("center"));
            for (Tag x : t.m_128437_("members", 8)) {
                try {
                    b.members.add(UUID.fromString(x.m_7916_()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            CompoundTag w = t.m_128469_("works");
            for (String k : w.m_128431_()) b.works.put(k, w.m_128451_(k));
            return b;
        }
    }

    /** All deeds of the world, keyed by owner. */
    public static final class Data extends SavedData {
        /**
         * Keyed by owner UUID, matching Base.owner; every lookup in this class walks or indexes
         * this one map.
         */
        public final Map<UUID, Base> bases = new HashMap<>();

        /**
         * Reads the "bases" list of compound tags (type 10); a later entry with the same owner
         * replaces an earlier one.
         */
        static Data load(CompoundTag tag) {
            Data d = new Data();
            for (Tag t : tag.m_128437_("bases", 10)) {
                Base b = Base.load((CompoundTag) t);
                d.bases.put(b.owner, b);
            }
            return d;
        }

        /**
         * Writes every deed into a fresh list under "bases"; it runs only after setDirty, which
         * every mutating method here calls.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag l = new ListTag();
            for (Base b : bases.values()) l.add(b.save());
            tag.m_128365_("bases", l);
            return tag;
        }

        /**
         * Always stored in the overworld's data storage under "shadowslave_bases", so a server has
         * a single deed table whatever level the caller is in.
         */
        public static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "shadowslave_bases");
        }
    }

    private Bases() {
    }

    // -----------------------------------------------------------------------
    // lookups

    @Nullable
    public static Base of(MinecraftServer server, UUID owner) {
        // Finds only a deed the player owns, not one they are a member of.
        return Data.get(server).bases.get(owner);
    }

    @Nullable
    public static Base at(MinecraftServer server, double x, double z) {
        // Returns the first deed in map order that contains the point; the coordinates are not
        // tied to a dimension, so callers check for the overworld first.
        for (Base b : Data.get(server).bases.values()) if (b.inside(x, z)) return b;
        return null;
    }

    /** The deed a player may live in -- theirs first, one they are a member of otherwise. */
    @Nullable
    public static Base homeOf(ServerPlayer sp) {
        // Membership is searched in HashMap order, so a player who belongs to several deeds gets
        // whichever comes first.
        Data d = Data.get(sp.f_8924_);
        Base own = d.bases.get(sp.m_20148_());
        if (own != null) return own;
        for (Base b : d.bases.values()) if (b.members.contains(sp.m_20148_())) return b;
        return null;
    }

    /**
     * Zone size is the current half(), so SIZE upgrades widen the warded area as well.
     */
    static List<KeepOut.Zone> wardedZones(MinecraftServer server) {
        List<KeepOut.Zone> out = new ArrayList<>();
        for (Base b : Data.get(server).bases.values()) {
            if (b.level(Work.WARD) > 0) {
                out.add(new KeepOut.Zone(b.center, b.half()));
            }
        }
        return out;
    }

    /** Null if a claim may be staked right here, else the reason it may not. */
    @Nullable
    public static Component whyNot(ServerPlayer sp) {
        // Checks run in a fixed order and the first failure is the reason shown: disabled, wrong
        // dimension, already housed, too near spawn, too near a deed, too poor.
        if (!SoulConfig.BASES_ENABLED.get()) {
            return Component.m_237115_("base.shadowslave.no.disabled");
        }
        if (sp.m_9236_().m_46472_() != Level.f_46428_) {
            return Component.m_237115_("base.shadowslave.no.overworld");
        }
        if (homeOf(sp) != null) {
            return Component.m_237115_("base.shadowslave.no.have");
        }
        BlockPos spawn = sp.f_8924_.m_129783_().m_220360_();
        int min = SoulConfig.BASE_MIN_DISTANCE.get();
        // Chebyshev distance from world spawn; for example, standing at (150, -40) with spawn at
        // (0, 0) gives 150.
        double dist = Math.max(Math.abs(sp.m_20185_() - spawn.m_123341_()), Math.abs(sp.m_20189_() - spawn.m_123343_()));
        if (dist < min) {
            return Component.m_237110_("base.shadowslave.no.spawn", min, (int) dist);
        }
        // A new deed starts at the config radius, since it has no SIZE level yet.
        int half = SoulConfig.BASE_RADIUS.get();
        for (Base b : Data.get(sp.f_8924_).bases.values()) {
            double gap = Math.max(Math.abs(sp.m_20185_() - b.center.m_123341_()),
                    Math.abs(sp.m_20189_() - b.center.m_123343_()));
            // Needs room for both squares plus 40 blocks; with radius 24 and a neighbour at half
            // 36, the centres must be at least 24 + 36 + 40 = 100 apart.
            if (gap < half + b.half() + 16 + 24) {
                return Component.m_237110_("base.shadowslave.no.near", b.ownerName);
            }
        }
        long cost = SoulConfig.BASE_CLAIM_COINS.get();
        if (Wallet.balance(sp, Currency.COINS) < cost) {
            return Component.m_237110_("base.shadowslave.no.coins", Currency.COINS.amount(cost));
        }
        return null;
    }

    public static boolean claim(ServerPlayer sp) {
        // whyNot runs again here, so a direct call cannot skip the checks the help text describes.
        Component why = whyNot(sp);
        if (why != null) {
            sp.m_213846_(why.m_6881_().m_130940_(ChatFormatting.RED));
            return false;
        }
        // Coins are taken before the deed is built; nothing after this point can refuse the claim.
        Wallet.take(sp, Currency.COINS, SoulConfig.BASE_CLAIM_COINS.get());
        Data d = Data.get(sp.f_8924_);
        Base b = new Base();
        b.owner = sp.m_20148_();
        b.ownerName = sp.m_36316_().getName();
        b.center = sp.m_20183_().m_7949_();
        d.bases.put(b.owner, b);
        // Marks the saved data dirty so the new deed is written with the world.
        d.m_77762_();
        placeSteward(sp.f_8924_, b);
        BasePrefab.sendWaypoints(sp, b);
        sp.m_213846_(Component.m_237110_("base.shadowslave.claimed", b.half() * 2 + 1,
                b.center.m_123341_(), b.center.m_123343_()).m_130940_(ChatFormatting.GOLD));
        sp.m_284548_().m_5594_(null, b.center, SoundEvents.f_11699_, SoundSource.BLOCKS, 1.2F, 0.9F);
        TalnoLix.LOGGER.info("Shadow Slave: {} claimed a base at {}", b.ownerName, b.center);
        return true;
    }

    /**
     * Drops the deed, its steward and the garrison post (level 0); coins, shards and placed blocks
     * stay as they are.
     */
    public static boolean unclaim(MinecraftServer server, UUID owner) {
        Data d = Data.get(server);
        Base b = d.bases.remove(owner);
        if (b == null) return false;
        d.m_77762_();
        Npcs.remove(server, b.npcId());
        Garrisons.setBasePost(server, b.center, 0);
        return true;
    }

    /** Seat the steward two blocks off the centre, on the ground. */
    static void placeSteward(MinecraftServer server, Base b) {
        ServerLevel o = server.m_129783_();
        // Offsets the centre by two blocks and drops it to the surface, so the steward stands on
        // ground even over a pit or hill.
        BlockPos at = ground(o, b.center.m_122013_(2));
        Npcs.place(server, b.npcId(), Level.f_46428_, at, 180.0F,
                VillagerProfession.f_35598_, "npc.shadowslave.steward", ChatFormatting.GOLD);
    }

    /**
     * Colours the text, runs the command when clicked and shows the command itself on hover.
     */
    private static MutableComponent button(Component text, String command, ChatFormatting color) {
        return text.m_6881_().m_130938_(st -> st.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    // -----------------------------------------------------------------------
    // the steward's hours

    static net.minecraft.world.item.Item shard() {
        return ModItems.FALLEN_SOUL_SHARD.get();
    }

    /**
     * Lists every work with its level and the price of the next level; only the owner gets buy
     * buttons and the build and map offers, so members can read prices but not buy.
     */
    public static void showWorks(ServerPlayer sp, Base b) {
        sp.m_213846_(Component.m_237110_("base.shadowslave.works.title", b.ownerName, b.half() * 2 + 1)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (Work w : Work.values()) {
            int lv = b.level(w);
            MutableComponent line = Component.m_237115_("base.shadowslave.work." + w.id())
                    .m_130946_(" ").m_7220_(Component.m_237110_("base.shadowslave.works.level", lv, w.maxLevel))
                    .m_130946_(" ");
            if (lv >= w.maxLevel) {
                line.m_7220_(Component.m_237115_("base.shadowslave.works.done").m_130940_(ChatFormatting.DARK_GRAY));
            } else {
                // The price shown is for the next level, matching what buy charges.
                int next = lv + 1;
                line.m_7220_(Component.m_237110_("base.shadowslave.works.cost", Currency.COINS.amount(w.coins(next)),
                        w.shards(next), new ItemStack(shard()).m_41786_()));
                if (b.owner.equals(sp.m_20148_())) {
                    line.m_130946_(" ").m_7220_(button(Component.m_237115_("base.shadowslave.works.buy"),
                            "/base buy " + w.id(), ChatFormatting.GREEN));
                }
            }
            sp.m_213846_(line);
            sp.m_213846_(Component.m_237113_("   ").m_7220_(Component.m_237115_("base.shadowslave.work." + w.id() + ".desc"))
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (b.owner.equals(sp.m_20148_())) {
            MutableComponent build = Component.m_237115_("base.shadowslave.build.offer")
                    .m_130940_(ChatFormatting.GOLD).m_130946_(" ");
            for (String m : BasePrefab.MATERIALS.keySet()) {
                build.m_7220_(button(Component.m_237113_("[" + m + "]"), "/base build " + m, ChatFormatting.AQUA))
                        .m_130946_(" ");
            }
            sp.m_213846_(build);
            sp.m_213846_(button(Component.m_237115_("base.shadowslave.map.offer"),
                    "/base map", ChatFormatting.AQUA));
        }
    }

    /**
     * Only the owner can buy, because the deed is found by the caller's own UUID, not through
     * homeOf.
     */
    public static int buy(ServerPlayer sp, Work w) {
        Base b = Data.get(sp.f_8924_).bases.get(sp.m_20148_());
        if (b == null) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.none").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // business is done near the steward or inside the deed
        if (!Npcs.near(sp, b.npcId(), 8.0) && !b.inside(sp.m_20185_(), sp.m_20189_())) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.works.not_here").m_130940_(ChatFormatting.RED));
            return 0;
        }
        int next = b.level(w) + 1;
        if (next > w.maxLevel) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.works.done").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // Checks room before payment, so a refused SIZE upgrade costs nothing.
        if (w == Work.SIZE && !roomToGrow(sp.f_8924_, b)) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.works.no_room").m_130940_(ChatFormatting.RED));
            return 0;
        }
        int coins = w.coins(next);
        int shards = w.shards(next);
        // Both coins and shards are checked before either is taken, so a player short of one is
        // never charged the other.
        if (Wallet.balance(sp, Currency.COINS) < coins || count(sp.m_150109_(), shard()) < shards) {
            sp.m_213846_(Component.m_237110_("base.shadowslave.works.cant_afford",
                    Currency.COINS.amount(coins), shards,
                    new ItemStack(shard()).m_41786_()).m_130940_(ChatFormatting.RED));
            return 0;
        }
        Wallet.take(sp, Currency.COINS, coins);
        take(sp.m_150109_(), shard(), shards);
        // The level is stored before apply runs, so apply and later checks see the new level.
        b.works.put(w.id(), next);
        Data.get(sp.f_8924_).m_77762_();
        apply(sp.m_284548_(), b, w, next);
        sp.m_284548_().m_5594_(null, b.center, SoundEvents.f_11671_, SoundSource.BLOCKS, 1.2F, 0.7F);
        sp.m_213846_(Component.m_237110_("base.shadowslave.works.built",
                Component.m_237115_("base.shadowslave.work." + w.id()), next).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /** The grown deed must not reach another lot. */
    static boolean roomToGrow(MinecraftServer server, Base b) {
        // Tests the half-width the deed will have after one more SIZE level.
        int half = b.half() + SIZE_STEP;
        // the grown deed must also stay at least 96 blocks clear of spawn
        BlockPos spawn = server.m_129783_().m_220360_();
        // The grown edge must stay 96 blocks from spawn; for example, a centre 150 blocks out with
        // a grown half of 48 leaves 102 and passes.
        if (Math.max(Math.abs(b.center.m_123341_() - spawn.m_123341_()),
                Math.abs(b.center.m_123343_() - spawn.m_123343_())) - half < 96) return false;
        for (Base o : Data.get(server).bases.values()) {
            if (o == b) continue;
            // Other deeds are measured at their current size, with a 4-block margin between edges.
            if (Math.max(Math.abs(b.center.m_123341_() - o.center.m_123341_()),
                    Math.abs(b.center.m_123343_() - o.center.m_123343_())) < half + o.half() + 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only GUARDS, FORGE and HOME act here; WARD, SIZE and HEARTH take effect through the level
     * read by wardedZones, half() and the player tick.
     */
    static void apply(ServerLevel level, Base b, Work w, int lv) {
        switch (w) {
            case GUARDS -> Garrisons.setBasePost(level.m_7654_(), b.center, lv);
            case FORGE -> {
                BlockPos f = ground(level, b.center.m_122030_(4));
                // Sets a block under the forge spot first, then the forge on the surface position;
                // flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(f.m_7495_(), Blocks.f_50723_.m_49966_(), 3);
                level.m_7731_(f, ModBlocks.SOUL_FORGE.get().m_49966_(), 3);
            }
            case HOME -> {
                // Four blocks off the centre along a different offset from the forge, so the two
                // placements do not land on the same spot.
                BlockPos g = ground(level, b.center.m_122025_(4));
                level.m_7731_(g, Blocks.f_50729_.m_49966_(), 3);
            }
            default -> { /* the rest place no blocks */ }
        }
    }

    public static int add(ServerPlayer owner, ServerPlayer who) {
        Base b = Data.get(owner.f_8924_).bases.get(owner.m_20148_());
        // Fails with no message when the caller owns no deed or names themselves.
        if (b == null || who == owner) return 0;
        // A set, so adding an existing member changes nothing, yet the messages are still sent and
        // 1 is returned.
        b.members.add(who.m_20148_());
        Data.get(owner.f_8924_).m_77762_();
        owner.m_213846_(Component.m_237110_("base.shadowslave.member_added", who.m_5446_())
                .m_130940_(ChatFormatting.GREEN));
        who.m_213846_(Component.m_237110_("base.shadowslave.member_you", owner.m_5446_())
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    public static int remove(ServerPlayer owner, ServerPlayer who) {
        Base b = Data.get(owner.f_8924_).bases.get(owner.m_20148_());
        // The remove result doubles as the check, so naming a non-member returns 0 without marking
        // data dirty.
        if (b == null || !b.members.remove(who.m_20148_())) return 0;
        Data.get(owner.f_8924_).m_77762_();
        owner.m_213846_(Component.m_237110_("base.shadowslave.member_removed", who.m_5446_())
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /** Surface position in the column of {@code at} (loads the chunk). */
    public static BlockPos ground(ServerLevel level, BlockPos at) {
        // Loads the chunk by shifting block coordinates right by 4, so the heightmap below reads
        // real terrain.
        level.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4);
        BlockPos top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        // A top at or just above the world's minimum height means the column has no blocks to
        // stand on.
        if (top.m_123342_() <= level.m_141937_() + 1) {
            // empty column: keep the given height, but at least two above the world floor
            return at.m_175288_(Math.max(at.m_123342_(), level.m_141937_() + 2));
        }
        return top;
    }

    // -----------------------------------------------------------------------
    // home

    /** The leap. Returns 1 on arrival. */
    public static int home(ServerPlayer sp) {
        // Works for members too, since it uses homeOf, but only if the deed has the HOME work.
        Base b = homeOf(sp);
        if (b == null || b.level(Work.HOME) == 0) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.home.none").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Reads the "PlayerPersisted" compound from the player's persistent data and writes it
        // back below, so the stamp is stored there.
        CompoundTag per = sp.getPersistentData().m_128469_("PlayerPersisted");
        // Uses the overworld's game time for both stamping and checking, so the cooldown is
        // measured on one clock wherever the player is.
        long now = sp.f_8924_.m_129783_().m_46467_();
        long last = per.m_128454_(HOME_AT);
        if (per.m_128441_(HOME_AT) && now - last < HOME_COOLDOWN) {
            sp.m_213846_(Component.m_237110_("base.shadowslave.home.wait",
                    (HOME_COOLDOWN - (now - last) + 19) / 20).m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // Leaping is refused while the player is in a Seventh Nightmare run or a duel; no cooldown
        // is spent on a refusal.
        if (SeventhNightmare.runOf(sp) != null || Duels.inDuel(sp.m_20148_())) {
            sp.m_213846_(Component.m_237115_("base.shadowslave.home.busy")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The stamp is written only after every check has passed, just before the teleport.
        per.m_128356_(HOME_AT, now);
        sp.getPersistentData().m_128365_("PlayerPersisted", per);
        ServerLevel o = sp.f_8924_.m_129783_();
        BlockPos at = ground(o, b.center.m_122020_(2));
        // Lands on the middle of the surface block, keeping the player's yaw and levelling the
        // pitch.
        sp.m_8999_(o, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sp.m_146908_(), 0.0F);
        sp.m_6330_(SoundEvents.f_12287_, SoundSource.PLAYERS, 0.4F, 1.4F);
        return 1;
    }

    // -----------------------------------------------------------------------
    // events

    /** True if the player may not touch this block because it lies in a deed they don't
     *  belong to. Overworld only; creative operators are let through. */
    static boolean blocked(Player p, BlockPos pos) {
        // Non-server players are never blocked, so the client side lets the server decide.
        if (!(p instanceof ServerPlayer sp)) return false;
        if (sp.m_9236_().m_46472_() != Level.f_46428_ || !SoulConfig.BASE_PROTECT.get()) return false;
        // Needs permission level 2 and creative mode together; either one alone does not exempt
        // the player.
        if (sp.m_20310_(2) && sp.m_7500_()) return false;
        // Tests the block's centre, matching how inside() measures the deed.
        Base b = at(sp.f_8924_, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        if (b == null || b.allowed(sp)) return false;
        sp.m_5661_(Component.m_237110_("base.shadowslave.protected", b.ownerName)
                .m_130940_(ChatFormatting.RED), true);
        return true;
    }

    /**
     * HIGH priority lets the cancel happen before normal-priority listeners see the break.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        if (blocked(event.getPlayer(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent event) {
        // Only player placements are checked; other entities may place blocks inside deeds.
        if (event.getEntity() instanceof Player p && blocked(p, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (blocked(event.getEntity(), event.getPos())) event.setCanceled(true);
    }

    /** Explosions spare every block inside a deed. */
    @SubscribeEvent
    public static void onExplode(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        // Returns early on the client, outside the overworld or with protection turned off.
        if (event.getLevel().m_5776_() || event.getLevel().m_46472_() != Level.f_46428_
                || !SoulConfig.BASE_PROTECT.get()) return;
        MinecraftServer server = event.getLevel().m_7654_();
        // Skips the per-block scan when no deeds exist.
        if (server == null || Data.get(server).bases.isEmpty()) return;
        // Each affected block is tested against every deed, so an explosion costs blocks times
        // deeds lookups.
        event.getAffectedBlocks().removeIf(p -> at(server, p.m_123341_() + 0.5, p.m_123343_() + 0.5) != null);
    }

    /** The hearth regenerates owners and members standing in their deed. */
    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)) return;
        // Runs every 80 ticks, at tick 23 of each cycle; the 100-tick effect outlasts the
        // interval, so a player who stays inside keeps it without gaps.
        if (sp.f_19797_ % 80 != 23 || sp.m_9236_().m_46472_() != Level.f_46428_) return;
        Base b = at(sp.f_8924_, sp.m_20185_(), sp.m_20189_());
        if (b != null && b.level(Work.HEARTH) > 0 && b.allowed(sp)) {
            // Arguments are effect, 100 ticks, amplifier 0, ambient true and particles hidden.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, true, false));
        }
    }

    // -----------------------------------------------------------------------
    // talk + commands

    @SubscribeEvent
    public static void onStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        // Registered once the server has started; every NPC id with the prefix is matched against
        // all deeds to find the steward's owner.
        Npcs.onTalkPrefix(NPC_PREFIX, (sp, id) -> {
            for (Base b : Data.get(sp.f_8924_).bases.values()) {
                if (b.npcId().equals(id)) showWorks(sp, b);
            }
        });
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // The work ids are built once per command registration and used only as suggestions; byId
        // still checks the typed word.
        String[] works = java.util.Arrays.stream(Work.values()).map(Work::id).toArray(String[]::new);
        event.getDispatcher().register(Commands.m_82127_("base")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    Base b = homeOf(sp);
                    // A player without a deed gets the help text built from the live config and a
                    // result of 0.
                    if (b == null) {
                        sp.m_213846_(Component.m_237110_("base.shadowslave.help",
                                SoulConfig.BASE_MIN_DISTANCE.get(), SoulConfig.BASE_RADIUS.get() * 2 + 1,
                                Currency.COINS.amount(SoulConfig.BASE_CLAIM_COINS.get())).m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    sp.m_213846_(Component.m_237110_("base.shadowslave.info", b.ownerName, b.center.m_123341_(),
                            b.center.m_123343_(), b.half() * 2 + 1, b.members.size()).m_130940_(ChatFormatting.GOLD));
                    return 1;
                })
                .then(Commands.m_82127_("claim").executes(ctx -> claim(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("unclaim").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    // Removes only the caller's own deed, never one they are a member of.
                    boolean ok = unclaim(sp.f_8924_, sp.m_20148_());
                    sp.m_213846_(Component.m_237115_(ok ? "base.shadowslave.unclaimed" : "base.shadowslave.none")
                            .m_130940_(ok ? ChatFormatting.GRAY : ChatFormatting.RED));
                    return ok ? 1 : 0;
                }))
                .then(Commands.m_82127_("works").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    // Uses homeOf, so members can view the works list too, without buy buttons.
                    Base b = homeOf(sp);
                    if (b == null) return 0;
                    showWorks(sp, b);
                    return 1;
                }))
                .then(Commands.m_82127_("buy")
                        .then(Commands.m_82129_("work", StringArgumentType.word())
                                .suggests((c, sb) -> SharedSuggestionProvider.m_82967_(works, sb))
                                .executes(ctx -> {
                                    Work w = Work.byId(StringArgumentType.getString(ctx, "work"));
                                    return w == null ? 0 : buy(ctx.getSource().m_81375_(), w);
                                })))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> add(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> remove(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("home").executes(ctx -> home(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82129_("material", StringArgumentType.word())
                                .suggests((c, sb) -> SharedSuggestionProvider.m_82970_(BasePrefab.MATERIALS.keySet(), sb))
                                .executes(ctx -> BasePrefab.command(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "material"), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> BasePrefab.command(ctx.getSource().m_81375_(),
                                                StringArgumentType.getString(ctx, "material"), true)))))
                .then(Commands.m_82127_("map").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    Base b = homeOf(sp);
                    if (b == null) {
                        sp.m_213846_(Component.m_237115_("base.shadowslave.home.none").m_130940_(ChatFormatting.RED));
                        return 0;
                    }
                    BasePrefab.sendWaypoints(sp, b);
                    return 1;
                })));

        // The /ss base subtree requires permission level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("base")
                        .then(Commands.m_82127_("list").executes(ctx -> {
                            // Sends one row per deed in map order; the result is 1 even when there
                            // are none.
                            for (Base b : Data.get(ctx.getSource().m_81377_()).bases.values()) {
                                ctx.getSource().m_288197_(() -> Component.m_237110_("base.shadowslave.list_row",
                                        b.ownerName, b.center.m_123341_(), b.center.m_123343_(), b.half() * 2 + 1), false);
                            }
                            return 1;
                        }))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> unclaim(ctx.getSource().m_81377_(),
                                                EntityArgument.m_91474_(ctx, "player").m_20148_()) ? 1 : 0)))));
    }

    /**
     * Sums matching stacks across every slot the inventory reports.
     */
    private static int count(Inventory inv, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(item)) n += inv.m_8020_(i).m_41613_();
        }
        return n;
    }

    /**
     * Shrinks stacks in slot order until n items are removed; buy calls count first, so n never
     * exceeds what is held.
     */
    private static void take(Inventory inv, net.minecraft.world.item.Item item, int n) {
        for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_150930_(item)) {
                int t = Math.min(n, st.m_41613_());
                st.m_41774_(t);
                n -= t;
            }
        }
    }
}
