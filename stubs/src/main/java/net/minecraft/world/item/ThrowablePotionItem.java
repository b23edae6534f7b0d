// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties p) { super(p); }
    /** Splash and lingering potions are thrown, not drunk; the stand-in throws none (no thrown potion flies). */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Nothing is used up here, and the use passes where the game's succeeds.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
}
