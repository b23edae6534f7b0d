// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Three of vanilla's nine contexts, in another order, so ordinals differ.
     */
    NONE, FIXED, THIRD_PERSON_RIGHT_HAND;
}
