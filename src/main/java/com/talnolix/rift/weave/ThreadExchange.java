/*
 * Keeps a world-saved market where players list spell thread scrolls at coin prices and others buy
 * them. sell takes one scroll from the seller's hand and adds a Listing. buy takes coins from the
 * buyer's inventory, removes the listing, gives the scroll and credits the seller's earnings.
 * cancel returns the scroll to its seller, and collect pays out accrued earnings as coin stacks.
 * Listings, earnings and the id counter survive restarts through load and the save override.
 */
package com.talnolix.rift.weave;

import com.talnolix.economy.Currency;
import com.talnolix.rift.Seasons;
import com.talnolix.rift.item.RiftItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** The Thread Exchange: player-to-player listing of spell threads, priced in coins. */
public final class ThreadExchange extends SavedData {
    private static final String NAME = "ssriftbound_thread_exchange";
    public static final int MAX_LISTINGS_PER_PLAYER = 5;
    public static final int MAX_PRICE = 2000;

    /**
     * sellerName is captured at listing time for display; the seller UUID alone decides ownership.
     */
    public record Listing(int id, UUID seller, String sellerName, String thread, int price) {}

    private final List<Listing> listings = new ArrayList<>();
    /**
     * Coins owed to sellers, keyed by UUID string; sales add to the entry and collect removes it,
     * so unpaid totals persist while the seller is offline.
     */
    private final CompoundTag earnings = new CompoundTag();
    /**
     * Listing ids count up from 1 and are saved, so ids are not reused after a restart.
     */
    private int nextId = 1;

    public static ThreadExchange get(MinecraftServer s) {
        // Loads the exchange from saved data under NAME, or creates an empty one.
        return s.m_129783_().m_8895_().m_164861_(ThreadExchange::load, ThreadExchange::new, NAME);
    }

