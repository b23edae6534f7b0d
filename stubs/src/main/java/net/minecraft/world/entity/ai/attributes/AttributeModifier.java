// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
    }
}
