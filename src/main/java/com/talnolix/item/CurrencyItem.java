package com.talnolix.item;

import com.talnolix.economy.Wallet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Coins and marks as items. Using a stack in hand banks the whole of it into the wallet; picking
 * one up banks it too (see {@link Wallet}).
 */
public class CurrencyItem extends Item {

    public CurrencyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack in the used hand; every branch returns this same object, so the result shows
        // it as the deposit left it.
        ItemStack stack = player.m_21120_(hand);
        // Only the server credits the balance; the client passes so the swing comes from the
        // server result.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // The stack is emptied by the deposit, so the same items are never both kept and banked.
        Wallet.depositStack(sp, stack);
        // Built after the deposit, so the result carries the stack's state after banking.
        return InteractionResultHolder.m_19096_(stack);
    }
}
