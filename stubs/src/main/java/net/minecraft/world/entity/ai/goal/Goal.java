// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {

    public enum Flag {
        JUMP, LOOK, MOVE, TARGET;
    }
}
