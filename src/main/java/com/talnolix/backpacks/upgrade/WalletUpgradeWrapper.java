/*
 * On the server, on ticks where m_46467_() is a multiple of 20, moves every stack that Wallet
 * recognises as currency out of the backpack and deposits it into the carrying player's wallet.
 * Each slot is read, checked, extracted and then deposited, in that order.
 */
package com.talnolix.backpacks.upgrade;

import com.talnolix.economy.Wallet;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * The Wallet: a backpack with this fitted empties itself of currency into the wearer's wallet
 * every 20 ticks.
 */
public class WalletUpgradeWrapper
        extends UpgradeWrapperBase<WalletUpgradeWrapper, SimpleUpgradeItem<WalletUpgradeWrapper>>
        implements ITickableUpgrade {

    public static final UpgradeType<WalletUpgradeWrapper> TYPE =
            new UpgradeType<>(WalletUpgradeWrapper::new);

    private static final long INTERVAL = 20L;

    public WalletUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgrade,
                                Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgrade, upgradeSaveHandler);
    }

    @Override
    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        // Stops on the client, when the carrier is not a ServerPlayer, or off-beat: 1000 % 20 is 0
        // and runs, while 1010 % 20 is 10 and stops.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)
                || level.m_46467_() % INTERVAL != 0) return;
        IItemHandler handler = Backpacks.inventory(storageWrapper);
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            // A null currency means the item is not money, so it stays in its slot.
            if (Wallet.currencyOf(stack) == null) continue;
            // Asks for the stack's whole count for real, not simulated; the handler may hand back
            // fewer items or none.
            ItemStack pulled = handler.extractItem(i, stack.m_41613_(), false);
            if (pulled.m_41619_()) continue;
            // Deposits what was actually extracted rather than the slot's stack, so only items
            // that left the backpack are credited.
            Wallet.depositStack(player, pulled);
        }
    }
}
