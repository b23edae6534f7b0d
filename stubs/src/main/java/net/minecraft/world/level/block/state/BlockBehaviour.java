// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {

    public static abstract class BlockStateBase {
    }

    public static class Properties {
    }
}
