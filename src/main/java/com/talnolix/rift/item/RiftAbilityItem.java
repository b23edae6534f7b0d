package com.talnolix.rift.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A consumable/usable Rift item that runs a server-side action on right-click. */
public class RiftAbilityItem extends Item {

    /**
     * A false result leaves the item unconsumed and makes the use fail.
     */
    @FunctionalInterface
    public interface Action {
        /** @return true if the item's effect applied (so it is consumed/charged). */
        boolean run(ServerPlayer player, ItemStack stack);
    }

    public enum Cost { CONSUME, DAMAGE, NONE }

    private final Action action;
    private final int cooldownTicks;
    private final Cost cost;

    public RiftAbilityItem(Item.Properties props, int cooldownTicks, Cost cost, Action action) {
        super(props);
        this.action = action;
        this.cooldownTicks = cooldownTicks;
        this.cost = cost;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            // A failed action returns before any cost is paid or cooldown is set.
            if (!action.run(sp, stack)) return InteractionResultHolder.m_19100_(stack);
            // Creative-mode players pay no cost.
            if (!player.m_150110_().f_35937_) {
                if (cost == Cost.CONSUME) {
                    stack.m_41774_(1);
                } else if (cost == Cost.DAMAGE) {
                    // When the item breaks, the break animation plays for the hand used.
                    stack.m_41622_(1, player, p -> p.m_21190_(hand));
                }
            }
        }
        // The cooldown is set on the server only and synced to the client, which greys out the item
        // as well. Failed uses never reach this line.
        if (!level.f_46443_ && cooldownTicks > 0) player.m_36335_().m_41524_(this, cooldownTicks);
        // Returns success on the client and consume on the server.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
