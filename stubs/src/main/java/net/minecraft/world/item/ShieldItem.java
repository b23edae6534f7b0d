// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShieldItem extends Item {
    public ShieldItem(Properties p) { super(p); }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BLOCK; }
    /** Raised: the player uses it (blocking once 5 ticks in) until the use stops. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }
}