    private static ThreadExchange load(CompoundTag t) {
        ThreadExchange x = new ThreadExchange();
        // Clamped so a missing or zero counter starts at 1.
        x.nextId = Math.max(1, t.m_128451_("next"));
        // Tag type 10 is the NBT compound type, matching how the save override writes each
        // listing.
        for (Tag e : t.m_128437_("list", 10)) {
            CompoundTag c = (CompoundTag) e;
            x.listings.add(new Listing(c.m_128451_("id"), c.m_128342_("seller"), c.m_128461_("name"),
                    c.m_128461_("thread"), c.m_128451_("price")));
        }
        CompoundTag er = t.m_128469_("earn");
        for (String k : er.m_128431_()) x.earnings.m_128405_(k, er.m_128451_(k));
        return x;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128405_("next", nextId);
        ListTag l = new ListTag();
        for (Listing li : listings) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("id", li.id());
            c.m_128362_("seller", li.seller());
            c.m_128359_("name", li.sellerName());
            c.m_128359_("thread", li.thread());
            c.m_128405_("price", li.price());
            l.add(c);
        }
        t.m_128365_("list", l);
        t.m_128365_("earn", earnings.m_6426_());
        return t;
    }

    /**
     * Returns the live list, so changes made by sell, buy and cancel show through it.
     */
    public List<Listing> all() {
        return listings;
    }

    private static void say(ServerPlayer p, String msg, ChatFormatting f) {
        p.m_213846_(Component.m_237113_(msg).m_130940_(f));
    }

    /** Lists the thread held in the player's main hand. */
    public void sell(ServerPlayer p, int price) {
        ItemStack st = p.m_21205_();
        // Anything that is not a tagged thread scroll yields an empty id, which fails the
        // ThreadData lookup below just as an unknown thread would.
        String id = st.m_150930_(RiftItems.THREAD_SCROLL.get()) && st.m_41782_()
                ? st.m_41783_().m_128461_("Thread") : "";
        if (ThreadData.get(id) == null) {
            say(p, "Hold a Thread Scroll in your main hand.", ChatFormatting.RED);
            return;
        }
        if (price < 1 || price > MAX_PRICE) {
            say(p, "Price must be 1 to " + MAX_PRICE + " coins.", ChatFormatting.RED);
            return;
        }
        int mine = 0;
        for (Listing l : listings) if (l.seller().equals(p.m_20148_())) mine++;
        // The cap of 5 counts current listings only and is skipped when the season allows no
        // limit.
        if (mine >= MAX_LISTINGS_PER_PLAYER && !Seasons.noListingLimit(p.m_20194_())) {
            say(p, "You already have " + MAX_LISTINGS_PER_PLAYER + " listings. Cancel one first.", ChatFormatting.RED);
            return;
        }
        // One scroll is taken from the held stack before the listing is added; the listing takes
        // the current id, then the counter increments.
        st.m_41774_(1);
        listings.add(new Listing(nextId++, p.m_20148_(), p.m_36316_().getName(), id, price));
        m_77762_();
        say(p, "Listed " + Weave.label(id).getString() + " for " + price + " coins.", ChatFormatting.GOLD);
    }

    public void buy(ServerPlayer p, int id) {
        Listing li = find(id);
        if (li == null) {
            say(p, "No such listing.", ChatFormatting.RED);
            return;
        }
        if (li.seller().equals(p.m_20148_())) {
            say(p, "That is your own listing: use cancel.", ChatFormatting.RED);
            return;
        }
        // pay either takes the full price or nothing, so a failed purchase leaves the inventory
        // unchanged.
        if (!pay(p, li.price())) {
            say(p, "You need " + li.price() + " coins in your inventory.", ChatFormatting.RED);
            return;
        }
        // The listing is removed and the seller credited before the scroll is given, so the same
        // listing cannot be bought twice.
        listings.remove(li);
        earnings.m_128405_(li.seller().toString(), earnings.m_128451_(li.seller().toString()) + li.price());
        p.m_150109_().m_150079_(WeaveItem.scroll(li.thread(),
                RiftItems.THREAD_SCROLL.get()));
        m_77762_();
        say(p, "Bought " + Weave.label(li.thread()).getString() + ".", ChatFormatting.GOLD);
        // The seller is only told when online; the earnings wait in either case.
        ServerPlayer seller = p.m_20194_().m_6846_().m_11259_(li.seller());
        if (seller != null) {
            say(seller, p.m_36316_().getName() + " bought your " + Weave.label(li.thread()).getString()
                    + ". /riftbound exchange collect", ChatFormatting.AQUA);
        }
    }

    public void cancel(ServerPlayer p, int id) {
        Listing li = find(id);
        // A missing listing and someone else's listing get the same reply, so players cannot
        // cancel others' listings.
        if (li == null || !li.seller().equals(p.m_20148_())) {
            say(p, "You have no such listing.", ChatFormatting.RED);
            return;
        }
        listings.remove(li);
        p.m_150109_().m_150079_(WeaveItem.scroll(li.thread(),
                RiftItems.THREAD_SCROLL.get()));
        m_77762_();
        say(p, "Listing cancelled, scroll returned.", ChatFormatting.GRAY);
    }

    public void collect(ServerPlayer p) {
        String k = p.m_20148_().toString();
        int n = earnings.m_128451_(k);
        if (n <= 0) {
            say(p, "No earnings waiting.", ChatFormatting.GRAY);
            return;
        }
        // The entry is removed before coins are handed out.
        earnings.m_128473_(k);
        Item coin = Currency.COINS.item();
        // Coins are given in stacks of at most 64, e.g. 150 becomes 64, 64 and 22.
        for (int left = n; left > 0; ) {
            int c = Math.min(left, 64);
            p.m_150109_().m_150079_(new ItemStack(coin, c));
            left -= c;
        }
        m_77762_();
        say(p, "Collected " + n + " coins.", ChatFormatting.GOLD);
    }

    private Listing find(int id) {
        for (Listing l : listings) if (l.id() == id) return l;
        return null;
    }

    /**
     * Counts coins across the main inventory list first and only then removes them, stack by stack
     * in slot order.
     */
    private static boolean pay(ServerPlayer p, int amount) {
        Item coin = Currency.COINS.item();
        int have = 0;
        for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(coin)) have += s.m_41613_();
        if (have < amount) return false;
        int left = amount;
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (left <= 0) break;
            if (s.m_150930_(coin)) {
                // E.g. price 100 with stacks of 64 and 50: the first stack gives 64, the second
                // 36, leaving 14.
                int t = Math.min(left, s.m_41613_());
                s.m_41774_(t);
                left -= t;
            }
        }
        return true;
    }
}
