// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {

    public enum Type {
        BOOTS, CHESTPLATE, HELMET, LEGGINGS;
    }
}
