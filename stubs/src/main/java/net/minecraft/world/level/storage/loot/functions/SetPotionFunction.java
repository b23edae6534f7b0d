// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.storage.loot.LootContext;

public class SetPotionFunction implements LootItemFunction {
    private final Potion potion;
    SetPotionFunction(Potion potion) { this.potion = potion; }
    public static LootItemFunction.Builder m_193075_(Potion potion) { return () -> new SetPotionFunction(potion); } // setPotion
    /**
     * No condition check; Minecraft leaves the stack unchanged when one fails.
     */
    @Override public ItemStack apply(ItemStack stack, LootContext context) { return PotionUtils.m_43549_(stack, potion); }
}
