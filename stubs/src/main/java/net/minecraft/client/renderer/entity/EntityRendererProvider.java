// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {

    public class Context {
    }
}
