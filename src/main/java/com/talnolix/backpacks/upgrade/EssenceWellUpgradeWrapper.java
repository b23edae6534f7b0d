/*
 * Refills a player's soul essence from a backpack shard once it drops below 30% of its maximum.
 * tick keeps server-side ServerPlayer carriers at times divisible by 20 and not before nextUse. It
 * then checks rank and current essence against the SoulStats maximum, extracts one SHARDS-tagged
 * item, and sets essence to the refill capped at max. fraction maps the extracted item to its
 * share of max, and nextUse spaces refills 100 ticks apart.
 */
package com.talnolix.backpacks.upgrade;

import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * Refills a player's soul essence from shards carried in the backpack when
 * the essence runs low.
 */
public class EssenceWellUpgradeWrapper extends UpgradeWrapperBase<EssenceWellUpgradeWrapper, SimpleUpgradeItem<EssenceWellUpgradeWrapper>> implements ITickableUpgrade {
    public static final UpgradeType<EssenceWellUpgradeWrapper> TYPE = new UpgradeType<>(EssenceWellUpgradeWrapper::new);
    /** Items the well can consume. */
    public static final TagKey<Item> SHARDS =
            Backpacks.tag("essence_well_shards");

    /**
     * Earliest time value for the next refill, held only in this instance; it is 0 until the first
     * use.
     */
    private long nextUse;

    public EssenceWellUpgradeWrapper(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
        super(w, upgrade, save);
    }

    @Override
    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        long now = level.m_46467_();
        // Proceeds only when the f_46443_ flag is false, the carrier is a ServerPlayer, the time
        // is a multiple of 20, and nextUse has been reached.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)
                || now % 20 != 0 || now < nextUse) {
            return;
        }

        SoulData d = SoulDataHelper.get(player).orElse(null);
        if (d == null || !d.getRank().atLeast(Rank.SLEEPER)) {
            return;
        }
        Rank rank = d.getRank();
        float max = SoulStats.maxEssence(rank, SoulStats.fill(d.getFragments(), SoulStats.capacity(rank)));
        float essence = d.getEssence();
        // Example: max 100 triggers only below 30 essence.
        if (max <= 0 || essence >= max * 0.30f) { // only when essence is low
            return;
        }

        IItemHandler inv = Backpacks.inventory(storageWrapper);
        int slot = Backpacks.findSlot(inv, SHARDS);
        if (slot < 0) {
            return;
        }

        // The extraction result, not findSlot alone, decides: an empty stack means nothing was
        // taken and nothing is refilled.
        ItemStack shard = inv.extractItem(slot, 1, false);
        if (shard.m_41619_()) {
            return;
        }

        // Example: max 100, essence 20, awakened shard gives min(100, 20 + 50) = 70, and a fallen
        // shard would reach the cap of 100.
        float to = Math.min(max, essence + max * fraction(shard.m_41720_()));

        SoulDataHelper.modify(player, x -> x.setEssence(to));
        player.m_284548_().m_8767_(ParticleTypes.f_123746_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
        player.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.5f, 0.8f);
        // Since now is a multiple of 20, the next allowed check falls exactly at now + 100.
        nextUse = now + 100;
    }

    /** Share of the maximum essence a shard restores. */
    private static float fraction(Item shard) {

        // Anything thrown by the registry lookups falls through to 0.25, so in that case every
        // shard counts as a generic one.
        try {
            // Compares by identity against the registered items.
            if (shard == ModItems.FALLEN_SOUL_SHARD.get())    { return 1.0f; }
            if (shard == ModItems.AWAKENED_SOUL_SHARD.get()) { return 0.5f; }
        } catch (Throwable ignored) { }
        return 0.25f; // any other shard
    }
}
