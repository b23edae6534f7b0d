/*
 * Describes and pays out a quest's reward: parse builds an immutable record from a JSON block,
 * coins and marks are multiplied by the configured scale at every read, and give and describe walk
 * the same fields in the same order (coins, marks, reputation, items, memory). Because scaling
 * happens on each read, a change to the scale config applies to rewards already parsed.
 */
package com.talnolix.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.config.SoulConfig;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * What finishing a quest pays: coins and marks, a reputation bump with the
 * player's own clan, items, and a memory. Coins and marks ride
 * {@code questRewardScale}.
 */
public record Rewards(long coins, long marks, int reputation, List<ItemStack> items, @Nullable ResourceLocation memory) {

    /**
     * Shared empty reward, returned for a missing block; isEmpty is true for it at any scale.
     */
    public static final Rewards NONE = new Rewards(0, 0, 0, List.of(), null);

    /** Reads the rewards block; an unknown item fails the whole block. */
    static Rewards parse(@Nullable JsonObject obj) {
        if (obj == null) return NONE;
        // Negative amounts are clamped to zero rather than rejected, so they simply pay nothing.
        long coins = Math.max(0, GsonHelper.m_13828_(obj, "coins", 0));
        long marks = Math.max(0, GsonHelper.m_13828_(obj, "marks", 0));
        int rep = Math.max(0, GsonHelper.m_13824_(obj, "reputation", 0));
        List<ItemStack> items = new ArrayList<>();
        if (obj.has("items")) {
            for (JsonElement element : GsonHelper.m_13933_(obj, "items")) {
                JsonObject o = GsonHelper.m_13918_(element, "item");
                ResourceLocation id = new ResourceLocation(GsonHelper.m_13906_(o, "item"));
                Item item = ForgeRegistries.ITEMS.getValue(id);
                // An id that resolves to null or to Items.f_41852_ is treated as unknown, and the
                // exception aborts the whole parse rather than skipping one entry.
                if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("Unknown item " + id);
                // A count below 1, or a missing one, becomes 1.
                items.add(new ItemStack(item, Math.max(1, GsonHelper.m_13824_(o, "count", 1))));
            }
        }
        ResourceLocation memory = obj.has("memory") ? new ResourceLocation(GsonHelper.m_13906_(obj, "memory")) : null;
        // The items list is copied into an unmodifiable list, so the record's stacks cannot be
        // added to or removed afterwards.
        return new Rewards(coins, marks, rep, List.copyOf(items), memory);
    }

    /** The configured payout multiplier, read lazily: 1.0 while the config is not loaded. */
    static double scale() {
        try {
            // Read on every call rather than cached, so config reloads take effect at once.
            return SoulConfig.QUEST_REWARD_SCALE.get();
        } catch (IllegalStateException notLoaded) {
            return 1.0;
        }
    }

    public long scaledCoins() {
        // Rounded to the nearest whole coin: 15 coins at scale 0.1 gives 1.5, which rounds to 2,
        // while 3 coins gives 0.3, which rounds to 0 and pays nothing.
        return Math.round(coins * scale());
    }

    public long scaledMarks() {
        return Math.round(marks * scale());
    }

    public boolean isEmpty() {
        // Uses the scaled amounts, so a reward whose coins and marks round to zero and has nothing
        // else counts as empty.
        return scaledCoins() <= 0 && scaledMarks() <= 0 && reputation <= 0 && items.isEmpty() && memory == null;
    }

    /** Pay {@code sp} - the quest's completer, or a late contributor being owed. */
    void give(ServerPlayer sp) {
        if (scaledCoins() > 0) Wallet.add(sp, Currency.COINS, scaledCoins());
        if (scaledMarks() > 0) Wallet.add(sp, Currency.MARKS, scaledMarks());
        if (reputation > 0) {
            // Reputation is paid only when soul data exists and names a clan; otherwise it is
            // silently skipped.
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            if (data != null && data.getClan() != null) {
                ResourceLocation clan = data.getClan();
                SoulDataHelper.modify(sp, d -> d.setReputation(clan, d.getReputation(clan) + reputation));
            }
        }
        for (ItemStack stack : items) {
            // Each grant works on a copy because inserting into the inventory can shrink the stack
            // it is given, and the record's stacks must stay intact for later payouts.
            ItemStack copy = stack.m_41777_();
            // Whatever the inventory insert could not take, if the copy is not empty, is passed to
            // m_36176_ rather than lost.
            if (!sp.m_150109_().m_36054_(copy) && !copy.m_41619_()) sp.m_36176_(copy, false);
        }
        if (memory != null) Memories.grant(sp, memory, true);
    }

    /** A comma-separated summary of the payout, or the "none" line when there is nothing. */
    public MutableComponent describe() {
        List<Component> parts = new ArrayList<>();
        if (scaledCoins() > 0) parts.add(Currency.COINS.amount(scaledCoins()));
        if (scaledMarks() > 0) parts.add(Currency.MARKS.amount(scaledMarks()));
        if (reputation > 0) parts.add(Component.m_237110_("quest.shadowslave.reward.reputation", reputation));
        for (ItemStack stack : items) {
            parts.add(stack.m_41613_() > 1
                    ? Component.m_237110_("quest.shadowslave.reward.items", stack.m_41613_(), stack.m_41786_())
                    : stack.m_41786_());
        }
        // The memory is shown by its translated name key, not its id.
        if (memory != null) parts.add(Component.m_237110_("quest.shadowslave.reward.memory", Component.m_237115_(MemoryDef.nameKey(memory))));
        if (parts.isEmpty()) return Component.m_237115_("quest.shadowslave.reward.none");
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            // Separators go only between parts, so one part gets no comma.
            if (i > 0) out.m_7220_(Component.m_237113_(", "));
            out.m_7220_(parts.get(i));
        }
        return out;
    }

    /** Just the memory, if this reward grants one. */
    @Nullable
    public ResourceLocation memory() {
        return memory;
    }
}
