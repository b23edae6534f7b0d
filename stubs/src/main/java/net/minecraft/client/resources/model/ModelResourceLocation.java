// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation extends net.minecraft.resources.ResourceLocation {
}
