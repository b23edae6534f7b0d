// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class MilkBucketItem extends Item {
    public MilkBucketItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }

    /** Drunk: the player starts using it at once. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Drunk up: every effect cured (milk cures them all), one used, the empty bucket left. */
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_) entity.m_21219_();
        // Unlike the game, a non-player drinker uses one up too.
        if (!(entity instanceof Player p && p.m_150110_().f_35937_)) stack.m_41774_(1);
        return stack.m_41619_() ? new ItemStack(Items.f_42446_) : stack;
    }
}
