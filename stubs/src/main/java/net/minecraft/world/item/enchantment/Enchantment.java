// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {

    public enum Rarity {
        RARE, UNCOMMON, VERY_RARE;
    }
}
