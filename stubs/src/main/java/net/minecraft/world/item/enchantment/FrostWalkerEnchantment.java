// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class FrostWalkerEnchantment extends net.minecraft.world.item.enchantment.Enchantment {
}
