// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
