// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST, FEET, HEAD, LEGS, MAINHAND, OFFHAND;

    public enum Type {
        ARMOR;
    }
}
