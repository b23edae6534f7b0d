/*
 * Keeps player-run shops in chests and barrels as one server-wide saved-data object, keyed by
 * dimension and packed block position, and connects them to the world through Forge event handlers
 * and a /shop command tree. Commands and clicks first resolve a target block, where a wall sign
 * stands for the storage it hangs on, and look the shop up through shopAt. They then call create,
 * setPrice, remove or buy, and each of these marks the data dirty and redraws or resets the
 * attached wall signs. A purchase counts stock in the container, moves money through Wallet, takes
 * the items out and hands them to the buyer, then pays the owner at once or stores the takings in
 * the pending map until the owner logs in. Break, explosion and placement handlers keep other
 * players from destroying, extending or draining a shop.
 */
package com.talnolix.shop;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Рыночные сундуки: лавки игроков в сундуках и бочках.
 *
 * <p>Продавец целится в сундук (или в табличку на нём) и выставляет цену одной командой —
 * лот это стак, который он держит в руке. Покупка это правый клик по табличке или по
 * сундуку, оплата монетами или метками. Выручка тех, кто был оффлайн, ждёт их входа.
 *
 * <h3>Команды</h3>
 * <ul>
 * <li>{@code /shop create}, {@code /shop price}, {@code /shop remove}, {@code /shop info},
 *     {@code /shop list}</li>
 * <li>без аргументов список команд</li>
 * </ul>
 *
 * <h3>Защита лавки</h3>
 * Чужую лавку не сломать и не взорвать, к ней не пристроить сундук, воронку снизу или
 * табличку. Занять под лавку можно только свой или пустой сундук, см. {@link #mayClaim}.
 *
 * <h3>Состояние</h3>
 * Лавки и неполученная выручка хранятся в самом {@link ChestShops}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChestShops extends SavedData {

    /** Метка в данных блок-сущности: кто поставил сундук. */
    public static final String PLACER_TAG = "shadowslave_placer";
    /** Наибольшая цена лота. */
    public static final long MAX_PRICE = 1_000_000L;

    /**
     * Keyed by key(dim, pos), where pos is the half the shop is bound to. The LinkedHashMap keeps
     * insertion order, which sets the order of all(), ownedBy and the saved list.
     */
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    /** Выручка тех, кто был оффлайн в момент продажи. */
    private final Map<UUID, long[]> pending = new HashMap<>();

    /** Лавка. Продавец оплачивает налог, покупатель сумму полностью. */
    public static final class Shop {
        /**
         * dim and pos together form the map key, so they are final. Moving a shop means building a
         * new Shop, as onBreak does.
         */
        public final ResourceLocation dim;
        public final BlockPos pos;
        public final UUID owner;
        public String ownerName;
        /**
         * A copy of the seller's held stack. Its count is the lot size, and its item and tag data
         * are the pattern matched against container slots.
         */
        public ItemStack item;
        /**
         * Price of one lot in units of currency. create keeps it within 1..MAX_PRICE, and the
         * command arguments do the same for setPrice.
         */
        public long price;
        public Currency currency;
        /** Статистика для владельца: сколько лотов продано и сколько чистыми ушло ему. */
        public long lotsSold;
        /**
         * Adds the net payout of each sale in whatever currency the shop had at that moment. A
         * later currency change does not convert the sum.
         */
        public long earned;

        Shop(ResourceLocation dim, BlockPos pos, UUID owner, String ownerName, ItemStack item,
                long price, Currency currency) {
            this.dim = dim; this.pos = pos; this.owner = owner; this.ownerName = ownerName;
            this.item = item; this.price = price; this.currency = currency;
        }

        /** Сколько штук в одном лоте. Сколько всего забито в сундуке, неважно. */
        public int lot() {
            // Reads the count of the stored stack, so with a lot of 16 each purchase unit takes 16
            // items from the chest.
            return item.m_41613_();
        }

        /**
         * Stores pos as one packed long. The item is written as a full item tag, and its count is
         * also written separately as lot, which load uses to restore the count.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", dim.toString());
            t.m_128356_("pos", pos.m_121878_());
            t.m_128362_("owner", owner);
            t.m_128359_("ownerName", ownerName);
            t.m_128365_("item", item.m_41739_(new CompoundTag()));
            t.m_128405_("lot", item.m_41613_());
            t.m_128356_("price", price);
            t.m_128359_("currency", currency.key());
            t.m_128356_("sold", lotsSold);
            t.m_128356_("earned", earned);
            return t;
        }

        static Shop load(CompoundTag t) {
            // The item is decoded first. If it comes back as an empty stack, ChestShops.load does
            // not keep the entry.
            ItemStack it = ItemStack.m_41712_(t.m_128469_("item"));
            // Размер лота хранится отдельно и не бывает меньше одного.
            it.m_41764_(Math.max(1, t.m_128451_("lot")));
            // Any currency string other than the literal marks loads as coins.
            Shop s = new Shop(new ResourceLocation(t.m_128461_("dim")),
                    BlockPos.m_122022_(t.m_128454_("pos")), t.m_128342_("owner"),
                    t.m_128461_("ownerName"), it, t.m_128454_("price"),
                    "marks".equals(t.m_128461_("currency")) ? Currency.MARKS : Currency.COINS);
            s.lotsSold = t.m_128454_("sold");
            s.earned = t.m_128454_("earned");
            return s;
        }
    }

    /**
     * Loads or creates the single instance stored under shadowslave_shops in the overworld's data
     * storage, so shops from every dimension share one map. The storage caches the object, so
     * later calls get the same instance.
     */
    public static ChestShops get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ChestShops::load, ChestShops::new, "shadowslave_shops");
    }

    /**
     * Rebuilds both maps from the tag written by m_7176_. Tag type 10 means compound entries, and
     * both lists are read that way.
     */
    static ChestShops load(CompoundTag tag) {
        ChestShops d = new ChestShops();
        for (Tag e : tag.m_128437_("shops", 10)) {
            try {
                Shop s = Shop.load((CompoundTag) e);
                // Shops whose item came back empty are not re-added, so they disappear on the next
                // save.
                if (!s.item.m_41619_()) d.shops.put(key(s.dim, s.pos), s);
            } catch (Exception ex) {
                // Одна битая запись не должна отменить весь рынок игроков.
                TalnoLix.LOGGER.warn("Skipping a broken chest shop: {}", ex.toString());
            }
        }
        // Each pending entry becomes the three-slot array used everywhere: index 0 is coins, 1 is
        // marks, 2 is lots sold while the owner was away.
        for (Tag e : tag.m_128437_("pending", 10)) {
            CompoundTag c = (CompoundTag) e;
            d.pending.put(c.m_128342_("owner"),
                    new long[]{c.m_128454_("coins"), c.m_128454_("marks"), c.m_128454_("lots")});
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Shop s : shops.values()) l.add(s.save());
        tag.m_128365_("shops", l);
        ListTag p = new ListTag();
        for (Map.Entry<UUID, long[]> e : pending.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("owner", e.getKey());
            c.m_128356_("coins", e.getValue()[0]);
            c.m_128356_("marks", e.getValue()[1]);
            c.m_128356_("lots", e.getValue()[2]);
            p.add(c);
        }
        tag.m_128365_("pending", p);
        return tag;
    }

    /**
     * Joins the dimension id and the packed long of pos with a bar. The two halves of a double
     * chest get different keys, which is why find also tries the partner half.
     */
    static String key(ResourceLocation dim, BlockPos pos) {
        return dim + "|" + pos.m_121878_();
    }

    public List<Shop> all() {
        // Returns a fresh list, so callers can remove shops while iterating it.
        return new ArrayList<>(shops.values());
    }

    /** Лавки одного владельца. */
    public List<Shop> ownedBy(UUID owner) {
        List<Shop> out = new ArrayList<>();
        // Linear scan in insertion order. create compares the size of this list with SHOPS_MAX.
        for (Shop s : shops.values()) if (s.owner.equals(owner)) out.add(s);
        return out;
    }

    // --- лавка у сундука ---

    static boolean isStorage(BlockState st) {
        // Any block whose class extends ChestBlock counts, and so do barrels. Other containers
        // never become shops.
        return st.m_60734_() instanceof ChestBlock || st.m_60734_() instanceof BarrelBlock;
    }

    /** Вторая половинка двойного сундука, иначе null. */
    @Nullable
    static BlockPos partner(Level level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // For a left or right chest half, steps one block in the connected direction read from the
        // state. A single chest, a barrel or any other block gives null.
        if (st.m_60734_() instanceof ChestBlock && st.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            return pos.m_121945_(ChestBlock.m_51584_(st));
        }
        return null;
    }

    /** Лавка на блоке. Табличка на сундуке считается за сундук. */
    @Nullable
    public static Shop shopAt(Level level, BlockPos pos) {
        // Shops exist only on the server. Client levels and levels without a server return null
        // before the saved data is touched.
        if (level.m_5776_() || level.m_7654_() == null) return null;
        ChestShops d = get(level.m_7654_());
        // Early exit that skips all block-state lookups while no shop exists at all.
        if (d.shops.isEmpty()) return null;
        ResourceLocation dim = level.m_46472_().m_135782_();
        BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof WallSignBlock) {
            // A wall sign's facing points away from the block it hangs on, so the opposite
            // direction reaches that block. The shop is looked up only if that block is storage.
            BlockPos on = pos.m_121945_(st.m_61143_(WallSignBlock.f_58064_).m_122424_());
            return isStorage(level.m_8055_(on)) ? d.find(level, dim, on) : null;
        }
        return d.find(level, dim, pos);
    }

    /**
     * Лавка может быть привязана не к тому краю двойного сундука, по которому кликнули.
     */
    @Nullable
    private Shop find(Level level, ResourceLocation dim, BlockPos pos) {
        // Tries the exact key first, then the other half of a double chest, because a shop is
        // stored under one half only.
        Shop s = shops.get(key(dim, pos));
        if (s == null) {
            BlockPos p = partner(level, pos);
            if (p != null) s = shops.get(key(dim, p));
        }
        // Сундук могли убрать мимо BreakEvent. Такая лавка забывается.
        if (s != null && !isStorage(level.m_8055_(s.pos))) {
            // Removal happens inside a lookup, so shopAt can change the map and mark it dirty even
            // for read-only callers such as the explosion filter.
            shops.remove(key(s.dim, s.pos));
            m_77762_();
            return null;
        }
        return s;
    }

    @Nullable
    static Container container(Level level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // For chests, the ChestBlock helper returns the chest's container, which covers both
        // halves of a double chest, so stock and removal span the whole chest. Barrels use their
        // block entity directly.
        if (st.m_60734_() instanceof ChestBlock cb) return ChestBlock.m_51511_(cb, st, level, pos, true);
        BlockEntity be = level.m_7702_(pos);
        return be instanceof BarrelBlockEntity b ? b : null;
    }

    /**
     * Сколько штук товара лежит в сундуке.
     *
     * <p>Считается тем же сравнением, что и в {@link #removeItems}, чтобы счётчик и списание
     * не разошлись.
     */
    public static int stock(Level level, Shop s) {
        Container c = container(level, s.pos);
        // With no container the count is 0, so the shop reads as sold out and buy refuses.
        if (c == null) return 0;
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack it = c.m_8020_(i);
            // Compares item and tag data but not count, so all partial stacks of the same goods
            // add up. For example, slots of 64, 10 and 3 give 77.
            if (ItemStack.m_150942_(it, s.item)) n += it.m_41613_();
        }
        return n;
    }

    /**
     * Takes n items from matching slots in slot order, shrinking each stack in place. buy checks
     * stock first, and if fewer items match, the loop simply ends with n left over.
     */
    private static void removeItems(Container c, ItemStack like, int n) {
        for (int i = 0; i < c.m_6643_() && n > 0; i++) {
            ItemStack it = c.m_8020_(i);
            if (ItemStack.m_150942_(it, like)) {
                int t = Math.min(n, it.m_41613_());
                it.m_41774_(t);
                n -= t;
                // A slot that drops to zero is replaced with the empty stack instead of keeping a
                // zero-count stack.
                if (it.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // Notifies the container once, after all changes, so the block entity is saved with the
        // new contents.
        c.m_6596_();
    }

    // --- защита лавки ---

    /**
     * Операторам всегда. Остальным, только если каждая половинка сундука поставлена этим
     * игроком или, без метки, пуста.
     */
    static boolean mayClaim(ServerPlayer sp, Level level, BlockPos pos) {
        // Permission level 2 or higher bypasses every ownership check.
        if (sp.m_20310_(2)) return true;
        List<BlockPos> halves = new ArrayList<>();
        halves.add(pos);
        BlockPos p = partner(level, pos);
        if (p != null) halves.add(p);
        for (BlockPos h : halves) {
            BlockEntity be = level.m_7702_(h);
            // A half with no block entity cannot be claimed.
            if (be == null) return false;
            CompoundTag pd = be.getPersistentData();
            // When a placer tag is present it alone decides ownership, whatever the contents. Only
            // untagged containers fall back to the emptiness test, so an untagged chest holding
            // one item gives false.
            if (pd.m_128403_(PLACER_TAG)) {
                if (!pd.m_128342_(PLACER_TAG).equals(sp.m_20148_())) return false;
            } else if (be instanceof Container c && !c.m_7983_()) {
                return false;
            }
        }
        return true;
    }

    // --- табличка ---

    /**
     * Настенные таблички на обеих половинках сундука, со всех четырёх сторон.
     */
    static List<SignBlockEntity> signs(Level level, Shop s) {
        List<SignBlockEntity> out = new ArrayList<>();
        List<BlockPos> halves = new ArrayList<>();
        halves.add(s.pos);
        BlockPos p = partner(level, s.pos);
        if (p != null) halves.add(p);
        for (BlockPos h : halves) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos sp = h.m_121945_(d);
                BlockState st = level.m_8055_(sp);
                // A sign hung on the east side of a chest faces east. Matching the facing to the
                // step direction keeps only signs attached to this half, not signs hung on some
                // neighbouring block.
                if (st.m_60734_() instanceof WallSignBlock
                        && st.m_61143_(WallSignBlock.f_58064_) == d
                        && level.m_7702_(sp) instanceof SignBlockEntity sign) {
                    out.add(sign);
                }
            }
        }
        return out;
    }

    /** Перерисовать табличку: заголовок, товар, цена, владелец или «распродано». */
    public static void updateSigns(Level level, Shop s) {
        List<SignBlockEntity> signs = signs(level, s);
        if (signs.isEmpty()) return;
        // Sold out means less than one full lot is left. With a lot of 16 and 15 items in stock,
        // the last line shows the sold-out text.
        boolean soldOut = stock(level, s) < s.lot();
        SignText text = new SignText()
                .m_276913_(0, Component.m_237115_("shop.shadowslave.sign.title")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .m_276913_(1, s.item.m_41786_().m_6881_().m_130940_(ChatFormatting.BLACK))
                .m_276913_(2, Component.m_237110_("shop.shadowslave.sign.price",
                        s.lot(), String.format("%,d", s.price),
                        Component.m_237115_("shop.shadowslave.sign." + s.currency.key()))
                        .m_130940_(ChatFormatting.DARK_BLUE))
                // Чья лавка и распродана ли она, в одной строке; по клику видно точнее.
                .m_276913_(3, soldOut
                        ? Component.m_237115_("shop.shadowslave.sign.sold_out")
                                .m_130940_(ChatFormatting.DARK_RED)
                        : Component.m_237113_(s.ownerName).m_130940_(ChatFormatting.DARK_GRAY));
        for (SignBlockEntity sign : signs) {
            // Writes the front side, then waxes the sign, then marks it changed so the block
            // entity is saved.
            sign.m_276956_(text, true);
            sign.m_277031_(true); // вощёная: руками текст не правится
            sign.m_6596_();
            // Flag 3 sends the block update to clients as well, so they redraw the new text.
            level.m_7260_(sign.m_58899_(), sign.m_58900_(), sign.m_58900_(), 3);
        }
    }

    // --- открытие, закрытие, переоценка ---

    public enum Made { OK, DISABLED, NOT_STORAGE, ALREADY, NOT_YOURS, NO_ITEM, CURRENCY_ITEM, TOO_MANY, BAD_PRICE }

    /**
     * Открыть лавку в сундуке {@code pos}; лот это стак {@code held} из руки продавца.
     */
    public static Made create(ServerPlayer sp, BlockPos pos, ItemStack held, long price, Currency currency) {
        // Checks run in this order and the first failure decides the result. Block and price
        // checks come before the claim test and the per-owner limit.
        Level level = sp.m_9236_();
        if (!SoulConfig.SHOPS_ENABLED.get()) return Made.DISABLED;
        if (!isStorage(level.m_8055_(pos))) return Made.NOT_STORAGE;
        // Uses shopAt, so a shop on the other half of a double chest also yields ALREADY.
        if (shopAt(level, pos) != null) return Made.ALREADY;
        if (price < 1 || price > MAX_PRICE) return Made.BAD_PRICE;
        // Продаётся ровно то, что продавец держит в руке.
        if (held.m_41619_()) return Made.NO_ITEM;
        // Саму валюту продавать нельзя.
        if (Wallet.currencyOf(held) != null) return Made.CURRENCY_ITEM;
        // Чужой обустроенный сундук под лавку не занять.
        if (!mayClaim(sp, level, pos)) return Made.NOT_YOURS;

        ChestShops d = get(sp.f_8924_);
        // Operators skip the limit. Others are refused once they already own SHOPS_MAX shops or
        // more.
        if (!sp.m_20310_(2) && d.ownedBy(sp.m_20148_()).size() >= SoulConfig.SHOPS_MAX.get())
            return Made.TOO_MANY;
        // m_7949_ stores an immutable position, so the key stays valid even if the caller's
        // BlockPos is mutable. m_41777_ copies the held stack, so later changes to the hand do not
        // alter the lot.
        Shop s = new Shop(level.m_46472_().m_135782_(), pos.m_7949_(), sp.m_20148_(),
                sp.m_36316_().getName(), held.m_41777_(), price, currency);
        d.shops.put(key(s.dim, s.pos), s);
        d.m_77762_();
        updateSigns(level, s);
        return Made.OK;
    }

    /**
     * Снять лавку и пометить её таблички как закрытые.
     */
    public static void remove(Level level, Shop s) {
        // The map is marked dirty only when a shop was actually removed, but the signs are reset
        // in both cases.
        ChestShops d = get(level.m_7654_());
        if (d.shops.remove(key(s.dim, s.pos)) != null) d.m_77762_();
        for (SignBlockEntity sign : signs(level, s)) {
            // Unwaxes each sign so it can be edited again, and replaces all of its text with a
            // single closed line in the second row.
            sign.m_277031_(false);
            sign.m_276956_(new SignText().m_276913_(1,
                    Component.m_237115_("shop.shadowslave.sign.closed")), true);
            level.m_7260_(sign.m_58899_(), sign.m_58900_(), sign.m_58900_(), 3);
        }
    }

    /**
     * Callers pass a price already limited to 1..MAX_PRICE by the command argument. Changing the
     * currency leaves lotsSold and earned as they were.
     */
    public static void setPrice(Level level, Shop s, long price, Currency c) {
        s.price = price;
        s.currency = c;
        get(level.m_7654_()).m_77762_();
        updateSigns(level, s);
    }

    /**
     * OWN_SHOP is for the owner buying. SOLD_OUT means no full lot or no container. SHORT means
     * the buyer cannot pay for one lot or Wallet.take refused.
     */
    public enum Sold { OK, OWN_SHOP, SOLD_OUT, SHORT }

    /**
     * Покупка. {@code lots} сколько лотов взять; фактически купленное число пишется в
     * {@code out[0]}.
     */
    public static Sold buy(ServerPlayer buyer, Shop s, int lots, int[] out) {
        Level level = buyer.m_9236_();
        if (buyer.m_20148_().equals(s.owner)) return Sold.OWN_SHOP;
        // Whole lots only: 40 items with a lot of 16 give can = 2.
        int can = stock(level, s) / s.lot();
        if (can <= 0) return Sold.SOLD_OUT;
        // How many lots the balance covers: a balance of 250 at a price of 100 gives 2.
        long afford = Wallet.balance(buyer, s.currency) / s.price;
        // Takes the smallest of request, stock and means. A request of 4 with can 2 and afford 3
        // gives n = 2.
        int n = (int) Math.min(Math.min(lots, can), afford);
        if (n <= 0) return Sold.SHORT;
        long cost = s.price * n;
        // Money leaves the buyer before any item moves. A failed take changes nothing.
        if (!Wallet.take(buyer, s.currency, cost)) return Sold.SHORT;
        Container c = container(level, s.pos);
        // The container may have vanished between the stock count and now. The cost is then
        // returned and the buyer sees sold out.
        if (c == null) { // сундука нет — деньги назад
            Wallet.add(buyer, s.currency, cost);
            return Sold.SOLD_OUT;
        }
        removeItems(c, s.item, s.lot() * n);

        // Hands the goods out in stacks no larger than the item's max stack size. For example, 40
        // items of an item that stacks to 16 go out as 16, 16 and 8.
        int left = s.lot() * n;
        int max = s.item.m_41741_();
        while (left > 0) {
            ItemStack give = s.item.m_255036_(Math.min(max, left));
            left -= give.m_41613_();
            Wallet.give(buyer, give);
        }
        // Tax is a whole percentage, rounded down by integer division. A cost of 250 at 5 percent
        // tax takes 12, so net is 238.
        long net = cost - cost * SoulConfig.SHOPS_TAX.get() / 100;
        s.lotsSold += n;
        s.earned += net;
        // The same cached instance as every other get call, marked dirty because the shop
        // statistics changed.
        ChestShops d = get(buyer.f_8924_);
        d.m_77762_();

        // Looks for the owner among online players. An online owner is paid the net at once and
        // gets a message and a sound.
        ServerPlayer owner = buyer.f_8924_.m_6846_().m_11259_(s.owner);
        if (owner != null) {
            Wallet.add(owner, s.currency, net);
            owner.m_213846_(Component.m_237110_("shop.shadowslave.sold",
                    buyer.m_5446_(), n * s.lot(), s.item.m_41786_(), s.currency.amount(net))
                    .m_130940_(ChatFormatting.GOLD));
            owner.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6f, 1.3f);
        } else {
            // Offline takings accumulate per owner across sales: coins in slot 0, any other
            // currency in slot 1, and the number of lots in slot 2.
            long[] p = d.pending.computeIfAbsent(s.owner, k -> new long[3]);
            p[s.currency == Currency.COINS ? 0 : 1] += net;
            p[2] += n;
        }
        buyer.m_213846_(Component.m_237110_("shop.shadowslave.bought",
                n * s.lot(), s.item.m_41786_(), s.currency.amount(cost), s.ownerName)
                .m_130940_(ChatFormatting.GOLD));
        buyer.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6f, 1.0f);
        // out[0] is written only on success, after the money and items have moved.
        out[0] = n;
        // Redraws the signs, which may now show sold out.
        updateSigns(level, s);
        return Sold.OK;
    }

    /** Выдать накопившуюся выручку при входе. */
    public static void payPending(ServerPlayer sp) {
        ChestShops d = get(sp.f_8924_);
        // The entry is removed as it is read, so a second login finds nothing to pay. The data is
        // marked dirty only if an entry existed.
        long[] p = d.pending.remove(sp.m_20148_());
        if (p == null) return;
        d.m_77762_();
        Wallet.add(sp, Currency.COINS, p[0]);
        Wallet.add(sp, Currency.MARKS, p[1]);
        // Picks the message: coins only when marks are zero or less, marks only when coins are
        // zero or less, otherwise both joined by the and key.
        Component paid = p[1] <= 0 ? Currency.COINS.amount(p[0])
                : p[0] <= 0 ? Currency.MARKS.amount(p[1])
                : Component.m_237110_("shop.shadowslave.and",
                        Currency.COINS.amount(p[0]), Currency.MARKS.amount(p[1]));
        sp.m_213846_(Component.m_237110_("shop.shadowslave.away", p[2], paid)
                .m_130940_(ChatFormatting.GOLD));
    }

    // --- присмотр ---

    /** Описание лавки: владелец, лот, цена, сколько лотов и штук осталось. */
    public static Component describe(Level level, Shop s) {
        // Remaining lots are counted by integer division. For example, a stock of 77 with a lot of
        // 16 shows 4 lots and 77 items.
        int st = stock(level, s);
        return Component.m_237110_("shop.shadowslave.info",
                s.ownerName, s.lot(), s.item.m_41786_(), s.currency.amount(s.price), st / s.lot(), st)
                .m_130940_(ChatFormatting.GOLD);
    }

    // --- события ---

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) payPending(sp);
    }

    /** Покупка и присмотр кликом по табличке или по любой половинке сундука. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are handled. The shop lookup accepts either half of a double chest
        // or a wall sign on it.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Shop s = shopAt(sp.m_9236_(), event.getPos());
        if (s == null) return;
        BlockState st = sp.m_9236_().m_8055_(event.getPos());
        boolean isSign = st.m_60734_() instanceof WallSignBlock;
        // An owner clicking the chest itself returns without cancelling, so the chest opens
        // normally.
        if (sp.m_20148_().equals(s.owner)) {
            // Владелец по табличке видит описание, а свой сундук открывает как обычно.
            if (isSign) {
                if (event.getHand() == InteractionHand.MAIN_HAND) sp.m_213846_(describe(sp.m_9236_(), s));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // Чужим сундук не открывается: клик по нему это покупка.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event fires for each hand. Both are cancelled, but only the main hand buys, so one
        // click makes at most one purchase.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Sneaking asks for about one full stack: with a max stack of 64 and a lot of 16 that is 4
        // lots. The max(1, ...) keeps the request at least one lot.
        int lots = sp.m_6144_() ? Math.max(1, s.item.m_41741_() / s.lot()) : 1;
        int[] n = new int[1];
        Sold r = buy(sp, s, lots, n);
        // OK needs no message here because buy has already told the buyer and owner. OWN_SHOP
        // cannot occur, because owners returned above.
        if (r == Sold.SOLD_OUT) Spell.whisper(sp, "shop.shadowslave.sold_out", s.ownerName);
        else if (r == Sold.SHORT) Spell.whisper(sp, "shop.shadowslave.short", s.currency.amount(s.price));
    }

    /**
     * Если кликнул чужой левой кнопкой, просто отправляем в экшн бар, что тут за лавка.
     */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action is handled, so the description is shown once per click and not
        // again on stop or abort actions.
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        Shop s = shopAt(sp.m_9236_(), event.getPos());
        if (s != null && !sp.m_20148_().equals(s.owner))
            sp.m_5661_(describe(sp.m_9236_(), s), true); // в строку над хотбаром, не в чат
    }

    /** Чужую лавку не сломать: только владельцу или оператору в творческом режиме. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Shop s = shopAt(level, event.getPos());
        if (s == null) return;
        Player p = event.getPlayer();
        boolean isSign = level.m_8055_(event.getPos()).m_60734_() instanceof WallSignBlock;
        boolean owner = p != null && p.m_20148_().equals(s.owner);
        // Only the owner, or a player who is both in creative mode and an operator, may break a
        // shop block. A break with no player is always cancelled.
        if (!owner && (p == null || !(p.m_7500_() && p.m_20310_(2)))) {
            event.setCanceled(true);
            if (p instanceof ServerPlayer sp) Spell.whisper(sp, "shop.shadowslave.protected", s.ownerName);
            return;
        }
        // Табличку снять можно, лавка остаётся.
        if (isSign) return;
        // Сломали вторую половинку двойного сундука — лавка остаётся на своей.
        if (!event.getPos().equals(s.pos)) return;
        // Сломали половинку с лавкой — лавка переезжает на другую.
        BlockPos half = partner(level, s.pos);
        // The broken half is still in the world while the event runs, so partner finds the half
        // that will remain.
        if (half != null) {
            // first and d are the same cached instance, so the removal and the new entry land in
            // one map.
            ChestShops first = get(level.m_7654_());
            first.shops.remove(key(s.dim, s.pos));

            // Позиция у лавки неизменяемая, поэтому заводим новую.
            Shop moved = new Shop(s.dim, half.m_7949_(), s.owner, s.ownerName,
                    s.item, s.price, s.currency);
            // Statistics move with the shop, so /shop info and /shop list keep their totals.
            moved.lotsSold = s.lotsSold;
            moved.earned = s.earned;
            ChestShops d = get(level.m_7654_());
            d.shops.put(key(moved.dim, moved.pos), moved);
            d.m_77762_();
            return;
        }
        // A single chest or a barrel has no other half, so the shop closes and its signs are
        // reset.
        remove(level, s);
        if (p instanceof ServerPlayer sp) Spell.whisper(sp, "shop.shadowslave.closed");
    }

    /** Взрывы не трогают сундуки и таблички лавок. */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (get(level.m_7654_()).shops.isEmpty()) return;
        // Drops shop storage blocks and shop signs from the list of affected positions, so the
        // explosion leaves them standing. The block-type test runs before the shop lookup, so
        // other blocks never trigger a lookup.
        event.getAffectedBlocks().removeIf(pos -> {
            BlockState st = level.m_8055_(pos);
            return (isStorage(st) || st.m_60734_() instanceof WallSignBlock)
                    && shopAt(level, pos) != null;
        });
    }

    /**
     * Рядом с чужой лавкой не поставить сундук, под неё воронку, на неё табличку.
     * У поставленного игроком сундука запоминается, кто его поставил.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity who = event.getEntity();
        BlockState st = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        if (isStorage(st) && who instanceof Player p) {
            // Сундук рядом с чужой лавкой мог бы срастись с ней в двойной.
            if (st.m_60734_() instanceof ChestBlock) {
                // All four horizontal neighbours are checked, because a new chest could join any
                // one of them.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    Shop s = shopAt(level, pos.m_121945_(d));
                    if (s != null && !p.m_20148_().equals(s.owner)) {
                        event.setCanceled(true);
                        if (p instanceof ServerPlayer sp)
                            Spell.whisper(sp, "shop.shadowslave.protected", s.ownerName);
                        return;
                    }
                }
            }

            // If no block entity is found at pos during the event, the chest gets no placer tag,
            // and mayClaim then treats it like any untagged container.
            BlockEntity be = level.m_7702_(pos);

            if (be != null) {
                // Метка для mayClaim.
                be.getPersistentData().m_128362_(PLACER_TAG, p.m_20148_());
                be.m_6596_();
            }

            return;
        }
        // A hopper directly below a shop is allowed only for its owner. Hoppers placed by
        // non-player entities are refused as well.
        if (st.m_60734_() instanceof HopperBlock) {
            Shop s = shopAt(level, pos.m_7494_());
            if (s != null && (!(who instanceof Player player) || !player.m_20148_().equals(s.owner))) {
                event.setCanceled(true);
                if (who instanceof ServerPlayer sp) Spell.whisper(sp, "shop.shadowslave.protected", s.ownerName);
            }
            return;
        }
        // Табличку на лавку вешает только владелец.
        if (st.m_60734_() instanceof WallSignBlock) {
            // For a sign position, shopAt resolves the block the sign would hang on.
            Shop s = shopAt(level, pos);
            if (s != null) {
                // Placement by the owner goes through. Anyone else, including a non-player entity,
                // is refused.
                if (who instanceof Player player && player.m_20148_().equals(s.owner))
                    // Текст пишется позже, когда табличка уже стоит.
                    level.m_7654_().execute(() -> updateSigns(level, s));
                else {
                    event.setCanceled(true);
                    if (who instanceof ServerPlayer sp) Spell.whisper(sp, "shop.shadowslave.protected", s.ownerName);
                }
            }
            return;
        }
    }

    // --- /shop ---

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Bare /shop prints help. create and price take a price from 1 to MAX_PRICE and an
        // optional coins or marks word, with coins as the default. Every handler fetches the
        // source as a player.
        d.register(Commands.m_82127_("shop")
                .executes(ctx -> help(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("create")
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(1, (int) MAX_PRICE))
                        .executes(ctx -> createCmd(ctx, Currency.COINS))
                        .then(Commands.m_82127_("coins")
                            .executes(ctx -> createCmd(ctx, Currency.COINS)))
                        .then(Commands.m_82127_("marks")
                            .executes(ctx -> createCmd(ctx, Currency.MARKS)))))
                .then(Commands.m_82127_("price")
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(1, (int) MAX_PRICE))
                        .executes(ctx -> priceCmd(ctx, Currency.COINS))
                        .then(Commands.m_82127_("coins")
                            .executes(ctx -> priceCmd(ctx, Currency.COINS)))
                        .then(Commands.m_82127_("marks")
                            .executes(ctx -> priceCmd(ctx, Currency.MARKS)))))
                .then(Commands.m_82127_("remove")
                    .executes(ctx -> removeCmd(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("info")
                    .executes(ctx -> infoCmd(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("list")
                    .executes(ctx -> listCmd(ctx.getSource().m_81375_()))));
    }

    /**
     * Блок, на который смотрит игрок. Если это табличка на стене, то блок за ней.
     */
    @Nullable
    static BlockPos target(ServerPlayer sp) {
        // Ray-traces up to 6 blocks from the eyes without stopping on fluids. A miss returns null,
        // which createCmd reports as NOT_STORAGE and the other commands as no shop.
        HitResult hit = sp.m_19907_(6.0, 1f, false);
        if (!(hit instanceof BlockHitResult b) || hit.m_6662_() != HitResult.Type.BLOCK) return null;
        BlockPos pos = b.m_82425_();
        BlockState st = sp.m_9236_().m_8055_(pos);
        if (st.m_60734_() instanceof WallSignBlock) {
            return pos.m_121945_(st.m_61143_(WallSignBlock.f_58064_).m_122424_());
        }
        return pos;
    }

    private static int help(ServerPlayer sp) {
        // Первая строка заголовок, остальные серым.
        for (int i = 1; i <= 5; i++)
            sp.m_213846_(Component.m_237115_("shop.shadowslave.help." + i)
                    .m_130940_(i == 1 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return 1;
    }

    private static int createCmd(CommandContext<CommandSourceStack> ctx, Currency c) throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        BlockPos pos = target(sp);
        long price = IntegerArgumentType.getInteger(ctx, "price");
        // A null target yields NOT_STORAGE without calling create.
        Made r = pos == null ? Made.NOT_STORAGE : create(sp, pos, sp.m_21205_(), price, c);
        if (r != Made.OK) {
            // SHOPS_MAX is passed to every failure message as its argument, whichever reason
            // applies.
            Spell.whisper(sp, "shop.shadowslave.made." + r.name().toLowerCase(Locale.ROOT), SoulConfig.SHOPS_MAX.get());
            return 0;
        }
        // After OK, shopAt finds the shop just stored, so s is not null here.
        Shop s = shopAt(sp.m_9236_(), pos);
        sp.m_213846_(Component.m_237110_("shop.shadowslave.created",
                s.lot(), s.item.m_41786_(), c.amount(price)).m_130940_(ChatFormatting.GOLD));
        // Sends a tip when the chest has no wall sign yet.
        if (signs(sp.m_9236_(), s).isEmpty())
            sp.m_213846_(Component.m_237115_("shop.shadowslave.sign_tip").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    @Nullable
    private static Shop ownTarget(ServerPlayer sp) {
        // Shared by price and remove. It resolves the looked-at shop and lets only its owner or an
        // operator through. A null result means a message has already been sent.
        BlockPos pos = target(sp);
        Shop s = pos == null ? null : shopAt(sp.m_9236_(), pos);
        if (s == null) { Spell.whisper(sp, "shop.shadowslave.none"); return null; }
        if (!s.owner.equals(sp.m_20148_()) && !sp.m_20310_(2)) {
            Spell.whisper(sp, "shop.shadowslave.protected", s.ownerName);
            return null;
        }
        return s;
    }

    private static int priceCmd(CommandContext<CommandSourceStack> ctx, Currency c) throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        Shop s = ownTarget(sp);
        if (s == null) return 0;
        // The new currency replaces the old one together with the price. earned keeps its old
        // figure in the previous currency.
        long price = IntegerArgumentType.getInteger(ctx, "price");
        setPrice(sp.m_9236_(), s, price, c);
        sp.m_213846_(Component.m_237110_("shop.shadowslave.repriced",
                s.lot(), s.item.m_41786_(), c.amount(price)).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    private static int removeCmd(ServerPlayer sp) {
        Shop s = ownTarget(sp);
        if (s == null) return 0;
        remove(sp.m_9236_(), s);
        sp.m_213846_(Component.m_237115_("shop.shadowslave.removed").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    private static int infoCmd(ServerPlayer sp) {
        BlockPos pos = target(sp);
        Shop s = pos == null ? null : shopAt(sp.m_9236_(), pos);
        if (s == null) { Spell.whisper(sp, "shop.shadowslave.none"); return 0; }
        sp.m_213846_(describe(sp.m_9236_(), s));
        if (s.owner.equals(sp.m_20148_())) // выручку видит только владелец
            sp.m_213846_(Component.m_237110_("shop.shadowslave.takings",
                    s.lotsSold, s.currency.amount(s.earned)).m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    private static int listCmd(ServerPlayer sp) {
        List<Shop> mine = get(sp.f_8924_).ownedBy(sp.m_20148_());
        if (mine.isEmpty()) {
            sp.m_213846_(Component.m_237115_("shop.shadowslave.list.none").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        sp.m_213846_(Component.m_237110_("shop.shadowslave.list", mine.size(), SoulConfig.SHOPS_MAX.get())
                .m_130940_(ChatFormatting.GOLD));
        for (Shop s : mine) {
            // Finds the level of the shop's dimension. Stock is counted only if the chunk at pos
            // is loaded, otherwise a question mark is shown, so listing does not load chunks.
            ServerLevel l = sp.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, s.dim));
            Component stock = l != null && l.m_46749_(s.pos)
                    ? Component.m_237113_(String.valueOf(stock(l, s))) : Component.m_237113_("?");
            sp.m_213846_(Component.m_237110_("shop.shadowslave.list.row",
                    s.lot(), s.item.m_41786_(), s.currency.amount(s.price),
                    s.pos.m_123341_(), s.pos.m_123342_(), s.pos.m_123343_(), s.dim.m_135815_(),
                    stock, s.lotsSold).m_130940_(ChatFormatting.GRAY));
        }
        // The command result is the number of shops listed.
        return mine.size();
    }
}
