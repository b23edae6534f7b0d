// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

/**
 * Minecraft also has DESTROY, IGNORE and PUSH_ONLY.
 */
public enum PushReaction {
    NORMAL, BLOCK;
}
