package com.talnolix.clan;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.config.SoulConfig;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.Quartermaster;
import com.talnolix.item.MemoryWritItem;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.registry.ModItems;
import com.talnolix.spell.Clans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * THE WRIT MARKET — players list memory writs with a clan's Quartermaster for a price in Clan Marks;
 * other players see them as that Quartermaster's merchant offers. When a writ sells, the seller is
 * owed its price and is paid once online.
 *
 * Listings and what is owed are saved with the overworld.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WritMarket extends SavedData {

    /** The key under which a listed writ carries its handle, on its own item stack. */
    public static final String LISTING_TAG = "ShadowslaveListing";

    /** How many writs one traveller may have in the market at once. */
    private static final int MAX_PER_PLAYER = 5;

    /** A writ offered for sale — the item itself is held in custody until it sells or is withdrawn. */
    public record Listing(UUID id, UUID seller, String sellerName, ResourceLocation clan, ItemStack writ, int price) {
    }

    private final List<Listing> listings = new ArrayList<>();
    /** Marks owed to sellers whose writs sold, handed over by {@link #payOut}. */
    private final Map<UUID, Integer> owed = new HashMap<>();

    public static WritMarket get(MinecraftServer server) {
        // Stored as saved data on the overworld, so one market is shared by every dimension.
        return server.m_129783_().m_8895_()
                .m_164861_(WritMarket::load, WritMarket::new, "shadowslave_writ_market");
    }

    // ===== Listing a writ =====

    /**
     * Lists the writ in the main hand with {@code custodian}'s clan, priced by the number of Clan Marks
     * held in the off hand; without marks there, the player is asked for a price instead.
     * Returns whether the interaction was handled.
     */
    public static boolean tryList(ServerPlayer seller, Quartermaster custodian) {
        ItemStack writ = seller.m_21205_();
        // Returning false lets the Quartermaster's ordinary interaction continue. Every other path
        // returns true and consumes the click.
        if (!(writ.m_41720_() instanceof MemoryWritItem)) return false; // not a writ: the normal interaction goes on

        ResourceLocation clan = custodian.getClan();
        // A Quartermaster without a clan swallows the click silently, with no listing and no
        // message.
        if (clan == null) return true;
        if (!SoulConfig.TRADING.get()) {
            fail(seller, "memory.shadowslave.trade.disabled");
            return true;
        }
        // Only crafted writs or tradeable memories may be sold.
        ResourceLocation id = MemoryWritItem.memoryOf(writ);
        // A writ with no memory id is refused. Otherwise it passes if crafted, or if its memory is
        // tradeable.
        if (id == null || (!MemoryWritItem.isCrafted(writ) && !MemoryTrading.tradeable(id))) {
            fail(seller, "market.shadowslave.not_tradeable");
            return true;
        }
        ItemStack marks = seller.m_21206_();
        if (!marks.m_150930_(ModItems.CLAN_MARK.get())) {
            askPrice(seller);
        } else {
            // With marks in the off hand, the stack count is used as the price. The marks
            // themselves are not taken.
            list(seller, custodian, writ, marks.m_41613_());
        }
        return true;
    }

    /** Asks for a price, offering clickable prices that run `/market list <price>`. */
    private static void askPrice(ServerPlayer seller) {
        MutableComponent line = Component.m_237115_("market.shadowslave.ask_price").m_130940_(ChatFormatting.GOLD);
        // These clickable prices all fall inside the 1..64 range that the command accepts.
        for (int price : new int[] { 5, 10, 20, 32, 64 }) {
            line.m_130946_(" ").m_7220_(Component.m_237113_("[" + price + "]").m_130938_(s -> s
                    .m_131140_(ChatFormatting.YELLOW)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/market list " + price))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237110_("market.shadowslave.ask_price.hover", price)))));
        }
        seller.m_213846_(line);
        seller.m_213846_(Component.m_237115_("market.shadowslave.ask_price.other")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * `/market list <price>` — lists the held writ with the nearest Quartermaster of a clan within
     * reach. Returns 1 listed / 0 otherwise.
     */
    private static int listCmd(ServerPlayer seller, int price) {
        ItemStack writ = seller.m_21205_();
        if (!(writ.m_41720_() instanceof MemoryWritItem)) {
            fail(seller, "market.shadowslave.hold_writ");
            return 0;
        }
        // Only clan-bound Quartermasters within 6 blocks of the player's box count. The closest
        // one by squared distance is chosen.
        List<Quartermaster> keepers = seller.m_9236_().m_6443_(Quartermaster.class,
                seller.m_20191_().m_82400_(6), q -> q.getClan() != null);
        Quartermaster nearest = keepers.stream()
                .min(Comparator.comparingDouble(k -> k.m_20280_(seller))).orElse(null);
        if (nearest == null) {
            fail(seller, "market.shadowslave.no_quartermaster");
            return 0;
        }
        // Trading is checked after the Quartermaster search, so with no Quartermaster in reach
        // that failure is reported first.
        if (!SoulConfig.TRADING.get()) {
            fail(seller, "memory.shadowslave.trade.disabled");
            return 0;
        }
        ResourceLocation id = MemoryWritItem.memoryOf(writ);
        if (id == null || (!MemoryWritItem.isCrafted(writ) && !MemoryTrading.tradeable(id))) {
            fail(seller, "market.shadowslave.not_tradeable");
            return 0;
        }
        list(seller, nearest, writ, price);
        return 1;
    }

    /** Takes the writ into custody and lists it at {@code price} for {@code qm}'s clan. */
    private static void list(ServerPlayer seller, Quartermaster qm, ItemStack writ, int price) {
        ResourceLocation clan = qm.getClan();
        if (clan == null) return;
        WritMarket market = get(seller.f_8924_);

        // A lifetime count per player, taken from the market held by the overworld.
        long mine = market.listings.stream().filter(l -> l.seller().equals(seller.m_20148_())).count();
        // The cap counts listings across all clans together, not per Quartermaster.
        if (mine >= MAX_PER_PLAYER) {
            fail(seller, "market.shadowslave.too_many", MAX_PER_PLAYER);
            return;
        }

        // Exactly one writ is split off the held stack. Any others in the hand stay with the
        // seller.
        ItemStack custody = writ.m_41620_(1);
        CompoundTag tag = custody.m_41784_();
        UUID handle = UUID.randomUUID();
        // The handle rides on the custody stack, so the copy a buyer receives through the offer
        // can be matched back to this listing in sold.
        tag.m_128362_(LISTING_TAG, handle);

        Listing listing = new Listing(handle, seller.m_20148_(), seller.m_36316_().getName(), clan,
                custody, Math.max(1, Math.min(64, price)));
        market.listings.add(listing);
        market.m_77762_();

        seller.m_6330_(SoundEvents.f_11714_, SoundSource.PLAYERS, 1, 1);
        seller.m_213846_(Component.m_237110_("market.shadowslave.listed",
                        MemoryWritItem.memoryName(custody), listing.price(),
                        Component.m_237115_(Clans.translationKey(clan)))
                .m_130940_(ChatFormatting.GOLD));
    }

    // ===== Seeing it for sale =====

    /** Adds an offer for each writ listed with this clan, except the viewer's own. */
    public static void addOffers(ServerPlayer viewer, ResourceLocation clan, MerchantOffers offers) {
        for (Listing listing : get(viewer.f_8924_).listings) {
            if (!listing.clan().equals(clan)) continue;
            // Sellers never see their own listings. Taking one would credit them for their own
            // writ.
            if (listing.seller().equals(viewer.m_20148_())) continue; // you do not pay yourself
            // Each offer is usable once (max uses 1) and grants no experience. The result is a
            // copy, so the listing's stack is not handed out directly.
            offers.add(new MerchantOffer(
                    new ItemStack(ModItems.CLAN_MARK.get(), Math.min(64, listing.price())),
                    listing.writ().m_41777_(), 1, 0, 0.0f));
        }
    }

    // ===== Payment =====

    /**
     * A traded writ carrying the listing marker: strips the marker, closes its listing, credits the
     * seller and pays them at once if they are online.
     */
    public static void sold(MinecraftServer server, ItemStack result) {
        if (!result.m_41782_() || !result.m_41783_().m_128403_(LISTING_TAG)) return;

        UUID handle = result.m_41783_().m_128342_(LISTING_TAG);
        // The marker is stripped from the traded stack itself, so the buyer's writ carries no
        // handle and cannot close another sale later.
        result.m_41783_().m_128473_(LISTING_TAG);

        WritMarket market = get(server);
        Listing listing = market.find(handle);
        // An unknown handle, such as one whose listing was already withdrawn or sold, changes
        // nothing and credits nobody.
        if (listing == null) return;

        market.listings.remove(listing);
        // The credit is capped at 64, the same cap the offer in addOffers uses as its cost.
        // Repeated sales to one seller add up under the same key until payOut clears them.
        market.owed.merge(listing.seller(), Math.min(64, listing.price()), Integer::sum);
        market.m_77762_();

        ServerPlayer seller = server.m_6846_().m_11259_(listing.seller());
        if (seller != null) {
            seller.m_213846_(Component.m_237110_("market.shadowslave.sold",
                            MemoryWritItem.memoryName(listing.writ()), listing.price())
                    .m_130940_(ChatFormatting.GOLD));
            payOut(seller);
        }
    }

    /** Pays out whatever marks are owed to this player for writs sold. */
    public static void payOut(ServerPlayer player) {
        WritMarket market = get(player.f_8924_);
        // Removing the entry before paying means a second call pays nothing, so a seller is never
        // paid twice for the same sale.
        Integer due = market.owed.remove(player.m_20148_());
        if (due == null || due <= 0) return;
        market.m_77762_();

        Wallet.add(player, Currency.MARKS, due);
        player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1, 1);
        player.m_213846_(Component.m_237110_("market.shadowslave.paid", due)
                .m_130940_(ChatFormatting.GOLD));
    }

    @Nullable
    private Listing find(UUID handle) {
        for (Listing listing : listings) if (listing.id().equals(handle)) return listing;
        return null;
    }

    // ===== /market =====

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("market")
                .executes(c -> show(c.getSource().m_81375_()))
                .then(Commands.m_82127_("withdraw")
                        .executes(c -> withdraw(c.getSource().m_81375_())))
                // `/market list <price>` — lists the held writ with the nearest Quartermaster at that price.
                .then(Commands.m_82127_("list")
                        .then(Commands.m_82129_("price", IntegerArgumentType.integer(1, 64))
                                .executes(c -> listCmd(c.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(c, "price")))))
        );
    }

    private static int show(ServerPlayer player) {
        WritMarket market = get(player.f_8924_);
        List<Listing> mine = market.listings.stream().filter(l -> l.seller().equals(player.m_20148_())).toList();

        player.m_213846_(Component.m_237110_("market.shadowslave.yours",
                        mine.size(), market.owed.getOrDefault(player.m_20148_(), 0))
                .m_130940_(ChatFormatting.GOLD));
        for (Listing l : mine) {
            player.m_213846_(Component.m_237113_(" • ").m_7220_(MemoryWritItem.memoryName(l.writ()))
                    .m_7220_(Component.m_237110_("market.shadowslave.line", l.price(),
                            Component.m_237115_(Clans.translationKey(l.clan())))));
        }
        return 1;
    }

    private static int withdraw(ServerPlayer player) {
        WritMarket market = get(player.f_8924_);
        int taken = 0;
        for (var it = market.listings.iterator(); it.hasNext(); ) {
            Listing listing = it.next();
            if (!listing.seller().equals(player.m_20148_())) continue;
            // Listings with a clan whose Quartermaster is trading near its Hall are left in place,
            // so a writ shown as an offer cannot be withdrawn while that offer may still be taken.
            // Those listings stay and are not counted in the total.
            if (hallBusy(player.f_8924_, listing.clan())) continue; // mid-sale, you cannot take it back
            it.remove();
            ItemStack writ = listing.writ().m_41777_();
            // The custody copy has the handle removed so the returned writ no longer matches any
            // listing.
            if (writ.m_41783_() != null) writ.m_41783_().m_128473_(LISTING_TAG); // you own it outright again
            // Falls back to dropping the writ at the player's feet when the inventory has no room,
            // so a withdrawn writ is never lost.
            if (!player.m_150109_().m_36054_(writ)) player.m_36176_(writ, false);
            taken++;
        }
        // The market is marked dirty even when nothing was taken, which is harmless.
        market.m_77762_();
        player.m_213846_(Component.m_237110_("market.shadowslave.withdrawn", taken)
                .m_130940_(ChatFormatting.GOLD));
        // Returns the number of writs withdrawn, so zero when none qualified.
        return taken;
    }

    /** Whether a Quartermaster of this clan near its Hall is in the middle of a trade. */
    private static boolean hallBusy(MinecraftServer server, ResourceLocation clan) {
        // The search box is the Hall location grown by 24 blocks in the overworld only. A
        // Quartermaster trading elsewhere does not block withdrawal.
        return !server.m_129783_().m_6443_(Quartermaster.class,
                new AABB(ClanHalls.location(server, clan)).m_82400_(24),
                k -> clan.equals(k.getClan()) && k.m_35306_()).isEmpty();
    }

    private static void fail(ServerPlayer player, String key, Object... args) {
        player.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED));
    }

    // ===== Persistence =====

    private static WritMarket load(CompoundTag tag) {
        WritMarket market = new WritMarket();
        for (Tag t : tag.m_128437_("listings", 10)) {
            CompoundTag entry = (CompoundTag) t;
            ResourceLocation clan = ResourceLocation.m_135820_(entry.m_128461_("clan"));
            ItemStack writ = ItemStack.m_41712_(entry.m_128469_("writ"));
            // Entries with an unreadable clan or an empty writ are dropped on load rather than
            // restored as broken listings.
            if (clan != null && !writ.m_41619_()) {
                market.listings.add(new Listing(entry.m_128342_("id"), entry.m_128342_("seller"),
                        entry.m_128461_("name"), clan, writ, entry.m_128451_("price")));
            }
        }
        CompoundTag owed = tag.m_128469_("owed");
        for (String key : owed.m_128431_()) {
            try {
                // Keys that are not valid UUIDs are skipped, so one bad entry does not stop the
                // rest of the owed table from loading.
                market.owed.put(UUID.fromString(key), owed.m_128451_(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return market;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Listing listing : listings) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", listing.id());
            entry.m_128362_("seller", listing.seller());
            entry.m_128359_("name", listing.sellerName());
            entry.m_128359_("clan", listing.clan().toString());
            // The full stack is saved, including the listing handle in its tag, so sold can still
            // match it after a restart.
            entry.m_128365_("writ", listing.writ().m_41739_(new CompoundTag()));
            entry.m_128405_("price", listing.price());
            list.add(entry);
        }
        tag.m_128365_("listings", list);

        CompoundTag owedTag = new CompoundTag();
        owed.forEach((uuid, amount) -> owedTag.m_128405_(uuid.toString(), amount));
        tag.m_128365_("owed", owedTag);
        return tag;
    }
}
