// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

/** What a block colour handler reads from (the client's level). */
public interface BlockAndTintGetter extends BlockGetter {
}
