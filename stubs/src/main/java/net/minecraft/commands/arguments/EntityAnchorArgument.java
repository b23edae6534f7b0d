// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;
    }
}
