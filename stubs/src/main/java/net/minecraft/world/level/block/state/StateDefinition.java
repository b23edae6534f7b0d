// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {

    public static class Builder<O, S> {
    }
}
