// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {

    public enum RenderType {
        INTEGER;
    }
}
