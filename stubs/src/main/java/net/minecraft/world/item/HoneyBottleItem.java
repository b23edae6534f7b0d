// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class HoneyBottleItem extends Item {
    public HoneyBottleItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 40; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }

    /** Drunk, hungry or not: the player starts using it at once. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Drunk up: eaten as food, poison cured, the empty bottle left. */
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Vanilla also fires the consume-item criterion and the used stat for a server player.
        super.m_5922_(stack, level, entity);
        if (!level.f_46443_) entity.m_21195_(MobEffects.f_19614_);
        if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
        if (entity instanceof Player p && !p.m_150110_().f_35937_ && !p.m_150109_().m_36054_(new ItemStack(Items.f_42590_))) p.m_36176_(new ItemStack(Items.f_42590_), false);
        return stack;
    }
}
