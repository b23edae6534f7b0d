package com.talnolix.clan;

import com.talnolix.item.MemoryWritItem;
import com.talnolix.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * What the Quartermaster stocks, priced in Clan Marks.
 * <p>
 * Basic goods are open to everyone; more offers unlock at Friendly, Honored and Exalted
 * standing.
 */
public final class ClanTrades {

    /** Max uses per offer — high enough to be effectively unlimited. */
    private static final int UNLIMITED = 9999;

    /**
     * Tiers build on each other: each higher standing keeps the lower offers and adds its own.
     */
    public static MerchantOffers build(ResourceLocation clan, int reputation) {
        Reputation tier = Reputation.of(reputation);
        MerchantOffers offers = new MerchantOffers();
        // — open to everyone —
        offers.add(offer(4, new ItemStack(Items.f_42406_, 4)));
        offers.add(offer(6, new ItemStack(Items.f_42412_, 16)));
        offers.add(offer(10, new ItemStack(ModItems.DORMANT_SOUL_SHARD.get(), 2)));
        offers.add(offer(12, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43623_)));
        if (tier.ordinal() >= Reputation.FRIENDLY.ordinal()) {
            offers.add(offer(15, new ItemStack(Items.f_42436_)));
            offers.add(offer(18, new ItemStack(ModItems.AWAKENED_SOUL_SHARD.get())));
            offers.add(offer(20, new ItemStack(ModItems.DREAM_SHARD.get())));
        }
        if (tier.ordinal() >= Reputation.HONORED.ordinal()) {
            offers.add(offer(30, new ItemStack(ModItems.FALLEN_SOUL_SHARD.get())));
            offers.add(offer(24, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43581_)));
            offers.add(offer(28, new ItemStack(Items.f_42747_)));
        }
        // Exalted alone uses equality, so it must be the top tier for this check to act like the
        // others.
        if (tier == Reputation.EXALTED) {
            // The clan's exalted Memory, sold as a writ, if the clan has one.
            ResourceLocation memory = ClanPerks.exaltedMemory(clan);
            // A clan with no exalted Memory still gets the corrupted shard offer.
            if (memory != null) offers.add(offer(60, MemoryWritItem.writFor(memory)));
            offers.add(offer(60, new ItemStack(ModItems.CORRUPTED_SOUL_SHARD.get())));
        }
        return offers;
    }

    private static MerchantOffer offer(int marks, ItemStack result) {
        // Cost is the given number of Clan Marks; no experience is granted and the price
        // multiplier is 0, so demand never raises the price.
        return new MerchantOffer(new ItemStack(ModItems.CLAN_MARK.get(), marks), result, UNLIMITED, 0, 0f);
    }

    private ClanTrades() {}
}
