// Stand-in for Mojang's Blaze3D (Minecraft's renderer): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
